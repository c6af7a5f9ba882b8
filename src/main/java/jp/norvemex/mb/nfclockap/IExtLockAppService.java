/*
 * Binder interface with one call that hands over a message string.
 */
package jp.norvemex.mb.nfclockap;

import android.os.IInterface;

public interface IExtLockAppService extends IInterface {
	// メッセージを設定する
	public void setMessage(String message); 
}
