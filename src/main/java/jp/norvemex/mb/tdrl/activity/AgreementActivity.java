/*
 * Shows the terms text as tappable HTML, and the action bar home icon closes the screen. onCreate
 * only enables that icon; the layout is built on every resume, after a device-administration check
 * that sets result code 4 and calls finish when administration is inactive.
 */
package jp.norvemex.mb.tdrl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.util.DeviceUtils;

public class AgreementActivity extends Activity {

	private Context	appContext;

	private void showAgreementText() {
		setContentView(R.layout.activity_agreement_layout);
		TextView msgbody1			= findViewById(R.id.agreement_message_body1);
		// The string resource holds HTML markup: fromHtml turns its anchors into link spans, and
		// the LinkMovementMethod set on the next line makes those spans respond to taps.
		Spanned spanned1			= Html.fromHtml(this.getResources().getString(R.string.agreement_message_body1));
		msgbody1.setMovementMethod(LinkMovementMethod.getInstance());
		msgbody1.setText(spanned1);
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
	public void onResume() {
		super.onResume();

		if (appContext == null) {
			appContext = this.getApplicationContext();
		}
		if (!DeviceUtils.isAdminActive(appContext)) {
			setResult(4);
			this.finish();
		}

		showAgreementText();

	}
}
