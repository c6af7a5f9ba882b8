/*
 * Shows a non-cancelable alert whose message id comes from the unlock_dlg_messageid extra, with a
 * default unlock message when the extra is absent. One button opens the system Settings in a new
 * task and closes this activity; the other only closes it.
 */
package jp.norvemex.mb.tdrl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.norvemex.mb.tdrl.R;

public class UnlockPasswordMessageDialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		int message = intent.getIntExtra("unlock_dlg_messageid", R.string.unlock_password_message);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.release_dialog_title)
		.setMessage(message)
		.setCancelable(false)
		.setNegativeButton(R.string.release_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
				// The start goes through the application context, which has no task of its own, so
				// FLAG_ACTIVITY_NEW_TASK is needed.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				UnlockPasswordMessageDialog.this.getApplicationContext().startActivity(intent);
				UnlockPasswordMessageDialog.this.finish();
            }
        })
		.setPositiveButton(R.string.release_dialog_ng, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// キャンセル時の処理
				UnlockPasswordMessageDialog.this.finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
