/*
 * Reacts to media mount broadcasts by opening RemoteLockActivity when the mounted volume is the
 * device's removable storage. A mount gets through only on Lollipop or later, and only when its
 * path equals the removable storage path, the app is an active device admin and the agreement flag
 * in SecureLockPrefs is set. Unmount is only logged.
 */
package jp.norvemex.mb.tdrl.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import jp.norvemex.mb.tdrl.activity.RemoteLockActivity;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.Logger;
import jp.norvemex.mb.tdrl.util.SdcardUtil;

public class SDCardMountReceiver extends BroadcastReceiver {

    private static final String TAG = "SDCardMountReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, "SDCardMountReceiver start");
        Uri mediaUri = intent.getData();
        String path = null;
        if (mediaUri != null) {
            path = mediaUri.getPath();
        }
        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            Logger.log(TAG, "SDCardMountReceiver ACTION_MEDIA_MOUNTED=" + path);

            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            // A null path, from an intent without data, never matches, so the method returns here.
            if (!SdcardUtil.isEnvMatch(path, context)) {
                return;
            }

            if (!DeviceUtils.isAdminActive(context)) {
                return;
            }

            //承諾済み確認
            if (!SecureLockPrefs.getInstance(context).isAgreement()) {
                return;
            }

            Intent chkIntent = new Intent(context.getApplicationContext(),
                    RemoteLockActivity.class);

            // A receiver context has no activity task, so the new-task flag is required to start
            // the activity from here.
            chkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chkIntent);
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            Logger.log(TAG, "SDCardMountReceiver ACTION_MEDIA_UNMOUNTED=" + path);
        }
    }
}
