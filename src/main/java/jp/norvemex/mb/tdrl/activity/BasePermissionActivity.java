/*
 * Shared base for screens that need the phone-state and SMS-receive runtime permissions and the
 * terms-of-use dialog. requestRequiredPermissions asks getDeniedPermissions for the missing
 * permissions. It then requests them with code 150, or shows dialog 2 pointing to the app's system
 * settings, or does nothing when all are granted. The static permissionAsked flag is set by
 * RemoteLockActivity just before the first terms dialog, so the first check can request
 * permissions although the system offers no rationale yet. Dialog 1 stores the user's choice in
 * SecureLockPrefs and routes to device-admin setup or the top screen.
 */
package jp.norvemex.mb.tdrl.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.util.DeviceUtils;
import jp.norvemex.mb.tdrl.util.Logger;

/**
 *  BasePermissionActivityは、RemoteLockActivityにとって共通的な振る舞いを行う<br>
 *  パーミッションを取得するための処理を持つ。<br>
 */
public class BasePermissionActivity extends Activity {

	/** 初回起動直後であることを示すフラグ。<br>
	 * getDeniedPermissions()にて参照し、参照後にfalseに戻す。<br>
	 */
	protected static boolean				permissionAsked			= false;

	/**
	 * getDeniedPermissions checks the entries in array order, so an entry added here also goes
	 * through the request, the settings-dialog path and the result check.
	 */
	protected static final String[] requiredPermissions 	= new String[]{
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.RECEIVE_SMS,
	};

	protected Context		appContext	= null;

