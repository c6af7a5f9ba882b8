/*
 * Handles alarm broadcasts that retry unfinished remote-lock work. onReceive stores the context in
 * appContext, and dispatch then routes on the intent action. A lock status check restarts
 * ScreenLockUnlockService when the status is 2, and an SD delete check restarts or reschedules
 * SDCardDeleteService. Three connect-retry actions pass a session id to LockResultSender. Every
 * helper reads SecureLockPrefs through appContext, so it must be set before dispatch runs.
 */
package jp.norvemex.mb.tdrl.reciever;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.norvemex.mb.tdrl.lockrequest.LockResultSender;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.security.KeyManager;
import jp.norvemex.mb.tdrl.service.lock.ScreenLockUnlockService;
import jp.norvemex.mb.tdrl.service.sddelete.SDCardDeleteService;
import jp.norvemex.mb.tdrl.util.DesDecryptor;
import jp.norvemex.mb.tdrl.util.Logger;

/**
 * リトライ時に呼ばれるレシーバークラス Alarmにより呼び出される 3種類のAlarm登録 1.ロック実行状態確認
 * 2.データ削除実行状態確認 3.再接続リトライ
 */
public class RetryAlarmReceiver extends BroadcastReceiver {
	/**
	 * Set on each onReceive and read by every helper; it stays null until the first broadcast
	 * arrives.
	 */
	private Context appContext = null;

	public RetryAlarmReceiver() {
		super();
	}

	/**
	 * 受け取ったインテントからAction機能を判別してコマンドを実行する
	 *
	 * @param intent
	 */
	private void dispatch(Intent intent) {
		String action = intent.getAction();
		if (action.equals("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.lockStatusCheck")) {
			/**
			 * ロック実行状態確認(登録されている場合、再チェック)
			 *
			 */
			checkLockStatus(intent);
		} else if (action.equals("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.sdcardDeleteCheck")) {
			/**
			 * データ削除実効状態確認 (登録されている場合、データ削除処理を開始する)
			 *
			 */
			checkSdcardDelete(intent);
		} else if (action.equals("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.connectRetry.lock")
				|| action.equals("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.connectRetry.status")
				|| action.equals("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.connectRetry.sdwipe")) {
			/**
			 * リモートロックシーケンスの終了未完了時の再接続(ロックリザルト送信)
			 */
			retryRequest(intent);
		}
	}

	/**
	 * ロック実行状態確認 (実行状態がロック中の場合、再ロックを行う)
	 *
	 * @param intent
	 */
	private void checkLockStatus(Intent intent) {

		SecureLockPrefs pref = SecureLockPrefs.getInstance(appContext);

		int lockStatus = pref.getLockStatus();
		Logger.log("CheckLockStatus", "getLockStatus = " + lockStatus);
		// Only status 2 triggers a re-lock; every other status returns without starting anything.
		switch (lockStatus) {
		case 2:
			break;
		default:
			return;
		}
		Intent intentService = new Intent(appContext,
				ScreenLockUnlockService.class);
		// リクエストパラメータ設定
		intentService.putExtra("intent_lock_request", 0);
		intentService.putExtra("intent_sessionid", pref.getLockSessionId());

		String encryptPassword = pref.getPassword();
		if (encryptPassword != null && !encryptPassword.equals("")) {
			String password = DesDecryptor.decrypt(
					KeyManager.readKey(),
					KeyManager.readIv(),
					encryptPassword.getBytes());

			// A null or empty decrypt result is not passed; the service then starts with only the
			// request code and session id.
			if (password != null && !password.equals("")) {
				// パスワード
				intentService.putExtra("intent_password", password);
			}
		}
		appContext.startService(intentService);
	}

	/**
	 * データ削除実行状態確認し、データ削除未完了時は、データ削除を再実行する
	 */
	private void checkSdcardDelete(Intent intent) {
		SecureLockPrefs pref = SecureLockPrefs.getInstance(appContext);
		if (pref.getSdDeleteStatus() != 0) {
			return;
		}

		ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

		boolean isService = false;
		// Detects whether SDCardDeleteService is already running. For each running service it
		// builds package name plus '.' plus class name and compares that with
		// SDCardDeleteService.fullClassName.
		for (int i = 0; i < runningServices.size(); i++) {
			ComponentName componentName = runningServices.get(i).service;

			String serviceName = new StringBuffer()
					.append(componentName.getPackageName())
					.append(".")
					.append(componentName.getClassName())
					.toString();

			if (serviceName.equals(SDCardDeleteService.fullClassName)) {
				isService = true;
				break;
			}
		}

		// A running wipe is left alone and only its retry alarm is rescheduled. Otherwise the
		// service is started again with the session id carried by this alarm and bootTypet 1.
		if (isService) {
			SDCardDeleteService.scheduleRetryAlarm(
					appContext, 3, true);
		} else {
			//データ削除サービスが動作していない場合のチェック
			if (pref.getSdDeleteStatus() == 0) {
				Intent retry_intent = new Intent(appContext,
						SDCardDeleteService.class);
				retry_intent.putExtra("intent_sessionid",
						intent.getStringExtra("intent_sessionid"));
				retry_intent.putExtra("bootTypet",
						1);
				appContext.startService(retry_intent);
			}
		}
	}

	/**
	 * リモートロック処理実行(リトライアラーム呼び出し時)
	 *
	 * @param intent
	 */
	private void retryRequest(Intent intent) {
		int requestCode = intent.getIntExtra("intent_request", -1);
		// -1 means the alarm intent carried no request code, so nothing is resent.
		if (requestCode == -1) {
			return;
		}

		SecureLockPrefs pref = SecureLockPrefs.getInstance(appContext);
		String sessionId = "";
		// Codes 0 and 1 share the lock session id, 2 uses the lock condition session and 3 the SD
		// delete session; any other code keeps the empty initial id and is still sent.
		switch (requestCode) {
		case 0:
		case 1:
			sessionId = pref.getLockSessionId();
			break;
		case 2:
			sessionId = pref.getLockConditionSessionId();
			break;
		case 3:
			sessionId = pref.getSdDeleteSessionId();
			break;
		}
		Logger.log("RetryAlarm", "RequestCode = " + requestCode);
		LockResultSender sender = new LockResultSender(appContext, sessionId, requestCode);
		sender.startCommunication();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("RetryAlarm", "onReceive" + intent.getAction());
		// Must be assigned before dispatch, because every handler builds prefs, intents and
		// services from appContext.
		appContext = context;
		dispatch(intent);
	}

}
