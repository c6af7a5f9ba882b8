/*
 * Clears pending result retries and reports the lock state for the session named in the intent,
 * storing that session id in SecureLockPrefs before the send starts.
 */
package jp.norvemex.mb.tdrl.service.check;

import android.content.Context;
import android.content.Intent;

import jp.norvemex.mb.tdrl.lockrequest.LockResultSender;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;

public class LockStatusChecker {
    private static final String TAG = "LockStatusChecker";
    private Context context = null;
    private Intent intent = null;

    public LockStatusChecker(Context context, Intent intent)
    {
        this.context = context;
        this.intent = intent;
    }

    public void checkLockStatus()
    {
        SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);
        // Retries for codes 2 and 0 are cancelled before a new send with code 2 starts.
        LockResultSender.cancelRetry(context, 2);
        LockResultSender.cancelRetry(context, 0);

        String sessionId = intent.getStringExtra("intent_sessionid");
        // The session id is null if the extra is absent, and it is stored as given.
        prefs.setLockConditionSessionId(sessionId);
        final LockResultSender sender = new LockResultSender(context, sessionId, 2);
        sender.startCommunication();
    }
}
