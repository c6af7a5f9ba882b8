/*
 * Answers questions about the removable SD volume. The volume path comes from DeviceUtils, and
 * findRemovablePath is the fallback when the first lookup is empty. isEnvMounted checks that path
 * against /proc/mounts, and isEnvMatch compares it with a given path. isExternalStorageUri and
 * hasPersistedSdcardPermission judge document-tree URIs; the second one uses the URI stored in
 * SecureLockPrefs.
 */
package jp.norvemex.mb.tdrl.util;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Scanner;

import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;

public class SdcardUtil {

    public static boolean isEnvMounted(Context context) {
        String rootPath;

        rootPath = DeviceUtils.getRemovableStoragePath();
        // An empty or null preferred path falls back to findRemovablePath; only a null fallback
        // ends with false.
        if (rootPath == null || rootPath.equals("")) {
            rootPath = DeviceUtils.findRemovablePath(context);
            if (rootPath == null) {
                return false;
            }
        }

        Logger.log(SdcardUtil.class.getSimpleName(), "env:" + rootPath);

        return isMounted(rootPath);
    }

    public static boolean isExternalStorageUri(Uri uri, Context context) {
        if (!uri.getAuthority().equals("com.android.externalstorage.documents")) {
            return false;
        }
        String documentId = DocumentsContract.getTreeDocumentId(uri);
        // String.split drops trailing empty parts, so a volume root id like '1234-5678:' gives one
        // part and passes. '1234-5678:DCIM' gives two parts and is rejected as a subfolder.
        String[] split = documentId.split(":");
        if (split.length > 1) {
            return false;
        }

        // The primary volume is internal shared storage, so only a secondary volume root returns
        // true.
        if (split[0].equalsIgnoreCase("primary")) {
            return false;
        }

        Logger.log(SdcardUtil.class.getSimpleName(), "rootPath split[0]:" + split[0]);

        return true;
    }

    public static boolean isMounted(String mountPoint) {
        Scanner s = null;
        try {
            File file = new File("/proc/mounts");
            s = new Scanner(new FileInputStream(file));
            while (s.hasNextLine()) {
                final String line = s.nextLine();
                if (line == null) {
                    return false;
                }
                // Plain substring match on each mount line, so '/storage/1234-5678' matches a line
                // naming that mount point; a missing /proc/mounts becomes a RuntimeException.
                if (line.contains(mountPoint)) {
                    return true;
                }
            }

            return false;
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    public static boolean isEnvMatch(String path, Context context) {
        String env = DeviceUtils.getRemovableStoragePath();
        if (env == null || env.equals("")) {
            env = DeviceUtils.findRemovablePath(context);
            if (env == null) {
                return false;
            }
        }

        // Exact string comparison: '/storage/X/' against '/storage/X' is false, and a null path is
        // always false.
        if (env.equals(path)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The stored URI must pass canWrite() and also still be among the persisted grants. A released grant
     * gives false even though the URI is still stored.
     */
    public static boolean hasPersistedSdcardPermission(Context context) {
        Uri sdUri = SecureLockPrefs.getInstance(context).getSdCardUri();
        if (sdUri == null) {
            Logger.log(SdcardUtil.class.getSimpleName(), "SdcardUri = null");

            return false;
        }

        Logger.log(SdcardUtil.class.getSimpleName(), "SdcardUri :" + sdUri);

        DocumentFile documentTree = DocumentFile.fromTreeUri(context, sdUri);
        if (!documentTree.canWrite()) {
            Logger.log(SdcardUtil.class.getSimpleName(), "Uri do not write");

            return false;
        }

        boolean hasPermission = false;

        List<UriPermission> uriList = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : uriList) {
            Uri permittedUri = perm.getUri();

            Logger.log(SdcardUtil.class.getSimpleName(), "permittedUri:" + permittedUri);

            // android.net.Uri equality compares the encoded strings, so the granted tree must
            // match the stored URI exactly.
            if (permittedUri.equals(sdUri)) {
                hasPermission = true;
                break;
            }
        }

        return hasPermission;
    }
}
