/*
 * Serves the files under the folder given to register as documents. queryDocument and
 * queryChildDocuments describe files through addRow, and deleteDocument removes them, but no
 * content can be opened. register must run first: it sets the static base folder that every id is
 * resolved against and creates the provider under AUTHORITY.
 */
package jp.norvemex.mb.tdrl;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A documents provider over a temporary folder: document ids are paths below it. Tests that query
 * it through ContentResolver.query's older form use {@link QueryShadow}.
 */
public class TempDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "jp.norvemex.mb.tdrl.test.documents";

    private static File base;

    public static void register(File folder) {
        base = folder;
        // DocumentsProvider refuses to attach unless the provider is exported, grants URI
        // permissions and requires MANAGE_DOCUMENTS for both reading and writing.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TempDocumentsProvider.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // There are no roots, only an empty cursor with the requested columns.
        return new MatrixCursor(projection);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Child ids extend the parent's id: file a.txt in folder dir gets the id dir/a.txt.
        for (String name : new File(base, parentDocumentId).list()) {
            addRow(cursor, parentDocumentId + "/" + name);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, String documentId) {
        File file = new File(base, documentId);
        // MatrixCursor drops columns that are not in the projection. Every file is reported as
        // plain text, and every document as deletable.
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // The trailing slash keeps dirx/a from counting as a child of dir.
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        // File.delete also fails on a folder that still holds files, which then surfaces as
        // FileNotFoundException.
        if (!new File(base, documentId).delete()) {
            throw new FileNotFoundException(documentId);
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        throw new FileNotFoundException(documentId);
    }

    /**
     * Robolectric's resolver hands a query to the provider in the form from before Android O, which
     * DocumentsProvider refuses; the platform passes it on in the Bundle form, as this does.
     */
    @Implements(DocumentsProvider.class)
    public static class QueryShadow {

        @RealObject
        private DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // Selection, its arguments and the sort order are dropped; the cast picks the overload
            // that takes a Bundle of query arguments.
            return provider.query(uri, projection, (Bundle) null, null);
        }
    }
}
