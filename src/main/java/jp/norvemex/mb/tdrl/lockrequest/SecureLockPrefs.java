/*
 * Keeps the app's persisted lock state in one private SharedPreferences file. That state covers
 * session ids, a password string, lock and SD-deletion status, device feature flags, post
 * counters, subscriber numbers and an SD card URI. getInstance hands out one shared instance and
 * also swaps in the Context that every accessor uses, so it must get a live Context before any
 * getter or setter runs. Each getter reads one key with a fixed default. Each setter writes one
 * key and commits it synchronously.
 */
package jp.norvemex.mb.tdrl.lockrequest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

/**
 * 設定保持クラス
 * 
 * 
 */
public class SecureLockPrefs {

    /** VARIABLE SHARED PREFERENCE */
    private static final String PREFS_NAME = "PrefSecureRemoteLock";
    /**
     * Key names inside the one preferences file; renaming a string orphans any value already
     * stored under the old name.
     */
    private static final String PREF_LOCK_SESSIONID = "PREF_LOCK_SESSIONID";
    private static final String PREF_LOCK_MESSAGEID = "PREF_LOCK_MESSAGEID";
    private static final String PREF_SDDELETE_SESSIONID = "PREF_SDDELETE_SESSIONID";
    private static final String PREF_LOCKCONDITION_SESSIONID = "PREF_LOCKCONDITION_SESSIONID";
    private static final String PREF_PASSWORD = "PREF_PASSWORD";
    private static final String PREF_LOCKSTATUS = "PREF_LOCKSTATUS";
    private static final String PREF_LOCKAFTERRELEASE = "PREF_LOCKAFTERRELEASE";

    /**
     * Device feature flags; each reads back false until its setter has stored a value.
     */
    private static final String PREF_STATUS_USBDEBUG = "PREF_STATUS_USBDEBUG";
    private static final String PREF_STATUS_WIFI = "PREF_STATUS_WIFI";
    private static final String PREF_STATUS_BLUETOOTH = "PREF_STATUS_BLUETOOTH";
    private static final String PREF_STATUS_STORAGE = "PREF_STATUS_STORAGE";
    private static final String PREF_EXSIST_NFC = "PREF_EXSIST_NFC";
    private static final String PREF_STATUS_NFC = "PREF_STATUS_NFC";

    /**
     * The three POST counters back LockResultSender's retry limit, one per request group.
     * PREF_NUM_SDDELETE is a separate count, not one of them.
     */
    private static final String PREF_NUM_LOCKPOST = "PREF_NUM_LOCKPOST";
    private static final String PREF_NUM_LOCKCONDITIONPOST = "PREF_NUM_LOCKCONDITIONPOST";
    private static final String PREF_NUM_SDDELETEPOST = "PREF_NUM_SDDELETEPOST";
	private static final String PREF_NUM_SDDELETE = "PREF_NUM_SDDELETE";
    private static final String PREF_SDDELETE_STATUS = "PREF_SDDELETE_STATUS";
    
	private static final String PREF_IMSI = "PREF_IMSI";
	private static final String PREF_SDCARD_URI = "PREF_SDCARD_URI";
	private static final String PREF_FAILED_PASSWORD_ATTEMPTS_COUNT = "PREF_FAILED_PASSWORD_ATTEMPTS_COUNT";

	private static final String PREF_HASUSED = "PREF_HASUSED";
    private static final String PREF_AGREEMENT = "PREF_AGREEMENT";
	private static final String PREF_STATUS_FELICA = "PREF_STATUS_FELICA";
    /**
     * The stored key is exactly this lower-case string, unlike the upper-case names of the other
     * keys.
     */
    private static final String PREF_MSISDN = "pref_msidn";
    
	/**
	 * Shared by all callers and replaced on each getInstance call, so every accessor uses the
	 * Context passed in most recently.
	 */
	private static Context appContext = null;
	private static SecureLockPrefs instance = null;

    /**
     * The argument is not kept; getInstance stores the context statically instead.
     */
    private SecureLockPrefs(Context context) {
    }

