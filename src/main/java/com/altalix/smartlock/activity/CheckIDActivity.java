/*
 * Confirms the user's identity with an SMS code sent to the phone number saved under KEY_PHONE,
 * then forwards to a page chosen by the myPageTag extra. Sending a code requires the typed phone
 * to equal the saved one. It starts a Timer countdown that ticks through handler message 1 and
 * sends the SMS request on a new thread. Verifying checks the form, then sends the typed code
 * together with the saved phone on a new thread. Reply 14 leads to navigateNext, and any other
 * reply shows an error toast. The timer is cancelled when the countdown ends or the activity is
 * destroyed.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.PhoneValidator;
import com.altalix.smartlock.util.PreferenceUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * 所属包: com.altalix.smartlock.activity 
 * 类名称: CheckIDActivity 
 * 描　述: 通过手机验证码校验身份 
 */

public class CheckIDActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Created together in initTimer on each send and cleared together by cancelTimer. The task
	 * only posts message 1, and the button text is updated from the handler.
	 */
	private TimerTask tk;
	private Timer timer;

	
	private long time = 60000L; 						// 发送验证码倒计时毫秒数
	private long recLen; 								// 剩余毫秒数
	private String secondUnit = "秒"; 					// 秒文字
	private String sendCodeBtnTx = "验证码"; 			// 按钮文字
	private String pageTag; 							// 页面来源
	private String captchaCode, inputPhone,userToken, regPhone;
	private ImageView backView; 						// 返回图标
	private TextView  titleView, phoneView; 			// 页面标题
	private Button checkIDBtn, sendCodeBtn; 			// 验证按钮和发送验证码按钮
	private EditText phoneInput, captchaInput; 			// 手机号、验证码输入
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_id);
		setCurrentActivity(this); 				// 记下当前Activity
		initViews(); 							// 初始化页面控件
		// Despite its name, this method only attaches the click listeners.
		resetAdminPwdFlags();
	}
	
	/** 
	 * 函数:resetAdminPwdFlags
	 * 描述：绑定监听
	 */ 
	private void resetAdminPwdFlags() {
        backView.setOnClickListener(this);
		checkIDBtn.setOnClickListener(this);
		sendCodeBtn.setOnClickListener(this);
	}
	
	// 初始化页面控件
	private void initViews(){
		titleView = (TextView) findViewById(R.id.tvTitle); 			// 顶部标题
		titleView.setText(R.string.checkphone_title); 				//  设置顶部标题
		backView = (ImageView) findViewById(R.id.ivBack); 			// 顶部返回按钮
		phoneView = (TextView) findViewById(R.id.tvUphone); 		// 底部手机号
		phoneInput = (EditText) findViewById(R.id.etPhone); 		// 手机号输入框
		captchaInput = (EditText) findViewById(R.id.etCaptcha); 	// 验证码输入框
		sendCodeBtn = (Button) findViewById(R.id.btnTime); 			// 验证码发送按钮
		checkIDBtn = (Button) findViewById(R.id.btnCheckID); 		// 验证按钮
		userToken = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		regPhone = PreferenceUtils.getString2(this, Constants.KEY_PHONE, null);
		// The saved number is masked only when it has exactly 11 characters. For example,
		// "12345678901" becomes "123****8901". Other lengths leave the hint text as it is.
		if (!CommonUtils.isEmpty(regPhone) && regPhone.length()==11) {
			String phoneStr = regPhone.substring(0, 3)+"****"+regPhone.substring(7, 11);
			String tipStr = getString(R.string.check_phone_txt);
			String subStr = tipStr.replace("{phone}", phoneStr);
			phoneView.setText(subStr);
		}
		pageTag = getIntent().getStringExtra("myPageTag");
		
		// 延迟键盘弹出
		scheduleFocusPwd();
	}
	
	/** 
	 * 函数:onResume
	 * 描述：继续
	 */ 
	@Override
	protected void onResume() {
		super.onResume();
		// 回退后，当前页面已经暂停，不会从onCreate进入
		// 要确保页面正常显示，依然需要键盘弹出事件
		scheduleFocusPwd();
	}
	
	/** 
	 * 函数:scheduleFocusPwd
	 * 描述：手机号输入框获取焦点
	 */ 
	private void scheduleFocusPwd(){
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboardFor(phoneInput);
			}
		}, Constants.KEYBOARD_DELAY);
	}
		
	/** 
	 * 函数:closeWithDelay
	 * 描述：延迟退出页面
	 */
	private void closeWithDelay(){
		hideKeyboardFor(phoneInput);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish(); // 消失
			}
		}, Constants.FINISH_DELAY); 
	}
	
	// 物理按键事件重写
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键
		boolean isKeyDown = false ;
		// Consumes only the first back-key press and closes through the same delayed path as the
		// back icon.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isKeyDown = true;
			closeWithDelay();
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}
	
	/** 
	 * 函数:onClick
	 * 描述：点击事件 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTime:
			validatePhoneAndSend();
			break;
		case R.id.btnCheckID:
			// 隐藏输入法软键盘
			hideKeyboardFor(phoneInput);
			// 进行数据合法性校验
			validateForm();
			break;
		case R.id.ivBack:
			// 隐藏键盘
			closeWithDelay();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 函数:validatePhoneAndSend
	 * 描述：验证手机号，并决定是否发送验证码
	 */ 
	private void validatePhoneAndSend() {
		inputPhone = CommonUtils.getText(phoneInput);
		// When no phone number is saved, a non-empty input does nothing: no toast and no
		// countdown.
		if(CommonUtils.isEmpty(inputPhone)){
			CommonUtils.showToast(this, getString(R.string.phone_null));
		}else if (!CommonUtils.isEmpty(regPhone)) {
			if (!inputPhone.equals(regPhone)) {
				CommonUtils.showToast(this, getString(R.string.phone_different));
			}else {
				startCountdown();
			}
		}
	}
	
	/**
	 * 函数:startCountdown 
	 * 描述：启动倒计时及发送验证码 
	 */
	private void startCountdown() {
		initTimer();
		// The button shows the full 60 seconds and is disabled before the first tick, so it cannot
		// be tapped twice.
		sendCodeBtn.setText(recLen / 1000 +secondUnit);
		sendCodeBtn.setEnabled(false);
		// The first tick runs at once and then every 1000 ms. Each tick shows recLen/1000 and then
		// subtracts 1000. Starting from 60000, tick k shows 60-k, and after tick 60 ("0秒") recLen
		// drops to -1000, which restores the button. This takes about 60 s.
		timer.schedule(tk, 0,1000);
		sendSmsCode(regPhone);
	}
	
	/**
	 * 函数:sendSmsCode 
	 * 描述：发送短信验证码 
	 */ 
	private void sendSmsCode(final String phone) {
		new Thread(){
			public void run() {
				// The code is sent to the saved number passed in, not to whatever was typed.
				String codeResult = serverApi.requestCode("16", phone, Constants.apiVersion);
				Log.i(Constants.TAG, "codeResult------"+codeResult);
				if (CommonUtils.isEmpty(codeResult)) {return;}
				// 解析验证码发送结果
				Type typeToken= new TypeToken<SimpleModel>(){}.getRawType();
				SimpleModel codeModel = gson.fromJson(codeResult,typeToken);
				int code = codeModel.data.result_code;
				if (code == 25) {
					handler.sendEmptyMessage(25);
				}
			}
		}.start();
	}
	
	/**
	 * 函数:verifyCode 
	 * 描述：校验用户输入的验证码
	 */ 
	private void verifyCode(){
		new Thread(){
			public void run() {
				// Verification uses the saved number regPhone and the code read by validateForm,
				// not inputPhone.
				String msgCodResult = serverApi.verifyCode("19", regPhone, captchaCode, Constants.apiVersion);
				Log.i(Constants.TAG, "msgCodResult-------"+msgCodResult);
				if (CommonUtils.isEmpty(msgCodResult)) {return;}
				// 解析验证码验证结果
				Type typeToken1= new TypeToken<SimpleModel>(){}.getRawType();
				SimpleModel msgCodModel = gson.fromJson(msgCodResult, typeToken1);
				int code = msgCodModel.data.result_code;
				// Any reply code other than 14 is reported as a wrong code through message 10. An
				// empty reply sends nothing.
				if (code != 14) {
					handler.sendEmptyMessage(10);
				}else{
					// 正确
					handler.sendEmptyMessage(14);
				}

			}
		}.start();

	}
	
	/**
	 * 函数:validateForm 
	 * 描述：校验表单数据 
	 */
	private void validateForm() {
		// Checks run in order and stop at the first failure: empty phone, invalid phone per
		// PhoneValidator, empty code, and code length other than 6. Only then is the code
		// verified.
		inputPhone = CommonUtils.getText(phoneInput);
		captchaCode = CommonUtils.getText(captchaInput);
		
		if (TextUtils.isEmpty(inputPhone)) {
			CommonUtils.showToast(this, getString(R.string.phone_null));
		} else if (!PhoneValidator.isPhoneNumber(inputPhone)) {
			// 手机号不合法
			CommonUtils.showToast(this, getString(R.string.phone_error));
		} else if (TextUtils.isEmpty(captchaCode)) {
			// 验证码不能为空
			CommonUtils.showToast(this, getString(R.string.code_null));
		} else if (captchaCode.length() != 6) { 
			// 验证码长度不符
			CommonUtils.showToast(this, getString(R.string.code_error));
		}else{
			// 验证码校验
			verifyCode();
		}

	}
	
	/**
	 * 函数:navigateNext
	 * 描述：跳到下一页 
	 */
	private void navigateNext(){
		// For "adminforget" and "updUserPhonePage", the verified code is passed on under
		// Constants.viKeyKey so the next page can use it. Every path then starts launchIntent and
		// finishes this page.
		if (!pageTag.equals("gestureforget")) {
			if (pageTag.equals("adminforget")) {
				// 传入验证码
				launchIntent.setClass(this, ModifyAdminActivity.class);
				launchIntent.putExtra("myPageTag", "adminforget");
				launchIntent.putExtra(Constants.viKeyKey, captchaCode);
			}else if (pageTag.equals("updUserPhonePage")) {
				launchIntent.setClass(this, UpdUserInfoActivity.class);
				launchIntent.putExtra("myPageTag", "updUserPhonePage");
				launchIntent.putExtra(Constants.viKeyKey, captchaCode);
			}
		}
		startActivity(launchIntent);
		finish();
	}
	
	// 定义一个Handler，使主线程Activity能够更新TextView控件
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				if (loadingDialog.isShowing()) {loadingDialog.dismiss();}
				CommonUtils.showToast(CheckIDActivity.this, getString(R.string.code_error));
				break;
			case 14:
				if (loadingDialog.isShowing()) {loadingDialog.dismiss();}
				// 跳转到下一页
				navigateNext();
				break;
			case 1: // 计时部分
				sendCodeBtn.setText(recLen / 1000 +secondUnit);
				recLen = recLen -1000;
				// The test is against below zero, so the tick that shows 0 still runs once before
				// the button text and enabled state are restored.
				if(recLen < 0){
					sendCodeBtn.setEnabled(true);
					sendCodeBtn.setText(sendCodeBtnTx);
					cancelTimer();
				}
				break;
			}
		}
	};

	private void initTimer(){ 
		recLen = time;
		timer = new Timer();
		tk = new TimerTask() {
			@Override
			public void run() {
				Log.e("countdown", recLen/1000+"");
				handler.sendEmptyMessage(1);
			}
		};
	}
	
	/** 
	 * <p>倒计时计时器取消<br>
	 * 取消倒计时计时器 
	 */ 
	private void cancelTimer(){
		// The null checks let this run again after a countdown has already stopped it, as happens
		// in onDestroy.
		if (tk != null) {
			tk.cancel();
			tk = null;
		}
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}
		
	/** 
	 * <p>执行销毁<br>
	 * 取消计时器 
	 */ 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 取消倒计时
		cancelTimer();
	}

}
