/*
 * Counts failed screen-unlock attempts for the device admin component and starts or stops
 * ShowIVRMessageService from that count. Each failure bumps a counter in SecureLockPrefs; once it
 * reaches 5 while the lock status is 1, the service is started. A successful unlock resets the
 * counter to 0 and stops it.
 */
package jp.norvemex.mb.tdrl.reciever;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.service.ShowIVRMessageService;
import jp.norvemex.mb.tdrl.util.Logger;

/**
 * 管理者設定状態が変化した際に呼ばれるレシーバー
 */
public class RLDeviceAdminReceiver extends DeviceAdminReceiver {

	private static final String TAG = "RLDeviceAdminReceiver";
	String disableConfirmMessage = "本当に無効化しますか？";

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// Text the system shows when the user asks to deactivate this admin; the Japanese string
		// asks whether they really want to disable it.
		return disableConfirmMessage;
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Logger.log(TAG, "onDisabled");
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		Logger.log(TAG, "onEnabled");
	}

	private boolean isResetOverlayEnabled(Context context) {
		return SecureLockPrefs.getInstance(context).getLockStatus() == 1;
	}

	private int getFailedCount(Context context) {
		SecureLockPrefs pref = SecureLockPrefs.getInstance(context);
		int failedcount = pref.getFailedPasswordAttempts();
		Logger.log("RLDeviceAdminReceiver", "getFailedCount() = " + failedcount);
		return failedcount;
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		SecureLockPrefs pref = SecureLockPrefs.getInstance(context);
		int badCount = pref.getFailedPasswordAttempts();
		pref.setFailedPasswordAttempts(badCount + 1);

		Logger.log(TAG, "isEnableShowResetOrverlay(context)" + isResetOverlayEnabled(context));
		// The counter is re-read after the increment, so the fifth consecutive failure (stored 4,
		// now 5) is the first to start the service; later failures keep starting it while the
		// status stays 1.
		if (getFailedCount(context) >= 5 && isResetOverlayEnabled(context)) {
			ShowIVRMessageService.start(context);
		}
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		SecureLockPrefs.getInstance(context).setFailedPasswordAttempts(0);
		ShowIVRMessageService.stop(context);
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		return;
	}
}
