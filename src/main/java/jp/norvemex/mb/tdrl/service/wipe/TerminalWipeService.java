/*
 * Runs TerminalWipeSequence for each received intent on the IntentService worker thread, which
 * keeps the one-second pause and the file deletion off the main thread.
 */
package jp.norvemex.mb.tdrl.service.wipe;

import android.app.IntentService;
import android.content.Intent;

import jp.norvemex.mb.tdrl.service.SecureRemoteLockService;

/**
 * 端末WIPEシーケンスを実行するサービス
 * 
 */
public class TerminalWipeService extends IntentService {
    
    /**
     * The worker thread is named after SecureRemoteLockService's simple name, not this class's.
     */
    private static final String TAG = SecureRemoteLockService.class.getSimpleName();
    
    public TerminalWipeService() {
        super(TAG);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        new TerminalWipeSequence(intent, getApplicationContext()).run();
        
        return;
    }
    
}
