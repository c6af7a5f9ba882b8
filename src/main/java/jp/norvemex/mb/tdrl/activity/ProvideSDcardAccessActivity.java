/*
 * Asks the user for lasting read and write access to an SD card folder through the system
 * document-tree picker, or lets them put it off. Choosing later opens the top screen with
 * KEY_TRANSLASION_SETTING set to 1, which makes RemoteLockActivity show its main screen instead of
 * sending the user back here. A picked tree that SdcardUtil does not accept as external storage
 * shows a toast and reopens the picker. A valid pick has its grant persisted, its URI stored in
 * SecureLockPrefs, and the top screen opened.
 */
package jp.norvemex.mb.tdrl.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.util.Logger;
import jp.norvemex.mb.tdrl.util.SdcardUtil;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;

public class ProvideSDcardAccessActivity extends Activity {
   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   public void openSdCardTreePicker() {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      startActivityForResult(intent, 1);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      super.onActivityResult(requestCode, resultCode, resultData);
      Logger.log(ProvideSDcardAccessActivity.class.getSimpleName(), "onActivityResult");

      /**
       * requestCode 1 is from openSdCardTreePicker()
       */
      if (requestCode != 1) {
         return;
      }
      // The document selected by the user won't be returned in the intent.
      // Instead, a URI to that document will be contained in the return intent
      // provided to this method as a parameter.
      // Pull that URI using resultData.getData().
      if (resultData == null) {
         // Without a data intent nothing is stored, and the screen stays on its two buttons.
         return;
      }
      Uri treeUri = resultData.getData();
      Logger.log(ProvideSDcardAccessActivity.class.getSimpleName(), "treeUri:" + treeUri);

      if (!SdcardUtil.isExternalStorageUri(treeUri, this)) {
         Toast.makeText(this, getString(R.string.sdcard_not_selected), Toast.LENGTH_LONG).show();
         openSdCardTreePicker();
         return;
      }
      // takePersistableUriPermission keeps the grant across restarts. The flags taken here, read
      // and write, must be among those the picker granted for the returned tree.
      int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
      getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

      SecureLockPrefs.getInstance(this).setSdCardUri(treeUri);
      startActivity(new Intent(getApplicationContext(), RemoteLockActivity.class));
      finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_provide_sdcard_access);

      findViewById(R.id.sd_access_button_later).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), RemoteLockActivity.class);
            intent.putExtra("KEY_TRANSLASION_SETTING", 1);
            startActivity(intent);
            finish();
         }
      });

      findViewById(R.id.sd_access_button_now).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            openSdCardTreePicker();
         }
      });
   }
}
