/*
 * Handles incoming SMS broadcasts that carry remote lock commands. onReceive first checks for
 * agreement, the SMS action and extras. analyzeSms then validates the device number, the sender,
 * the IMSI, the message fields and the timestamp. readMessageParams joins the PDU bodies, may pull
 * out and decrypt a password segment, and splits the rest into comma-separated key=value fields.
 * The instance fields carry results from analyzeSms to the service intent built in onReceive, so
 * analyzeSms must run first within the same call.
 */
package jp.norvemex.mb.tdrl.reciever;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.norvemex.mb.tdrl.lockrequest.LockResultSender;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.util.ConfigHolder;
import jp.norvemex.mb.tdrl.util.DesDecryptor;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.LockLabels;
import jp.norvemex.mb.tdrl.util.Logger;
import jp.norvemex.mb.tdrl.security.KeyManager;
import jp.norvemex.mb.tdrl.service.SecureRemoteLockService;

public class SMSReceiver extends BroadcastReceiver
{
    private static final String TAG;
    /**
     * Expected keys in order: field i must start with PARAM_KEYS[i], and checkKeys, parseRequest,
     * parseSessionId and checkExpired rely on indexes 0, 1 and 2.
     */
    private static final String[] PARAM_KEYS;
    /**
     * -1 means no valid request was parsed; a value of 0 is the only one that routes through
     * applyPassword.
     */
    private int request;
    /**
     * Hex form produced by parseSessionId, or "" when the field is malformed.
     */
    private String sessionId;
    /**
     * Value sent to the service as intent_password; only applyPassword assigns it from
     * decryptedPassword.
     */
    private String password;
    /**
     * Set by readMessageParams only on LOLLIPOP and later, and only when the body contains both
     * ';' and ','.
     */
    private String decryptedPassword;
    /**
     * Encrypted password from the SMS, waiting to be stored by applyPassword; null when there is
     * nothing to store.
     */
    private String pendingPassword;
    
    public SMSReceiver() {
        this.request = -1;
        this.sessionId = "";
        this.password = "";
        this.decryptedPassword = "";
        this.pendingPassword = null;
    }
    
    /**
     * Stores any pending password, then decides by API level. On N and later it copies
     * decryptedPassword unconditionally and succeeds. Below LOLLIPOP it succeeds without touching
     * password. Between the two, a null or empty decryptedPassword reports through
     * LockResultSender and returns false.
     */
    private boolean applyPassword(final Context context) {
        if (this.pendingPassword != null) {
            Logger.log(SMSReceiver.TAG, "SMSReceive set password");
            // pendingPassword is only non-null when its decryption gave a non-empty result. Once
            // stored, later messages decrypt this stored value instead of the one in the SMS.
            SecureLockPrefs.getInstance(context).setPassword(this.pendingPassword);
            this.pendingPassword = null;
        }
        passwordCheck: {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.password = this.decryptedPassword;
            }
            else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return true;
                }
                LockResultSender lockResultSender;
                if (this.decryptedPassword == null || this.decryptedPassword.equals("")) {
                    lockResultSender = new LockResultSender(context, this.sessionId, 0);
                }
                else {
                    this.password = this.decryptedPassword;
                    if (!this.password.equals("")) {
                        break passwordCheck;
                    }
                    lockResultSender = new LockResultSender(context, this.sessionId, 0);
                }
                // Sends the result for this session before refusing the request, so the sender
                // learns the command was not applied.
                lockResultSender.startCommunication();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Runs every check in order; any failure returns false and onReceive then starts no service.
     * Example: with filter 0 a message from any sender other than "157" stops here.
     */
    private boolean analyzeSms(final Context context, final Intent intent, final String s) {
        Logger.log("SMSReceiver", "Start Analyze");
        if (!this.checkMsisdn(context)) {
            return false;
        }
        final long senderFilter = ConfigHolder.getInstance(context).getSenderFilter();
        Logger.log(this.getClass().getSimpleName(), "AnalyzeSMS() filter: " + senderFilter);
        // 0: only sender "157", 1: any sender, otherwise the configured sender number
        senderCheck: {
            if (senderFilter != 0L) {
                if (senderFilter == 1L) {
                    break senderCheck;
                }
                if (!this.matchSender(intent, String.valueOf(senderFilter))) {
                    return false;
                }
            }
            else if (!this.matchSender(intent, "157")) {
                return false;
            }
        }
        // The IMSI check comes after the sender check, so messages from other senders never reach
        // it.
        if (!DeviceUtils.matchesImsi(context)) {
            return false;
        }
        final String[] params = this.readMessageParams(intent, context);
        if (params == null) {
            return false;
        }
        // The message must split into exactly three fields; checkKeys indexes PARAM_KEYS by field
        // position and relies on this bound.
        if (params.length != SMSReceiver.PARAM_KEYS.length) {
            return false;
        }
        if (!this.checkKeys(params)) {
            return false;
        }
        // Aborting comes after the key check but before the expiry check, so a well-formed but
        // expired command is still consumed.
        this.abortBroadcast();
        if (!this.checkExpired(params[2])) {
            return false;
        }
        this.request = this.parseRequest(params[0]);
        if (this.request == -1) {
            return false;
        }
        this.sessionId = this.parseSessionId(params[1]);
        // A request other than 0 (and not -1) succeeds without any password handling; request=0
        // succeeds only if applyPassword does.
        return this.request != 0 || this.applyPassword(context);
    }
    
