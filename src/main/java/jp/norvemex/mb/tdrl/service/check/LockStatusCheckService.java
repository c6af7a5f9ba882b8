/*
 * IntentService that, for each delivered intent, hands the intent and the application context to a
 * new LockStatusChecker and runs its status check on the service's worker thread.
 */
package jp.norvemex.mb.tdrl.service.check;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class LockStatusCheckService extends IntentService {
	
	private static final String TAG = LockStatusCheckService.class.getSimpleName();

	public LockStatusCheckService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Context context = getApplicationContext();
		LockStatusChecker checker = new LockStatusChecker(context, intent);
		checker.checkLockStatus();
	}

}
