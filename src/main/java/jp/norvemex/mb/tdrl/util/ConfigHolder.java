package jp.norvemex.mb.tdrl.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.norvemex.mb.tdrl.lockrequest.LockResultSender;

public class ConfigHolder {

    private static ConfigHolder instance = null;

    private long checkInterval = 3 * 60 * 60 * 1000;

    private String token = LockResultSender.getCommunicationUrl();

    private boolean usbDebugEnabled = true;

    private long lastCheckTime = 0;

    private boolean enabled = true;

    private String note1 = null;

    private String note2 = null;

    private String note3 = null;


    public static ConfigHolder getInstance(Context context) {
        if(instance==null){
            instance = new ConfigHolder(context);
        }
        return instance;
    }

    private Context context = null;

    private ConfigHolder(Context context){
        this.context = context.getApplicationContext();
        update();
    }

    /**
     * Reads the values from the app's settings; a value never set keeps the one held now.
     */
    public void update() {
        SharedPreferences prefs = context.getSharedPreferences("RemoteLockConfig", Context.MODE_PRIVATE);
        checkInterval = prefs.getLong("checkInterval", checkInterval);
        token = prefs.getString("token", token);
        usbDebugEnabled = prefs.getBoolean("usbDebugEnabled", usbDebugEnabled);
        lastCheckTime = prefs.getLong("lastCheckTime", lastCheckTime);
        enabled = prefs.getBoolean("enabled", enabled);
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public String getToken() {
        return token;
    }

    public boolean isUsbDebugEnabled(){
        Logger.log("USB Debug", ""+usbDebugEnabled);
        return usbDebugEnabled;
    }

    public long getLastCheckTime() {
        return lastCheckTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