    /**
     * Returns true if any PDU's originating address equals number as an exact string, with no
     * normalisation. A sender written with a country prefix therefore does not match a bare
     * number.
     */
    private boolean matchSender(final Intent intent, final String number) {
        final Object[] pdus = (Object[])intent.getExtras().get("pdus");
        for (int i = 0; i < pdus.length; ++i) {
            final String originatingAddress = SmsMessage.createFromPdu((byte[])pdus[i]).getOriginatingAddress();
            Logger.log(SMSReceiver.TAG, "sender " + i + " : " + originatingAddress);
            if (originatingAddress != null && originatingAddress.equals(number)) {
                Logger.log(SMSReceiver.TAG, "Match sender : " + originatingAddress + "  / num : " + number);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Expects "date=yyyyMMddHHmmss" read as Tokyo time. Example: now is 12:00:00 and the message
     * says 12:00:30, so age is -30000, which is above -60000 and passes. A timestamp exactly one
     * day old gives age 86400000 and is rejected. A wrong key, or a missing value caught as an
     * exception, returns false.
     */
    private boolean checkExpired(final String dateParam) {
        final String[] split = dateParam.split("=");
        expiryCheck: {
            if (split[0].equals(SMSReceiver.PARAM_KEYS[2])) {
                final TimeZone timeZone = TimeZone.getTimeZone("Asia/Tokyo");
                final Calendar now = Calendar.getInstance(timeZone, Locale.JAPAN);
                now.setTimeZone(timeZone);
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                simpleDateFormat.setTimeZone(timeZone);
                try {
                    final Date date = simpleDateFormat.parse(split[1]);
                    // age is positive when the message timestamp lies in the past.
                    final long age = now.getTime().getTime() - date.getTime();
                    Logger.log(SMSReceiver.TAG, "Check Expired : " + now.getTime().getTime() + " /" + date.getTime() + " / " + age);
                    // valid from one minute ahead up to one day old
                    if (age <= -DateUtils.MINUTE_IN_MILLIS || age >= DateUtils.DAY_IN_MILLIS) {
                        Logger.log(SMSReceiver.TAG, "Over Expired : " + age);
                        break expiryCheck;
                    }
                    Logger.log(SMSReceiver.TAG, "In Expired : " + age);
                    return true;
                }
                catch (ParseException ex) {
                    Logger.log(SMSReceiver.TAG, ex.toString());
                    return false;
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }
        Logger.log(SMSReceiver.TAG, "Error Expried : ");
        return false;
    }
    
    /**
     * This is only a prefix test. For example, "requestX=1" passes here, but parseRequest's exact
     * key comparison then yields -1.
     */
    private boolean checkKeys(final String[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (!array[i].startsWith(SMSReceiver.PARAM_KEYS[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * "request=2" gives 2. A wrong key, a missing value or a non-number gives -1, as does a
     * literal "request=-1".
     */
    private int parseRequest(final String requestParam) {
        final String[] split = requestParam.split("=");
        int requestValue = -1;
        if (split[0].equals(SMSReceiver.PARAM_KEYS[0])) {
            try {
                Logger.log(SMSReceiver.TAG, "Get Request Session : " + split[1]);
                requestValue = Integer.parseInt(split[1]);
            }
            catch (Exception ex) {
                return -1;
            }
        }
        return requestValue;
    }
    
    /**
     * Requires exactly 11 characters, at least one of them not '0'. For example, "00000000000" is
     * rejected and a null number fails the length test.
     */
    private boolean checkMsisdn(final Context context) {
        final String msisdn = DeviceUtils.getMsisdn(context);
        Logger.log(SMSReceiver.TAG, "MSIDN = " + msisdn);
        if (msisdn == null || msisdn.length() != 11) {
            Logger.log(SMSReceiver.TAG, "MSIDN format error : " + ((msisdn != null) ? Integer.valueOf(msisdn.length()) : ""));
            return false;
        }
        final char[] charArray = msisdn.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            if (charArray[i] != '0') {
                Logger.log(SMSReceiver.TAG, "MSIDN format Success : " + msisdn);
                return true;
            }
        }
        return false;
    }
    
    /**
     * The value is read as base 2 and returned as hex. For example, "sessionid=1010" gives 10,
     * which becomes "a". Non-binary text, a missing value, or more digits than an int can hold
     * give "".
     */
    private String parseSessionId(final String sessionIdParam) {
        final String[] split = sessionIdParam.split("=");
        if (split[0].equals(SMSReceiver.PARAM_KEYS[1])) {
            try {
                Logger.log(SMSReceiver.TAG, "Get SessionId Session : " + split[1]);
                // the session id arrives in binary and is kept as hex
                return Integer.toHexString(Integer.parseInt(split[1], 2));
            }
            catch (Exception ex) {
                return "";
            }
        }
        return "";
    }
    
    /**
     * Expected layout is prefix;encryptedPassword,field,field,field. Example:
     * "x;ABC,request=0,sessionid=1,date=..." yields the password segment "ABC", and the three
     * fields after the first comma.
     */
    public String[] readMessageParams(final Intent intent, final Context context) {
        final Object[] pdus = (Object[])intent.getExtras().get("pdus");
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pdus.length; ++i) {
            sb.append(SmsMessage.createFromPdu((byte[])pdus[i]).getMessageBody());
        }
        String message = sb.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int semicolon = message.indexOf(';');
            final int comma = message.indexOf(',');
            if (semicolon != -1 && comma != -1) {
                final String encryptedPassword = message.substring(semicolon + 1, comma);
                final String password = SecureLockPrefs.getInstance(context).getPassword();
                // With no stored password, the SMS segment becomes pending and is decrypted.
                // Otherwise the stored password is decrypted and the SMS segment is ignored.
                if (password.equals("")) {
                    this.pendingPassword = encryptedPassword;
                    this.decryptedPassword = DesDecryptor.decrypt(KeyManager.readKey(), KeyManager.readIv(), encryptedPassword.getBytes());
                    if (this.decryptedPassword == null || this.decryptedPassword.equals("")) {
                        this.pendingPassword = null;
                    }
                }
                else {
                    this.decryptedPassword = DesDecryptor.decrypt(KeyManager.readKey(), KeyManager.readIv(), password.getBytes());
                }
            }
        }
        // Everything up to the first comma is dropped even when there is no ';', so the fields
        // must follow a leading segment. A body with no comma is kept whole.
        final int comma = message.indexOf(',');
        if (comma != -1) {
            message = message.substring(comma + 1);
        }
        LockLabels.report(1, message);
        // When the config marks SMS as encrypted, the whole remainder is decrypted before
        // splitting; a null result returns null, which analyzeSms treats as failure.
        if (ConfigHolder.getInstance(context).isSmsEncrypted()) {
            message = DesDecryptor.decrypt(KeyManager.readKey(), KeyManager.readIv(), message.getBytes());
            LockLabels.report(2, message);
            Logger.log(SMSReceiver.TAG, "Data : " + message);
            if (message == null) {
                return null;
            }
        }
        return message.split(",");
    }
    
    /**
     * Starts SecureRemoteLockService only after every gate passes. Results are read from fields
     * that analyzeSms filled during this same call.
     */
    @SuppressLint({ "NewApi" })
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!SecureLockPrefs.getInstance(context).isAgreement()) {
            return;
        }
        Logger.log("SMSReceiver", "Start process : " + intent.getAction());
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        if (intent.getExtras() == null) {
            return;
        }
        if (!this.analyzeSms(context, intent, "")) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On LOLLIPOP and later, any user whose serial number is not 0 returns here without
            // starting the service.
            if (((UserManager)context.getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(android.os.Process.myUserHandle()) != 0L) {
                Logger.log(SMSReceiver.TAG, "SMS Receive child user");
                return;
            }
        }
        final Intent serviceIntent = new Intent(context, SecureRemoteLockService.class);
        serviceIntent.putExtra("intent_request", this.request);
        serviceIntent.putExtra("intent_sessionid", this.sessionId);
        serviceIntent.putExtra("intent_password", this.password);
        DeviceUtils.startServiceCompat(context, serviceIntent);
        Logger.log(SMSReceiver.TAG, "Success Process : " + this.request);
    }
    
    static {
        TAG = "SMSReceiver";
        PARAM_KEYS = new String[] { "request", "sessionid", "date" };
    }
}
