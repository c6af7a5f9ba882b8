/*
 * On ACTION_USER_FOREGROUND, starts ShowMessageService with the stored lock message id, but only
 * when lock status is 0. The id falls back to screen_msg_locked when it is -1, the value
 * UserPresentBroadcastReceiver writes on release.
 */
package jp.norvemex.mb.tdrl.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.Logger;
import jp.norvemex.mb.tdrl.service.ShowMessageService;

public class UserSwitchReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Built for every action but started only in the foreground branch when the lock status is
        // 0.
        final Intent serviceIntent = new Intent(context, ShowMessageService.class);
        if (intent.getAction().equals(Intent.ACTION_USER_FOREGROUND)) {
            Logger.log("UserSwitchReceiver#onReceive()", "received ACTION_USER_FOREGROUND");
            final SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);
            final int lockStatus = prefs.getLockStatus();
            int message = prefs.getLockMessageId();
            if (message == -1) {
                message = R.string.screen_msg_locked;
            }
            serviceIntent.putExtra("message", message);
            if (lockStatus == 0) {
                DeviceUtils.startServiceCompat(context, serviceIntent);
            }
        }
    }
}
