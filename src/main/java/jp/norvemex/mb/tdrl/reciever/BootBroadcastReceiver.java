/*
 * Runs once the device finishes booting and restores the remote-lock state kept in
 * SecureLockPrefs. The stored lock status picks which service starts: 0 starts ShowMessageService
 * with the stored or default lock message, 1 starts it with the unlocked string unless
 * lock-after-release is set, and 2 restarts SecureRemoteLockService with the decrypted stored
 * password. Separately, an SD delete status of 0 restarts SDCardDeleteService.
 */
package jp.norvemex.mb.tdrl.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.security.KeyManager;
import jp.norvemex.mb.tdrl.service.SecureRemoteLockService;
import jp.norvemex.mb.tdrl.service.ShowMessageService;
import jp.norvemex.mb.tdrl.service.sddelete.SDCardDeleteService;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.DesDecryptor;
import jp.norvemex.mb.tdrl.util.Logger;

/**
 * デバイスの再起動時に呼び出される
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only boot completion is handled; the receiver does nothing for any other action.
		if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			return;
		}

		Logger.log("BootBroadcastReceiver#onReceive()", "received ACTION_BOOT_COMPLETE");

		SecureLockPrefs pref = SecureLockPrefs.getInstance(context);
		int lockStatus = pref.getLockStatus();
		switch (lockStatus) {
		case 0:
			Intent intentService = new Intent(context, ShowMessageService.class);
			int lockMessageId = pref.getLockMessageId();
			// -1 means no message id was stored, so the default locked-screen string resource is
			// used instead.
			if (lockMessageId == -1) {
				lockMessageId = R.string.screen_msg_locked;
			}
			intentService.putExtra("message", lockMessageId);
			DeviceUtils.startServiceCompat(context, intentService);
			break;
		case 1:
			if (!pref.isLockAfterRelease()) {
				intentService = new Intent(context, ShowMessageService.class);
				intentService.putExtra("message", context.getString(R.string.screen_msg_unlocked));
				DeviceUtils.startServiceCompat(context, intentService);
			}
			break;
		case 2:
			intentService = new Intent(context, SecureRemoteLockService.class);
			intentService.putExtra("intent_request", 0);
			String encryptPassword = pref.getPassword();

			// An empty stored password means none was set; the service then starts without the
			// password extra.
			if (!encryptPassword.equals("")) {
				String password = DesDecryptor.decrypt(KeyManager.readKey(), KeyManager.readIv(), encryptPassword.getBytes());
				intentService.putExtra("intent_password", password);
			}
			DeviceUtils.startServiceCompat(context, intentService);
			break;
		}

		if (pref.getSdDeleteStatus() == 0) {
			Intent sddeleteIntent = new Intent(context,
				SDCardDeleteService.class);
			// Uses the same action that RetryAlarmReceiver routes to checkSdcardDelete; boot
			// passes bootTypet 2, while RetryAlarmReceiver's restart passes 1.
			sddeleteIntent.setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.sdcardDeleteCheck");
			sddeleteIntent.putExtra("bootTypet", 2);
			sddeleteIntent.putExtra("intent_request", 3);
			context.startService(sddeleteIntent);
		}
	}
}
