/*
 * Sends one form POST to a URL fixed at construction and returns the HTTP status code. The
 * constructor builds the URI and reads the platform's default user agent. Callers then add headers
 * and set the body before calling execute. execute connects with retries on host-lookup failure,
 * writes the body, reads the status and disconnects in a finally block.
 */
package jp.norvemex.mb.tdrl.lockrequest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.norvemex.mb.tdrl.util.LockLabels;

/**
 * HTTP通信用クラス(POST専用）
 * 
 * 
 */
public class HttpPostClient {

	/** BODYデータ */
	private byte[] body = null;

	/** ユーザエージェント */
	private String userAgent = "";

	/** Context */
	private Context context = null;
    /** ContentType */
	private String contentType = "application/x-www-form-urlencoded"; 
    
    /** ビルダー */
    private Uri.Builder uriBuilder = null;

    /** ヘッダー情報 */
    private Hashtable<String, String> headers = null;
    
    /**
     * コンストラクタ
     * 
     * @param context Context
     * @param scheme 接続方式
     * @param host ホスト名
     * @param port ポート番号(0以下は省略)
     * @param path パス
     * @param param パラメータ(未使用)
     */
    @SuppressLint("NewApi")
    public HttpPostClient(Context context, String scheme, String host, int port, String path, int param) {
        this.uriBuilder = new Uri.Builder();
        this.uriBuilder.scheme(scheme);
        // A port of 0 or less is left out: host "h" with port -1 gives authority "h", while port
        // 443 gives "h:443".
        this.uriBuilder.encodedAuthority(port > 0 ? host + ":" + port : host);
        // appendEncodedPath inserts the separating slash itself, so "/a/b" is cut to "a/b" to
        // avoid a double slash.
        if (path.startsWith("/")) {
            path = path.substring("/".length());
        }
        this.uriBuilder.appendEncodedPath(path);
        this.context = context;
        this.headers = new Hashtable<String, String>();
        // getDefaultUserAgent exists only from API 19; older releases read the string from a
        // throwaway WebView's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.userAgent = WebSettings.getDefaultUserAgent(context);
        } else {
            WebView wv = new WebView(context);
            this.userAgent = wv.getSettings().getUserAgentString();
        }
    }

	/**
	 * サーバへリクエスト実行(POST固定）
     * @return レスポンスコード
	 */
    public int execute() throws IOException {
        HttpURLConnection con = null;
        try {
            // ホスト解決に失敗した場合は最大12回まで接続を試行する
            for (int i = 0; i < 12; i++) {
                // URI生成
                Uri uri = this.uriBuilder.build();
                LockLabels.report(4, "URL = " + uri.toString());
                URL url = new URL(uri.toString());
                con = (HttpURLConnection) url.openConnection();
                // リクエストメソッド
                con.setRequestMethod("POST");
                // POSTは必須なのでtrue
                con.setDoOutput(true);
                // UserAgent
                con.setRequestProperty("User-Agent", this.userAgent);
                // ContentType
                con.setRequestProperty("Content-Type", this.contentType);
                con.setRequestProperty("Charset", "UTF-8");
                // ヘッダーの設定
                Enumeration<String> keys = this.headers.keys();
                // Custom headers are applied after the fixed ones, and setRequestProperty replaces
                // an earlier value, so a custom header with the same key wins.
                while(keys.hasMoreElements()){
                    String key = keys.nextElement();
                    String val = headers.get(key);
                    con.setRequestProperty(key, val);
                }
                try {
                    con.connect();
                } catch (UnknownHostException e) {
                    // Each unresolved host waits 10 seconds, so twelve failures block the calling
                    // thread for about two minutes. An interrupt is swallowed and the loop goes
                    // on.
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException ie) {
                        //catchなし
                    }
                    continue;
                } catch (IOException e) {
                    // Any other connect failure ends the loop at once with a new IOException that
                    // does not carry the original one.
                    throw new IOException("Unknown Host Exception");
                }
                // Reached only after connect succeeds. After twelve unresolved attempts the loop
                // ends without it, and getOutputStream below connects implicitly.
                break;
            }
            // 試行回数を超えた場合も最後の接続で送信を試みる
            OutputStream output = con.getOutputStream();
            // body送信
            output.write(this.body);
            output.flush();
            output.close();
            // レスポンス取得
            return con.getResponseCode();
        } finally {
            // 接続解除
            if (con != null) {
                // Runs on every exit, exceptions included, and releases the connection last opened
                // by the loop.
                con.disconnect();
            }
        }
    }

	/**
	 * ヘッダー追加
	 * 
	 * @param key
	 *            KEY
	 * @param value
	 *            VALUE
	 */
    public void addHeader(String key, String value) {
        // Hashtable keeps one value per key, so adding a key again replaces it; a null key or
        // value throws NullPointerException.
        this.headers.put(key, value);
    }
    
    /**
     * 送信データ設定
     * @param body 送信データ
     */
    public void setBody(byte[] body) {
        // The array is kept by reference, so later changes to it show up in the next execute.
        this.body = body;
    }

}
