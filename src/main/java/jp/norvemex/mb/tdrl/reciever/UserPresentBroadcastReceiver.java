/*
 * On ACTION_USER_PRESENT after a remote lock, restores state recorded in SecureLockPrefs. It
 * re-enables ADB, mass storage, Bluetooth and Wi-Fi where they were recorded as on, and may clear
 * the FeliCa lock. It then shows an unlock-password dialog, cancels the lock status alarm and sets
 * lockAfterRelease. onReceive stores the Context in a field that the helper methods read, so they
 * work only after onReceive has set it.
 */
package jp.norvemex.mb.tdrl.reciever;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Iterator;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.activity.UnlockPasswordMessageDialog;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.Logger;
import jp.norvemex.mb.tdrl.service.ShowMessageService;

public class UserPresentBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Overwritten on every onReceive; the helpers read it instead of taking a parameter.
     */
    Context context;
    
    /**
     * cancel affects only an alarm whose PendingIntent matches on component, action and request
     * code 0; extras play no part in that match. Exceptions are swallowed, so setLockAfterRelease
     * still runs after a failed cancel.
     */
    private void cancelConfirmAlarm(final Context context) {
        Logger.log("SBM_SecureRemoteLock_postin", "CALL UserPresentBroadcastReceiver#CALL cancelConfirmAlarm()");
        final Intent intent = new Intent(context, RetryAlarmReceiver.class);
        intent.setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.lockStatusCheck");
        intent.putExtra("intent_request", 0);
        final PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, 0);
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(broadcast);
        }
        catch (Exception ex) {}
    }
    
    /**
     * The status is set to false first and then read back, so setFeliCaLock always receives false
     * here.
     */
    private void clearLockSetting(final SecureLockPrefs secureLockPrefs) {
        secureLockPrefs.setFelicaStatus(false);
        if (DeviceUtils.isFeliCaExist()) {
            DeviceUtils.setFeliCaLock(this.context, secureLockPrefs.isFelicaStatus());
        }
    }
    
    /**
     * Clears the FeliCa lock only when the stored status says it is on.
     */
    private void handleLockState() {
        final SecureLockPrefs prefs = SecureLockPrefs.getInstance(this.context);
        if (prefs.isFelicaStatus()) {
            this.clearLockSetting(prefs);
        }
    }
    
    /**
     * Matches running services by class name string.
     */
    protected boolean isShowMessageServiceRunning() {
        final Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            if ("jp.norvemex.mb.tdrl.service.ShowMessageService".equals(iterator.next().service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns stopService's result, which onReceive ignores.
     */
    protected boolean stopShowMessageService() {
        Logger.log("UserPresentBroadcastReceiver", "stopShowMessageService()");
        return this.context.stopService(new Intent(this.context, ShowMessageService.class));
    }
    
    /**
     * Lock status 1 means not remotely locked, so only a log is written. A keyguard still in
     * restricted mode also logs and stops. A failed password policy check or an inactive admin
     * returns before any setting changes.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.context = context;
        final SecureLockPrefs prefs = SecureLockPrefs.getInstance(this.context);
        if (prefs.getLockStatus() == 1) {
            Logger.log("UserPresentBroadcastReceiver#onReceive()", "Not RemoteLock");
        }
        else if (!((KeyguardManager)this.context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Logger.log("UserPresentBroadcastReceiver#onReceive()", "received ACTION_USER_PRESENT");
                if (this.isShowMessageServiceRunning()) {
                    this.stopShowMessageService();
                }
                if (!DeviceUtils.checkPasswordPolicy(this.context)) {
                    return;
                }
                if (DeviceUtils.isAdminActive(this.context)) {
                    // Below LOLLIPOP the device password is reset to empty through
                    // DevicePolicyManager.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        ((DevicePolicyManager)this.context.getSystemService(Context.DEVICE_POLICY_SERVICE)).resetPassword("", 0);
                    }
                    // Writing 1 makes later USER_PRESENT events take the early "Not RemoteLock"
                    // branch, so the restore runs once per lock.
                    prefs.setLockStatus(1);
                    prefs.setLockMessageId(-1);
                    final boolean restoreAdb = prefs.isUsbDebugStatus();
                    final boolean restoreBluetooth = prefs.isBluetoothStatus();
                    final boolean restoreWifi = prefs.isWifiStatus();
                    // When isNfcExists is false the standard message is used and FeliCa is
                    // cleared. When it is true on LOLLIPOP and later, the NFC message is used.
                    // When it is true below LOLLIPOP, a separate NFC dialog may open, and the
                    // standard message id goes unused because the main dialog is not started
                    // there.
                    final boolean nfcLocked = prefs.isNfcExists();
                    if (restoreAdb) {
                        DeviceUtils.setAdbEnabled(this.context, true);
                    }
                    // Mass storage is restored only up to O_MR1.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 && prefs.isStorageStatus()) {
                        DeviceUtils.setUsbMassStorage(this.context, true);
                    }
                    if (restoreBluetooth) {
                        DeviceUtils.setBluetooth(true);
                    }
                    if (DeviceUtils.hasWifi(this.context) && restoreWifi) {
                        DeviceUtils.setWifi(this.context, true);
                    }
                    int messageId;
                    if (!nfcLocked) {
                        messageId = R.string.unlock_password_message;
                        this.handleLockState();
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        messageId = R.string.unlock_password_message_nfc;
                    }
                    else {
                        if (prefs.isNfcStatus()) {
                            final Intent nfcDialogIntent = new Intent(this.context, UnlockPasswordMessageDialog.class);
                            nfcDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            nfcDialogIntent.putExtra("unlock_dlg_messageid", R.string.unlock_password_message_nfc);
                            this.context.startActivity(nfcDialogIntent);
                        }
                        messageId = R.string.unlock_password_message;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final Intent dialogIntent = new Intent(this.context, UnlockPasswordMessageDialog.class);
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dialogIntent.putExtra("unlock_dlg_messageid", messageId);
                        this.context.startActivity(dialogIntent);
                        // The stored password is cleared only on LOLLIPOP and later, after the
                        // dialog has started.
                        prefs.setPassword("");
                    }
                    this.cancelConfirmAlarm(this.context);
                    prefs.setLockAfterRelease(true);
                }
            }
        }
        else {
            Logger.log("UserPresentBroadcastReceiver#onReceive()", "Locking");
        }
    }
}
