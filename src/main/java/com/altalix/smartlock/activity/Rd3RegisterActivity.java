/*
 * Runs a three-step sign-up screen. Step 1 checks the phone number with the server, starts a
 * 60-second countdown, requests an SMS code and then validates phone, password and code. Step 2
 * checks an encrypted ID number, and step 3 takes a nickname and submits the registration. Each
 * server call runs on a new background Thread, and most of them report back by sending an integer
 * what-code to the shared handler, which dismisses the loading dialog, shows toasts, switches the
 * visible step panel or finishes the activity. Fields written in earlier steps (phone, password,
 * codeInput, idNum, bindId) are read by later calls, so the steps must run in order. When the
 * WXTDO extra is present, registration uses the third-party endpoint and, on success, stores the
 * login, loads the device list and opens the main screen.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.TipDialog;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PhoneValidator;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.models.GetDevModel;
import com.altalix.smartlock.models.LoginModel;
import com.altalix.smartlock.models.RegisterModel;
import com.altalix.smartlock.models.SimpleModel;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.Timer;
import java.util.TimerTask;

/*
* 注册页面：填写手机号、密码和验证码，然后绑定身份证并设置昵称
*/

public class Rd3RegisterActivity extends BaseActivity implements View.OnClickListener {

	private ImageView backActionButon;
	private TextView titleView;
	private Button btnNext1;
	private Button btnNext2;
	private Button btnNext3;
	private Button btnTime;
	private TextView tvProtocol;
	private EditText etPhone;
	private EditText etPwd1;
	private EditText etIdNum;
	private EditText etNick;
	private EditText codeInputEdit;
	private CheckBox cbPwdEye;
	private View viewReg1;
	private View viewReg2;
	private View viewReg3;

	/**
	 * Holds the WXTDO intent extra; when it is non-empty, registerAccount calls otherRegister and
	 * parses the reply as a LoginModel instead of a RegisterModel.
	 */
	private String wxtodo;
	private String phone;
	private String password;
	private String codeInput;
	private String idNum; // 身份证
	private String nickName;
	/**
	 * Set by the sendPhone worker thread: false for result 14, true for results 23 and 24. When it
	 * is true, complete() skips code verification and the ID and nickname steps, and registers
	 * directly with a null id and a null nick.
	 */
	private boolean bindId; // 手机号已存在时为true，验证码填写后直接注册
	private final int modeNew = 0;
	private final int modeExisting = 1;

	/**
	 * Remaining countdown in milliseconds; initTimer sets it to 60000 and each handler message 1
	 * subtracts 1000.
	 */
	private long time;
	/**
	 * Written by complete2 on the UI thread before its worker thread starts, so the worker reads
	 * the freshly encrypted value; if encryption throws, it keeps whatever value it held before
	 * (null on the first attempt).
	 */
	String encryptIdNum;
	private Timer timer;
	private TimerTask task;
	private TipDialog tip;

	/**
	 * Values 1 to 3 match viewReg1 to viewReg3; the handler and goBack keep it in step with
	 * whichever panel is visible.
	 */
	private int currentStep; // 当前填写信息步骤
	/**
	 * Caps the nickname at 20 characters; initView appends it last to etNick's filters.
	 */
	InputFilter filter = new InputFilter.LengthFilter(20);

