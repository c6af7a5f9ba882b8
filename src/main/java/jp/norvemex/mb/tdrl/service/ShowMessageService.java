/*
 * Puts a full-width black bar with white text over other windows, the lock screen included, and
 * keeps it there until the service is destroyed. onStartCommand and the binder's setMessage both
 * end in showMessage. showMessage adds the view on its first call and afterwards only changes the
 * text; onDestroy removes the view. The single messageView is the state they share, and each of
 * them touches it on the main thread.
 */
package jp.norvemex.mb.tdrl.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import jp.norvemex.mb.tdrl.aidl.IExtLockAppService;
import jp.norvemex.mb.tdrl.util.DeviceUtils;

/**
 * Shows the "message" extra (a string resource id or a String) to whoever holds the device, over
 * the lock screen, until the service is stopped. A bound client replaces the text through
 * IExtLockAppService.setMessage.
 */
public class ShowMessageService extends Service {

    private TextView messageView = null;

    private final IExtLockAppService.Stub binder = new IExtLockAppService.Stub() {
        @Override
        public void setMessage(final String message) {
            // Binder calls arrive on a binder thread, but views may only be changed on the main
            // thread, so the text change is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showMessage(message);
                }
            });
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DeviceUtils.startForegroundCompat(this);

        Object message = intent.getExtras().get("message");
        // An Integer extra is a string resource id, as ShowIVRMessageService passes; any other
        // value is shown as its string form.
        showMessage(message instanceof Integer ? getString((Integer) message) : String.valueOf(message));
        return START_NOT_STICKY;
    }

    private void showMessage(String message) {
        // The window is added only once and later messages reuse it, so repeated starts or
        // setMessage calls never stack overlays.
        if (messageView == null) {
            messageView = new TextView(this);
            messageView.setBackgroundColor(Color.BLACK);
            messageView.setTextColor(Color.WHITE);
            messageView.setPadding(32, 32, 32, 32);
            // From Android O apps may only use TYPE_APPLICATION_OVERLAY for such windows.
            // FLAG_NOT_FOCUSABLE leaves key input to the windows below.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(messageView, params);
        }
        messageView.setText(message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Clearing the field after removal means a later showMessage would add a new window rather
        // than reuse a detached view.
        if (messageView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(messageView);
            messageView = null;
        }
        super.onDestroy();
    }
}
