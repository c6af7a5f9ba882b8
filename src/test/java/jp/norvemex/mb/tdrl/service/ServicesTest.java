/*
 * Checks the services and system receivers around locking. It covers the dispatcher sending each
 * request number to its service, and the overlay message service along with its bound client. It
 * also covers the device admin receiver's wrong-password count and what boot and user switching
 * start for each lock status. Each test drives a component directly or by broadcast, then reads
 * started and stopped services from the application shadow in the order they were recorded.
 */
package jp.norvemex.mb.tdrl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import jp.norvemex.mb.tdrl.AppTestBase;
import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.reciever.RLDeviceAdminReceiver;
import jp.norvemex.mb.tdrl.service.check.LockStatusCheckService;
import jp.norvemex.mb.tdrl.service.lock.ScreenLockUnlockService;
import jp.norvemex.mb.tdrl.service.sddelete.SDCardDeleteService;
import jp.norvemex.mb.tdrl.service.wipe.TerminalWipeService;

public class ServicesTest extends AppTestBase {

    @Test
    public void dispatcherHandsEachRequestToItsService() {
        // The array index is the request number. 0 and 1 both go to the lock/unlock service, 2 to
        // the status check, 3 to SD delete and 4 to wipe, matching the req values in the SMS
        // reports.
        Class<?>[] targets = {ScreenLockUnlockService.class, ScreenLockUnlockService.class,
                LockStatusCheckService.class, SDCardDeleteService.class, TerminalWipeService.class};
        for (int request = 0; request < targets.length; request++) {
            Robolectric.buildService(SecureRemoteLockService.class, new Intent(app, SecureRemoteLockService.class)
                    .putExtra("intent_request", request).putExtra("intent_sessionid", "a")
                    .putExtra("intent_password", "1234")).create().startCommand(0, 1);

            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(targets[request].getName(), started.getComponent().getClassName());
            assertEquals("a", started.getStringExtra("intent_sessionid"));
            assertEquals("1234", started.getStringExtra("intent_password"));
            // Only lock and unlock pass the request on as intent_lock_request, which is how the
            // shared service tells them apart.
            if (request < 2) {
                assertEquals(request, started.getIntExtra("intent_lock_request", -1));
            }
        }

        // Request 9 has no target, so nothing is started and the dispatcher stops itself.
        ServiceController<SecureRemoteLockService> unknown = Robolectric.buildService(SecureRemoteLockService.class,
                new Intent(app, SecureRemoteLockService.class).putExtra("intent_request", 9)).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(unknown.get()).isStoppedBySelf());
    }

    @Test
    public void messageServiceShowsItsTextUntilStopped() throws Exception {
        // The message extra is tried both as a string resource id and, further down, as literal
        // text.
        ServiceController<ShowMessageService> byId = Robolectric.buildService(ShowMessageService.class,
                new Intent(app, ShowMessageService.class).putExtra("message", R.string.screen_msg_locked))
                .create().startCommand(0, 1);
        assertEquals(app.getString(R.string.screen_msg_locked), overlayText());
        // Destroying the service takes the overlay down.
        byId.destroy();
        assertNull(overlayText());

        Intent byText = new Intent(app, ShowMessageService.class).putExtra("message", "Found it? Call 0120-000-000");
        ServiceController<ShowMessageService> service = Robolectric.buildService(ShowMessageService.class, byText)
                .create().startCommand(0, 1);
        assertEquals("Found it? Call 0120-000-000", overlayText());

        // a client bound to the service replaces the text
        IBinder binder = service.get().onBind(byText);
        // Builds the parcel the way an AIDL stub reads it: interface token first, then the string
        // argument. It is sent with the first transaction code.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("jp.norvemex.mb.tdrl.aidl.IExtLockAppService");
        data.writeString("Locked by the NFC lock app");
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, Parcel.obtain(), 0);
        idle();
        assertEquals("Locked by the NFC lock app", overlayText());
    }

    @Test
    public void fifthWrongPasswordWhileNotRemoteLockedShowsTheIvrMessage() throws Exception {
        RLDeviceAdminReceiver admin = new RLDeviceAdminReceiver();
        Intent failed = new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        // While the status is 0, five failures start nothing, and a success resets the failure
        // count to 0.
        prefs.setLockStatus(0);
        for (int i = 0; i < 5; i++) {
            admin.onReceive(app, failed);
        }
        assertNull(shadowOf(app).getNextStartedService());
        admin.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED));
        assertEquals(0, prefs.getFailedPasswordAttempts());
        // Pops the stop recorded by that success, so the final check reads the stop issued after
        // the IVR message.
        shadowOf(app).getNextStoppedService();

        prefs.setLockStatus(1);
        for (int i = 0; i < 4; i++) {
            admin.onReceive(app, failed);
        }
        // Uses peek rather than get, so the IVR service started by the fifth failure stays queued
        // for runStartedServices.
        assertNull(shadowOf(app).peekNextStartedService());
        admin.onReceive(app, failed);
        assertEquals(ShowIVRMessageService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runStartedServices();
        assertEquals(app.getString(R.string.screen_msg_ivr), overlayText());

        admin.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED));
        assertEquals(ShowIVRMessageService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bootRestoresTheLockState() throws Exception {
        prefs.setLockStatus(0);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent shown = shadowOf(app).getNextStartedService();
        assertEquals(ShowMessageService.class.getName(), shown.getComponent().getClassName());
        assertEquals(R.string.screen_msg_locked, shown.getIntExtra("message", 0));

        prefs.setLockStatus(1);
        prefs.setLockAfterRelease(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(app.getString(R.string.screen_msg_unlocked),
                shadowOf(app).getNextStartedService().getStringExtra("message"));

        prefs.setLockStatus(2);
        prefs.setPassword(encrypt("1234"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent relock = shadowOf(app).getNextStartedService();
        assertEquals(SecureRemoteLockService.class.getName(), relock.getComponent().getClassName());
        assertEquals(0, relock.getIntExtra("intent_request", -1));
        assertEquals("1234", relock.getStringExtra("intent_password"));
    }

    @Test
    public void switchingUserWhileLockedShowsTheLockedMessage() {
        // With status 1, switching users starts nothing. With status 0, it shows the saved lock
        // message id.
        prefs.setLockStatus(1);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        prefs.setLockStatus(0);
        prefs.setLockMessageId(R.string.screen_msg_locked_self_password);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        idle();
        Intent shown = shadowOf(app).getNextStartedService();
        assertEquals(ShowMessageService.class.getName(), shown.getComponent().getClassName());
        assertEquals(R.string.screen_msg_locked_self_password, shown.getIntExtra("message", 0));
    }
}
