/*
 * IntentService that sends each intent to the lock or unlock flow according to its
 * "intent_lock_request" extra, one intent at a time on the worker thread. It also owns the
 * ten-minute alarm that later fires a lock status check through RetryAlarmReceiver.
 * ScreenLockSequence calls scheduleRetryAlarm before it applies a lock.
 */
package jp.norvemex.mb.tdrl.service.lock;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.norvemex.mb.tdrl.reciever.RetryAlarmReceiver;
import jp.norvemex.mb.tdrl.service.SecureRemoteLockService;
import jp.norvemex.mb.tdrl.service.ShowMessageService;
import jp.norvemex.mb.tdrl.util.Logger;

public class ScreenLockUnlockService extends IntentService
{
    private static final String TAG = SecureRemoteLockService.class.getSimpleName();
    private static PendingIntent retryPendingIntent;

    public ScreenLockUnlockService(String name) {
        super(name);
    }

    public ScreenLockUnlockService()
    {
        super(TAG);
    }

    @SuppressLint("NewApi")
    protected static void scheduleRetryAlarm(Context context, int lockRequest) {

        Intent retryIntent = new Intent(context, RetryAlarmReceiver.class);
        retryIntent.setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.lockStatusCheck");
        retryIntent.putExtra("intent_request", lockRequest);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                retryIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        try {
            // Errors from cancel are ignored, so scheduling still goes ahead.
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
        }
        // lock status check after 10 minutes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M on, the exact allow-while-idle variant lets the alarm fire during Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000L, pendingIntent);
            return;
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000L, pendingIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing extra gives -1, which falls to default and does nothing; 0 locks and 1
        // unlocks.
        int lockRequest = intent.getIntExtra("intent_lock_request",-1);
        Logger.log(TAG, "Start ScreenLockUnlockService : " + lockRequest);
        switch (lockRequest) {
            case 0:
                // Stop ShowMessageService
                Context context = getApplicationContext();
                Intent stopIntent = new Intent(context, ShowMessageService.class);
                // The message service is stopped first, so the lock sequence starts a fresh one.
                context.stopService(stopIntent);

                ScreenLockSequence sequence = new ScreenLockSequence(intent, context);
                sequence.startLockSequence();
                break;

            case 1:
                UnlockSequence unlock = new UnlockSequence(intent, getApplicationContext());
                unlock.execute();
                break;

            default:
                break;
        }
    }
    
}
