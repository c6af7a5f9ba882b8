/*
 * Builds a report of a lock-related action and posts it to a configured server, and sets an alarm
 * to retry when the post fails. The constructor resolves the target from the configured result
 * URL, prepares an HttpPostClient with fixed headers and a form body, and stores the context and
 * request type. startCommunication then runs the post on a background thread. On HTTP 200 the
 * pending retry alarm is cancelled and the per-type failure counter in SecureLockPrefs is cleared.
 * On failure the counter grows, and a retry alarm is set while it stays below eight. Types 0 and 1
 * share one counter and one alarm action; types 2 and 3 each have their own.
 */
package jp.norvemex.mb.tdrl.lockrequest;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import jp.norvemex.mb.tdrl.util.ConfigHolder;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.LockLabels;
import jp.norvemex.mb.tdrl.reciever.RetryAlarmReceiver;

/**
 * ロック対処完了報告送信クラス
 *
 */
public class LockResultSender {
    
    
    /**
     * Set up once in the constructor with headers and body, then used by RetryThread.
     */
    private HttpPostClient httpClient = null;
    private Context appContext = null;
    
    private int requestType = 0;
    
    /**
     * The client must exist before addHeaders and sendResult, which both use it. sendResult takes
     * the context and type as arguments because the fields are assigned only afterwards. Nothing
     * is sent here; only startCommunication sends.
     */
    public LockResultSender(Context context, String sessionId, int requestType) {
        String schemeStr = "https";
        String hostStr = "results.example";
        int port = 443;
        String path = "RemoteLock/ResultCommunicationRequest";

        // The defaults stay only when the configured URL fails to parse. A parsable URL
        // replaces all four values, so a missing port gives -1 and a missing host gives null.
        try {
            URI uri = new URI(ConfigHolder.getInstance(context).getResultUrl());
            schemeStr = uri.getScheme();
            hostStr = uri.getHost();
            port = uri.getPort();
            path = uri.getPath();
        } catch (URISyntaxException e) {
        }
        
        this.httpClient = new HttpPostClient(context, schemeStr, hostStr, port, path, 1);
        this.addHeaders();
        this.sendResult(context, sessionId, requestType);
        this.appContext = context;
        this.requestType = requestType;
    }

    /**
     * 送信URLを取得します。
     * @return 送信URL
     */
    public static String getCommunicationUrl() {
        // Returns a fixed string, independent of the configured result URL the constructor uses.
        return "https://results.example:443/RemoteLock/ResultCommunicationRequest";
    }

    /**
     * 送信回数(リトライ回数)をリセットします。
     * @param ctx コンテキスト
     * @param reqType リクエストタイプ
     */
    public static void resetRetryCount(Context ctx, int reqType) {
        // Clears only the counter that canRetry increments for this type; any type outside 0 to 3
        // has no counter and is ignored.
        SecureLockPrefs pref = SecureLockPrefs.getInstance(ctx);
        // リトライ回数のカウントをクリア
        switch (reqType) {
        case 0:
        case 1:
            pref.setLockPostCount(0);
            break;
        case 2:
            pref.setLockConditionPostCount(0);
            break;
        case 3:
            pref.setSdDeletePostCount(0);
            break;
        default:
            break;
        }
    }
    
    /**
     * 報告を送信します。
     * @param ctx コンテキスト
     * @param sessionId セッションID
     * @param reqType リクエストタイプ
     */
    private void sendResult(Context ctx, String sessionId, int reqType) {

        // セッションIDが空の場合は何もしない
        if ((sessionId == null) || (sessionId.equals(""))) {
            // With no session id the body is never set.
            return;
        }

        // 電話番号取得
        String msisdn = DeviceUtils.getMsisdn(ctx);
        String model = Build.MODEL;
        // The stored lock status, 1 when never written, is sent unless the type is 3 or 4; those
        // types send their own number as status.
        int status = SecureLockPrefs.getInstance(ctx).getLockStatus();
        if (reqType == 3) {
            status = 3;
        } else if (reqType == 4) {
            status = 4;
        }

        // 送信データ生成
        StringBuffer builder = new StringBuffer();
        builder.append("msisdn").append("=");
        builder.append(URLEncoder.encode(msisdn)).append("&");
        builder.append("sessionid").append("=");
        builder.append(URLEncoder.encode(sessionId)).append("&");
        builder.append("model").append("=");
        builder.append(URLEncoder.encode(model)).append("&");
        builder.append("req").append("=");
        builder.append(URLEncoder.encode(String.valueOf(reqType))).append("&");
        builder.append("sta").append("=");
        builder.append(URLEncoder.encode(String.valueOf(status)));
        // pwdflg is added only for type 2. From Lollipop up to before N, isKeyguardInsecure always
        // returns true, so on those releases the flag is always sent.
        if (reqType == 2 && isKeyguardInsecure(ctx)) {
            builder.append("&");
            builder.append("pwdflg").append("=");
            builder.append(URLEncoder.encode(String.valueOf(1)));
        }
        builder.append("&");
        builder.append("imei").append("=");
        builder.append(DeviceUtils.getImei(ctx));
        httpClient.setBody(builder.toString().getBytes());
        LockLabels.report(3, builder.toString());
    }
    
