/*
 * Runs the remote screen-lock flow as a state machine driven by the lock status kept in
 * SecureLockPrefs. startLockSequence is the entry point, and runSequence branches on the stored
 * status: it saves device settings, applies a password lock, then reports the result through
 * LockResultSender. Status moves from 1 to 2 in saveDeviceStatus and to 0 once locking finishes,
 * and a later run that finds 0 only re-shows the message and resends the result. On Lollipop and
 * later, secondary users (user serial not 0) lock locally but skip server reporting and the radio
 * shutdown.
 */
package jp.norvemex.mb.tdrl.service.lock;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.lockrequest.LockResultSender;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.service.SecureRemoteLockService;
import jp.norvemex.mb.tdrl.service.ShowIVRMessageService;
import jp.norvemex.mb.tdrl.service.ShowMessageService;
import jp.norvemex.mb.tdrl.util.ConfigHolder;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.LockLabels;
import jp.norvemex.mb.tdrl.util.Logger;

public class ScreenLockSequence  {

	private Context context = null;
	private Intent intent = null;
	/**
	 * Holds the last applyPasswordLock result, but runSequence only tests it for 2, which means
	 * the result was already sent.
	 */
	private int lockResult = 0;
    private String confirmLockStateAction = "jp.norvemex.mb.tdrl.service.lock.LockSequence.confirmlockstate";

