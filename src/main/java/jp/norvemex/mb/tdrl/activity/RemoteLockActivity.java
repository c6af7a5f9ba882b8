/*
 * Entry screen that decides, on every resume, where the user goes next. On a first run it marks
 * the app as used, flags the first permission ask and shows the terms dialog. On later runs it
 * checks device administration, then stored agreement, then runtime permissions, and on API 21 to
 * 27 the SD card setup, before drawing the main screen. With agreement but no admin rights it
 * opens the admin screen for result 0. onCreate closes the screen for any user whose serial number
 * is not 0.
 */
package jp.norvemex.mb.tdrl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.Logger;
import jp.norvemex.mb.tdrl.util.SdcardUtil;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;

/**
 *  トップ画面を制御するクラス。<br>
 *  許諾確認も行う。<br>
 */
public class RemoteLockActivity extends BasePermissionActivity {

   private boolean	lockEnabled	= false;

   /** トップ画面を表示する。<br>
    * top_button_sd_preでSDカードの設定を行う画面へ遷移する。<br>
    */
   private void showMainScreen (boolean showSDButton) {
      // The layout is re-inflated on each call, so the buttons, listeners and SD button visibility
      // are set again every time the flow reaches here.
      setContentView(R.layout.main);
      Button	agreeButton	= findViewById(R.id.top_button_agreement);
      agreeButton.setText(R.string.top_button_agreement_text);
      agreeButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent intent = new Intent(RemoteLockActivity.this, AgreementActivity.class);
            // onActivityResult ignores the help and terms result codes. When those screens close
            // with code 4, this screen's onResume simply runs showStartScreen again.
            startActivityForResult(intent, 2);
         }
      });

      Button	helpButton	= findViewById(R.id.top_button_help);
      helpButton.setText(R.string.top_button_help_text);
      helpButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent intent = new Intent(RemoteLockActivity.this, HelpActivity.class);
            startActivityForResult(intent, 1);
         }
      });

      if (showSDButton) {
         TextView         text      = findViewById(R.id.top_message);
         text.setText(this.getString(R.string.top_message_body_sbm_over_os5));
         Button sdPreButton = findViewById(R.id.top_button_sd_pre);
         sdPreButton.setVisibility(View.VISIBLE);
         sdPreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The SD button only shows a toast when no card is mounted or a persisted grant
               // already exists. Only otherwise does it hand over to ProvideSDcardAccessActivity
               // and close this screen.
               if (!SdcardUtil.isEnvMounted(RemoteLockActivity.this)) {
                  Toast.makeText(RemoteLockActivity.this, RemoteLockActivity.this.getString(R.string.sdcard_not_inserted), Toast.LENGTH_LONG).show();
                  return;
               }
               if (SdcardUtil.hasPersistedSdcardPermission(RemoteLockActivity.this)) {
                  Toast.makeText(RemoteLockActivity.this, RemoteLockActivity.this.getString(R.string.sdcard_configured), Toast.LENGTH_LONG).show();
                  return;
               }
               startActivity(new Intent(getApplicationContext(), ProvideSDcardAccessActivity.class));
               finish();
            }
         });
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         TextView msgHeaderText            = findViewById(R.id.top_message_header);
         msgHeaderText.setText(R.string.top_message_header_sbm_osp);
      }
   }

    /** 起動時の画面遷移を制御するメソッド。<br>
     */
   private void showStartScreen() {
      Intent intent = getIntent();
      Bundle bundle = (intent != null)? intent.getExtras(): null;
      // A missing intent or extra gives 0. The value 1 is set by the "later" button of
      // ProvideSDcardAccessActivity and skips the SD checks below.
      int transitionSetting = (bundle != null)? bundle.getInt("KEY_TRANSLASION_SETTING"): 0;

      // 初回起動時は利用規約ダイアログを表示する
      if (isFirstRun()) {
            markFirstRunDone();
            // getDeniedPermissions reads this flag after the user agrees in dialog 1.
            permissionAsked = true;
            showDialog(1);
      } else {

         // 設定-デバイス管理が設定されているか
         if (DeviceUtils.isAdminActive(appContext)) {
            // 利用規約同意済か
            if (SecureLockPrefs.getInstance(appContext).isAgreement()) {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  this.requestRequiredPermissions();
               }
               // microSD対応分岐
               if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {
                  if (transitionSetting == 1) {
                     showMainScreen(true);
                  } else {
                     if (!SdcardUtil.isEnvMounted(this)) {
                        showMainScreen(true);
                     } else {
                        if (SdcardUtil.hasPersistedSdcardPermission(this)) {
                           showMainScreen(true);
                        } else {
                           startActivity(new Intent(getApplicationContext(), ProvideSDcardAccessActivity.class));
                           finish();
                        }
                     }
                  }
               } else {
                  showMainScreen(false);
               }
            } else {
                  showDialog(1);
            }
         } else {
            if (SecureLockPrefs.getInstance(appContext).isAgreement()) {
               // The admin screen's result returns under code 0, where anything but RESULT_OK
               // closes this screen.
               startActivityForResult(new Intent(getApplicationContext(), GoAdminActivity.class), 0);
            } else {
               showDialog(1);
            }
         }
      }
   }

    /**
     * 当アプリを初めて起動したかを確認します。<br>
     * @return 一度も起動していない場合true
     */
   private boolean isFirstRun() {
      return !SecureLockPrefs.getInstance(appContext).isHasUsed();
   }

   /**
    * 当アプリを一度でも起動しているかを記録します。<br>
    */
   private void markFirstRunDone() {
      SecureLockPrefs.getInstance(appContext).setHasUsed(true);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      Logger.log(getClass().getSimpleName(), "onActivityResult");
      switch (requestCode) {
      // GoAdminActivity からの呼び出し Result の場合
      case 0:
         if (resultCode != Activity.RESULT_OK) {
            // Only request code 0 can close the screen. Codes 1 and 2 fall through, and the next
            // onResume redraws.
            this.finish();
         }
         break;
      // ヘルプ・利用規約画面からの戻り Result の場合
      case 1: // HelpActivity
      case 2: // AgreementActivity
         break;
      // 何もしない
      default:
        break;
      }
    }

   @SuppressLint("InlinedApi")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Logger.log("ContentValues", "onCreate");

      appContext = getApplicationContext();

      // 子ユーザー（シリアル番号が0以外）では利用不可
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         UserManager um = (UserManager) this.getSystemService(USER_SERVICE);
         long userSerial = um.getSerialNumberForUser(android.os.Process.myUserHandle());
         if (userSerial != 0) {
            Logger.log(RemoteLockActivity.class.getSimpleName(), "start child user");
            Toast.makeText(this, getString(R.string.ng_message_child_user), Toast.LENGTH_LONG).show();
            finish();
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      lockEnabled = DeviceUtils.isNotTargetSim(getApplicationContext());

      showStartScreen();
      Logger.log("TEsT", Build.PRODUCT);
   }
}
