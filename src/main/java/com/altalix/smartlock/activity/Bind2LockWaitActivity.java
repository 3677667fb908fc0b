package com.altalix.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.BindLockModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 绑定锁
 */
public class Bind2LockWaitActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Two-stage screen: the admin-password form is shown first, then the wait/result view once a
	 * password is submitted. Server calls run on worker threads and report back to the handler by
	 * message codes.
	 */
	private ImageView backImage;
	private TextView titleView;
	private LinearLayout waitLayout;
	private LinearLayout setPwdLayout;
	private TextView waitTextView;
	private Button nextButton;
	private EditText adminPwdEdit;
	private CheckBox pwdEyeBox;
	private Button setAdminPwdButton;
	private String token;
	/**
	 * Set only by bindLock on result codes 14 and 17, then sent back by queryBindResult. It stays
	 * 0 until then.
	 */
	private int resultData;// 绑定锁返回值
	private String pageTag;// 页面标示
	private String bindResult;
	private int lockType;// 锁类型
	private String bindExtra;// 附加信息

	// 定位相关
	private LocationClient locationClient;
	private BDLocationListener locationListener;
	public String province;
	public String city;
	public String district;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind2_lock_wait);
		setCurrentActivity(this);
		// Read once at creation. It is null if no token is stored.
		token = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		findViews();
		// Must run after findViews because it touches the layouts and the password field. It also
		// reads the intent extras that bindLock needs later.
		resetAdminPwdFlags();
		setListeners();

		// 定位
		locationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		locationListener = new LocationReceiver();
		locationClient.registerLocationListener(locationListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 高精度
		option.setCoorType("bd09ll"); // 百度加密经纬度定位坐标
		// Updates every 500 ms, but LocationReceiver stops the client after the first non-null
		// fix.
		option.setScanSpan(500); // 500毫秒
		option.setIsNeedAddress(true);
		option.setAddrType("all");

		locationClient.setLocOption(option);
		locationClient.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(locationListener);
			if (locationClient.isStarted())
				locationClient.stop();
		}
	}

	// 重置状态
	private void resetAdminPwdFlags() {
		showSetPwdLayout();
		adminPwdEdit.requestFocus();
		focusPasswordDelayed();

		// 非空判断
		Intent pageIntent = getIntent();
		// The page tag decides which extra keys carry the bind data. Any other or missing tag
		// leaves bindResult null and lockType 0.
		pageTag = pageIntent.getStringExtra("myPageTag");
		if (!CommonUtils.isEmpty(pageTag)) {
			if (pageTag.equals("myBindLockDirect")) {
				bindResult = pageIntent.getStringExtra("result");
				lockType = pageIntent.getIntExtra("locktype", 0);
			} else if (pageTag.equals("myBindLockCheckPage")) {
				lockType = pageIntent.getIntExtra("bindLocktype", 0);
				bindResult = pageIntent.getStringExtra(Constants.qrCodeKey);
				bindExtra = pageIntent.getStringExtra(Constants.tokenKey);
			}
		}
	}

	private void focusPasswordDelayed() {
		// The keyboard is shown after Constants.KEYBOARD_DELAY on the main thread, after focus has
		// already been requested.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboardFor(adminPwdEdit);
			}
		}, Constants.KEYBOARD_DELAY);
	}

	private void findViews() {
		backImage = (ImageView) findViewById(R.id.ivBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		waitLayout = (LinearLayout) findViewById(R.id.llWait);
		setPwdLayout = (LinearLayout) findViewById(R.id.llSetPwd);
		waitTextView = (TextView) findViewById(R.id.tvLockWait);
		waitTextView.setText(Html.fromHtml(getString(R.string.add_device_txt4)));
		nextButton = (Button) findViewById(R.id.btnNextLock);
		adminPwdEdit = (EditText) findViewById(R.id.etAdminPwd);
		adminPwdEdit.setText("");
		pwdEyeBox = (CheckBox) findViewById(R.id.cbPwdEye);
		setAdminPwdButton = (Button) findViewById(R.id.btnSetAdminPwd);// 提交密码
	}

	private void setListeners() {
		backImage.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		setAdminPwdButton.setOnClickListener(this);
		pwdEyeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					pwdEyeBox.setBackgroundResource(R.drawable.pwd_eye_open);
					HideReturnsTransformationMethod method = HideReturnsTransformationMethod
							.getInstance();
					adminPwdEdit.setTransformationMethod(method);

				} else {
					pwdEyeBox.setBackgroundResource(R.drawable.pwd_eye_close);
					PasswordTransformationMethod method = PasswordTransformationMethod
							.getInstance();
					adminPwdEdit.setTransformationMethod(method);
				}
				// Keeps the cursor at the end after switching between masked and plain text.
				adminPwdEdit.setSelection(adminPwdEdit.getText().length());
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSetAdminPwd:
			// 设置密码
			hideKeyboardFor(adminPwdEdit);
			submitAdminPwd();
			break;
		case R.id.btnNextLock:
			// 下一步
			queryBindResult();
			break;
		case R.id.ivBack:
			// 返回
			hideKeyboardFor(adminPwdEdit);
			showBackDialog(getString(R.string.back_content),
					getString(R.string.wait), getString(R.string.back));
			break;
		default:
			break;
		}
	}

	/** 提交密码 */
	private void submitAdminPwd() {
		String pwd = CommonUtils.getText(adminPwdEdit);
		// Accepted length is 6 to 11 characters inclusive. The empty check comes first.
		if (CommonUtils.isEmpty(pwd)) {
			CommonUtils.showToast(this, getString(R.string.input_admin_pwd));
		} else if (pwd.length() < 6) {
			CommonUtils.showToast(this, getString(R.string.pwd_short));
		} else if (pwd.length() > 11) {
			CommonUtils.showToast(this, getString(R.string.pwd_long));
		} else {
			// Switches to the wait view, which also hides the back image, before the request
			// starts.
			showWaitLayout();
			// 绑定锁
			String pubKey = PreferenceUtils.getString2(this, Constants.pubKeyKey, null);
			// bindResult is passed as the mac argument.
			bindLock(bindResult, pwd, lockType, pubKey);
		}
	}

	// 返回对话框
	private void showBackDialog(String content, String leftStr, String rightStr) {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTexts(content, leftStr, rightStr);
		dialog.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CommonUtils.openActivity(MainActivity.class, true);
			}
		});
	}

	private void showSetPwdLayout() {
		setPwdLayout.setVisibility(View.VISIBLE);
		waitLayout.setVisibility(View.GONE);
		backImage.setVisibility(View.VISIBLE);
		titleView.setText(R.string.set_admin_pwd);
	}

	// 展示绑定结果界面
	private void showWaitLayout() {
		waitLayout.setVisibility(View.VISIBLE);
		setPwdLayout.setVisibility(View.GONE);
		backImage.setVisibility(View.GONE);
		titleView.setText(R.string.bind_result);
	}

	// 查询绑定结果
	private void queryBindResult() {
		// Reached from the next button and automatically after message 125. It sends the
		// resultData stored by bindLock.
		loadingDialog.show();
		Log.i(Constants.TAG, "bindLockResultCode-------" + resultData);
		new Thread() {
			public void run() {
				String recLockResult = serverApi.queryBindState("38", token,
						bindResult, resultData, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "result bind lock state-------"
						+ recLockResult);
				if (!CommonUtils.isEmpty(recLockResult)) {
					TypeToken<SimpleModel> typeToken = new TypeToken<SimpleModel>() {
					};
					SimpleModel obj = gson.fromJson(recLockResult,
							(Type) typeToken.getRawType());
					int resultCode = obj.data.result_code;
					// Codes map as follows: 14 to 128 (success page), 17 to 126 (still binding),
					// 15 to 127 (failure page), 206 to 133 (already bound) and 9 to 9 (re-login).
					// Any other code posts 0.
					if (resultCode == 14) {
						handler.sendEmptyMessage(128);
					} else if (resultCode == 17) {
						handler.sendEmptyMessage(126);
					} else if (resultCode == 15) {
						handler.sendEmptyMessage(127);
					} else if (resultCode == 206) {
						handler.sendEmptyMessage(133);
					} else if (resultCode == 9) {
						handler.sendEmptyMessage(9);
					} else {
						handler.sendEmptyMessage(0);
					}
				} else {
					// An empty response is reported as a generic failure (0).
					handler.sendEmptyMessage(0);
				}
			}

		}.start();
	}

	// 绑定锁
	private void bindLock(final String mac, final String pwd,
			final int lockType, final String pubKey) {
		loadingDialog.show();
		new Thread() {
			public void run() {
				// Request code "2". bindExtra is only set for the "myBindLockCheckPage" tag.
				String recLockResult = serverApi.bindLock("2", token,
						pubKey, mac, pwd, lockType, Constants.CLIENT_TYPE, bindExtra);
				Log.i(Constants.TAG, "bind lockResult------" + recLockResult);
				if (!CommonUtils.isEmpty(recLockResult)) {
					TypeToken<BindLockModel> typeToken = new TypeToken<BindLockModel>() {
					};
					BindLockModel obj = gson.fromJson(recLockResult,
							(Type) typeToken.getRawType());
					int resultCode = obj.data.result_code;
					if (resultCode == 14) {
						// Stored before the message is posted, so the follow-up query sends it.
						// Code 14 leads straight to queryBindResult via 125, while 17 waits for
						// the next button.
						resultData = obj.data.result_data;
						handler.sendEmptyMessage(125);
					} else if (resultCode == 17) {
						resultData = obj.data.result_data;
						handler.sendEmptyMessage(126);
					} else if (resultCode == 206) {
						handler.sendEmptyMessage(133);
					} else if (resultCode == 15) {
						handler.sendEmptyMessage(127);
					} else if (resultCode == 9) {
						handler.sendEmptyMessage(9);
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
	 * Runs on the main thread. Every case dismisses the loading dialog before acting.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2LockWaitActivity.this,
						getString(R.string.operate_fail));
				break;
			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2LockWaitActivity.this,
						getString(R.string.token_relogin));
				logout();
				break;
			case 125:
				// 返回值125，查询绑定结果
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				queryBindResult();
				break;
			case 126:
				// 返回值126，正在绑定
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2LockWaitActivity.this,
						getString(R.string.binding_wait));
				break;
			case 127:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// launchIntent is reused, so putExtra overwrites any earlier "myPageTag".
				launchIntent.setClass(Bind2LockWaitActivity.this,
						Bind2LockResultActivity.class);
				launchIntent.putExtra("myPageTag", Constants.BIND_FAIL);
				startActivity(launchIntent);
				break;
			case 128:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				launchIntent.setClass(Bind2LockWaitActivity.this,
						Bind2LockResultActivity.class);
				launchIntent.putExtra("myPageTag", Constants.BIND_OK);
				startActivity(launchIntent);
				break;
			case 133:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2LockWaitActivity.this,
						getString(R.string.lock_still_binded));
				break;
			default:
				break;
			}
		}
	};

	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				location.getAddrStr(); // 获取详细地址信息
				province = location.getProvince(); // 获取省份
				city = location.getCity(); // 获取城市
				// district holds the street value, not the district.
				district = location.getStreet(); // 获取街道
				Log.i("Tag", "province:" + province + "city:" + city
						+ " district:" + district + " latitude:" + latitude
						+ " longitude:" + longitude + "---");
				// Stopping after the first non-null fix ends the 500 ms updates.
				if (locationClient.isStarted()) {
					locationClient.stop(); // 停止定位
				}
			}
		}

		@Override
		public void onConnectHotSpotMessage(String arg0, int arg1) {

		}
	}
}