	/**
	 * 未許可のパーミッションを取得します。<br>
	 *
	 * @return 未許可のパーミッションの配列。許可済みなら空を返す。
	 *  再要求できないパーミッションがある場合はnullを返す。
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private String[] getDeniedPermissions() {
		Logger.log("ContentValues", "getDeniedPermissions()");

		// The static flag is copied once so every loop pass sees the same value. It is cleared
		// only after a full pass, so an early null return leaves it set for the next call.
		boolean removedPermissionAsked = permissionAsked;
		List<String> denied = new ArrayList<>();

		for (int i=0; i<requiredPermissions.length; i++) {
			Logger.log("ContentValues", "-----------------------------------------------------");
			Logger.log("ContentValues", "PERMISSIONS["+i+"] = " + requiredPermissions[i]);
			Logger.log("ContentValues", "checkSelfPermission(PERMISSIONS["+i+"]) = " + checkSelfPermission(requiredPermissions[i]) + " : PackageManager.PERMISSION_GRANTED = " + PackageManager.PERMISSION_GRANTED );
			Logger.log("ContentValues", "!shouldShowRequestPermissionRationale = " + shouldShowRequestPermissionRationale(requiredPermissions[i]));
			Logger.log("ContentValues", "isFirstFlag = " + removedPermissionAsked);
			Logger.log("ContentValues", "-----------------------------------------------------");
			if ( checkSelfPermission(requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED ) {
				Logger.log("ContentValues", "checkSelfPermission(PERMISSIONS["+i+"]) = " + checkSelfPermission(requiredPermissions[i]) + " : PackageManager.PERMISSION_GRANTED = " + PackageManager.PERMISSION_GRANTED );
				// A false rationale can mean the user was never asked or can no longer be
				// prompted, and only the first-run flag tells these apart here. For example, with
				// READ_PHONE_STATE granted and RECEIVE_SMS refused once, the rationale is true and
				// the result is {RECEIVE_SMS}.
				if (shouldShowRequestPermissionRationale(requiredPermissions[i]) || removedPermissionAsked) {
					denied.add(requiredPermissions[i]);
				} else {
					Logger.log("ContentValues", "!shouldShowRequestPermissionRationale = true   return null");
					return null;
				}
			}
		}
		permissionAsked = false;
		return denied.toArray(new String[denied.size()]);
	}

	/**
	 * 未許可のパーミッションを要求します。<br>
	 * 再要求できない場合は、アプリ設定を促すダイアログを表示します。<br>
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected void requestRequiredPermissions() {
		Logger.log("ContentValues", "RemoteLockActivity#checkPermission()");

		// Null leads to the settings dialog. An empty array means everything is granted. A
		// non-empty array goes to the system prompt under code 150, which
		// onRequestPermissionsResult matches.
		String[] permission = getDeniedPermissions();
		if (permission == null) {
			showDialog(2);
		} else if (permission.length != 0) {
			requestPermissions(permission, 150);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this.getApplicationContext();
	}

	/**
	  * 各ダイアログを生成表示します。<br>
	  *
	  * @param dlgOptionParam ダイアログのオプション
	  *  <table style="border: 1px solid #333; text-align: center; border-collapse:collapse;">
	  *  <tr style="background-color:#eee;"><th>オプション名</th><th>概要</th></tr>
	  *  <tr><td>1</td><td>利用規約ダイアログ</td></tr>
	  *  <tr><td>2</td><td>パーミッション設定ダイアログ</td></tr>
	  *  </table>
	  *
	 */
	@Override
	protected Dialog onCreateDialog( int dlgOptionParam ){
	  AlertDialog.Builder builder = new AlertDialog.Builder( this );
	  if ( dlgOptionParam == 1 ) {
		  // 利用規約ダイアログ
		  View view = getLayoutInflater().inflate( R.layout.agreement_dialog, null );
		  TextView msgBody = view.findViewById(R.id.agreement_dialog_message_body);
		  Spanned spannedpermission = Html.fromHtml(this.getResources().getString(R.string.agreement_dialog_body));
		  msgBody.setMovementMethod(LinkMovementMethod.getInstance());
		  msgBody.setText(spannedpermission);

		  builder.setView( view );
		  builder.setTitle(R.string.agreement_dialog_title)
			  .setPositiveButton(R.string.agreement_agree, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
					  // Agreement is saved before routing, so the next pass of
					  // RemoteLockActivity.showStartScreen treats the terms as accepted.
					  SecureLockPrefs.getInstance(getApplicationContext()).setAgreement(true);
					  // Without active administration, the admin setup screen opens for result
					  // code 0 and this screen stays. With it, the top screen starts, the API 23+
					  // permission check runs and this screen finishes.
					  if (!DeviceUtils.isAdminActive(appContext)) {
						  startActivityForResult(new Intent(getApplicationContext(), GoAdminActivity.class), 0);
						  dialog.dismiss();
					  } else {
						  startActivity(new Intent(getApplicationContext(), RemoteLockActivity.class));
						  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							  requestRequiredPermissions();
						  }
						  finish();
					  }
				  }
			  })
			  .setNegativeButton(R.string.agreement_disagree, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
					  // Refusing stores false and closes the screen, so the next launch shows
					  // dialog 1 again; cancelling below does the same.
					  SecureLockPrefs.getInstance(getApplicationContext()).setAgreement(false);
					  dialog.dismiss();
					  finish();
				  }
			  }).setOnCancelListener( new DialogInterface.OnCancelListener() {
				  public void onCancel(DialogInterface dialog) {
					  SecureLockPrefs.getInstance(getApplicationContext()).setAgreement(false);
					  dialog.dismiss();
					  finish();
				  }
			  } );
	  }	else if(dlgOptionParam==2) {
		  // パーミッションはどこからも拒否られているので、APP設定を促す
		  View view = getLayoutInflater().inflate( R.layout.permission_dialog, null );
		  TextView msgBody = view.findViewById(R.id.permission_dialog_message_body);
		  msgBody.setText(getResources().getString(R.string.permission_dialog_body));
		  builder.setView( view );
		  builder.setTitle(R.string.permission_dialog_title)
			  .setNegativeButton(R.string.permission_agree, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
					  // Opens the system detail page for this package, where permissions that can
					  // no longer be requested in-app can be granted. This action sits on the
					  // negative button.
					  Intent intents = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
					  intents.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
					  intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					  startActivity(intents);
					  dialog.dismiss();
					  finish();
				  }
			  })
			  .setPositiveButton(R.string.permission_disagree, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
						finish();
				  }
			  })
			  .setOnCancelListener( new DialogInterface.OnCancelListener() {
				  public void onCancel(DialogInterface dialog) {
					  dialog.dismiss();
					  finish();
				  }
			  } ) ;
	  } else {
		  return null;
	  }
	  return builder.create();
	}

	/**
	 * 取得したパーミッションがすべて許可されたか否かを確認します。<br>
	 * いずれかが許可されなかった場合、当アプリを終了する。
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Logger.log("ContentValues", "RemoteLockActivity#onRequestPermissionResult()");

		// パーミッション付与処理
		if(150 == requestCode) {
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result == PackageManager.PERMISSION_DENIED) {
						finish();
					}
				}
			} else {
				finish();
			}
		}
	}

   @Override
   protected void onResume() {
      super.onResume();
   }
}
