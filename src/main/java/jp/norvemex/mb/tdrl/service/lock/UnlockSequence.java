/*
 * Handles a remote unlock request, and what it does depends on the Android version. From Lollipop
 * on it only sends the unlock result. Below Lollipop, status 0 or 2 unlocks: it checks admin state
 * and MSISDN, restores the settings ScreenLockSequence saved, then sets status 1, broadcasts the
 * change and reports. Status 1 only resends the report.
 */
package jp.norvemex.mb.tdrl.service.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.activity.UnlockPasswordMessageDialog;
import jp.norvemex.mb.tdrl.lockrequest.LockResultSender;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.service.SecureRemoteLockService;
import jp.norvemex.mb.tdrl.util.DeviceUtils;

public class UnlockSequence {
	private Context context = null;
	private Intent intent = null;
	
	public UnlockSequence(Intent intent, Context context) {
		this.intent = intent;
		this.context = context;
	}

    /**
     * Clears the NFC-exists flag and, if the device has FeliCa, reapplies the saved FeliCa lock
     * setting.
     */
    private void updateStatusFlags(final SecureLockPrefs prefs){

        prefs.setNfcExists(false);

        final boolean feliCaExists = DeviceUtils.isFeliCaExist();
        if (feliCaExists){
            boolean sbFelica = prefs.isFelicaStatus();
            DeviceUtils.setFeliCaLock(context, sbFelica);
        }
    }

    private void dispatchByLockState(){
        final SecureLockPrefs prefs = SecureLockPrefs
                .getInstance(context);
        // The lock flow leaves status 0 or 2, so those unlock the device; status 1 is what a
        // finished unlock leaves, so it only resends the result with the intent's session id.
        switch (prefs.getLockStatus()) {

            case 0:
            case 2:

                performUnlock();
                break;

            case 1:

                final LockResultSender sender = new LockResultSender(
                        context,
                        intent.getStringExtra("intent_sessionid"),
                        1);
                sender.startCommunication();
                break;
            default:
                break;
        }
    }

    private void performUnlock()
    {
        // Unlock needs device admin and the same MSISDN that saveDeviceStatus stored, and either
        // failing returns with no report and no status change.
        if (!DeviceUtils.isAdminActive(context)) return;

        final SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);

        final String keepMsisdn = prefs.getMsisdn();
        final String nowMsisdn = DeviceUtils.getMsisdn(context);
        if (!keepMsisdn.equals(nowMsisdn)) return;

        String sessionid = intent.getStringExtra("intent_sessionid");
        if (sessionid != null && !sessionid.equals("")) {
            prefs.setLockSessionId(sessionid);
        }

        // The retry for code 1 is cancelled before unlocking, and a fresh send follows at the end.
        LockResultSender.cancelRetry(context, 1);
        DeviceUtils.unlockNow(context,"9999");

        // Only settings saved as enabled are turned back on; ones saved as disabled are left as
        // they are.
        final boolean sbUsbAdb = prefs.isUsbDebugStatus();
        final boolean sbUsbStorage = prefs.isStorageStatus();
        final boolean sbBluetooth = prefs.isBluetoothStatus();
        final boolean sbWiFi = prefs.isWifiStatus();
        final boolean nfcExist = prefs.isNfcExists();

        // 変更してたものを戻す
        if (sbUsbAdb) DeviceUtils.setAdbEnabled(context, true);
        if (sbUsbStorage) DeviceUtils.setUsbMassStorage(context, true);
        if (sbBluetooth) DeviceUtils.setBluetooth(true);
        if (DeviceUtils.hasWifi(context)) {
            if (sbWiFi) DeviceUtils.setWifi(context, true);
        }

        // resetLockFlags runs only when the NFC-exists flag is false; otherwise the dialog appears
        // only if the saved NFC status is true.
        if (!nfcExist) {
            resetLockFlags();
        } else {
            final boolean sbNFC = prefs.isNfcStatus();

            if (sbNFC){
                Intent dialogintent = new Intent(context, UnlockPasswordMessageDialog.class);
                dialogintent.putExtra("unlock_dlg_messageid", R.string.unlock_password_message_nfc);
                dialogintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialogintent);
            }
        }

        // Status 1 and message id -1 mean a later lock run starts by saving settings and shows the
        // default message.
        prefs.setLockStatus(1);
        prefs.setLockMessageId(-1);

        sendLockStateBroadcast();

        {
            final LockResultSender sender = new LockResultSender(
                    context, prefs.getLockSessionId(),
                    1);
            sender.startCommunication();
        }

        Intent intent = new Intent(context, SecureRemoteLockService.class);
        context.stopService(intent);
    }

    private void resetLockFlags() {
        final SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);
        if (prefs.isFelicaStatus()) {
            updateStatusFlags(prefs);
        }
    }

    public void execute(){
        // From Lollipop on no local unlock, restore or status change happens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            final LockResultSender sender = new LockResultSender(context,
                    intent.getStringExtra("intent_sessionid"), 1);
            sender.startCommunication();
        } else {
            dispatchByLockState();
        }
    }

    protected void sendLockStateBroadcast() {
        Intent intent = new Intent();
        intent.setAction("CHANGE_LOCK_STATE");
        context.sendBroadcast(intent);
    }
}
