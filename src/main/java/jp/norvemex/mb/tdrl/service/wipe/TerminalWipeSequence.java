/*
 * Runs the device wipe. After checking device-admin rights and battery level, it starts a type-4
 * result send for the intent's session id, stops SecureRemoteLockService, clears or inspects
 * external storage, and then calls DeviceUtils.wipeDevice. The product and the
 * REMOVABLE_STORAGE_PATH environment variable decide which storage is cleared and whether
 * WIPE_EXTERNAL_STORAGE is passed.
 */
package jp.norvemex.mb.tdrl.service.wipe;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.lockrequest.LockResultSender;
import jp.norvemex.mb.tdrl.util.BatteryChecker;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.Logger;
import jp.norvemex.mb.tdrl.util.SdcardFileDeleter;
import jp.norvemex.mb.tdrl.service.SecureRemoteLockService;

/**
 * TerminalWipe シーケンス
 * 
 * <p/>
 * 
 * <ul>
 * <li>WIPE通知送信</li>
 * <li>FactoryWipe実行</li>
 * </ul>
 * 
 */
public class TerminalWipeSequence {


    /** コンテキスト */
    private Context context = null;

    /**
     * Name of the environment variable that run reads to decide how external storage is handled.
     */
    final String removableStoragePathKey = "REMOVABLE_STORAGE_PATH";

    /** インテント */
    private Intent intent = null;

    public TerminalWipeSequence(Intent intent, Context context) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * 実行開始
     * 
     */
    public void run() {

        // 管理者権限なしの場合は何もしない
        if (!DeviceUtils.isAdminActive(context)) {
            return;
        }

        // Execute Terminal WIPE when Battery level is high enough
        if (!BatteryChecker.isBatteryAbove(context)) {

            Logger.log(
                    "NormalTerminalWipeSequence：startSequence()",
                    "Battery level is 20% or less");

            return;
        }

        SecureLockPrefs secureLockPrefs = SecureLockPrefs.getInstance(context);

        LockResultSender.cancelRetry(context, 4);
        // WIPE結果通知送信
        new LockResultSender(context,
                intent.getStringExtra("intent_sessionid"),
                4).startCommunication();

        // Pauses one second between starting the result send and stopping the lock service; an
        // interrupt only shortens the pause.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // do nothing
        }

        Intent stopIntent = new Intent(context, SecureRemoteLockService.class);
        context.stopService(stopIntent);

        boolean isSdcardContentExist = true;


        // streakpro deletes a fixed path and then wipes with flags 0, so external storage is not
        // part of the wipe.
        if (android.os.Build.PRODUCT.equals("streakpro")) {

            new SdcardFileDeleter().deleteFile(context, "mnt/sdcard/", true);
            // Device WIPE
            DeviceUtils.wipeDevice(context, 0);

        } else {

            String removableStoragePath =  System.getenv(removableStoragePathKey);

            // With no usable variable (null, empty or "undefined"), the wipe includes external
            // storage only if its top directory lists at least one entry. Otherwise a non-empty
            // primary external storage is emptied through deleteFile, and isSdcardContentExist
            // stays true, so the wipe also gets WIPE_EXTERNAL_STORAGE.
            if (removableStoragePath == null ||
                    removableStoragePath.isEmpty() ||
                    removableStoragePath.equals("undefined")) {

                isSdcardContentExist = hasExternalFiles();

            } else {
                File externalDir = new File(Environment.getExternalStorageDirectory()
                        .getPath());
                if (externalDir.exists()) {
                    String[] filesArray = externalDir.list();
                    if (filesArray != null
                            && filesArray.length != 0) {
                        new SdcardFileDeleter().deleteFile(context,
                                Environment.getExternalStorageDirectory()
                                        .getPath(), false);
                    }
                }
            }


            // Device WIPE
            DeviceUtils.wipeDevice(context, isSdcardContentExist?DevicePolicyManager.WIPE_EXTERNAL_STORAGE:0);

        }

    }

    /**
     * A null listing counts the same as an empty one.
     */
    private boolean hasExternalFiles() {
        String[] filesArray = Environment.getExternalStorageDirectory().list();
        return !(filesArray == null || filesArray.length == 0);
    }

}
