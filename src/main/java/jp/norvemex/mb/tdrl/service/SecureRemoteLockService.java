package jp.norvemex.mb.tdrl.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.norvemex.mb.tdrl.service.check.LockStatusCheckService;
import jp.norvemex.mb.tdrl.service.lock.ScreenLockUnlockService;
import jp.norvemex.mb.tdrl.service.sddelete.SDCardDeleteService;
import jp.norvemex.mb.tdrl.service.wipe.TerminalWipeService;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.Logger;

/**
 * Hands each remote request (intent_request) to the service that carries it out, with the extras
 * it came with: 0 lock, 1 unlock, 2 lock status, 3 SD card delete, 4 wipe. The lock, unlock and
 * wipe sequences stop this service when their work ends.
 */
public class SecureRemoteLockService extends Service {

    private static final String TAG = SecureRemoteLockService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DeviceUtils.startForegroundCompat(this);

        int request = intent.getIntExtra("intent_request", -1);
        Logger.log(TAG, "request = " + request);
        Intent target = new Intent().putExtras(intent);
        switch (request) {
            case 0:
            case 1:
                target.setClass(this, ScreenLockUnlockService.class);
                target.putExtra("intent_lock_request", request);
                break;
            case 2:
                target.setClass(this, LockStatusCheckService.class);
                break;
            case 3:
                target.setClass(this, SDCardDeleteService.class);
                break;
            case 4:
                target.setClass(this, TerminalWipeService.class);
                break;
            default:
                stopSelf(startId);
                return START_NOT_STICKY;
        }
        startService(target);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
