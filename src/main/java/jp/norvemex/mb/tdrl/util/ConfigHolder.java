/*
 * Holds the app's remote-lock settings in one process-wide instance. The first getInstance call
 * builds it from the application context and loads the saved preferences over the built-in
 * defaults. After that, callers read the values through getters, and calling update again reloads
 * them from the same preferences file.
 */
package jp.norvemex.mb.tdrl.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.norvemex.mb.tdrl.lockrequest.LockResultSender;

public class ConfigHolder {

    private static ConfigHolder instance = null;

    /**
     * The default is three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000.
     */
    private long checkInterval = 3 * 60 * 60 * 1000;

    private String resultUrl = LockResultSender.getCommunicationUrl();

    private boolean usbDebugEnabled = true;

    private long senderFilter = 0;

    private boolean smsEncrypted = true;

    private String note1 = null;

    private String note2 = null;

    private String note3 = null;


    public static ConfigHolder getInstance(Context context) {
        // Later calls ignore their context argument and return the instance built by the first
        // call.
        if(instance==null){
            instance = new ConfigHolder(context);
        }
        return instance;
    }

    private Context context = null;

    private ConfigHolder(Context context){
        // Keeping the application context lets the singleton outlive any activity or service that
        // created it.
        this.context = context.getApplicationContext();
        update();
    }

    /**
     * Reads the values from the app's settings; a value never set keeps the one held now.
     */
    public void update() {
        SharedPreferences prefs = context.getSharedPreferences("RemoteLockConfig", Context.MODE_PRIVATE);
        checkInterval = prefs.getLong("checkInterval", checkInterval);
        resultUrl = prefs.getString("token", resultUrl);
        usbDebugEnabled = prefs.getBoolean("usbDebugEnabled", usbDebugEnabled);
        senderFilter = prefs.getLong("lastCheckTime", senderFilter);
        smsEncrypted = prefs.getBoolean("enabled", smsEncrypted);
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public boolean isUsbDebugEnabled(){
        Logger.log("USB Debug", ""+usbDebugEnabled);
        return usbDebugEnabled;
    }

    public long getSenderFilter() {
        return senderFilter;
    }

    public boolean isSmsEncrypted() {
        return smsEncrypted;
    }

}
