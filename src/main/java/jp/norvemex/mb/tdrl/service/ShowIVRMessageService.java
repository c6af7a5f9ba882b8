package jp.norvemex.mb.tdrl.service;

import android.content.Context;
import android.content.Intent;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.util.DeviceUtils;

/**
 * After five wrong passwords at the screen lock, tells the holder how to get the device unlocked,
 * in the same overlay as ShowMessageService, until stopped.
 */
public class ShowIVRMessageService extends ShowMessageService {

    public static void start(Context context) {
        Intent intent = new Intent(context, ShowIVRMessageService.class);
        intent.putExtra("message", R.string.screen_msg_ivr);
        DeviceUtils.startServiceCompat(context, intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ShowIVRMessageService.class));
    }
}
