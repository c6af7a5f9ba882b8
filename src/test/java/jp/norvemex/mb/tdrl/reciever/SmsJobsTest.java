/*
 * Drives the SMS-triggered jobs through Robolectric. An encrypted "RL" message from sender 157 is
 * received, the services it starts are run, and the test checks the device effect and the report
 * printed by the result server. Further tests cover the SD-delete check alarm, messages rejected
 * by the checks, and restoring saved radio states on user present. The last test covers the
 * receiver that reacts to a mounted card. readyOwnerPhone sets up the owner phone, the accepted
 * agreement and the active device admin that most SMS tests need.
 */
package jp.norvemex.mb.tdrl.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.DocumentsContract;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import jp.norvemex.mb.tdrl.AppTestBase;
import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.TempDocumentsProvider;
import jp.norvemex.mb.tdrl.activity.RemoteLockActivity;
import jp.norvemex.mb.tdrl.activity.UnlockPasswordMessageDialog;
import jp.norvemex.mb.tdrl.service.sddelete.SDCardDeleteService;
import jp.norvemex.mb.tdrl.util.ConfigHolder;
import jp.norvemex.mb.tdrl.util.DeviceUtils;

public class SmsJobsTest extends AppTestBase {

    /**
     * Holds the files for the SD delete test; JUnit removes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the DevicePolicyManager so that tests can read the password set and the wipe calls
     * through its shadow.
     */
    private DevicePolicyManager readyOwnerPhone() {
        ownerPhone();
        prefs.setAgreement(true);
        return activateAdmin();
    }

    @Test
    public void lockSmsLocksWithItsPassword() throws Exception {
        DevicePolicyManager dpm = readyOwnerPhone();

        // The lock message puts "RL;" and the encrypted password before a comma and the encrypted
        // command after it. The other commands use "RL," and the command alone.
        receiveSms("157", "RL;" + encrypt("1234") + "," + encrypt(command(0, "1010", 0)));
        runStartedServices();

        // After the lock SMS the status is 0, the value that the boot and user-switch tests also
        // treat as locked.
        assertEquals(0, prefs.getLockStatus());
        assertEquals("1234", shadowOf(dpm).getLastSetPassword());
        assertEquals(app.getString(R.string.screen_msg_locked_softbank_password), overlayText());
        awaitReport("  sessionid = a", "  req = 0", "  sta = 0");
    }

    @Test
    public void unlockSmsReportsTheUnlock() throws Exception {
        readyOwnerPhone();
        // Starts from the locked status, so the unlock has a lock to undo.
        prefs.setLockStatus(0);

        receiveSms("157", "RL," + encrypt(command(1, "1011", 0)));
        runStartedServices();

        awaitReport("  sessionid = b", "  req = 1", "  sta = 0");
    }

    @Test
    public void statusSmsReportsTheLockStatus() throws Exception {
        readyOwnerPhone();

        receiveSms("157", "RL," + encrypt(command(2, "1100", 0)));
        runStartedServices();

        // Besides the session and request, the status report adds msisdn, pwdflg and imei fields.
        awaitReport("  msisdn = 09012345678", "  sessionid = c", "  req = 2", "  sta = 1", "  pwdflg = 1",
                "  imei = 356938035643809");
    }

    @Test
    public void wipeSmsWipesTheDevice() throws Exception {
        DevicePolicyManager dpm = readyOwnerPhone();
        // A sticky battery broadcast reports level 80 of scale 100, a charge at which the wipe
        // goes ahead.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        receiveSms("157", "RL," + encrypt(command(4, "1101", 0)));
        runStartedServices();

        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        awaitReport("  sessionid = d", "  req = 4", "  sta = 4");
    }