    public ScreenLockSequence(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    /**
     * Returns true when storage encryption is active or being activated, and in that case also
     * sets lock status 1. Below Honeycomb it always returns false. Only startLockSequence calls
     * it, below Lollipop, and a true result skips the whole sequence.
     */
    @SuppressLint("NewApi")
    private boolean isStorageEncrypted()
    {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            int status = manager.getStorageEncryptionStatus();
            if (status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
                status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING) {
                SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);
                result = true;
                prefs.setLockStatus(1);
            }

        }
        return result;
    }

    @SuppressLint("NewApi")
    private void runSequence() {
        ShowIVRMessageService.stop(context); // IVRは止める必要あり

        final SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);
        // Case 1 has no break and falls through into case 2, so status 1 saves settings and locks
        // in one pass, while status 2 goes straight to locking. Example: status 1 →
        // saveDeviceStatus sets 2 → applyPasswordLock → finishLockSequence sets 0.
        switch (prefs.getLockStatus()) {
            case 0:
                // Status 0 is what finishLockSequence and stopSecureLockService leave, so this
                // case only re-shows the message and resends the result.
                this.showLockedMessage();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
                    long userHandle = um.getSerialNumberForUser(Process.myUserHandle());

                    //スレーブユーザの場合は接続しない
                    if (userHandle != 0) {
                        // On a secondary user the message is still shown, but the break skips the
                        // send.
                        break;
                    }
                }

                final LockResultSender sender = new LockResultSender(context,
                        intent.getStringExtra("intent_sessionid"), 0);
                sender.startCommunication();
                return; // この場合はステータスの保存は行わない
            case 1: // 端末の状態保存
                // If the password-policy or device-admin check fails, status stays 1 and nothing
                // is locked or sent.
                if (!saveDeviceStatus()) return;
            case 2: // パスワードで画面ロック
                String sessionid = intent.getStringExtra("intent_sessionid");
                if (sessionid != null && !sessionid.equals("")) {
                prefs.setLockSessionId(sessionid);
                }

                lockResult = applyPasswordLock();
                // A result of 2 means applyPasswordLock already set status 1 and sent the result,
                // and finishing here would reset the status to 0 and send again.
                if(lockResult == 2) return;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);

                    long userHandle = um.getSerialNumberForUser(Process.myUserHandle());

                    //マスタユーザは接続する
                    if(userHandle == 0) {
                        finishLockSequence();
                    }else{
                        //スレーブユーザの場合は切断はするが、サーバには送らない
                        stopSecureLockService();
                    }
                } else {
                    finishLockSequence();
                }
                break;
            default :
                break;
        }
    }

    /**
     * Snapshots the settings UnlockSequence later restores, setting status 2 first so that a rerun
     * of runSequence skips this step. Returns false, storing nothing, unless the password-policy
     * check passes and device admin is active.
     */
    private boolean saveDeviceStatus()
    {
        if (!DeviceUtils.checkPasswordPolicy(context) ||
                !DeviceUtils.isAdminActive(context)){
            return false;
        }

        final SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);
        prefs.setLockStatus(2);

        String sessionid = intent.getStringExtra("intent_sessionid");
        if (sessionid != null && !sessionid.equals("")) {
        prefs.setLockSessionId(sessionid);
        }
		
        // UnlockSequence compares this stored MSISDN with the current one before it unlocks.
        prefs.setMsisdn(DeviceUtils.getMsisdn(context));

        //OS 6 以上はADBの状態を保存しない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        {
            prefs.setUsbDebugStatus(DeviceUtils.getAdbEnabled(context));
        } else {
            Logger.log(this.getClass().getSimpleName() + "#saveStatusSequence()", "do not action DeviceManagementStatus.getADB() above Android M");
        }

        //OS 8.1 より後はStorageの状態を保存しない
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 )
        {
            // The bound is inclusive, so API 27 still saves the storage state.
            prefs.setStorageStatus(DeviceUtils.isUsbMassStorageEnabled(context));
        }

        prefs.setBluetoothStatus(DeviceUtils.getBluetoothEnabled(context));
        if (DeviceUtils.hasWifi(context)) {
            // Wi-Fi state is only saved on devices with Wi-Fi, matching the hasWifi guard when it
            // is restored.
            prefs.setWifiStatus(DeviceUtils.getWifiEnabled(context));
        }

        prefs.setFelicaStatus(DeviceUtils.getFeliCaLock(context));

        return true;
    }

    // 1: locked, 0: a device setting could not be disabled, 2: lock not applied (result already sent)
    @SuppressLint("NewApi")
    private int applyPasswordLock()
    {
        final List<Boolean> lockResults = new ArrayList<Boolean>();

        // set the lock status check alarm and stop the result retry
        ScreenLockUnlockService.scheduleRetryAlarm(context, 0);
        LockResultSender.cancelRetry(context, 0);

        String password;
        // Lollipop and later take the password from the intent; older versions lock with a fresh
        // random UUID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            password = intent.getStringExtra("intent_password");
        } else {
            password = UUID.randomUUID().toString();
        }

        LockLabels.report(0, password);

        //OS7.0対応
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // The result code picks the outcome: 1 shows the self-password message and 2 the
            // carrier-password message. Any other value aborts, resetting status to 1, clearing
            // the custom message, sending the result and returning 2. Example: checkpw 0 → status
            // 1, send, return 2.
            int checkpw = DeviceUtils.lockBySelfPassword(context, password);

            if (checkpw == 1) {
                showSelfPasswordMessage();
            } else if (checkpw != 2) {
                final SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);
                prefs.setLockStatus(1);
                prefs.setLockMessageId(-1);
                final LockResultSender sender = new LockResultSender(context,
                        prefs.getLockSessionId(), 0);
                sender.startCommunication();
                return 2;
            } else {
                showCarrierPasswordMessage();
            }
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DeviceUtils.lockWithPassword(context, password);
            showLockedMessage();
        } else {
            DeviceUtils.lockWithPassword(context, password);
            showCarrierPasswordMessage();
        }

        SecureLockPrefs.getInstance(context).setLockAfterRelease(false);

        //OS 5.0 以上はスレーブユーザーかどうかの判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
            long userhandle = um.getSerialNumberForUser(Process.myUserHandle());
            // Secondary users return 1 here, so Bluetooth, Wi-Fi and USB storage are left on and
            // ConfigHolder is not updated.
            if(userhandle != 0){
                return 1;
            }
        }
        // The list gets two entries on devices without Wi-Fi and three otherwise.
        lockResults.add(DeviceUtils.setBluetooth(false));
        if (DeviceUtils.hasWifi(context)) {
            lockResults.add(DeviceUtils.setWifi(context, false));
        }
        lockResults.add(DeviceUtils.setUsbMassStorage(context, false));

        ConfigHolder.getInstance(context).update();

        // Any false entry gives 0, and 1 needs every disable to succeed; runSequence treats 0 and
        // 1 alike.
        for (int i = 0 ; i < lockResults.size() ; i++){
            if (!lockResults.get(i)) return 0;
        }

        return 1;
    }

    /**
     * Marks the lock finished with status 0 and reports it under the session id saved in prefs,
     * not the intent's. It then arms the pre-Lollipop confirmation timer and stops
     * SecureRemoteLockService.
     */
    private void finishLockSequence() {
        SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);
        prefs.setLockStatus(0);
        final LockResultSender sender = new LockResultSender(context,
                prefs.getLockSessionId(), 0);

        sender.startCommunication();

        //Start Confirmation Timer
        scheduleConfirmLockState();

        Intent intent = new Intent(context, SecureRemoteLockService.class);
        context.stopService(intent);
    }

    //スレーブユーザーの場合、サーバ接続せずに即リターン
    private void stopSecureLockService() {
        final SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);
        prefs.setLockStatus(0);

        Intent intent = new Intent(context, SecureRemoteLockService.class);
        context.stopService(intent);
    }

    private void showLockedMessage() {

        Intent intent = new Intent(context, ShowMessageService.class);
        SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);

        int lockMessageId = prefs.getLockMessageId();
        // A stored id of -1 means no custom message, so the default locked text is used;
        // applyPasswordLock and UnlockSequence both reset it to -1.
        lockMessageId = (lockMessageId != -1) ? lockMessageId : R.string.screen_msg_locked;

        intent.putExtra("message", lockMessageId);
        ComponentName componentName = DeviceUtils.startServiceCompat(context, intent);

        Logger.log(
                "startShowMessageService()",
                "StartService : " + componentName.getClassName());
    }

    private void showSelfPasswordMessage() {

        Intent intent = new Intent(context, ShowMessageService.class);
        intent.putExtra("message",
                R.string.screen_msg_locked_self_password);

        ComponentName componentName = DeviceUtils.startServiceCompat(context, intent);

        Logger.log(
                "startShowMessageService()",
                "StartService : " + componentName.getClassName());
    }

    private void showCarrierPasswordMessage() {

        Intent intent = new Intent(context, ShowMessageService.class);
        // isTargetSim chooses which of the two carrier password messages is shown.
        intent.putExtra(
                "message",
                DeviceUtils.isTargetSim(context)
                        ? R.string.screen_msg_locked_ymobile_password
                        : R.string.screen_msg_locked_softbank_password);

        ComponentName componentName = DeviceUtils.startServiceCompat(context, intent);

        Logger.log(
                "startShowMessageService()",
                "StartService : " + componentName.getClassName());
    }

    /* ******************************** private class ******************************** */
    private class ConfirmLockStateTask extends TimerTask {

        @Override
        public void run() {

            // Runs on the Timer's own thread five seconds after locking. If status has become 1
            // since finishLockSequence set 0, it stops the message and reruns the sequence, which
            // falls into case 1 again.
            SecureLockPrefs prefs = SecureLockPrefs
                    .getInstance(ScreenLockSequence.this.context);
            if (prefs.getLockStatus() == 1) {
                context.stopService(new Intent(context, ShowMessageService.class));
                runSequence();
            }
        }
    }

    private void scheduleConfirmLockState()
    {
        // Only below Lollipop is the check scheduled, 5000 ms (five seconds) later.
        Timer timer = new Timer();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            Logger.log("setConfirmLockStateAlarm", "SetConfirm Timer!!");
            timer.schedule(new ConfirmLockStateTask(), 5000L);
        }

    }

    /* ******************************** public method ******************************** */
    public void startLockSequence() {

        // Below Lollipop an encrypted or encrypting device stops here, with status already set to
        // 1 by isStorageEncrypted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (isStorageEncrypted()) return;
        }
        runSequence();
    }
}
