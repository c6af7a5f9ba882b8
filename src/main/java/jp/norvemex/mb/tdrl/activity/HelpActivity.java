/*
 * Shows two HTML help passages with tappable links, appends the installed version name to the
 * footer, and the action bar home icon closes the screen. The layout is rebuilt on every resume,
 * after a device-administration check that sets result code 4 and calls finish when administration
 * is inactive.
 */
package jp.norvemex.mb.tdrl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.util.DeviceUtils;

public class HelpActivity extends Activity {

	private Context		appContext 		= null;

	private void showHelpText() {
		setContentView(R.layout.activity_help_layout);
		TextView msgbody1			= findViewById(R.id.help_message_body_1);
		Spanned spanned1			= Html.fromHtml(this.getResources().getString(R.string.help_message_body1_sbm));
		msgbody1.setMovementMethod(LinkMovementMethod.getInstance());
		msgbody1.setText(spanned1);

		TextView msgbody2			= findViewById(R.id.help_message_body_2);
		Spanned spanned2			= Html.fromHtml(this.getResources().getString(R.string.help_message_body2_sbm));
		msgbody2.setMovementMethod(LinkMovementMethod.getInstance());
		msgbody2.setText(spanned2);

		//Version
		TextView msgfooter			= findViewById(R.id.help_message_footer);
		try {
			PackageManager pm = this.getPackageManager();
			// The version comes from the PackageInfo of a fixed package name. If that package is
			// not found, NameNotFoundException is caught and the footer keeps only its layout
			// text.
			PackageInfo packageInfo = pm.getPackageInfo("jp.norvemex.mb.tdrl", PackageManager.GET_META_DATA);
			String versionName = packageInfo.versionName;
			// The footer read here is fresh text from the layout inflated just above, so each
			// resume appends the version name once instead of stacking it.
			String str = msgfooter.getText().toString();
			msgfooter.setText(str + versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this.getApplicationContext();

		// API level 14以上の場合,アクションバーのアイコンをクリック可能とする
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.getActionBar().setHomeButtonEnabled(true);
		}

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			this.finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (appContext == null) {
			appContext = this.getApplicationContext();
		}
		if (!DeviceUtils.isAdminActive(appContext)) {
			setResult(4);
			this.finish();
		}

		showHelpText();
	}

}
