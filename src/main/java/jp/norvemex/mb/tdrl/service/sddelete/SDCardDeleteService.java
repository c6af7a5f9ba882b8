/*
 * Deletes SD card contents as an IntentService and keeps its progress in SecureLockPrefs, so that
 * an alarm can start it again after a failure. onHandleIntent checks that a card path, permission
 * and mount are available, saves the session id, then chooses resumeDelete or retryDelete by the
 * bootTypet extra. Each retry arms a ten-minute alarm and raises the stored count before it
 * deletes anything, so an attempt that is cut off is still followed by another. A shutdown
 * broadcast sets a flag that stops an interrupted run from recording its outcome.
 */
package jp.norvemex.mb.tdrl.service.sddelete;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.lockrequest.LockResultSender;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.Logger;
import jp.norvemex.mb.tdrl.util.SdcardFileDeleter;
import jp.norvemex.mb.tdrl.util.SdcardUtil;
import jp.norvemex.mb.tdrl.reciever.RetryAlarmReceiver;

public class SDCardDeleteService extends IntentService {

    private static final String TAG = SDCardDeleteService.class.getSimpleName();

    public static final String fullClassName = R.class.getPackage().getName() + "." + SDCardDeleteService.class.getName();


    /**
     * Holds the most recent retry PendingIntent; it is static because scheduleRetryAlarm is
     * static.
     */
    private static PendingIntent alarmIntent;

    /**
     * Written on the main thread by shutdownReceiver and read on the IntentService worker thread
     * in retryDelete; volatile makes the write visible to the worker.
     */
    private volatile boolean shutdownRequested = false;

    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                Logger.log(TAG, "boradcast shotdown Delete INCOMPLETE");

                // Set before stopping, so that retryDelete, still running on the worker, returns
                // without storing a status or stopping the service a second time.
                shutdownRequested = true;

