/*
 * Deletes removable-storage contents in two ways: deleteAllOnSdcard walks the document tree
 * granted through a stored URI, and deleteFile walks java.io.File paths. Both recurse depth-first,
 * so a directory is removed only after its children. Both skip entries that are not writable and
 * stop with false at the first delete() that fails. Each then checks that the storage is still
 * mounted, so a card pulled mid-wipe is reported as a failure.
 */
package jp.norvemex.mb.tdrl.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;

import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;

public class SdcardFileDeleter {

    /**
     * 対象ディレクトリの直下ファイル、ディレクトリ削除
     */
    private boolean deleteChildren(Context con, String path, String[] childArray) {
        // Child names are appended directly, so a trailing slash is added first: '/mnt/sd' with
        // child 'a' becomes '/mnt/sd/a'.
        if (path.endsWith("/") == false) {
            path += "/";
        }
        // File.list() gives null when a directory cannot be read; that case counts as nothing to
        // delete.
        if (childArray == null) {
            return true;
        }
        for (int i = 0; i < childArray.length; i++) {
            File f = new File(path + childArray[i]);
            if (f.isDirectory()) {
                Logger.log("File Delete:", "Is Direcotry : " + f.getPath());
                // 再帰的に呼び出し
                if (!deleteChildren(con, f.getPath(), f.list())) {
                    return false;
                }
                // Unwritable directories and files are logged and skipped rather than failing the
                // walk, so entries may remain after a true result.
                if (f.canWrite()) {
                    boolean res = f.delete();
                    Logger.log("File Delete:", "Delete Delectory : " + f.getPath() + "/ Result : " + res);
                    if (!res) {
                        return false;
                    }
                } else {
                    Logger.log("File Delete:", "Delete Delectory : " + f.getPath() + "/ not write");
                }
            } else {
                if (f.canWrite()) {
                    boolean res = f.delete();
                    Logger.log("File Delete:", "Is File : " + f.getPath() + " / Result : " + res);
                    if (!res) {
                        return false;
                    }
                } else {
                    Logger.log("File Delete:", "Is File : " + f.getPath() + "/ not write");
                }
            }
        }
        return true;
    }

    /**
     * Same depth-first walk as deleteChildren, over the document tree: children before their
     * parent, ending at the first false from delete().
     */
    private boolean deleteDocumentFiles(DocumentFile[] fileArray, Context context) {
        for (DocumentFile f : fileArray) {
            if (f.isDirectory()) {
                Logger.log("File Delete:", "Is Direcotry : " + f.getName());

                if (!deleteDocumentFiles(f.listFiles(), context)) {
                    return false;
                }

                if (f.canWrite()) {
                    boolean res = f.delete();

                    Logger.log("File Delete:",
                            "Delete Delectory : " + f.getName() + "/ Result : " + res);
                    if (!res) {
                        return false;
                    }
                } else {
                    Logger.log("File Delete:", "Delete Delectory : " + f.getName() + "/ not write");
                }
            } else {
                if (f.canWrite()) {
                    boolean res = f.delete();

                    Logger.log("File Delete:",
                            "Is File : " + f.getName() + "/ Result : " + res);
                    if (!res) {
                        return false;
                    }
                } else {
                    Logger.log("File Delete:", "Is File : " + f.getName() + "/ not write");
                }
            }
        }
        return true;
    }

    /**
     * リムーバブルボリュームのデータ削除
     */
    public boolean deleteAllOnSdcard(Context context) {
        Uri sdUri = SecureLockPrefs.getInstance(context).getSdCardUri();
        // Without a stored tree URI nothing can be opened, so false is returned before any
        // deletion.
        if (sdUri == null) {
            Logger.log(SdcardUtil.class.getSimpleName(), "SdcardUri = null");

            return false;
        }

        DocumentFile sdDocument =
                DocumentFile.fromTreeUri(context, sdUri);

        // A tree root that cannot be written stops the wipe before anything is touched.
        if (!sdDocument.canWrite()) {
            Logger.log(SdcardUtil.class.getSimpleName(), "Uri do not write");

            return false;
        }

        if (!deleteDocumentFiles(sdDocument.listFiles(), context)) {
            return false;
        }

        // メディアがマウントされたままかをチェック
        boolean isMount = SdcardUtil.isEnvMounted(context);
        Logger.log(SdcardUtil.class.getSimpleName(), "isMounted =" + isMount);
        // A volume that disappeared during the walk gives false even though every delete() call
        // succeeded.
        if (!isMount) {
            return false;
        }

        return true;
    }

    /**
     * ファイル、ディレクトリ削除
     *
     * @param path        対象パス
     * @param myself_flag trueなら対象パスも削除、falseなら直下のみ削除
     */
    public boolean deleteFile(Context con, String path, boolean myself_flag) {
        File f = new File(path);

        if (!f.exists()) {
            return false;
        }

        // A plain file is deleted and true is returned, skipping the mount check and the
        // myself_flag handling.
        if (f.isFile()) {
            f.delete();
            return true;
        }

        String[] childArray = f.list();
        if (childArray == null) {
            return true;
        }
        if (deleteChildren(con, f.getPath(), childArray) == false) {
            return false;
        }

        // メディアが削除されていないかをチェックする
        if (SdcardUtil.isMounted(path) == false) {
            return false;
        }

        // With myself_flag the emptied directory itself is deleted and true is returned straight
        // away.
        if (myself_flag == true) {
            f.delete();
            return true;
        }

        // ディレクトリ配下のファイルが０になっているかをチェックする
        childArray = f.list();
        // deleteChildren skips unwritable entries, so this final listing is what catches
        // leftovers: any remaining child, or a directory that cannot be listed, gives false.
        if (childArray == null) {
            return false;
        }
        if (childArray.length != 0) {
            return false;
        }
        return true;
    }
}
