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
        final Intent serviceIntent = new Intent(context, ShowMessageService.class);
        if (intent.getAction().equals(Intent.ACTION_USER_FOREGROUND)) {
            Logger.log("UserSwitchReceiver#onReceive()", "received ACTION_USER_FOREGROUND");
            final SecureLockPrefs instance = SecureLockPrefs.getInstance(context);
            final int lockStatus = instance.getLockStatus();
            final int messageId = instance.getLockMessageId();
            int screen_msg_locked;
            if ((screen_msg_locked = messageId) == -1) {
                screen_msg_locked = R.string.screen_msg_locked;
            }
            serviceIntent.putExtra("message", screen_msg_locked);
            if (lockStatus == 0) {
                DeviceUtils.startServiceCompat(context, serviceIntent);
            }
        }
    }
}
