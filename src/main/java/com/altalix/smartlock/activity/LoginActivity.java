/*
 * Signs the user in by phone and password or through WeChat, then opens the main screen, the
 * tutorial or a registration screen. onCreate may leave at once, either for the tutorial or, when
 * auto-login is stored and a user id is present, for MainActivity. Both login paths run on a
 * worker thread and end in saveLogin. saveLogin stores the session, caches the device list and
 * posts the server's result code to handler, which opens MainActivity or shows an error on the
 * main thread. Only the WeChat path sets wxTdo, so only a WeChat login turns a "no user" reply
 * into a registration screen.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.GetDevModel;
import com.altalix.smartlock.models.LoginModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PhoneValidator;
import com.altalix.smartlock.util2.PrefsHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * 登录: 手机号密码登录, 微信登录, 注册与找回密码入口
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	public static final String WX_APP_SECRET = "YOUR_WECHAT_APP_SECRET";

	private EditText etName;
	private EditText etPwd;
	private CheckBox rdRember;
	private Button btnLogin;
	private Button btnRegister;
	private TextView tvForget;
	private ImageView ivWechat;
	/**
	 * User info text returned by requestWeixinUserInfo. login resets it to null, so a code 12 from
	 * a phone login only shows a toast.
	 */
	private String wxTdo;

	/**
	 * The handler is built while the activity is constructed on the main thread, so results posted
	 * from worker threads are handled there. Every code closes the loading dialog first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			switch (msg.what) {
			case 7: // 登录成功
				CommonUtils.openActivity(MainActivity.class, true);
				finish();
				break;
			case 12: // 用户不存在
				if (wxTdo != null) { // 微信新用户, 去绑定手机号注册
					launchIntent.setClass(LoginActivity.this, Rd3RegisterActivity.class);
					launchIntent.putExtra("WXTDO", wxTdo);
					startActivity(launchIntent);
				} else {
					CommonUtils.showToast(LoginActivity.this, getString(R.string.login_nouser));
				}
				break;
			case 8: // 密码错误
				CommonUtils.showToast(LoginActivity.this, getString(R.string.error_pwd));
				break;
			// Code 0 lands here, and so does any server code not listed above. Code 0 comes from
			// an empty or unparsable reply or a failed WeChat call. For example, result_code 3
			// shows login_fail.
			default:
				CommonUtils.showToast(LoginActivity.this, getString(R.string.login_fail));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first run goes to the tutorial and returns before setContentView, so no views exist
		// on that path.
		if (PrefsHelper.isFirstRun(this, Constants.TUTORIAL_DONE)) {
			CommonUtils.openActivity(TutorialActivity.class, true);
			finish();
			return;
		}
		// Auto-login needs the stored flag and a non-empty userId. A launch tagged
		// jpushOtherLoginPage always shows the form, then reaches showOtherLoginDialog at the end
		// of onCreate.
		if (PreferenceUtils.getBoolean2(this, Constants.autoLoginKey, false)
				&& !CommonUtils.isEmpty(userId)
				&& !"jpushOtherLoginPage".equals(getIntent().getStringExtra("myPageTag"))) {
			CommonUtils.openActivity(MainActivity.class, true);
			finish();
			return;
		}
		setContentView(R.layout.activity_login);
		setCurrentActivity(this);
		etName = (EditText) findViewById(R.id.etName);
		etPwd = (EditText) findViewById(R.id.etPwd);
		rdRember = (CheckBox) findViewById(R.id.rdRember);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		tvForget = (TextView) findViewById(R.id.tvForget);
		ivWechat = (ImageView) findViewById(R.id.ivWechat);
		btnLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		tvForget.setOnClickListener(this);
		ivWechat.setOnClickListener(this);

		// The phone stored by the last successful saveLogin is filled in. The password is filled
		// in only when remember was checked, which matches what login stores.
		etName.setText(PreferenceUtils.getString2(this, Constants.KEY_PHONE, ""));
		rdRember.setChecked(PreferenceUtils.getBoolean2(this, Constants.autoLoginKey, false));
		if (rdRember.isChecked()) {
			etPwd.setText(PreferenceUtils.getString2(this, Constants.PREF_PASSWORD, ""));
		}
		if ("jpushOtherLoginPage".equals(getIntent().getStringExtra("myPageTag"))) {
			showOtherLoginDialog();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A WeChat authorization code arriving in a new intent starts wechatLogin. Intents without
		// wxCode are ignored.
		String code = intent.getStringExtra("wxCode");
		if (code != null) {
			wechatLogin(code);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result that carries no intent, such as a plain back press, leaves the phone field
		// unchanged.
		if (data == null) {
			return;
		}
		// The two result codes read different extra keys: 0 reads "phone", 2 reads
		// Constants.KEY_PHONE.
		if (resultCode == 0) { // 注册成功
			etName.setText(data.getStringExtra("phone"));
		} else if (resultCode == 2) { // 已注册, 返回登录
			etName.setText(data.getStringExtra(Constants.KEY_PHONE));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			String phone = CommonUtils.getText(etName);
			String password = CommonUtils.getText(etPwd);
			// The checks stop at the first failure, in this order: empty phone, bad phone format,
			// empty password, no network. login starts only when all of them pass.
			if (CommonUtils.isEmpty(phone)) {
				CommonUtils.showToast(this, getString(R.string.phone_null));
			} else if (!PhoneValidator.isPhoneNumber(phone)) {
				CommonUtils.showToast(this, getString(R.string.phone_error));
			} else if (CommonUtils.isEmpty(password)) {
				CommonUtils.showToast(this, getString(R.string.pwd_null));
			} else if (!NetworkUtils.isNetworkAvailable(this)) {
				CommonUtils.showToast(this, getString(R.string.check_network));
			} else {
				login(phone, password);
			}
			break;
		case R.id.btnRegister:
			// Request code 0 brings the registered phone number back through onActivityResult.
			startActivityForResult(new Intent(this, RegisterActivity.class), 0);
			break;
		case R.id.tvForget:
			startActivity(new Intent(this, ForgetPwdActivity.class));
			break;
		case R.id.ivWechat:
			// This only sends the authorization request. Its code is handled when an intent
			// carrying wxCode reaches onNewIntent.
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "smartlock_login";
			wxApi.sendReq(req);
			break;
		default:
			break;
		}
	}

	private void login(final String phone, final String password) {
		// Clearing wxTdo makes a code 12 reply show login_nouser instead of opening WeChat
		// registration.
		wxTdo = null;
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				String result = serverApi.login(phone, getImei(), password, Constants.REGISTER_TYPE, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "loginResult------" + result);
				// The remember flag and password are stored only after a code 7 login. An
				// unchecked box stores null, so a later onCreate fills in no password.
				if (saveLogin(result)) {
					PreferenceUtils.putBoolean(LoginActivity.this, Constants.autoLoginKey, rdRember.isChecked());
					PreferenceUtils.putString(LoginActivity.this, Constants.PREF_PASSWORD, rdRember.isChecked() ? password : null);
				}
			}
		}.start();
	}

	/**
	 * 用微信授权码换取用户信息, 再登录
	 */
	private void wechatLogin(final String code) {
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				try {
					// Three calls run in a row. The first trades the authorization code for a
					// token. The second fetches user info with access_token and openid. The third
					// passes that info to otherLogin as wxid. A missing field or bad JSON throws a
					// RuntimeException, which is posted as code 0.
					JsonObject token = new JsonParser().parse(serverApi.requestWeixinToken("YOUR_WECHAT_APP_ID", WX_APP_SECRET, code)).getAsJsonObject();
					wxTdo = serverApi.requestWeixinUserInfo(token.get("access_token").getAsString(), token.get("openid").getAsString());
					saveLogin(serverApi.otherLogin(wxTdo, "wxid", Constants.REGISTER_TYPE));
				} catch (RuntimeException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * 解析登录结果, 成功时保存用户
	 */
	private boolean saveLogin(String result) {
		// Each return path posts one message: 0 for an empty or unparsable reply, otherwise the
		// server's result_code. A null data field also throws here and ends as 0.
		if (CommonUtils.isEmpty(result)) {
			handler.sendEmptyMessage(0);
			return false;
		}
		LoginModel msg;
		int result_code;
		try {
			msg = gson.fromJson(result, LoginModel.class);
			result_code = msg.data.result_code;
		} catch (RuntimeException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
			return false;
		}
		// The session values, device data, push alias and device cache are all written before code
		// 7 is posted, so MainActivity opens with them in place.
		if (result_code == 7) {
			PreferenceUtils.putString(this, Constants.KEY_TOKEN, msg.data.ucode);
			PreferenceUtils.putString(this, Constants.KEY_USER_ID, msg.data.uid);
			PreferenceUtils.putString(this, Constants.KEY_PHONE, msg.data.phone);
			deviceDao.saveLoginData(msg.data);
			setJpushAlias(msg.data.ucode);
			saveDevices(msg.data.ucode, msg.data.uid);
		}
		handler.sendEmptyMessage(result_code);
		return result_code == 7;
	}

	/**
	 * 获取设备列表存入数据库 (门锁详情从数据库读取门锁), 同 Rd3RegisterActivity 登录后
	 */
	private void saveDevices(String ucode, String uid) {
		// Only reply code 14 replaces the cached devices and reloads bleManager.lockList from the
		// database. Any other reply leaves both unchanged.
		String deviceResult = serverApi.getDeviceList("5", ucode, Constants.CLIENT_TYPE);
		if (!CommonUtils.isEmpty(deviceResult)) {
			GetDevModel devModel = gson.fromJson(deviceResult, GetDevModel.class);
			if (devModel.data.result_code == 14) {
				cacheDevices(devModel.data.elist, uid);
				bleManager.lockList = deviceDao.getDevices(uid, 2);
			}
		}
	}

	/**
	 * The left button closes the dialog and finishes this screen. The right button only closes the
	 * dialog.
	 */
	private void showOtherLoginDialog() {
		final ConfirmDialog confirmDialog = new ConfirmDialog(this);
		confirmDialog.setTexts(getString(R.string.other_login_content), getString(R.string.other_login_left),
				getString(R.string.other_login_right));
		confirmDialog.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				finish();
			}
		});
		confirmDialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
	}
}
