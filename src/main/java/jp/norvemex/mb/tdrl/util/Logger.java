package jp.norvemex.mb.tdrl.util;

/**
 * Discards every message; string building in callers still runs.
 */
public class Logger {
	/**
	 * <p>Log write method </p>
	 * <p>ログ出力は行わない</p>
	 * @param tag Tag name
	 * @param params content of log
	 */
	public static final void log(String tag, String params){
	}

}