    /**
     * サーバへのデータ送信をリトライできるかどうか
     * @param reqType リクエストタイプ
     * @return 送信回数が上限に達していなければtrue
     */
    private boolean canRetry(int reqType) {
        SecureLockPrefs pref = SecureLockPrefs.getInstance(appContext);
        // Each call counts one more failure and saves it before the check. With the counter
        // starting at 0, the first seven failures allow a retry and the eighth returns false. Any
        // other type, 4 included, stores nothing and keeps 0, so the result is true.
        int retryCount = 0;
        switch (reqType) {
        case 0:
        case 1:
            retryCount = pref.getLockPostCount() + 1;
            pref.setLockPostCount(retryCount);
            break;
        case 2:
            retryCount = pref.getLockConditionPostCount() + 1;
            pref.setLockConditionPostCount(retryCount);
            break;
        case 3:
            retryCount = pref.getSdDeletePostCount() + 1;
            pref.setSdDeletePostCount(retryCount);
            break;
        default:
            break;
        }
        
        // 送信回数が8回未満であればリトライ可能
        return retryCount < 8;
    }
    
	/**
	 * 画面ロックにセキュアな解除方法が設定されていないかどうかを判定する
	 * @param ctx
	 *            コンテキスト
	 * @return Android N以上 : キーガードがセキュアでなければtrue
	 *         Android 5.0以上N未満 : 常にtrue
	 *         Android 5.0未満 : 常にfalse
	 */
	private boolean isKeyguardInsecure(Context ctx) {
	    //Android N(API Level 24)以上の時
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        //mKeyguardManager.isKeyguardSecureの判定共通処理を呼び出す
	        KeyguardManager mKeyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
	        // From N the real keyguard state decides: true when no secure unlock method is set.
	        return !mKeyguardManager.isKeyguardSecure();
	        //AndroidV50以降の時
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
            //AndroidV50未満の時
	    } else {
	        return false;
	    }
	}
	            
        
    /**
     * サーバへのデータ送信をリトライするためのスケジューリングをします。
     * @param reqType リクエストタイプ
     */
    @SuppressLint("NewApi")
    private void scheduleRetry(int reqType) {
        // cancelRetry builds the same component and action, and PendingIntent matching ignores
        // extras, so a cancel finds the alarm set here. FLAG_UPDATE_CURRENT updates the extras of
        // an existing match instead of creating a second one.
        Intent intent = new Intent(appContext.getApplicationContext(), RetryAlarmReceiver.class);
        intent.putExtra("intent_request", reqType);
        switch (reqType) {
        case 0:
        case 1:
            intent.setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.connectRetry.lock");
            break;
        case 2:
            intent.setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.connectRetry.status");
            break;
        case 3:
            intent.setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.connectRetry.sdwipe");
            break;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        // アラームマネージャに予約する
        ConfigHolder config = ConfigHolder.getInstance(appContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the alarm fires at its time even in Doze; older releases use set. The
            // alarm is due one configured check interval, in milliseconds, from now.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + config.getCheckInterval(), pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + config.getCheckInterval(), pendingIntent);
        }
    }

    /**
     * サーバへのデータ送信のリトライをキャンセルします。
     * @param ctx コンテキスト
     * @param reqType リクエストタイプ
     */
    public static void cancelRetry(Context ctx, int reqType) {

        Intent intent = new Intent(ctx.getApplicationContext(), RetryAlarmReceiver.class);
        intent.putExtra("intent_request", reqType);
        switch (reqType) {
        case 0:
        case 1:
            intent.setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.connectRetry.lock");
            break;
        case 2:
            intent.setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.connectRetry.status");
            break;
        case 3:
            intent.setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.connectRetry.sdwipe");
            break;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // アラームをキャンセルする
        am.cancel(pendingIntent);
    }
    
    /**
     * ヘッダーを追加します。
     */
    private void addHeaders() {
        // execute reapplies every stored header on each connection, so these two go out with every
        // attempt.
        this.httpClient.addHeader("Cache-Control", "no-cache");
        this.httpClient.addHeader("Connection", "close");
    }
    
    /**
     * 送信開始
     */
    public void startCommunication() {
        // execute can block for minutes while it retries host lookup, and Android forbids network
        // I/O on the main thread. The post therefore runs on its own thread and returns nothing to
        // the caller.
        RetryThread sendThread = new RetryThread();
        sendThread.start();
    }

    /**
     * 送信を行い、失敗時にリトライを予約するスレッド
     */
    private class RetryThread extends Thread {
        @Override
        public void run() {
            try {
                // Any status other than 200, other 2xx codes included, counts as a failure, the
                // same as a thrown IOException.
                int responseCode = httpClient.execute();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    cancelRetry(appContext, requestType);
                    resetRetryCount(appContext, requestType);
                    return;
                } else {
                    // リトライ可能回数を超えていない場合
                    if (canRetry(requestType)) {
                        scheduleRetry(requestType);
                    }
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // リトライ可能回数を超えていない場合
                if (canRetry(requestType)) {
                    scheduleRetry(requestType);
                }
            }
        }
    }
}
