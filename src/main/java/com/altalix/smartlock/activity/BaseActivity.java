/*
 * Common base for the app's screens. onCreate sets up shared helpers (server request builder,
 * device database, loading dialog, BLE scanner, WeChat API) and registers a receiver that forces a
 * return to LoginActivity when a JPush other-login broadcast arrives. onResume records the active
 * screen in the static currentInstance and in MyApplication, replays a pending other-login notice,
 * and starts BlueService at most once per foreground session when a user is stored and BLE is not
 * connected. onStop clears that once-per-session flag and re-arms the admin password prompt for
 * cached devices when the app is no longer active. The class also holds the logout paths, JPush
 * alias setting with retry, keyboard helpers and text input filters.
 */
package com.altalix.smartlock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.altalix.smartlock.R;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.application.MyApplication;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.ble.BluetoothScanner;
import com.altalix.smartlock.db.DbHelper;
import com.altalix.smartlock.dialog.LoadingDialog;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.StringUtils;
import com.google.gson.Gson;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class BaseActivity extends FragmentActivity {

	public DbHelper deviceDao;
	public String userId;
	public RequestBuilder serverApi;
	public Handler mainHandler = new Handler();
	public Intent launchIntent = new Intent();;
	public Gson gson = new Gson();
	public LoadingDialog loadingDialog;
	public BluetoothScanner bleManager;
	public Activity registeredActivity;
	/**
	 * Static reference to the last created or resumed screen. sendBroadcastAction and
	 * loginReceiver start work from it, so at least one onCreate must have run before they are
	 * used.
	 */
	public static BaseActivity currentInstance;
	public IWXAPI wxApi;
	/**
	 * Cleared in onStop when the app's process is not in the foreground, and set again in
	 * onRestart.
	 */
	private boolean foregroundFlag;
	public MyApplication app;

	public void registerWechat() {
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * Broadcasts the given state and writes the alone-lock command to the
	 * connected device.
	 */
	public void sendAloneLockCommand(int control_type) {
		Log.e("TAG", "111112222233333");
		// Receivers of this action get control_type in the state extra before the command is
		// written.
		sendBroadcastWithState("com.altalix.smartlock.BLE_DOALONELOCK", control_type);
		// padRight builds the 32-character admin password field from F. It is appended to
		// CMD_FINISH, and hexToBytes turns the hex text into the bytes sent over bleConnection.
		String admin_pwd32 = StringUtils.padRight("", 32, "F");
		String cmdContent = Constants.CMD_FINISH + admin_pwd32;
		BleUtils.sendMessage(StringUtils.hexToBytes(cmdContent), BaseActivity.this,
				BlueService.bleConnection);
		Log.i(Constants.TAG, "----------wirte222" + cmdContent);

	}

	public void sendBroadcastWithState(final String action, final int state) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.putExtra("state", state);
		sendBroadcast(broadcastIntent);
	}

	public String getImei() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns null unless READ_PHONE_STATE is granted; 0 is PackageManager.PERMISSION_GRANTED.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == 0) {
			String imei = tm.getDeviceId();
			return imei;
		}
		return null;
	}

	public void openBluetoothSettings() {
		// launchIntent is shared with onResume, so its component is cleared before it is reused as
		// a settings action. A missing settings screen is only logged.
		launchIntent.setComponent(null);
		launchIntent
				.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(launchIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String encryptCommand(String MagicHead, String userId, String pubKey) {
		// The numeric userId is turned into hex (255 gives ff), padded on the left to 10
		// characters and then on the right to 32, before AES encryption with pubKey. A non-numeric
		// userId throws NumberFormatException here, outside the try.
		String uId = StringUtils.padLeft(Integer.toHexString(Integer.parseInt(userId)),
				10, "0");
		Log.i(Constants.TAG, "uId------" + uId);
		String cmdBody = StringUtils.padRight(uId, 32, "0");
		Log.i(Constants.TAG, "cmdBody------" + cmdBody);
		String encryptContent = null;
		try {
			encryptContent = AesUtils
					.encrypt(pubKey, cmdBody);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return MagicHead + encryptContent;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here and again in onResume, so it follows whichever screen was created or resumed
		// last.
		currentInstance = this;
		app = (MyApplication) getApplication();
		registerWechat();
		serverApi = new RequestBuilder(this);
		deviceDao = new DbHelper(this);
		initLoadingDialog();
		registerJpushReceiver();
		// userId is read once per screen; onResume and resetAdminPwdFlags use this cached value.
		userId = PreferenceUtils.getString2(BaseActivity.this,
				Constants.KEY_USER_ID, null);
		bleManager = BluetoothScanner.getInstance(BaseActivity.this);

	}

	public void registerJpushReceiver() {
		IntentFilter jpushFilter = new IntentFilter();
		jpushFilter.addAction("com.altalix.smarlock.JPUSH_OTHER_LOGIN");
		// Registered in each onCreate and unregistered in onDestroy, so every screen holds its own
		// registration.
		registerReceiver(loginReceiver, jpushFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// When the whole app is no longer active, the next onResume checks BlueService again and
		// each stored device asks for the admin password again.
		if (!MyApplication.instance.isAppActive()) {
			Constants.bleServiceChecked = false;
			resetAdminPwdFlags();
		}
		if (!isAppForeground()) {
			foregroundFlag = false;
		}

	}

	public boolean isAppForeground() {
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		String mPackageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null process list counts as not in the foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// Only this package's own process at IMPORTANCE_FOREGROUND counts.
			if (info.processName.equals(mPackageName)
					&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 登录后缓存设备列表: each row is stored under {@code ucode}, asking for the admin password once,
	 * with convenient open off.
	 */
	protected void cacheDevices(ArrayList<GetDevListModel> elist, String ucode) {
		// Each model is changed in place before insertion, so the caller's list also carries ucode
		// and the new flags.
		for (int i = 0; i < elist.size(); i++) {
			elist.get(i).uid = ucode;
			elist.get(i).isInputAdminpwd = true;
			elist.get(i).manualopenlock = Constants.CONVENIENT_CLOSE;
			deviceDao.insertDevice(elist.get(i));
		}
	}

	private void resetAdminPwdFlags() {
		// With no stored user nothing is touched; otherwise each device row of that user is
		// rewritten with isInputAdminpwd set to true.
		if (!CommonUtils.isEmpty(userId)) {
			ArrayList<GetDevListModel> devices = deviceDao.queryDevices(userId);
			for (int i = 0; i < devices.size(); i++) {
				GetDevListModel device = devices.get(i);
				device.isInputAdminpwd = true;
				deviceDao.updateDevice(device);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (!foregroundFlag) {
			foregroundFlag = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentInstance = this;
		MyApplication.instance.currentActivity = this;
		// The flag is cleared before LoginActivity starts, so the notice opens only once.
		if (PreferenceUtils.getBoolean2(this, "otherLoginShow",
				false)) {
			PreferenceUtils.putBoolean(this, "otherLoginShow",
					false);
			launchIntent.putExtra("myPageTag", "jpushOtherLoginPage");
			launchIntent.setClass(currentInstance, LoginActivity.class);
			startActivity(launchIntent);
		}

		if (!CommonUtils.isEmpty(userId)) {
			// bleServiceChecked makes this block run once until onStop clears it. When BLE is
			// already connected, an alone-lock device is set and no unlock or lock-center flow is
			// active, only the bottom-to-top entry animation is applied.
			if (!Constants.bleServiceChecked) {
				Constants.bleServiceChecked = true;
				if (!Constants.bleConnected) {
					if (!MyApplication.instance.isBleServiceRunning()) {
						startService(new Intent(BaseActivity.this,
								BlueService.class));
					}
				} else {
					if (Constants.hasAloneLock) {
						if (Constants.aloneLockDevice != null && !Constants.isUnlocking
								&& !Constants.isLockCenter) {
							this.overridePendingTransition(R.anim.b2top, 0);
						}
					}
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerJpushReceiver in onCreate.
		unregisterReceiver(loginReceiver);
		// registeredActivity is set only through setCurrentActivity, so screens that never call it
		// are not removed from the app's list.
		if (registeredActivity != null) {
			app.removeActivity(registeredActivity);
		}

	}

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.altalix.smarlock.JPUSH_OTHER_LOGIN")) {
				// The received intent is reused: after the local data is cleared and all screens
				// are finished, the extra and LoginActivity class are added and it is started from
				// currentInstance.
				logoutOnOtherLogin();
				MyApplication.instance.finishAllActivities();
				intent.putExtra("myPageTag", "jpushOtherLoginPage");
				intent.setClass(currentInstance, LoginActivity.class);
				currentInstance.startActivity(intent);
			}
		}
	};

	public ArrayList<GetDevListModel> getDevices() {
		String userId = PreferenceUtils.getString2(this,
				Constants.KEY_USER_ID, null);
		ArrayList<GetDevListModel> devices = null;
		// Returns null when no user id is stored; otherwise the device rows for that user are
		// returned.
		if (userId != null) {
			devices = deviceDao.getDevices(userId, 2);
		}
		return devices;
	}

	/**
	 * Subclasses call this from onCreate so MyApplication tracks the screen; onDestroy removes it
	 * again.
	 */
	public void setCurrentActivity(Activity activity) {
		this.registeredActivity = activity;
		MyApplication.instance.currentActivity = activity;
		app.addActivity(activity);

	}

	public void logout() {
		// Order: BLE disconnect broadcast, finish all screens, clear stored credentials and cached
		// tables, clear the JPush alias, stop BlueService, then open LoginActivity.
		sendBroadcastAction("com.altalix.smartlock.loginout.disconnect");
		app.finishAllActivities();
		// 清除sp
		PreferenceUtils.putString(this, Constants.KEY_USER_ID, null);
		PreferenceUtils.putString(this, Constants.KEY_USER_ID, null);
		PreferenceUtils.putString(this, Constants.PREF_PASSWORD, null);
		// 清除表
		deviceDao.deleteDevices();
		deviceDao.deleteFamilyMembers();
		deviceDao.deleteRecords();
		setJpushAlias(""); // clear aliase
		stopBleService();

		CommonUtils.openActivity(LoginActivity.class, true);
	}

	/**
	 * Same clean-up as logout, except that the password preference is kept and screens are neither
	 * finished nor opened here; loginReceiver does those steps itself.
	 */
	public void logoutOnOtherLogin() {
		PreferenceUtils.putString(this, Constants.KEY_USER_ID, null);
		PreferenceUtils.putString(this, Constants.KEY_USER_ID, null);
		deviceDao.deleteDevices();
		deviceDao.deleteFamilyMembers();
		deviceDao.deleteRecords();
		setJpushAlias("");
		sendBroadcastAction("com.altalix.smartlock.loginout.disconnect");
		stopBleService();
	}

	public void stopBleService() {
		stopService(new Intent(this, BlueService.class));
	}

	/**
	 * Static, so it relies on currentInstance having been set.
	 */
	public static void sendBroadcastAction(final String action) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		currentInstance.sendBroadcast(broadcastIntent);
	}

	public void setJpushAlias(final String alias) {
		// The alias call is posted to mainHandler, so it runs on the main thread whatever thread
		// calls this method.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				// 调用 Handler 来异步设置别名
				JPushInterface.setAliasAndTags(
						getApplicationContext(), alias, null,
						tagAliasCallback);
			}
		});
	}

	private final TagAliasCallback tagAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "---------------Set tag and alias success";
				Log.e(Constants.TAG, logs);
				break;

			// On code 6002 the same alias is retried after 60 000 ms, but only if a network is
			// available at the time of failure. Each retry goes through setJpushAlias again, so
			// repeated timeouts keep retrying.
			case 6002:
				logs = "--------Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.e(Constants.TAG, logs);
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					final String retryAlias = alias;
					mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setJpushAlias(retryAlias);
						}
					}, 1000 * 60);
				} else {
					Log.i(Constants.TAG, "-----No network");
				}
				break;

			default:
				logs = "---------Failed with errorCode = " + code;
				Log.e(Constants.TAG, logs);
			}
		}

	};

	public void initLoadingDialog() {
		loadingDialog = new LoadingDialog(BaseActivity.this);
	}

	/** Closes the loading dialog and shows operate_fail, on the UI thread (for worker threads). */
	public void showOperateFailOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(BaseActivity.this, getString(R.string.operate_fail));
			}
		});
	}

	public void toggleKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the current keyboard state rather than forcing it open or closed.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void hideCurrentKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token, so nothing is hidden.
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void hideKeyboardFor(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public void showKeyboardFor(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	protected InputFilter symbolFilter = new InputFilter() {

		// cs is searched with indexOf, so it acts as a plain list of single characters; the
		// enclosing brackets are rejected as well.
		String cs = "[...\n\t,.'!?:@;`\uff5e\"\u00b7\uffe5\uff05\u2026\uff06\uff0a/\\()\"-_+=~^#*%&\u00a1\u00bf\u00a3\u20ac|\u00a5\u300a\u300b\u2018\u2015\u2015\u3014\u3016\u3010\u300e\uff3b\uffe1\uff3d\u300f\u3011\u3017\u3015\u2019\uff08\uff09\u2014\uff0b\uff5c\uff40\uff0d\uff1d\u3001\uff0f<>{}$\uff0c\u3002\uff01\uff1f\uff1a\uff1b\u201c\u201d\u2026\u2026]";

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// If any character of the inserted range is in cs, the whole insertion is dropped by
			// returning an empty string; returning null keeps the input unchanged.
			for (int i = start; i < end; i++) {
				if (cs.indexOf(source.charAt(i)) != -1) {
					return "";
				}
			}
			return null;
		}
	};

	protected InputFilter emojiFilter = new InputFilter() {

		// Matches surrogate pairs whose high surrogate is D83C or D83D, and any character from
		// U+2600 to U+27FF.
		Pattern emojiPattern = Pattern
				.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]",
						Pattern.UNICODE_CASE
								| Pattern.CASE_INSENSITIVE);

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// The whole source is scanned, not only start to end, and a single match drops the
			// entire insertion.
			if (emojiPattern.matcher(source).find()) {
				return "";
			} else {
				return null;
			}
		}
	};
	protected InputFilter emoticonFilter = new InputFilter() {

		// Works like emojiFilter with a character class, so each listed character is refused on
		// its own, not only whole emoticons.
		Pattern emoticonPattern = Pattern
				.compile(
						"[:)~@_@^^\u2299\u03c9\u2299\u0e51\u0150\u0bf0\u02d9\u30fc\u02d9\uff5e\uffe3\u25bd\uffe3\u03b5\u0300\u053e\u2038\u053e \u2044\u2022\u2044\u2267\ufe4f\u2266\u25cf\ufe3f\u25cf\u2501*\uff3e\u00f7\uff3e*\uff08\u00af.\u00af\uff09\u256d\u2229\u256e]",
						Pattern.UNICODE_CASE
								| Pattern.CASE_INSENSITIVE);

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			if (emoticonPattern.matcher(source).find()) {
				return "";
			} else {
				return null;
			}
		}
	};

}
