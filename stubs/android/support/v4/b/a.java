/*
 * Stand-in for the support library's document file class, under its shrunk name
 * android.support.v4.b.a (no jar of it is served). One document of a granted document tree,
 * read and deleted through DocumentsContract and the content resolver; only the members that
 * SdcardUtil and SdcardFileDeleter call.
 */
package android.support.v4.b;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

public class a {

    private final ContentResolver resolver;

    private final Uri uri;

    private a(ContentResolver resolver, Uri uri) {
        this.resolver = resolver;
        this.uri = uri;
    }

    /** The root document of a granted tree. */
    public static a a(Context context, Uri treeUri) {
        return new a(context.getContentResolver(),
                DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    /** The document's name. */
    public String a() {
        return query(Document.COLUMN_DISPLAY_NAME);
    }

    /** Whether the document is a directory. */
    public boolean b() {
        return Document.MIME_TYPE_DIR.equals(query(Document.COLUMN_MIME_TYPE));
    }

    /** Whether the document can be written, deleted or, for a directory, added to. */
    public boolean c() {
        String flags = query(Document.COLUMN_FLAGS);
        int mask = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE;
        return flags != null && (Integer.parseInt(flags) & mask) != 0;
    }

    /** Deletes the document; false when the provider refuses or fails. */
    public boolean d() {
        try {
            return DocumentsContract.deleteDocument(resolver, uri);
        } catch (Exception e) {
            return false;
        }
    }

    /** The documents directly inside this directory. */
    public a[] e() {
        List<a> children = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        try (Cursor cursor = resolver.query(childrenUri, new String[]{Document.COLUMN_DOCUMENT_ID}, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                children.add(new a(resolver, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
            }
        }
        return children.toArray(new a[0]);
    }

    private String query(String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