	/**
	 * Creates the instance on first use, then always overwrites the static context, even when the
	 * instance already existed.
	 */
	public static final SecureLockPrefs getInstance(Context context) {
		if (instance == null) {
            instance = new SecureLockPrefs(context);
        }
		appContext = context;
        return instance;
    }

	public String getLockSessionId() {
		// Every accessor reopens the same file by name with MODE_PRIVATE. The framework
		// caches the opened preferences, so this is not a fresh disk read each time.
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		// An unset id reads as an empty string, never null.
		return preferences.getString(PREF_LOCK_SESSIONID, "");
	}

	public String getSdDeleteSessionId() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Each request kind keeps its own session id under its own key; an unset one reads as an
        // empty string.
        return preferences.getString(PREF_SDDELETE_SESSIONID, "");
    }

	public String getLockConditionSessionId() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString(PREF_LOCKCONDITION_SESSIONID, "");
    }

	public String getPassword() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Empty string when no password has been stored.
        return preferences.getString(PREF_PASSWORD, "");
    }

	public int getLockStatus() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 1 when never written. LockResultSender sends this value as sta for every
        // request type except 3 and 4.
        return preferences.getInt(PREF_LOCKSTATUS, 1);
    }

	public boolean isLockAfterRelease() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Unlike the other flags, this one defaults to true when unset.
        return preferences.getBoolean(PREF_LOCKAFTERRELEASE, true);
    }

	public boolean isUsbDebugStatus() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_STATUS_USBDEBUG, false);
    }

	public boolean isStorageStatus() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_STATUS_STORAGE, false);
    }

	public boolean isWifiStatus() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_STATUS_WIFI, false);
    }

	public boolean isBluetoothStatus() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_STATUS_BLUETOOTH, false);
    }

	public boolean isNfcExists() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_EXSIST_NFC, false);
    }

	public boolean isNfcStatus() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_STATUS_NFC, false);
    }

    public boolean isHasUsed() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Reads false until setHasUsed has stored a value.
        return preferences.getBoolean(PREF_HASUSED, false);
    }

    public boolean isAgreement() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Reads false until setAgreement has stored a value.
        return preferences.getBoolean(PREF_AGREEMENT, false);
    }

	public boolean isFelicaStatus() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_STATUS_FELICA, false);
    }

	public int getSdDeleteStatus() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 1 when unset, like the lock status.
        return preferences.getInt(PREF_SDDELETE_STATUS, 1);
    }

	public int getSdDeleteCount() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
	        // Reads PREF_NUM_SDDELETE, which is separate from the counter that
	        // getSdDeletePostCount reads.
	        return preferences.getInt(PREF_NUM_SDDELETE, 0);
	    }
	    
	public int getLockPostCount() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // LockResultSender.canRetry increments this for request types 0 and 1, and a 200 response
        // resets it to 0.
        return preferences.getInt(PREF_NUM_LOCKPOST, 0);
    }

	public int getLockConditionPostCount() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Same counter scheme, used for request type 2.
        return preferences.getInt(PREF_NUM_LOCKCONDITIONPOST, 0);
    }

	public int getSdDeletePostCount() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Same counter scheme, used for request type 3.
        return preferences.getInt(PREF_NUM_SDDELETEPOST, 0);
    }

	public String getMsisdn() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Empty string when no number has been stored.
        return preferences.getString(PREF_MSISDN, "");
    }

	public String getImsi() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString(PREF_IMSI, "");
    }

	public Uri getSdCardUri() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        String uriStr = preferences.getString(PREF_SDCARD_URI, "");
        
        // An unset key reads as an empty string and maps to null rather than an empty Uri, so
        // callers must check for null.
        return ("".equals(uriStr) ? null : Uri.parse(uriStr));
    }

	public int getFailedPasswordAttempts() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// Reads 0 when never written.
		return preferences.getInt(PREF_FAILED_PASSWORD_ATTEMPTS_COUNT, 0);
	}

	public int getLockMessageId() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Reads -1 when no message id has been stored, so a stored -1 cannot be told apart from
        // none.
        return preferences.getInt(PREF_LOCK_MESSAGEID, -1);
	}

	public void setLockSessionId(String sessionId) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        // Each setter opens its own editor, so two setters called in a row write the file twice
        // rather than once.
        Editor editor = preferences.edit();
		editor.putString(PREF_LOCK_SESSIONID, sessionId);
        // commit blocks the calling thread until the file is written; its returned success flag is
        // not used.
        editor.commit();
    }

	public void setSdDeleteSessionId(String sessionId) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putString(PREF_SDDELETE_SESSIONID, sessionId);
        editor.commit();
    }

	public void setLockConditionSessionId(String sessionId) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putString(PREF_LOCKCONDITION_SESSIONID, sessionId);
        editor.commit();
    }

	public void setPassword(String password) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putString(PREF_PASSWORD, password);
        editor.commit();
    }

	public void setLockStatus(int data) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putInt(PREF_LOCKSTATUS, data);
        // Overwrites the value that getLockStatus returns and that later reports send as sta.
        editor.commit();
    }

	public void setLockAfterRelease(boolean check) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putBoolean(PREF_LOCKAFTERRELEASE, check);
        editor.commit();
    }

	public void setUsbDebugStatus(boolean status) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putBoolean(PREF_STATUS_USBDEBUG, status);
        editor.commit();
    }
    
	public void setStorageStatus(boolean status) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putBoolean(PREF_STATUS_STORAGE, status);
        editor.commit();
    }
    
	public void setWifiStatus(boolean status) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putBoolean(PREF_STATUS_WIFI, status);
        editor.commit();
    }
    
	public void setBluetoothStatus(boolean status) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putBoolean(PREF_STATUS_BLUETOOTH, status);
        editor.commit();
    }
    
	public void setFelicaStatus(boolean status) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putBoolean(PREF_STATUS_FELICA, status);
        editor.commit();
    }
    
	public void setNfcExists(boolean status) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putBoolean(PREF_EXSIST_NFC, status);
        editor.commit();
    }
    
    public void setHasUsed(boolean status) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(PREF_HASUSED, status);
        editor.commit();
    }

    public void setAgreement(boolean status) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(PREF_AGREEMENT, status);
        editor.commit();
    }
    

	public void setSdDeleteStatus(int data) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putInt(PREF_SDDELETE_STATUS, data);
        editor.commit();
    }
    
	public void setSdDeleteCount(int data) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
	        Editor editor = preferences.edit();
			// Writes PREF_NUM_SDDELETE, not the POST counter that setSdDeletePostCount writes.
			editor.putInt(PREF_NUM_SDDELETE, data);
	        editor.commit();
	    }
	    
	public void setLockPostCount(int data) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		// canRetry writes its incremented value here, and resetRetryCount writes 0.
		editor.putInt(PREF_NUM_LOCKPOST, data);
        editor.commit();
    }
    
	public void setLockConditionPostCount(int data) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		// Counter for request type 2, updated the same way.
		editor.putInt(PREF_NUM_LOCKCONDITIONPOST, data);
        editor.commit();
    }
    
	public void setSdDeletePostCount(int data) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		// Counter for request type 3, updated the same way.
		editor.putInt(PREF_NUM_SDDELETEPOST, data);
        editor.commit();
    }
    
	public void setMsisdn(String msisdn) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		// Stored under the lower-case key that getMsisdn reads back.
		editor.putString(PREF_MSISDN, msisdn);
        editor.commit();
    }
    
	public void setImsi(String imsi) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		editor.putString(PREF_IMSI, imsi);
        editor.commit();
    }
    
	public void setSdCardUri(Uri uri) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		// uri.toString() throws NullPointerException for a null uri, so this setter cannot clear
		// the key. getSdCardUri parses this string back.
		editor.putString(PREF_SDCARD_URI, uri.toString());
        editor.commit();
    }
    
	public void setFailedPasswordAttempts(int data) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// getFailedPasswordAttempts reads this value back, or 0 when nothing has been stored.
		editor.putInt(PREF_FAILED_PASSWORD_ATTEMPTS_COUNT, data);
		editor.commit();
	}
    
	public void setLockMessageId(int data) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
		// Read back by getLockMessageId, which also returns -1 for an unset key.
		editor.putInt(PREF_LOCK_MESSAGEID, data);
        editor.commit();
    }
}