                Intent stopIntent = new Intent(getApplicationContext(),
                        SDCardDeleteService.class);
                stopService(stopIntent);
            }
        }

    };

    /**
     * Arms a wake-up alarm 600000 ms (ten minutes) ahead that broadcasts to RetryAlarmReceiver
     * with bootTypet 1, the value that onHandleIntent routes to retryDelete. Request code 0 and a
     * fixed action make every call match the same PendingIntent, so a new call replaces the
     * earlier alarm instead of adding one. On M and above setExactAndAllowWhileIdle lets the alarm
     * fire while the device is idle.
     */
    @SuppressLint("NewApi")
    public static void scheduleRetryAlarm(Context context, int intentRequest, boolean isReboot) {

        Intent alarmReceive = new Intent(context, RetryAlarmReceiver.class);
        alarmReceive.setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.sdcardDeleteCheck");
        alarmReceive.putExtra("intent_request", intentRequest);

        alarmReceive.putExtra("bootTypet", 1);

        alarmIntent = PendingIntent.getBroadcast(context, 0, alarmReceive, 0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // 10分後にリトライ
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000L, alarmIntent);

        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000L, alarmIntent);
        }
    }

    public SDCardDeleteService() {
        super(TAG);
    }

    /**
     * Sets count and status back to 0, cancels any pending type-3 result retry and starts a fresh
     * result send for the stored session id; only resumeDelete calls it.
     */
    private void resetDeleteStatus(SecureLockPrefs prefs) {
        Logger.log(TAG, "resetSDDeleteStatus");

        prefs.setSdDeleteCount(0);
        prefs.setSdDeleteStatus(0);

        String sessionId = prefs.getSdDeleteSessionId();
        LockResultSender.cancelRetry(getApplicationContext(), 3);

        LockResultSender resultSender = new LockResultSender(getApplicationContext(), sessionId, 3);
        resultSender.startCommunication();
    }

    private void resumeDelete() {

        SecureLockPrefs prefs = SecureLockPrefs.getInstance(
                getApplicationContext());

        // Status 0 with a count of 1 to 4 is treated as a delete in progress and left alone.
        // Status 0 with count 0 (or 5 and above) falls through to the reset and then retries from
        // count 0. Status 1 is also reset and deleted again, and any other status goes straight to
        // retryDelete.
        switch (prefs.getSdDeleteStatus()) {

            case 0:
                int state = prefs.getSdDeleteCount();
                if (0 < state && state < 5) {
                    return;
                }
                // 実行回数が範囲外の場合はリセットへ進む
            case 1:
                resetDeleteStatus(prefs);
                break;
            default:
                break;
        }

        retryDelete();

        return;
    }

    private void retryDelete() {

        SecureLockPrefs prefs = SecureLockPrefs.getInstance(
                getApplicationContext());

        int retryCount = prefs.getSdDeleteCount();

        // Counts 0 through 5 still run, so a reset allows at most six attempts; at count 6 it
        // returns without arming another alarm.
        if (retryCount > 5) {
            return;
        }

        // The alarm is armed and the count saved before deleting, so if the process dies partway
        // through the delete, the next run finds the count already raised.
        scheduleRetryAlarm(getApplicationContext(), 3, false);    // リトライアラーム登録

        prefs.setSdDeleteCount(retryCount + 1);


        boolean deletedSdcard = deleteSdCardContents();

        Logger.log("subSequence", "boolean : " + deletedSdcard);


        // After a shutdown broadcast the result may be partial, so the status stays unchanged.
        if (shutdownRequested) {
            return;
        }

        // On success status 1 is stored and the armed alarm is left in place. On failure the
        // service stops itself and the armed alarm is left to fire.
        if (deletedSdcard) {
            prefs.setSdDeleteStatus(1);
            Logger.log(TAG, "Delete COMPLETE :" + prefs.getSdDeleteStatus());


        } else {
            Logger.log(TAG, "Delete COMPLETE :" + prefs.getSdDeleteStatus());
            Intent stopIntent = new Intent(getApplicationContext(),
                    SDCardDeleteService.class);
            stopService(stopIntent);
        }
        return;
    }

    /**
     * Chooses a deletion method by Build.PRODUCT and API level; true means success. _102P reports
     * success without deleting anything, and streakpro clears one fixed directory. Lollipop and
     * above need the environment mount check and then use deleteAllOnSdcard. Older releases
     * resolve a path the way onHandleIntent does and call deleteFile with true.
     */
    private boolean deleteSdCardContents() {

        String product = android.os.Build.PRODUCT;
        Logger.log(TAG, product);
        if ("_102P".equals(product)) {
            // 102P は無条件に true を返す
            return true;

        } else if ("streakpro".equals(product)) {
            return deleteExternalSd();

        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (!SdcardUtil.isEnvMounted(SDCardDeleteService.this)) {
                    return false;
                }
                return new SdcardFileDeleter().deleteAllOnSdcard(
                        SDCardDeleteService.this);

            } else {

                // SD カードパスの取得が可能か否か
                String SDCardPath = DeviceUtils.getRemovableStoragePath();
                if (SDCardPath == null || SDCardPath.equals("")) {
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        SDCardPath = Environment.getExternalStorageDirectory().getPath();
                    } else {
                        SDCardPath = DeviceUtils.findRemovablePath(getApplicationContext());
                    }
                }
                return new SdcardFileDeleter().deleteFile(getApplicationContext(), SDCardPath, true);
            }
        }
    }

    /**
     * A missing directory counts as success, since there is nothing there to delete.
     */
    private boolean deleteExternalSd ()
    {

        File f = new File( "/mnt/sdcard/external_sd" );
        if  (f.exists() ) {
            return new SdcardFileDeleter().deleteFile(getApplicationContext(), "/mnt/sdcard/external_sd", false);
        }
        return true;

    }

    /**
     * Unregisters the receiver that onHandleIntent registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log(TAG, "onDestory");

        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The shutdown receiver is registered on each intent; unregistering happens in onDestroy.
        IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);        // ACTION_SHUTDOWN
        registerReceiver(shutdownReceiver, shutdownFilter);        // ACTION_SHUTDOWN

        // Tries the removable-storage path first. When it is null or empty, it uses primary
        // external storage before Honeycomb or a removable-path search after it. Only a null
        // result aborts here.
        String SDCardPath = DeviceUtils.getRemovableStoragePath();
        if (SDCardPath == null || SDCardPath.equals("")) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                SDCardPath = Environment.getExternalStorageDirectory().getPath();
            } else {
                SDCardPath = DeviceUtils.findRemovablePath(getApplicationContext());
            }
            if (SDCardPath == null) {
                Logger.log("SDCardDeleteService", "SDカードのパスが取得できなかった場合 : " + SDCardPath);
                return;

            }
        }


        // From Lollipop on, deleting needs a persisted SD card access grant; without one, nothing
        // runs and no alarm is armed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (!SdcardUtil.hasPersistedSdcardPermission(this)) {
                return;
            }

        }

        boolean mounted = SdcardUtil.isMounted(SDCardPath);
        if (!mounted) {
            Logger.log("SDCardDeleteService", "checkSDCardMounted : " + mounted);
            return;
        }

        String sessionId;

        // sessionId 設定
        sessionId = intent.getStringExtra("intent_sessionid");

        // prefs に sessionId を格納しておく
        SecureLockPrefs prefs = SecureLockPrefs.getInstance(getApplicationContext());
        // Kept in prefs because resetDeleteStatus reads the session id from there.
        prefs.setSdDeleteSessionId(sessionId);


        // bootTypet 0, also the default when the extra is absent, resumes from stored state. 1,
        // which the retry alarm sends, and 2 go straight to a retry. Any other value does nothing.
        int bootType = intent.getIntExtra("bootTypet", 0);
        Logger.log(TAG, "SDCard Delete bootType = " + bootType);

        switch (bootType) {
            case 0:
                resumeDelete();
                break;
            case 1:
            case 2:
                retryDelete();
                break;


        }
    }

    /**
     * Only logs each start before IntentService queues the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, "onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }


}
