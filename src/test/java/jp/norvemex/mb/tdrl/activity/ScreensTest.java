/*
 * Robolectric checks of the app's screens: the start screen, the first-run terms dialog, help and
 * terms, the device admin prompt, permission handling and the SD card picker. Each test sets
 * permissions, device admin and SecureLockPrefs flags through AppTestBase, then builds an activity
 * and clicks its views or feeds it results. It then checks texts, stored preferences and the
 * activities that were started, which nextStarted takes off the queue one at a time.
 */
package jp.norvemex.mb.tdrl.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.norvemex.mb.tdrl.AppTestBase;
import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.reciever.RLDeviceAdminReceiver;

public class ScreensTest extends AppTestBase {

    private void grantPermissions() {
        // These are the two permissions the start screen requests when they are missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
    }

    /** Past the first run, terms agreed and device admin on. */
    private void agreedWithAdmin() {
        activateAdmin();
        prefs.setHasUsed(true);
        prefs.setAgreement(true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String nextStarted(Activity activity) {
        // Each call takes one activity off the queue, so several clicks are checked in the order
        // they happened.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startScreenShowsItsTextsAndButtons() {
        grantPermissions();
        agreedWithAdmin();
        // setup runs create, start and resume, so the screen is laid out with its texts before the
        // checks.
        RemoteLockActivity activity = Robolectric.buildActivity(RemoteLockActivity.class).setup().get();

        assertEquals(app.getString(R.string.top_message_header_sbm_osp), text(activity, R.id.top_message_header));
        assertEquals(app.getString(R.string.top_message_body), text(activity, R.id.top_message));
        assertEquals(app.getString(R.string.top_button_agreement_text), text(activity, R.id.top_button_agreement));
        activity.findViewById(R.id.top_button_agreement).performClick();
        assertEquals(AgreementActivity.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.top_button_help).performClick();
        assertEquals(HelpActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void firstRunAsksForTheTerms() {
        RemoteLockActivity activity = Robolectric.buildActivity(RemoteLockActivity.class).setup().get();
        // The preferences are fresh, so the latest dialog is the first-run terms dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.agreement_dialog_body),
                ((TextView) dialog.findViewById(R.id.agreement_dialog_message_body)).getText().toString());
        // Declining leaves the agreement unset and closes the screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.isAgreement());
        assertTrue(activity.isFinishing());

        // agreeing without device admin goes to the device admin prompt
        activity = Robolectric.buildActivity(RemoteLockActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.isAgreement());
        assertEquals(GoAdminActivity.class.getName(), nextStarted(activity));

        // with device admin active, agreeing opens the start screen
        prefs.setAgreement(false);
        // With the agreement cleared, the third screen asks for the terms again, this time with
        // the permissions and admin already in place.
        grantPermissions();
        activateAdmin();
        activity = Robolectric.buildActivity(RemoteLockActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The start screen opens a new instance of itself and finishes the old one.
        assertEquals(RemoteLockActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpAndTermsScreensShowTheirTextsWhileAdminIsActive() {
        activateAdmin();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(app.getString(R.string.help_message_body1_sbm), text(help, R.id.help_message_body_1));
        assertEquals(app.getString(R.string.help_message_body2_sbm), text(help, R.id.help_message_body_2));
        assertEquals("Version 1.0", text(help, R.id.help_message_footer));
        AgreementActivity terms = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        assertEquals(app.getString(R.string.agreement_message_body1), text(terms, R.id.agreement_message_body1));

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
        dpm.removeActiveAdmin(new ComponentName(app, RLDeviceAdminReceiver.class));
        // Building the screen again, with no active admin, makes it finish during setup and set
        // result code 4.
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(help.isFinishing());
        assertEquals(4, shadowOf(help).getResultCode());
    }

    @Test
    public void deviceAdminPromptAddsTheAdminAndReturnsToTheStartScreen() {
        grantPermissions();
        GoAdminActivity activity = Robolectric.buildActivity(GoAdminActivity.class).setup().get();
        assertEquals(app.getString(R.string.deviceadmin_descript_osp), text(activity, R.id.deviceadmin_descript));

        activity.findViewById(R.id.deviceadmin_button).performClick();
        // The click starts the system's add-admin prompt for a result, naming
        // RLDeviceAdminReceiver as the admin to add.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.getAction());
        assertEquals(new ComponentName(app, RLDeviceAdminReceiver.class),
                prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // RESULT_OK from the prompt sends the user on to the start screen, with the prompt
        // screen's name in the package extra.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteLockActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("GoAdminActivity", start.getStringExtra("package"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForOrSentToTheSettings() {
        agreedWithAdmin();

        // asked right after the first run
        BasePermissionActivity.permissionAsked = true;
        // The static flag is set before the build, as after a first run, so the screen requests
        // both permissions in one call.
        RemoteLockActivity activity = Robolectric.buildActivity(RemoteLockActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial in the answer with request code 150 closes the screen.
        activity.onRequestPermissionsResult(150, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());

        // later, a permission that can't be asked again sends the user to the app's settings
        shadowOf(app).clearNextStartedActivities();
        activity = Robolectric.buildActivity(RemoteLockActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_dialog_body),
                ((TextView) dialog.findViewById(R.id.permission_dialog_message_body)).getText().toString());
        // Here the negative button opens the app's details page in the system settings.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sdCardAccessScreenKeepsTheGrantedCard() {
        ProvideSDcardAccessActivity activity = Robolectric.buildActivity(ProvideSDcardAccessActivity.class).setup().get();
        activity.findViewById(R.id.sd_access_button_now).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // the phone's own storage is refused and the picker opens again
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        // A tree on the phone's primary storage is refused with a toast, and the picker is started
        // again for a result.
        assertEquals(app.getString(R.string.sdcard_not_selected), ShadowToast.getTextOfLatestToast());
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(card));
        // An accepted tree URI is stored in the preferences and also held as a persisted URI
        // permission, so access lasts beyond this process.
        assertEquals(card, prefs.getSdCardUri());
        assertEquals(card, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(RemoteLockActivity.class.getName(), nextStarted(activity));

        activity = Robolectric.buildActivity(ProvideSDcardAccessActivity.class).setup().get();
        activity.findViewById(R.id.sd_access_button_later).performClick();
        // The later button also goes to the start screen, with KEY_TRANSLASION_SETTING set to 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("KEY_TRANSLASION_SETTING", 0));
    }
}
