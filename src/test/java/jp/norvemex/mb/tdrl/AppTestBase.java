/*
 * Common set-up for the app's Robolectric tests. Each test gets the application, its
 * SecureLockPrefs and a ResultServer on a free local port; the server's printed reports collect in
 * a buffer that awaitReport polls. Helpers put the device into states the app checks (owner phone,
 * active device admin, removable volume) and deliver a remote command as an encrypted SMS.
 * runStartedServices then runs the services that the SMS started, one after another, until none is
 * left, and overlayText reads what ShowMessageService shows. State is reset in startApp before
 * each test, and the server is stopped in stopResultServer after it.
 */
package jp.norvemex.mb.tdrl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.reciever.RLDeviceAdminReceiver;
import jp.norvemex.mb.tdrl.security.KeyManager;
import jp.norvemex.mb.tdrl.util.ConfigHolder;
import resultserver.ResultServer;

/**
 * The app under Robolectric, its result reports going to the result server stand-in on this
 * machine through the token setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected SecureLockPrefs prefs;
    protected final ByteArrayOutputStream reports = new ByteArrayOutputStream();
    protected HttpServer resultServer;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = SecureLockPrefs.getInstance(app);
        // The static instance of ConfigHolder is cleared so nothing a previous test left in it
        // carries into this one.
        Field instance = ConfigHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the system pick a free port, which is read back below. The autoflushing
        // stream makes each report visible in reports at once.
        resultServer = ResultServer.start(0, new PrintStream(reports, true));
        pointAtResultServer(resultServer.getAddress().getPort(), ResultServer.PATH);
    }

    @After
    public void stopResultServer() {
        resultServer.stop(0);
    }

    protected void pointAtResultServer(int port, String path) {
        // commit, not apply, so the address is stored before any code under test reads the
        // settings.
        app.getSharedPreferences("RemoteLockConfig", 0).edit()
                .putString("token", "http://127.0.0.1:" + port + path).commit();
    }

    /** The owner's phone on the carrier's SIM, with the phone permission granted. */
    protected void ownerPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("09012345678");
        shadowOf(tm).setSubscriberId("440201234567890");
        shadowOf(tm).setDeviceId("356938035643809");
    }

    /**
     * Marks RLDeviceAdminReceiver as an active admin and returns the manager, so a test can change
     * the admin state again.
     */
    protected DevicePolicyManager activateAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, RLDeviceAdminReceiver.class));
        return dpm;
    }

    /** A removable volume whose path /proc/mounts lists, as the mount check reads it. */
    protected void removableVolume() {
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", new File("/proc"), "SD card",
                Process.myUserHandle(), "mounted").setIsRemovable(true).build());
    }

    protected static void idle() {
        // Runs every task waiting on the main looper, such as work posted or broadcast by the code
        // under test, which Robolectric holds until asked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services that were started, and those they start, as Android would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected List<Service> runStartedServices() throws Exception {
        List<Service> services = new ArrayList<>();
        Intent intent;
        // Each started service is taken off the queue once. Services it starts in turn join the
        // queue and are run by later passes. For example, a SecureRemoteLockService with request 2
        // puts itself and then LockStatusCheckService in the list.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService does its work on the test thread through handleIntent. Other
                // services get onStartCommand with flags 0 and start id 1.
                services.add((Service) Robolectric.buildIntentService(cls, intent).create().handleIntent().get());
            } else {
                services.add((Service) Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
            }
            idle();
        }
        return services;
    }

    /** The text of the message overlay, or null when none is shown. */
    protected String overlayText() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // ShowMessageService adds its TextView straight to the window manager, so the first
        // TextView among the added root views is the overlay.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof TextView) {
                return ((TextView) view).getText().toString();
            }
        }
        return null;
    }

    /** Waits for the stand-in to print a report holding every line given. */
    protected String awaitReport(String... lines) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about ten seconds, because reports arrive on the HTTP
        // server's own thread.
        for (int i = 0; i < 100; i++) {
            String printed = reports.toString(StandardCharsets.UTF_8);
            boolean all = true;
            for (String line : lines) {
                // Each line has to be followed by a newline in the output, so a given line can't
                // match only the first part of a longer printed line.
                all &= printed.contains(line + "\n");
            }
            if (all) {
                return printed;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no report with " + String.join(", ", lines) + " in:\n" + reports);
    }

    /** The command text of the SMS protocol, dated now plus the offset, in Tokyo time. */
    protected static String command(int request, String binarySessionId, long offsetMillis) {
        // The date is 14 digits, from year to second; a negative offset gives a command dated in
        // the past.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return "request=" + request + ",sessionid=" + binarySessionId + ",date="
                + format.format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    protected static String encrypt(String plain) throws Exception {
        // Uses the cipher, key and IV that KeyManager describes, so the app can decrypt the text.
        // For example, 20 UTF-8 bytes pad to 24 and encode to 32 Base64 characters.
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KeyManager.readKey())),
                new IvParameterSpec(KeyManager.readIv()));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** Delivers an SMS as the telephony stack does: an ordered SMS_RECEIVED with its PDUs. */
    protected void receiveSms(String sender, String text) {
        List<byte[]> pdus = new ArrayList<>();
        // The text is cut into pieces of 70 characters, each 140 bytes in UCS-2. A 150-character
        // text becomes three PDUs of 70, 70 and 10 characters, kept in order.
        for (int start = 0; start < text.length(); start += 70) {
            pdus.add(deliverPdu(sender, text.substring(start, Math.min(text.length(), start + 70))));
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus.toArray(new Object[0]));
        intent.putExtra("format", "3gpp");
        // Sent as an ordered broadcast, as the platform sends SMS_RECEIVED, and idle then lets the
        // receivers run.
        app.sendOrderedBroadcast(intent, null);
        idle();
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    private static byte[] deliverPdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes: 11 for the number that ownerPhone uses.
        pdu.write(sender.length());
        pdu.write(0x81);
        // Digits go two per byte with each pair swapped, padded with F when the count is odd. For
        // example, 09012345678 becomes 90 10 32 54 76 F8.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x62, 0x21, (byte) 0x91, 0x21, 0x00, 0x00, 0x00});
        byte[] userData = body.getBytes(StandardCharsets.UTF_16BE);
        // The user data length is the byte count of the UCS-2 body, at most 140 given the split in
        // receiveSms.
        pdu.write(userData.length);
        pdu.writeBytes(userData);
        return pdu.toByteArray();
    }
}