	/**
	 * Built with the no-argument constructor while the activity is being created, so messages run
	 * on the UI thread; the worker threads and the TimerTask only post what-codes here and never
	 * touch views directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 倒计时刷新
				// Worked trace: time starts at 60000, so the first tick shows "60秒" and leaves
				// 59000; the 61st tick shows "0秒", drops time to -1000 and re-enables the button.
				btnTime.setText(time / 1000 + "秒");
				time -= 1000;
				if (time < 0) {
					btnTime.setEnabled(true);
					btnTime.setText("验证码");
					// 停止倒计时
					stopTimer();
				}
				break;

			case 6: // 注册成功
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Rd3RegisterActivity.this, getString(R.string.register_success));
				Intent intent = new Intent();
				intent.putExtra("phone", phone);
				// Result code 0 with the phone extra signals success to the caller; cases 11 and 0
				// return result code 1 with no data.
				setResult(0, intent);
				finish();
				break;

			case 11:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Rd3RegisterActivity.this, getString(R.string.phone_occupy));
				setResult(1);
				finish();
				break;

			case 10:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Rd3RegisterActivity.this, getString(R.string.code_error));
				break;

			case 0:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Rd3RegisterActivity.this, getString(R.string.register_fail));
				setResult(1);
				finish();
				break;
			case 8:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Rd3RegisterActivity.this, getString(R.string.login_fail));
				break;
			case 12:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Rd3RegisterActivity.this, getString(R.string.login_nouser));
				break;

			// Sent by sendMsg once the server accepts the SMS code; it moves the user to the ID
			// step.
			case 14: // 需要身份证绑定
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				titleView.setText(R.string.id_bind);
				viewReg1.setVisibility(View.GONE);
				viewReg2.setVisibility(View.VISIBLE);
				viewReg3.setVisibility(View.GONE);
				currentStep = 2;
				break;
			case 202: // 身份证已注册
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Rd3RegisterActivity.this, getString(R.string.id_reged));
				break;
			case 203: // 设置昵称
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				titleView.setText(R.string.nickname);
				viewReg1.setVisibility(View.GONE);
				viewReg2.setVisibility(View.GONE);
				viewReg3.setVisibility(View.VISIBLE);
				currentStep = 3;
				break;

			// Sent by loadDevices after the third-party registration succeeds and the device list
			// has been cached.
			case 300: // 获取锁信息成功，跳转到主页面
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.openActivity(MainActivity.class, true);
				finish();
				break;
				
			case 301:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Rd3RegisterActivity.this, getString(R.string.getdev_fail));
				break;

			// The number already belongs to an account; the dialog lets the user close the screen,
			// bind and receive a code, or cancel.
			case 402: // 手机号已注册
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// 显示绑定弹框
				showBindDialog();
				break;

			// Cases 400 and 401 run the same steps. initTimer must build a new Timer and TimerTask
			// before scheduling, because a TimerTask cannot be scheduled twice and a cancelled
			// Timer rejects new tasks.
			case 400: // 手机号可注册
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// 倒计时开始，发验证码
				initTimer();
				btnTime.setText(time / 1000 + "秒");
				btnTime.setEnabled(false);
				timer.schedule(task, 0, 1000);
				sendCode(phone);
				break;

			case 401: // 手机号已有记录但未注册
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// 倒计时开始，发验证码
				initTimer();
				btnTime.setText(time / 1000 + "秒");
				btnTime.setEnabled(false);
				timer.schedule(task, 0, 1000);
				sendCode(phone);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before initData, because initData attaches listeners to the views that
		// initView looks up.
		setContentView(R.layout.activity_rd3_register);
		setCurrentActivity(this);
		wxtodo = getIntent().getStringExtra("WXTDO");
		initView();
		initData();
	}

	private void initData() {
		btnTime.setOnClickListener(this);
		btnNext1.setOnClickListener(this);
		tvProtocol.setOnClickListener(this);
		backActionButon.setOnClickListener(this);
		btnNext2.setOnClickListener(this);
		btnNext3.setOnClickListener(this);
		cbPwdEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					cbPwdEye.setBackgroundResource(R.drawable.pwd_eye_open);
					// 设置EditText文本为可见的
					HideReturnsTransformationMethod method = HideReturnsTransformationMethod.getInstance();
					etPwd1.setTransformationMethod(method);
				} else {
					cbPwdEye.setBackgroundResource(R.drawable.pwd_eye_close);
					// 设置EditText文本为隐藏的
					PasswordTransformationMethod method = PasswordTransformationMethod.getInstance();
					etPwd1.setTransformationMethod(method);
				}

				// 切换后将EditText光标置于末尾
				etPwd1.setSelection(etPwd1.getText().length());
			}
		});
	}

	private void initView() {
		backActionButon = (ImageView) findViewById(R.id.ivBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		btnNext1 = (Button) findViewById(R.id.btnNext1);
		btnTime = (Button) findViewById(R.id.btnTime);
		tvProtocol = (TextView) findViewById(R.id.tvProtocol);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etPwd1 = (EditText) findViewById(R.id.etPwd1);
		etPwd1.setTypeface(Typeface.SANS_SERIF);
		codeInputEdit = (EditText) findViewById(R.id.etCaptcha);
		cbPwdEye = (CheckBox) findViewById(R.id.cbPwdEye);

		etIdNum = (EditText) findViewById(R.id.etIdNum);
		btnNext2 = (Button) findViewById(R.id.btnNext2);

		etNick = (EditText) findViewById(R.id.etNick);
		btnNext3 = (Button) findViewById(R.id.btnNext3);
		viewReg1 = findViewById(R.id.viewReg1);
		viewReg2 = findViewById(R.id.viewReg2);
		viewReg3 = findViewById(R.id.viewReg3);

		// Copies the existing filters into an array four slots longer, then appends
		// emoticonFilter, symbolFilter, emojiFilter and the 20-character filter. For example, one
		// existing filter gives an array of five with the new ones at indexes 1 to 4.
		InputFilter[] filters = etNick.getFilters();
		InputFilter[] filters2 = new InputFilter[filters.length + 4];
		for (int i = 0; i < filters.length; i++) {
			filters2[i] = filters[i];
		}
		filters2[filters2.length - 4] = emoticonFilter;
		filters2[filters2.length - 3] = symbolFilter;
		filters2[filters2.length - 2] = emojiFilter;
		filters2[filters2.length - 1] = filter;
		etNick.setFilters(filters2);

		titleView.setText(R.string.register);
		currentStep = 1;
		viewReg1.setVisibility(View.VISIBLE);
		viewReg2.setVisibility(View.GONE);
		viewReg3.setVisibility(View.GONE);
	}

	/**
	 * Checks run in order and only the first failing rule shows a toast: phone present and valid,
	 * password 6 to 20 characters, code present and exactly 6 characters. For example, a
	 * 5-character password stops at pwd_short.
	 */
	private void complete() {
		hideCurrentKeyboard();
		phone = CommonUtils.getText(etPhone);
		password = CommonUtils.getText(etPwd1);
		codeInput = CommonUtils.getText(codeInputEdit);
		if (TextUtils.isEmpty(phone)) {
			CommonUtils.showToast(this, getString(R.string.phone_null));
		} else if (!PhoneValidator.isPhoneNumber(phone)) {
			CommonUtils.showToast(this, getString(R.string.phone_error));
		} else if (TextUtils.isEmpty(password)) {
			CommonUtils.showToast(this, getString(R.string.pwd_null));
		} else if (password.length() < 6) {
			CommonUtils.showToast(this, getString(R.string.pwd_short));
		} else if (password.length() > 20) {
			CommonUtils.showToast(this, getString(R.string.pwd_long));
		} else if (TextUtils.isEmpty(codeInput)) {
			CommonUtils.showToast(this, getString(R.string.code_null));
		} else if (codeInput.length() != 6) {
			CommonUtils.showToast(this, getString(R.string.code_error));
		} else {
			if (bindId) {
				// 手机号已存在，直接注册
				registerAccount(null, null);
			} else {
				sendMsg(); // 校验验证码是否正确
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Every branch except back and the ID step checks connectivity first and only shows a
		// toast when offline.
		switch (view.getId()) {
		case R.id.btnNext3: // 提交用户昵称，然后发起注册
			if (!NetworkUtils.isNetworkAvailable(Rd3RegisterActivity.this)) {
				CommonUtils.showToast(this, getString(R.string.check_network));
				return;
			}
			setNickName();
			break;

		case R.id.btnNext1: // 提交手机号、密码和验证码
			if (!NetworkUtils.isNetworkAvailable(Rd3RegisterActivity.this)) {
				CommonUtils.showToast(this, getString(R.string.check_network));
				return;
			}
			complete();
			break;
		// Only sends the number to sendPhone; the countdown and the SMS request start later, once
		// the handler gets message 400 or 401 or the user chooses to bind in the dialog.
		case R.id.btnTime: // 验证手机号是否已注册，未注册则执行接下来的逻辑，已注册则提示号码是否绑定
			if (!NetworkUtils.isNetworkAvailable(Rd3RegisterActivity.this)) {
				CommonUtils.showToast(this, getString(R.string.check_network));
				return;
			}
			phone = CommonUtils.getText(etPhone);
			if (CommonUtils.isEmpty(phone)) {
				CommonUtils.showToast(this, getString(R.string.phone_null));
				return;
			}
			if (!PhoneValidator.isPhoneNumber(phone)) {
				CommonUtils.showToast(this, getString(R.string.phone_error));
			} else {
				hideCurrentKeyboard();
				sendPhone(phone);
			}
			break;

		case R.id.ivBack:
			goBack();
			break;

		case R.id.btnNext2:// 验证身份证号码，
			complete2();
			break;

		case R.id.tvProtocol: // 打开协议H5页面
			if (!NetworkUtils.isNetworkAvailable(Rd3RegisterActivity.this)) {
				CommonUtils.showToast(this, getString(R.string.check_network));
				return;
			}
			openProtocol();
			break;
		default:
			break;
		}
	}

	/**
	 * id and nick are null on the bindId path from complete(), and come from idNum and nickName on
	 * the step-3 path.
	 */
	private void registerAccount(final String id, final String nick) {
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				// An empty reply falls through to message 0, which shows register_fail, sets
				// result 1 and finishes the activity.
				String regResult = null;
				if (!CommonUtils.isEmpty(wxtodo)) {
					regResult = serverApi.otherRegister(getImei(), Constants.REGISTER_TYPE, phone, password, id, codeInput, nick, "wxid", wxtodo, Constants.CLIENT_TYPE);
				} else {
					regResult = serverApi.register(phone, password, id, codeInput, nick, Constants.CLIENT_TYPE);
				}
				Log.i(Constants.TAG, "regResult------" + regResult);
				if (!CommonUtils.isEmpty(regResult)) {
					if (!CommonUtils.isEmpty(wxtodo)) { // 第三方登陆
						// For a non-generic class, getRawType returns the class itself, so Gson
						// parses straight into LoginModel.
						Type typeMsg = new TypeToken<LoginModel>() {
						}.getRawType();
						LoginModel msg = gson.fromJson(regResult, typeMsg);
						int result_code = msg.data.result_code;
						if (result_code == 7) { // 成功
							String ucode = msg.data.ucode;
							String uid = msg.data.uid;
							String headpht = msg.data.headurl;
							String phone = msg.data.phone;
							if (!CommonUtils.isEmpty(headpht)) {
								msg.data.headurl = msg.data.headurl;
								Log.i(Constants.TAG, "headUrl-------" + msg.data.headurl);
							}
							// Saves the token, the user ID and the server-returned phone (this
							// local phone shadows the field) before saving the login and loading
							// devices.
							PreferenceUtils.putString(Rd3RegisterActivity.this, Constants.KEY_TOKEN, ucode);
							PreferenceUtils.putString(Rd3RegisterActivity.this, Constants.KEY_USER_ID, uid);
							PreferenceUtils.putString(Rd3RegisterActivity.this, Constants.KEY_PHONE, phone);
							deviceDao.saveLoginData(msg.data);
							setJpushAlias(ucode);
							// Runs on yet another thread, and the loading dialog stays open until
							// loadDevices posts 300, 301 or 0.
							loadDevices(ucode);
						} else if (result_code == 12) { // 用户不存在
							handler.sendEmptyMessage(12);
						} else if (result_code == 8) { // 登录失败
							handler.sendEmptyMessage(8);
						} else {
							handler.sendEmptyMessage(0);
						}
					} else {
						Type typeMsg = new TypeToken<RegisterModel>() {
						}.getRawType();
						RegisterModel registerModel = gson.fromJson(regResult, typeMsg);
						int result_code = registerModel.data.result_code;
						// The standard path stores only the token and the phone typed in step 1,
						// then lets handler case 6 return the phone to the caller.
						if (result_code == 6) { // 注册成功
							String ucode = registerModel.data.ucode;
							PreferenceUtils.putString(Rd3RegisterActivity.this, Constants.KEY_TOKEN, ucode);
							PreferenceUtils.putString(Rd3RegisterActivity.this, Constants.KEY_PHONE, phone);
							handler.sendEmptyMessage(6);
						} else if (result_code == 11) {// 注册手机已被使用
							handler.sendEmptyMessage(11);
						} else if (result_code == 10) { // 验证码错误
							handler.sendEmptyMessage(10);
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	private void loadDevices(final String ucode) {
		new Thread() {
			@Override
			public void run() {
				// The device list is fetched with the token that was just returned by
				// registration.
				String deviceResult = serverApi.getDeviceList("5", ucode, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "deviceResult------" + deviceResult);
				if (!CommonUtils.isEmpty(deviceResult)) {
					Type typeMsg = new TypeToken<GetDevModel>() {
					}.getRawType();
					GetDevModel msg = gson.fromJson(deviceResult, typeMsg);
					int ret_code = msg.data.result_code;
					// On result 14, devices are cached and the refresh time stored before message
					// 300 opens the main screen; result 15 keeps the user on this screen with a
					// toast.
					if (ret_code == 14) { // 成功获取锁列表
						cacheDevices(msg.data.elist, ucode);
						PreferenceUtils.putString(Rd3RegisterActivity.this, "lastRefreshTime", TimeUtils.getCurrentTime());
						handler.sendEmptyMessage(300);
						// 将设备列表赋值给全局变量
						bleManager.lockList = deviceDao.getDevices(ucode, 2);
					} else if (ret_code == 15) { // 获取锁列表失败
						handler.sendEmptyMessage(301);
					} else {
						handler.sendEmptyMessage(0);
					}
				} else {
					handler.sendEmptyMessage(0);
				}

			}
		}.start();
	}

	/**
	 * 请求后台向该手机号发送验证码
	 */
	private void sendCode(final String phoneNumber) {
		new Thread() {
			@Override
			public void run() {
				// The reply is only logged and no message is posted, so the countdown keeps
				// running whether or not the SMS was sent.
				String codeResult = serverApi.requestCode("16", phoneNumber, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "codeResult------" + codeResult);
			}
		}.start();
	}

	private void openProtocol() {
		CommonUtils.openActivity(H5ProtocolActivity.class, true);
	}

	// 校验输入的验证码是否正确
	private void sendMsg() {
		new Thread() {
			@Override
			public void run() {
				// An empty reply posts nothing, leaving the screen on step 1 with no toast.
				String msgCodResult = serverApi.verifyCode("19", phone, codeInput, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "msgCodResult-------" + msgCodResult);
				if (!CommonUtils.isEmpty(msgCodResult)) {
					Type typeMsg = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel msgCodResult1 = gson.fromJson(msgCodResult, typeMsg);
					int ret_code = msgCodResult1.data.result_code;
					// Any result other than 14, not just a specific error code, is reported as a
					// wrong code.
					if (ret_code != 14) { // 验证码错误
						handler.sendEmptyMessage(10);
					} else { // 验证码正确，进入身份证绑定
						handler.sendEmptyMessage(14);
					}
				}
			}
		}.start();
	}

	/**
	 * 校验手机号码：可注册或已有记录则开始倒计时并发验证码，已注册则弹框提醒用户是否绑定手机号码
	 */
	private void sendPhone(final String phone) {
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				// Result 14 means the number is free, 23 means a record exists without an account,
				// and 24 means the number is already registered; any other result or an empty
				// reply goes to message 0 and finishes the activity.
				String phoneResult = serverApi.checkPhone("49", phone, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "phone result-------" + phoneResult);

				if (!CommonUtils.isEmpty(phoneResult)) {
					Type typeMsg = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel phoneModel = gson.fromJson(phoneResult, typeMsg);
					int ret_code = phoneModel.data.result_code;
					if (ret_code == 14) {// 手机号未注册，手机号码可以注册
						// bindId is written after the message is posted, and complete() later
						// reads it on the UI thread.
						handler.sendEmptyMessage(400);
						bindId = false;
					} else if (ret_code == 23) { // 没注册，已经存在该记录，发短信验证一次，验证通过则继续注册流程
						handler.sendEmptyMessage(401);
						bindId = true;
					} else if (ret_code == 24) {// 手机号已注册，提醒用户是否绑定手机号码
						handler.sendEmptyMessage(402);
						bindId = true;
					} else {
						handler.sendEmptyMessage(0);
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * 校验身份证号码是否存在
	 */
	private void complete2() {
		// The ID must pass isIdNumber before anything is sent, and only the encrypted form is
		// passed to checkIdNumber.
		idNum = CommonUtils.getText(etIdNum);
		hideCurrentKeyboard();
		if (TextUtils.isEmpty(idNum)) {
			CommonUtils.showToast(this, getString(R.string.id_null));
		} else if (!PhoneValidator.isIdNumber(idNum)) {
			CommonUtils.showToast(this, getString(R.string.id_error));
		} else {
			// 先加密，再发给后台
			try {
				encryptIdNum = AesUtils.encrypt("YOUR_16_BYTE_KEY", idNum);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadingDialog.show();
			new Thread() {
				@Override
				public void run() {
					String idNumResult = serverApi.checkIdNumber("50", encryptIdNum, Constants.CLIENT_TYPE);
					Log.i(Constants.TAG, "id result-------" + idNumResult); // ret_code==15error, ret_code==14true
					if (!CommonUtils.isEmpty(idNumResult)) {
						Type typeMsg = new TypeToken<SimpleModel>() {
						}.getRawType();
						SimpleModel idNumModel = gson.fromJson(idNumResult, typeMsg);
						int ret_code = idNumModel.data.result_code;
						// Result 15 keeps the user on step 2 with a toast; result 14 moves on to
						// the nickname step.
						if (ret_code == 15) { // 身份证已注册
							handler.sendEmptyMessage(202);
						} else if (ret_code == 14) { // 身份证可用
							handler.sendEmptyMessage(203);
						} else {
							handler.sendEmptyMessage(0);
						}
					} else {
						handler.sendEmptyMessage(0);
					}
				}
			}.start();
		}
	}

	/**
	 * Rejects an empty nickname or one longer than 20 characters, then registers with the ID
	 * number saved by complete2 in step 2.
	 */
	private void setNickName() {
		nickName = CommonUtils.getText(etNick);
		hideCurrentKeyboard();
		if (TextUtils.isEmpty(nickName)) {
			CommonUtils.showToast(this, getString(R.string.nickname_null));
		} else if (nickName.length() > 20) {
			CommonUtils.showToast(this, getString(R.string.nickname_longer));
		} else {
			registerAccount(idNum, nickName);
		}
	}

	/**
	 * 显示绑定手机号码的弹框
	 */
	private void showBindDialog() {
		// Button 1 closes the screen, button 2 starts the countdown and requests a code exactly as
		// handler case 400 does, and button 3 only dismisses the dialog.
		tip = new TipDialog(this);
		tip.setContent(getString(R.string.reg3bind_content), getString(R.string.reg3bind_btn1), getString(R.string.reg3bind_btn2), getString(R.string.reg3bind_btn3));
		tip.showDialog();
		tip.setButton1Listener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tip.dismissDialog();
				finish();
			}
		});

		tip.setButton2Listener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // 绑定按钮
				tip.dismissDialog();
				// 开始倒计时并发验证码
				initTimer();
				btnTime.setText(time / 1000 + "秒");
				btnTime.setEnabled(false);
				timer.schedule(task, 0, 1000);
				sendCode(phone);
			}
		});

		tip.setButton3Listener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tip.dismissDialog();
			}
		});
	}

	/**
	 * Builds a new Timer and TimerTask on every call. The task only posts message 1 each second,
	 * so the time arithmetic and button updates run on the UI thread.
	 */
	private void initTimer() {
		time = 60000L; // 倒计时60秒
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				Log.e("countdown", time / 1000 + "");
				handler.sendEmptyMessage(1);
			}
		};
	}

	/**
	 * Null checks let this run when no countdown was ever started, for example from onDestroy;
	 * nulling task and timer lets initTimer start the cycle again cleanly.
	 */
	private void stopTimer() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTimer();
	}

	/**
	 * Steps back one panel and restores the title; only step 1 closes the activity.
	 */
	private void goBack() {
		if (currentStep == 3) {
			titleView.setText(R.string.id_bind);
			// 回到上一步
			viewReg1.setVisibility(View.GONE);
			viewReg2.setVisibility(View.VISIBLE);
			viewReg3.setVisibility(View.GONE);
			currentStep = 2;
		} else if (currentStep == 2) {
			titleView.setText(R.string.register);
			// 回到上一步
			viewReg1.setVisibility(View.VISIBLE);
			viewReg2.setVisibility(View.GONE);
			viewReg3.setVisibility(View.GONE);
			currentStep = 1;
		} else if (currentStep == 1) {
			finish();
		}
	}

	// 友盟统计
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart and onResume are paired with onPageEnd and onPause in onPause, so each visit
		// to the page is recorded once.
		MobclickAgent.onPageStart("注册第页面");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("注册第页面");
		MobclickAgent.onPause(this);
	}
}
