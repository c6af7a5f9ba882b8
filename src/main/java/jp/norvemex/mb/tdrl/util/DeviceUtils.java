/*
 * Static helpers that drive device hardware and policy. They lock, reset the password and wipe
 * through DevicePolicyManager with this app's admin receiver. They also toggle Wi-Fi, Bluetooth,
 * ADB and USB mass storage, read SIM and line identifiers, and read or write a lock byte on
 * /dev/felica_cen. The class keeps no state of its own: each method fetches its system service
 * from the given Context on every call. Hidden platform APIs are reached by reflection, and many
 * methods turn failures into false, null or 0 and pass details to Logger.log, whose body is empty,
 * so nothing is printed. Writes to the device node are gated by isSystemCert, and isNotTargetSim
 * remembers the last readable IMSI in SecureLockPrefs.
 */
package jp.norvemex.mb.tdrl.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.norvemex.mb.tdrl.R;
import jp.norvemex.mb.tdrl.lockrequest.SecureLockPrefs;
import jp.norvemex.mb.tdrl.reciever.RLDeviceAdminReceiver;

public class DeviceUtils {

	/**
	 * Log tag used by isAdminActive and getImei; the other methods pass their own tag strings to
	 * Logger.log.
	 */
	private static final String TAG = "DeviceUtils";

