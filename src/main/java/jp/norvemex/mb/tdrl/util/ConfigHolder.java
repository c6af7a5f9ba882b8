package jp.norvemex.mb.tdrl.util;

import android.content.Context;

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

    private ConfigHolder(Context context){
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
