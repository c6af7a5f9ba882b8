/*
 * Explains why device administration is needed, and its button opens the system prompt to make
 * RLDeviceAdminReceiver an active admin. On Android 9 and later a different description is shown.
 * Each resume re-runs the inherited permission check on API 23 and later.
 */
package jp.norvemex.mb.tdrl.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.util.Logger;
import jp.norvemex.mb.tdrl.reciever.RLDeviceAdminReceiver;

public class GoAdminActivity extends BasePermissionActivity implements View.OnClickListener {

	private Button  adminButton = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				startActivity(new Intent(getApplicationContext(), RemoteLockActivity.class)
						.putExtra("package", this.getClass().getSimpleName()));
			}
				// The screen closes whether or not the admin prompt succeeded. On success the top
				// screen starts with a "package" extra holding this class's simple name. No result
				// is set, so a caller that started this screen for result gets RESULT_CANCELED,
				// and RemoteLockActivity closes itself on that.
				finish();
				break;
		}
	}

	@Override
	public void onClick(View v) {

		// Only the admin button is handled here.
		if (v.equals(adminButton)) {
			// DevicePolicyManagerの設定
			ComponentName name = new ComponentName(this.getApplicationContext(), RLDeviceAdminReceiver.class);
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, name);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int orientation = this.getRequestedOrientation();
		Logger.log(getClass().getSimpleName(), "requestCode = " + orientation);

		setContentView(R.layout.activity_goto_admin);

		adminButton = findViewById(R.id.deviceadmin_button);
		adminButton.setOnClickListener(this);

		// API LEVEL 28(OSP)文言切り替え
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			TextView deviceAdminText = findViewById(R.id.deviceadmin_descript);
			deviceAdminText.setText(R.string.deviceadmin_descript_osp);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// パーミッションチェック( API Level >= 23(6.0))
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.requestRequiredPermissions();
		}
	}
}