    @Test
    @Config(shadows = TempDocumentsProvider.QueryShadow.class)
    public void sdDeleteSmsDeletesTheGrantedTree() throws Exception {
        readyOwnerPhone();
        removableVolume();
        File root = folder.newFolder("sd");
        new File(root, "DCIM/2026").mkdirs();
        new File(root, "DCIM/2026/photo.jpg").createNewFile();
        new File(root, "notes.txt").createNewFile();
        // The tree URI uses the folder name "sd" as its document id under the provider registered
        // over the temporary root.
        TempDocumentsProvider.register(folder.getRoot());
        Uri tree = DocumentsContract.buildTreeDocumentUri(TempDocumentsProvider.AUTHORITY, "sd");
        // Takes a read-write grant on the tree and stores its URI as the app's SD card location.
        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        prefs.setSdCardUri(tree);

        receiveSms("157", "RL," + encrypt(command(3, "1110", 0)));
        runStartedServices();

        // The nested DCIM folder with its photo and the top-level file are all gone, while the
        // tree root itself stays.
        assertEquals(0, root.list().length);
        // 1 is the status left by a finished delete; the check-alarm test uses 0.
        assertEquals(1, prefs.getSdDeleteStatus());
        awaitReport("  sessionid = e", "  req = 3", "  sta = 3");
    }

    @Test
    public void sdDeleteCheckAlarmLeavesARunningDeleteAlone() {
        prefs.setSdDeleteStatus(0);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SDCardDeleteService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow's list of running services stands in for the running delete service.
        shadowOf(am).setServices(List.of(running));
        Intent check = new Intent(app, RetryAlarmReceiver.class)
                .setAction("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.sdcardDeleteCheck");

        app.sendBroadcast(check);
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(check.getAction(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

        shadowOf(am).setServices(List.of());
        app.sendBroadcast(check);
        idle();
        assertEquals(SDCardDeleteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void smsFailingItsChecksDoesNothing() throws Exception {
        readyOwnerPhone();
        // A message that passes every check. Each receiveSms below breaks exactly one condition.
        String valid = "RL," + encrypt(command(2, "1", 0));

        // The offset is -2*24*60*60*1000 = -172,800,000 ms, so the command is dated two days back.
        receiveSms("157", "RL," + encrypt(command(2, "1", -2 * 24 * 60 * 60 * 1000L)));
        receiveSms("158", valid);
        receiveSms("157", "RL,bm90IGEgY29tbWFuZA==");
        receiveSms("157", "RL," + encrypt("request=2,session=1,date=20261219120000"));
        prefs.setAgreement(false);
        receiveSms("157", valid);
        prefs.setAgreement(true);
        // Changes the subscriber id after ownerPhone, so even the valid message from 157 is
        // refused.
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSubscriberId("440101234567890");
        receiveSms("157", valid);
        // None of the six messages started a service.
        assertNull(shadowOf(app).getNextStartedService());

        // the sender filter setting: 1 lets any sender in
        ownerPhone();
        // After this prefs write and ConfigHolder's update, a message from 158 is accepted and
        // reaches the dispatcher with request 2.
        app.getSharedPreferences("RemoteLockConfig", 0).edit().putLong("lastCheckTime", 1).commit();
        ConfigHolder.getInstance(app).update();
        receiveSms("158", valid);
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("intent_request", -1));
    }

    @Test
    public void userPresentAfterUnlockRestoresTheSavedStates() throws Exception {
        activateAdmin();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Turns both radios off first, so the asserts prove that the receiver switched them back
        // on.
        wifi.setWifiEnabled(false);
        BluetoothAdapter.getDefaultAdapter().disable();
        prefs.setLockStatus(0);
        prefs.setWifiStatus(true);
        prefs.setBluetoothStatus(true);
        prefs.setUsbDebugStatus(true);
        prefs.setNfcExists(true);

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();

        assertEquals(1, prefs.getLockStatus());
        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(DeviceUtils.getAdbEnabled(app));
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(UnlockPasswordMessageDialog.class.getName(), notice.getComponent().getClassName());
        assertEquals(R.string.unlock_password_message_nfc, notice.getIntExtra("unlock_dlg_messageid", 0));
        assertTrue(prefs.isLockAfterRelease());

        // the notice's settings button opens the settings and closes the notice
        Activity dialog = Robolectric.buildActivity(UnlockPasswordMessageDialog.class, notice).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void mountingTheSdCardOpensTheStartScreen() throws Exception {
        activateAdmin();
        removableVolume();
        prefs.setAgreement(true);

        // Robolectric's own delivery leaves out the manifest filter's data scheme: the receiver
        // that the package manager resolves for the intent gets it, as Android delivers it
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///proc"));
        // Each resolved receiver is created by class name and called directly, so the test holds
        // whichever receiver class the manifest names.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(mounted, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, mounted);
        }

        assertEquals(RemoteLockActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
