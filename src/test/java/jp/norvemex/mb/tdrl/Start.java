/*
 * Walks the first-run path through the app's screens and prints each screen's visible texts to
 * standard output. Buttons appear in brackets, and an open dialog of that screen is printed after
 * it. Each step takes the intent the previous screen started and builds that activity from it, so
 * the printed order follows the app's own navigation.
 */
package jp.norvemex.mb.tdrl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.norvemex.mb.tdrl.activity.RemoteLockActivity;
import jp.norvemex.mb.tdrl.reciever.RLDeviceAdminReceiver;

/**
 * Starts the app in its host, Robolectric, from the launcher as on a new phone, and prints what
 * each screen shows while the user agrees to the terms and turns device admin on:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, RemoteLockActivity.class));
        Activity start = Robolectric.buildActivity(RemoteLockActivity.class, launch).setup().get();
        print("Start screen, first run", start);

        System.out.println("\n(the user taps Agree)");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Agreeing on the first-run dialog starts the next screen for a result, and that intent is
        // taken from the start screen's shadow.
        Intent next = shadowOf(start).getNextStartedActivityForResult().intent;
        Activity admin = Robolectric.buildActivity(activityClass(next), next).setup().get();
        print("Next screen", admin);

        System.out.println("\n(the user allows the phone and SMS permissions, and turns device admin on)");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.RECEIVE_SMS);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, RLDeviceAdminReceiver.class));
        admin.findViewById(R.id.deviceadmin_button).performClick();
        // The button starts the system's add-admin prompt for a result. Handing back RESULT_OK
        // lets the screen go on to the start screen, which it then starts.
        shadowOf(admin).receiveResult(shadowOf(admin).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        next = shadowOf(admin).getNextStartedActivity();
        print("Start screen", Robolectric.buildActivity(activityClass(next), next).setup().get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The unchecked exception keeps the test method free of a throws clause.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(String heading, Activity activity) {
        System.out.println("\n=== " + heading + ": " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may belong to an earlier screen, so only a showing dialog owned by
        // this activity is printed.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            System.out.println("--- dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            CharSequence text = ((TextView) view).getText();
            // Button extends TextView, so buttons pass the check above and are only marked here.
            System.out.println(view instanceof Button ? "[ " + text + " ]" : text);
        }
        // The tree is walked depth-first, with children in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