	/**
	 * From API 26 the service is started as a foreground service, so it must call startForeground
	 * promptly after starting (startForegroundCompat).
	 */
	public static ComponentName startServiceCompat(Context context, Intent intent){

		ComponentName c = null;
		// startForegroundService exists only from API 26, so older releases take the plain
		// startService path. The result is the started component as the platform reports it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			c = context.startForegroundService(intent);
		} else {
			c = context.startService(intent);
		}
		return c;
	}

	/**
	 * Puts a service started through startServiceCompat in the foreground, with a plain
	 * notification.
	 */
	public static void startForegroundCompat(Service service) {
		Notification notification = new Notification.Builder(service)
				.setSmallIcon(android.R.drawable.ic_lock_lock)
				.setContentTitle(service.getString(R.string.app_name))
				.build();
		// The notification id comes from the service's class name, so it is fixed per service
		// class and a second call from the same service reuses the same id.
		service.startForeground(service.getClass().getName().hashCode(), notification);
	}

	@SuppressLint("PrivateApi")
	public static String getSystemProperty(Context context, String propName, String defaultValue){
		// Stays null when loading the class or invoking get throws, so callers get null rather
		// than defaultValue on that path. defaultValue is only returned by the property API itself
		// when the property is unset.
		String result = null;
		try {
			// SystemProperties is a hidden class, so it is loaded by name and its static
			// get(String, String) is looked up by reflection. Because get is static, the receiver
			// passed to invoke is ignored.
			Class<?> systemPropsClazz = context.getClassLoader().loadClass("android.os.SystemProperties");
			Method methodGet = systemPropsClazz.getMethod("get", String.class, String.class);
			result = (String)methodGet.invoke(systemPropsClazz, propName, defaultValue);
		} catch (Exception e) {
			// NOP
		}

		return result;

	}

	public static boolean isFeliCaExist() {
		File node;
		// Only checks that the node exists; the node is not opened. The log line calls exists() a
		// second time, separately from the returned value.
		node = new File("/dev/felica_cen");
		Logger.log("isFeliCaExist()","FeiliCa exist : "+node.exists());
		return node.exists();
	}

	public static boolean isAdminActive(Context context) {
		DevicePolicyManager dpm = null;
		ComponentName deviceAdmin = null;
		boolean result = false;
		dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The admin component named here is the one that DevicePolicyManager checks for wipeData,
		// resetPassword and lockNow elsewhere in this class.
		deviceAdmin = new ComponentName(context, RLDeviceAdminReceiver.class);
		if(dpm != null){
			if (dpm.isAdminActive(deviceAdmin)) {
				Logger.log(TAG, "isAdminActive is true.");
				result = true;
			}
			else{
				Logger.log(TAG, "isAdminActive is false.");
			}
		}
		return result;
	}

	public static boolean wipeDevice(Context context, int flags){
		boolean result = false;
		DevicePolicyManager dpm = null;
		// From API 28 on, the caller's flags are replaced by WIPE_EXTERNAL_STORAGE whatever was passed.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			flags = DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
		}
		dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// If wipeData succeeds the device resets, so true is only seen when the call returns. A
		// null manager or a SecurityException is caught and reported as false.
		try{
			dpm.wipeData(flags);
			result = true;
		}catch(Exception e){
			Logger.log("wipeTerminal()", e.toString());
			result = false;
		}

		return result;
	}

	public static boolean lockWithPassword(Context context, String pass) {
		boolean result = false;
		DevicePolicyManager dpm = null;
		String msg = null;

		// A null or empty password is rejected before the policy manager is touched, so this
		// method can never clear the password; unlockNow has no such guard.
		if (pass == null || pass.length() == 0) {
			msg = "Return false, password is " + pass;
			Logger.log("lockNow()", msg);
			return false;
		}

		dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			// On success the screen is locked straight away with the new password in force.
			if (dpm.resetPassword(pass, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
				Logger.log("lockNow()", "Succeed to resetPassword.");
				dpm.lockNow();
				result = true;
			} else {
				Logger.log("lockNow()", "Failed to resetPassword.");
				// True is also returned when the platform refuses the new password, and the screen
				// is not locked in that case. True therefore means only that no exception was
				// thrown.
				result = true;
			}
		} catch (Exception e) {
			msg = "lockNow() is failed." + e.toString();
			Logger.log("lockNow()", msg);
			result = false;
		}

		return result;
	}

	public static boolean setAdbEnabled(Context context, boolean on) {
		boolean result = false;
		// Below API 23 nothing is written and false is returned. From 23 on it writes 1 or 0 under
		// ADB_ENABLED; the platform throws SecurityException for an app without the
		// secure-settings permission, and that is caught as false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try{
				result = Settings.Secure.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED,on ? 1 : 0);
				Logger.log("setADB()", "Settings.Secure.ADB_ENABLED = " + result);
			}catch(Exception e){
				result = false;
				Logger.log("setADB()", e.toString());
			}
		}else{
			result = false;
			// 対象外Android version
		}
		return result;
	}

	/**
	 * Returns true when the manufacturer branch skips the radio. Otherwise it returns what
	 * enable() or disable() report, which says whether the request was accepted, not the final
	 * radio state.
	 */
	public static boolean setBluetooth(boolean on) {
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
			// Android 9以降のHUAWEI端末ではBluetoothを操作しない
			result = true;
		} else {
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			if (ba == null) {
				Logger.log("setBT()", "BluetoothAdapter is null. And, setBT() is failed.");
				return result;
			} else {
				if (on) {
					Logger.log("setBT()", "Bluetooth Enable");
					result = ba.enable();
				} else {
					Logger.log("setBT()", "Bluetooth Disable");
					result = ba.disable();
				}
			}
		}
		return result;
	}


	@SuppressLint("NewApi")
	public static int lockBySelfPassword(Context context, String pass) {
		// Result codes are: 0 nothing was locked, 1 locked without changing the password, 2
		// password reset to pass and locked.
		int result = 0;
		DevicePolicyManager dpm = null;
		dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
			// Below API 16 it tests inKeyguardRestrictedInputMode, and from 16 on
			// isKeyguardSecure. When the device already has a secure lock, it locks at once and
			// returns 1, never touching pass.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				if (km == null || !km.inKeyguardRestrictedInputMode()) {
					result = 0;
				} else {
					dpm.lockNow();
					return 1;
				}
			} else {
				if (km == null || !km.isKeyguardSecure()) {
					result = 0;
				} else {
					dpm.lockNow();
					return 1;
				}
			}
			// Only a device with no secure lock reaches here. For example, pass "1234" accepted by
			// resetPassword gives 2; refused gives a lock anyway and 1; an empty pass gives 0 with
			// no lock.
			if (pass == null || pass.length() == 0) {
				Logger.log("islockedNowbySelfPassword()", "Return false, password is " + pass);
				return 0;
			} else {
				if (dpm.resetPassword(pass, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
					Logger.log("islockedNowbySelfPassword()", "Succeed to resetPassword.");
					dpm.lockNow();
					result = 2;
				} else {
					result = 1;
					dpm.lockNow();
					Logger.log("islockedNowbySelfPassword()", "Failed to resetPassword.");
				}
				return result;
			}
		} catch (Exception e) {
			result = 0;
			Logger.log("islockedNowbySelfPassword()", "lockNow() is failed." + e.toString());
		}
		return result;
	}

	public static String getRemovableStoragePath(){
		String result = null;
		// Environment
		result = System.getenv("REMOVABLE_STORAGE_PATH");
		if (result != null) {
			Logger.log("getEnv_removable_storage_path()", result);
		}
		return result;
	}

	public static boolean checkPasswordPolicy(Context context) {
		boolean result = false;

		try {
			DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);

			// A null admin asks for the combined requirement of all active admins, so any admin
			// demanding a quality makes this return false.
			int quality = dpm.getPasswordQuality(null);
			if(quality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
				return false;
			}

			// Returns true only when neither a quality nor a minimum length is required; for
			// example an admin requiring at least 4 characters makes this 4 and the result false.
			int passwordLength = dpm.getPasswordMinimumLength(null);
			if(passwordLength != 0) {
				return false;
			}

			return true;

		} catch (Exception e) {
			Logger.log("checkPasswordPolicyForLW()", e.toString());
			return false;
		}

	}

	/**
	 * setUMSの処理を実装します。
	 * SDカードのマウント、アンマウント状態を設定します。
	 * @param enable true - 設定する, false - 設定しない
	 * @return 成功または失敗
	 */
	public static boolean setUsbMassStorage(Context context,boolean enable){
		boolean result = false;
		String msg         = "";

		try{
			if (enable){
				// enable USB mass storage
				result = false;
				// The hidden enable and disable methods are only tried up to API 27. On newer
				// releases both directions return false without any call.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1){
					result    = callEnableUsbMassStorage(context);
					msg      += "USB Math Storage Mode On: " + result;
					Logger.log("setUMS()", msg);
				}

			}else{
				// disable USB mass storage
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1){
					result    = callDisableUsbMassStorage(context);
					msg      += "USB Math Storage Mode Off : " + result;
					Logger.log("setUMS()", msg);
				}
			}

		}catch(Exception e){
			Logger.log("setUMS()", e.toString());
			result = false;
		}
		return result;
	}

	/**
	 * getMSISDN()の処理を実装します。
	 * 電話帳番号(MSISDN)を取得します。
	 * @return 電話帳番号
	 */
	@SuppressLint("NewApi")
	public static String getMsisdn(Context context){
		TelephonyManager telemanager = null;
		String msisdn                = null;
		String msg = "";

		telemanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// The runtime permission is only checked from API 23; older releases rely on the manifest
		// grant. Null here means the permission is missing.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
				PackageManager.PERMISSION_GRANTED)) {
			return null;
		}
		msisdn = telemanager.getLine1Number();
		msg   += "GetMSIDN : " + msisdn;
		Logger.log("getMSN()", msg);

		// An unknown number is returned as "" rather than null, so null from this method only ever
		// means the permission check failed.
		if( (msisdn != null) && !msisdn.equals("")){
			return msisdn;
		}else{
			return "";
		}
	}

	/**
	 * No guard on pass: passing an empty string asks the platform to remove the password, and the
	 * device is then locked.
	 */
	public static boolean unlockNow(Context context, String pass){
		boolean result = false;
		DevicePolicyManager dpm = null;
		dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			if (dpm.resetPassword(pass, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
				Logger.log("unlockNow()", "Succeed to resetPassword. [empty string]");
				dpm.lockNow();
				result = true;
			} else {
				Logger.log("unlockNow()", "Failed to resetPassword. [empty string].");
				// As in lockWithPassword, a refused reset still yields true; only an exception
				// gives false, and that path logs nothing.
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static boolean setWifi(Context context, boolean on){
		boolean result = false;
		WifiManager wm = null;
		try {
			wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wm == null) {
				result = true;
				Logger.log("setWF()", "WifiManager is null. And, setWF() is failed.");
				return result;
			} else {
				Logger.log("setWF()", "Wi-Fi :" + on);
				// The result is whatever setWifiEnabled reports. Any exception, for example a
				// missing permission, is logged and gives false.
				result = wm.setWifiEnabled(on);
			}
		} catch (Exception e) {
			result = false;
			Logger.log("setWF()", e.toString());
			return result;
		}
		return result;
	}

	public static boolean getAdbEnabled(Context context){
		boolean result = false;
		try{
			// ADB_ENABLED is read with default 0, and any non-zero value counts as enabled.
			int i = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED,0);
			Logger.log("getADB()", "Settings.Secure.ADB_ENABLED = " + i);
			if(i == 0){
				result = false;
			}else{
				result = true;
			}
		}catch(Exception e){
			result = false;
			Logger.log("getADB()", e.toString());
		}
		return result;
	}

	/**
	 * Writes one byte to the device node only when this app carries the platform signature;
	 * otherwise returns false without opening it. on=true writes 0, which getFeliCaLock reads as
	 * locked, and broadcasts ACTION_FELICA_LOCKED; on=false writes 1 and broadcasts
	 * ACTION_FELICA_UNLOCKED.
	 */
	public static boolean setFeliCaLock(Context context, boolean on){
		boolean result = false;
		// Only an app signed with the same key as the platform package may write the node; every
		// other caller gets false without any file access.
		if(DeviceUtils.isSystemCert(context) == true){
			FileOutputStream out = null;
			int lockValue = 0;
			try{
				out = new FileOutputStream("/dev/felica_cen");
				// This preset is overwritten in both branches below.
				lockValue = 1;
				if(on == true){
					lockValue = 0;
					// write(int) writes only the low byte, so the node receives exactly one byte,
					// 0x00 or 0x01, the same values getFeliCaLock decodes.
					out.write(lockValue);
					out.close();

					// The result and the broadcast are only reached after write and close succeed;
					// an IOException skips the broadcast and returns false.
					result = true;
					Logger.log("setFLC()", "FeliCa Lock :" + on + lockValue);
					// The action is a bare string with no package prefix, so receivers must
					// register for exactly this name.
					Intent intent1 = new Intent("ACTION_FELICA_LOCKED");
					context.sendBroadcast(intent1);

				}else{
					lockValue = 1;
					out.write(lockValue);
					out.close();

					result = true;
					Logger.log("setFLC()", "FeliCa Unlocked :" + on + lockValue);
					Intent intent1 = new Intent("ACTION_FELICA_UNLOCKED");
					context.sendBroadcast(intent1);
				}
			}catch(FileNotFoundException e){
				result = false;
				Logger.log("setFLC()", e.toString());
			}catch(Exception e){
				result = false;
				Logger.log("setFLC()", e.toString());
			}finally{
				// The stream was already closed in the branch; closing a FileOutputStream again
				// has no effect, and this close only matters when write threw first.
				if(out != null){
					try{
						out.close();
					}catch(IOException e){
						Logger.log("setFLC()", e.toString());
					}
					out = null;
				}
			}
		}else{
			result = false;
			Logger.log("setFLC()", "Permission denied");
		}
		return result;
	}

	public static boolean isUsbMassStorageEnabled(Context context) {
		boolean result = false;
		StorageManager sm = null;
		try {
			sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
			// The hidden isUsbMassStorageEnabled is looked up by name. Any failure, including a
			// missing method, falls to the catch and reports false.
			Class<?> c = Class.forName("android.os.storage.StorageManager");
			Method method = c.getMethod("isUsbMassStorageEnabled");
			result = ((Boolean)method.invoke(sm)).booleanValue();
			Logger.log("getUMS()", "GetUSB Storage Mode : " + result);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	@SuppressLint("MissingPermission")
	public static boolean getBluetoothEnabled(Context context) {
		boolean result = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
			// Android 9以降のHUAWEI端末では無効として扱う
			result = false;
		} else {
			PackageManager pm = null;
			String msg = null;
			// Three cases give false, each logging its own message: no Bluetooth feature, no
			// default adapter, or adapter disabled. The enabled case returns early, so it skips
			// the shared log.
			if (!(pm = context.getPackageManager()).hasSystemFeature("android.hardware.bluetooth")) {
				result = false;
				msg = "hasSystemFeature is false.";
			} else {
				BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
				if (ba == null) {
					result = false;
					msg = "BluetoothAdapter is null. And, return RESULT_UNSUPPORT.";
				} else {
					if (ba.isEnabled()) {
						result = true;
						Logger.log("getBT()", "Bluetooth is Enable.");
						return result;
					}
					result = false;
					msg = "Bluetooth is Disable.";
				}
			}
			Logger.log("getBT()", msg);
		}

		return result;
	}

	public static boolean hasWifi(Context context){
		boolean result = false;
		// Reports only that the hardware feature is declared, not whether Wi-Fi is switched on;
		// getWifiEnabled checks the state.
		result = context.getPackageManager().hasSystemFeature("android.hardware.wifi");
		Logger.log("hasWF()","hasSystemFeature is " + result + ".");
		return result;
	}

	public static boolean getWifiEnabled(Context context){
		boolean result = false;
		String msg = null;
		if (context.getPackageManager().hasSystemFeature("android.hardware.wifi")) {
			try {
				WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if (wm == null) {
					result = false;
					msg = "WifiManager is null. And, return RESULT_UNSUPPORT.";
				} else {
					// Both outcomes return here; the shared log below runs only for the null
					// manager, exception and no-feature paths.
					if (wm.isWifiEnabled()) {
						result = true;
						Logger.log("getWF()", "Wi-Fi Enable.");
						return result;
					}
					result = false;
					Logger.log("getWF()", "Wi-Fi Disable.");
					return result;
				}
			} catch (Exception e) {
				result = false;
				msg = e.toString();
			}
		} else {
			result = false;
			msg = "hasSystemFeature is false.";
		}
		Logger.log("getWF()", msg);
		return result;
	}

	public static boolean getFeliCaLock(Context context){
		boolean result = false;
		FileInputStream in = null;
		int lock = 0;
		try {
			in        = new FileInputStream("/dev/felica_cen");
			// read() returns one byte as 0 to 255, or -1 at end of stream. The stream is closed
			// here and again in finally.
			lock      = in.read();
			in.close();
			// 0 means locked (true) and 1 means unlocked (false). Any other value, including -1
			// for an empty node, leaves result false with nothing logged.
			switch(lock){
			case 0:
				result = true;
				Logger.log("getFLC()","felica_cen.read() lock = " + lock);
				break;

			case 1:
				result = false;
				Logger.log("getFLC()","felica_cen.read() Unlock = " + lock);
				break;

			default:
				break;
			}

		} catch (FileNotFoundException e) {
			result = false;
			Logger.log("getFLC()", "felica_cen.read() = " + e.toString());
		} catch (Exception e) {
			result = false;
			Logger.log("getFLC()", e.toString());
		} finally {
			if(in != null){
				try{
					in.close();
					in = null;
				}catch(IOException e){
					Logger.log("getFLC()", e.toString());
				}
			}
		}
		return result;
	}

	/**
	 * isSystemCert()の処理を実装します。
	 * @return false - SystemCertとAppCertが異なる,true - SystemCertとAppCertが同じ
	 */
	public static boolean isSystemCert(Context context){
		boolean result        = true;
		String systemCert = null;
		String appCert    = null;
		systemCert        = getSystemCert(context);
		appCert           = getAppCert(context);
		String msg        = "";
		// Both signatures must be readable and equal as strings; if either lookup fails, the app
		// is treated as not platform-signed.
		if( (systemCert != null) && (appCert != null) ){
			if( systemCert.equals(appCert) ){
				result = true;
				msg    = "app_cert is same with system_cert.";
			}else{
				result = false;
				msg    = "app_cert is different with system_cert.";
			}
		}else{
			result = false;
			msg    = "Failed to get system_cert or app_cert.";
		}

		Logger.log("isSystemCert()", msg);

		return result;
	}

	public static boolean matchesImsi(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		// Reached only with the permission granted or below API 23; a null or empty IMSI, such as
		// with no SIM, gives false.
		String imsi = telephonyManager.getSubscriberId();
		if (imsi == null || imsi.equals("")) {

			return false;
		}

		// Only a prefix test: any IMSI beginning with these five digits matches.
		if(!imsi.startsWith("44020")) {
			Logger.log("SMSReceiver", "Miss match IMSI : " + imsi);
			return false;
		}

		Logger.log("SMSReceiver", "match IMSI : " + imsi);
		return true;
	}

	public static boolean isNotTargetSim(Context context) {
		boolean result = false;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		SecureLockPrefs prefs = SecureLockPrefs.getInstance(context);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				// A missing permission answers false, meaning the SIM is not reported as a
				// non-target.
				return false;
			}
		}

		// check IMSI
		String imsi = telephonyManager.getSubscriberId();
		// When the IMSI cannot be read now, the one stored by an earlier call decides, so removing
		// the SIM does not change the answer once a value has been saved.
		if (imsi == null || imsi.equals("")) {
			// check prefs
			String prefImsi = prefs.getImsi();
			if (!(prefImsi != null && prefImsi.equals("") == false &&
					prefImsi.startsWith("4402091") == true)) {
				return true;
			}
			result = false;
		} else {
			// setting preference
			prefs.setImsi(imsi);
			if (!imsi.startsWith("4402091")) {
				return true;
			}
			result = false;
		}

		return result;
	}

	public static boolean isTargetSim(Context context) {
		String imsi = getImsi(context);
		String grpId = getGroupId(context);

		// Needs both the IMSI prefix and a group identifier starting with "16", and does not look
		// at the stored IMSI. It is therefore not the exact negation of isNotTargetSim.
		if( imsi != null && imsi.startsWith("4402091") && grpId != null && grpId.startsWith("16") ) {
			return true;
		}
		return false;
	}

	public static String findRemovablePath(Context context) {
		try {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			// getDeclaredMethod searches only the runtime class itself. A method declared only on
			// a superclass ends in NoSuchMethodException and then null.
			Method getVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");
			Object[] volumes = (Object[]) getVolumeList.invoke(sm);
			for(Object vol : volumes){
				Method getPath = vol.getClass().getDeclaredMethod("getPath");
				Method isRemovable = vol.getClass().getDeclaredMethod("isRemovable");
				String path = (String)getPath.invoke(vol);
				boolean removable = (boolean)isRemovable.invoke(vol);

				// Volumes are walked in the order the platform lists them, and the first removable
				// one wins; null means none was removable.
				if(removable){
					return path;
				}

			}
		} catch(ClassCastException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;

		// All three branches read getDeviceId alike; only API 23 and up adds the runtime
		// permission check, which returns null when it fails.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}

			imei = tm.getDeviceId();

		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			imei = tm.getDeviceId();
		} else {
			imei = tm.getDeviceId();
		}
		Logger.log(TAG, "IMEI = " + imei);
		// Empty is folded into null, so callers need only a null check.
		if (imei == null || imei.length() <= 0) {
			return null;
		}
		return imei;
	}

	public static String getImsi(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = null;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}

			imsi = tm.getSubscriberId();

		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			imsi = tm.getSubscriberId();
		} else {
			imsi = tm.getSubscriberId();
		}
		// As in getImei, an empty IMSI is returned as null.
		if (imsi == null || imsi.length() <= 0) {
			return null;
		}
		return imsi;
	}

	public static String getGroupId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String groupId = null;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}

			// getGroupIdLevel1 exists from API 18, which is why releases below JELLY_BEAN_MR2
			// always get null.
			groupId = tm.getGroupIdLevel1();

		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			groupId = tm.getGroupIdLevel1();
		} else {
			groupId = null;
		}
		if (groupId == null || groupId.length() <= 0) {
			return null;
		}
		return groupId;
	}

	/**
	 * Called only from setUsbMassStorage under its API 27 check. The inner try reports failures of
	 * the call itself, the outer one failures to find the class or method, and every path returns
	 * false except a completed invoke.
	 */
	private static boolean callEnableUsbMassStorage(Context context){
		boolean isSuccess = false;
		String msg        = "";
		StorageManager sm = null;

		try{
			sm          = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Class cls   = Class.forName("android.os.storage.StorageManager");
			Method meth = cls.getMethod("enableUsbMassStorage");

			try{
				meth.invoke(sm);
				isSuccess = true;

			}catch(IllegalArgumentException e1){
				isSuccess = false;
				Logger.log("callEnableUsbMassStorage()", e1.toString());

			}catch(IllegalAccessException e2){
				isSuccess = false;
				Logger.log("callEnableUsbMassStorage()", e2.toString());

			}catch(InvocationTargetException e3){
				isSuccess = false;
				Logger.log("callEnableUsbMassStorage()", e3.toString());

			}

		}catch(SecurityException e4){
			msg       += e4.toString();
			isSuccess = false;
			Logger.log("callEnableUsbMassStorage()", msg);

		}catch(NoSuchMethodException e5){
			msg       += e5.toString();
			isSuccess = false;
			Logger.log("callEnableUsbMassStorage()", msg);

		}catch(ClassNotFoundException e6){
			msg       += e6.toString();
			isSuccess = false;
			Logger.log("callEnableUsbMassStorage()", msg);
		}
		return isSuccess;
	}

	/**
	 * Mirror of callEnableUsbMassStorage for the hidden disable call, with the same split between
	 * lookup errors and call errors.
	 */
	private static boolean callDisableUsbMassStorage(Context context){
		boolean isSuccess = false;
		String msg        = "";
		StorageManager sm = null;

		try{
			sm          = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
			Class cls   = Class.forName("android.os.storage.StorageManager");
			Method meth = cls.getMethod("disableUsbMassStorage");

			try{
				meth.invoke(sm);
				isSuccess = true;

			}catch(IllegalArgumentException e1){
				isSuccess = false;
				Logger.log("callDisableUsbMassStorage()", e1.toString());

			}catch(IllegalAccessException e2){
				isSuccess = false;
				Logger.log("callDisableUsbMassStorage()", e2.toString());

			}catch(InvocationTargetException e3){
				isSuccess = false;
				Logger.log("callDisableUsbMassStorage()", e3.toString());
			}

		}catch(SecurityException e4){
			msg       += e4.toString();
			isSuccess = false;
			Logger.log("callDisableUsbMassStorage()", msg);

		}catch(NoSuchMethodException e5){
			msg       += e5.toString();
			isSuccess = false;
			Logger.log("callDisableUsbMassStorage()", msg);

		}catch(ClassNotFoundException e6){
			msg       += e6.toString();
			isSuccess = false;
			Logger.log("callDisableUsbMassStorage()", msg);
		}

		return isSuccess;
	}

	/**
	 * Reads this app's own package with signatures and keeps only the first one in its string
	 * form. An empty signature array throws, is caught, and gives null.
	 */
	private static String getAppCert(Context context){
		PackageManager pacManage = context.getPackageManager();

		String packageName       = context.getPackageName();    // 自アプリ
		PackageInfo pacInfo      = null;
		String appcert           = null;

		try{
			pacInfo = pacManage.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);   // 署名情報付きでパッケージ情報を取得

			if(pacInfo == null){
				appcert = null;
				Logger.log("getAppCert()", "pacInfo is null.");
			}else{
				appcert = pacInfo.signatures[0].toCharsString();
			}

		}catch(Exception e){
			appcert = null;
			Logger.log("getAppCert()", e.toString());
		}

		return appcert;
	}

	private static String getSystemCert(Context context){
		PackageManager pacManage = context.getPackageManager();

		// "android" is the framework package, so its first signature serves as the platform key
		// that isSystemCert compares against.
		String packageName       = "android";                   // システム
		PackageInfo pacInfo      = null;
		String systemcert        = null;

		try{
			pacInfo = pacManage.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);   // 署名情報付きでパッケージ情報を取得

			if(pacInfo == null){
				systemcert = null;
				Logger.log("getSystemCert()", "pacInfo is null.");
			}else{
				systemcert = pacInfo.signatures[0].toCharsString();
			}

		}catch(Exception e){
			systemcert = null;
			Logger.log("getSystemCert()", e.toString());
		}
		return systemcert;
	}

}
