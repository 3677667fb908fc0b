/*
 * Verifies the administrator password of the lock stored under KEY_EID, then opens the page chosen
 * by the myPageTag extra. On create it asks the server whether that password is frozen. Tapping
 * the check button sends the typed password to the server. Both server calls run on a new thread,
 * parse the reply as CheckFreezeModel and post a Message to handler. The handler runs on the main
 * thread, dismisses loadingDialog, and then updates the views, moves to the next page or logs out.
 */
package com.altalix.smartlock.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.WarnDialog;
import com.altalix.smartlock.models.CheckFreezeModel;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/** 
 * 所属包: com.altalix.smartlock.activity 
 * 类名称: CheckAdminActivity 
 * 描　述: 验证管理员密码 
 */

public class CheckAdminActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * lockMac and userToken are read once in onCreate and reused by both server requests; adminPwd
	 * is written on the main thread before the check thread starts and is read by it.
	 */
	private String pageTag,lockMac, userToken, adminPwd; // 页面Tag
	private TextView titleView, forgetView, errorNumView; // 页面标题
	private ImageView backView; // 返回
	private Button checkButton; // 验证按钮
	/**
	 * Rebuilt on each freeze reply by showFreezeDialog; its only button closes this page.
	 */
	WarnDialog freezeDialog;
	private CheckBox eyeCheckBox; // 管理员密码可见不可见
	private EditText adminPwdInput; // 管理员密码输入框
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_admin);
		setCurrentActivity(this);
		pageTag = getIntent().getStringExtra("myPageTag");
		lockMac = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		userToken = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		initViews(); // 初始化控件
		initData(); // 初始化页面数据
		bindListeners(); // onCLick事件绑定
	}
	
	/** 
	 * 函数:resetAdminPwdFlags
	 * 描述：查询管理员密码是否被冻结
	 */ 
	private void resetAdminPwdFlags(){
		// 查询管理员密码是否被冻结,在本页面是有Loading框的
		loadingDialog.show();
		// The request blocks, so it runs off the main thread, and every outcome goes back to the
		// UI through handler messages.
		new Thread(){
			public void run() {
				String strResult = serverApi.queryAdminPwdFreeze("51", userToken,lockMac,Constants.apiVersion);
				Log.i(Constants.TAG, "-------check isFreeze:"+strResult);
				// An empty reply is treated like "not frozen", sending 200, which only closes the
				// loading dialog so the user can still type.
				if (CommonUtils.isEmpty(strResult)) {
					handler.sendEmptyMessage(200);
					return;
				}
				Type type = new TypeToken<CheckFreezeModel>() {}.getRawType();
				CheckFreezeModel checkFreezeModel = gson.fromJson(strResult, type);
				// Code 19 carries the freeze time in lockdate and becomes message 201. Code 14 and
				// any other code become 200.
				int result_code = checkFreezeModel.data.result_code;
				if (result_code == 14) {
					// 管理员密码未被冻结
					handler.sendEmptyMessage(200);
				}else if (result_code == 19) {
					// 该锁的管理员密码被冻结了
					int lockDate = checkFreezeModel.data.result_data.lockdate;
					
					Message msgFreeze = new Message();
					msgFreeze.what = 201;
					msgFreeze.arg1 = lockDate;
					handler.sendMessage(msgFreeze);
				}else {
					handler.sendEmptyMessage(200);
				}
			}
		}.start();
	}
	
	private void initViews(){
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.check_admin_title);
		backView = (ImageView) findViewById(R.id.ivBack);
		forgetView = (TextView) findViewById(R.id.tvForget);
		adminPwdInput = (EditText) findViewById(R.id.etAdminPwd);
		checkButton = (Button) findViewById(R.id.btnCheckPwd);
		eyeCheckBox = (CheckBox) findViewById(R.id.cbPwdEye);
		errorNumView = (TextView) findViewById(R.id.tvErrorNum);
		
		// TextView "忘记密码"下划线
		forgetView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);   
		forgetView.getPaint().setAntiAlias(true);
	}
	
	private void initData(){
		resetAdminPwdFlags();
	}
	
	// onClick事件绑定
	private void bindListeners(){
		backView.setOnClickListener(this); 
		forgetView.setOnClickListener(this);
		checkButton.setOnClickListener(this); 
							
		// The checkbox switches the password field between masked and plain text and swaps its own
		// eye icon to match.
		eyeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// UI变化,需放在主线程中
				if(arg1){
					eyeCheckBox.setBackgroundResource(R.drawable.pwd_eye_open);
					// 设置可见
					HideReturnsTransformationMethod method = HideReturnsTransformationMethod.getInstance();
					adminPwdInput.setTransformationMethod(method);
				}else{
					eyeCheckBox.setBackgroundResource(R.drawable.pwd_eye_close);
					// 设置不可见
					PasswordTransformationMethod method = PasswordTransformationMethod.getInstance();
					adminPwdInput.setTransformationMethod(method);
				}
				// Puts the cursor back at the end of the text after the transformation method is
				// replaced.
				adminPwdInput.setSelection(adminPwdInput.getText().length());
			}
		});
		
	}
	
	// 定义一个Handler，使主线程Activity能够更新TextView控件
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent when the password check reports a freeze. It differs from 201 only by the extra
			// toast.
			case 19:
				if (loadingDialog.isShowing()) {loadingDialog.dismiss();}
				CommonUtils.showToast(CheckAdminActivity.this, getString(R.string.adminpwd_freeze));
				// 显示弹框
				int lockdate = msg.arg1;
				showFreezeDialog(lockdate);
			
				break;	
			case 201:
				if (loadingDialog.isShowing()) {loadingDialog.dismiss();}
				// 显示冻结弹框
				int freezeTime = msg.arg1;
				showFreezeDialog(freezeTime);
				break;
			case 200:
				if (loadingDialog.isShowing()) {loadingDialog.dismiss();}
				// 管理员密码未被冻结
				break;
			case 15:
				if (loadingDialog.isShowing()) {loadingDialog.dismiss();}
				CommonUtils.showToast(CheckAdminActivity.this, getString(R.string.adminpwd_error));
				int count = msg.arg1;
				// The count line is shown only for counts 1 and 2. A count of 0, or 3 and above,
				// shows only the toast.
				if (count > 0 && count < 3) {
					// 显示错误次数
					errorNumView.setVisibility(View.VISIBLE);
					showErrorCount(count);
				}
				break;
			case 14:
				if (loadingDialog.isShowing()) {loadingDialog.dismiss();}
				
				// After a correct password, the stored device record has isInputAdminpwd cleared
				// and is saved back before leaving the page.
				GetDevListModel updGetDevListModel = deviceDao.getDevice(lockMac);
				updGetDevListModel.isInputAdminpwd = false;
				deviceDao.updateDevice(updGetDevListModel);
				
				// 跳转到下一页
				navigateNext();
				break;
			case 0:
				if (loadingDialog.isShowing()) {loadingDialog.dismiss();}
				CommonUtils.showToast(CheckAdminActivity.this, getString(R.string.operate_fail));
				break;
			case 9:
				if (loadingDialog.isShowing()) {loadingDialog.dismiss();}
				// An expired login shows a toast and then calls logout() from BaseActivity.
				CommonUtils.showToast(CheckAdminActivity.this, getString(R.string.token_relogin));
				logout();
				break;
			}
		}
	};
	
	/** 
	 * 函数:onClick
	 * 描述：点击事件
	 */ 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			exitWithDelay();
			break;
		// The forgot-password path hands over to phone verification with tag "adminforget" and
		// closes this page, so returning does not land here.
		case R.id.tvForget: 
			hideKeyboardFor(adminPwdInput);
			launchIntent.setClass(this, CheckIDActivity.class);
			launchIntent.putExtra("myPageTag", "adminforget");
			startActivity(launchIntent);
			finish();
			break;
		case R.id.btnCheckPwd:
			hideKeyboardFor(adminPwdInput);
			// Stores the typed password in the field read by the background request.
			adminPwd = CommonUtils.getText(adminPwdInput);
			checkInputAndVerify();
			break;
		default:
			break;
		}
	}
	
	/** 
	 * 函数:checkInputAndVerify
	 * 描述：检查输入合法性,进一步验证管理员密码
	 */ 
	private void checkInputAndVerify() {
		// 首先检查管理员密码是否为空
		if(CommonUtils.isEmpty(adminPwd)){
			CommonUtils.showToast(this, getString(R.string.input_admin_pwd));
			return;
		}
		if(NetworkUtils.isNetworkAvailable(this)){
			requestAdminPwdCheck();
		}else{
			CommonUtils.showToast(this, getString(R.string.check_network));
		}
	}
	
	/** 
	 * 函数:showFreezeDialog
	 * 描述：显示冻结弹框
	 */ 
	private void showFreezeDialog(int lockDate){
		freezeDialog = new WarnDialog(this);
		// The value is in milliseconds and is shown as whole seconds rounded up by one. For
		// example, 59000 becomes 59000/1000+1 = 60, and 500 becomes 1.
		String content = getString(R.string.adminpwd_freezetime).replace("{FreezeTime}", lockDate/1000 +1+"");
		freezeDialog.setTexts(getString(R.string.warn), content, getString(R.string.confirm));
		// With the back key disabled, the dialog's button is the way out, and it finishes this
		// activity.
		freezeDialog.disableBackKey();
		freezeDialog.setLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				freezeDialog.dismiss();
				hideKeyboardFor(adminPwdInput);
				finish();
			}
		});
	}
	
	/** 
	 * 函数:requestAdminPwdCheck
	 * 描述：请求校验管理员密码
	 */
	private void requestAdminPwdCheck() {
		loadingDialog.show();
		new Thread(){
			public void run() {
				// Reply codes map to messages: 14 sends 14, 15 sends 15 with result_data.count, 19
				// sends 19 with result_data.authtime, and 9 sends 9. An empty reply sends 0.
				String strResult = serverApi.checkAdminPwd("28", userToken, lockMac, adminPwd,Constants.apiVersion);
				Log.i(Constants.TAG, "checkAdminPwd Result------"+strResult);
				if (CommonUtils.isEmpty(strResult)) {
					handler.sendEmptyMessage(0); // 校验失败
					return;
				}
				Type type= new TypeToken<CheckFreezeModel>(){}.getRawType();
				CheckFreezeModel checkFreezeModel = gson.fromJson(strResult, type);
				int result_code = checkFreezeModel.data.result_code;
				if (result_code == 14) {
					// 是管理员密码
					handler.sendEmptyMessage(14);
				}else if (result_code == 15) {
					// 不是管理员密码
					int count = checkFreezeModel.data.result_data.count;
					Message msgIsError1 = new Message();
					msgIsError1.what = 15;
					msgIsError1.arg1 = count;
					handler.sendMessage(msgIsError1);
				}else if (result_code == 19) {
					// 密码被冻结
					int lockDate = checkFreezeModel.data.result_data.authtime;
					
					Message msgFreeze = new Message();
					msgFreeze.what = 19;
					msgFreeze.arg1 = lockDate;
					handler.sendMessage(msgFreeze);
				}else if (result_code == 9) {
					// 登录失效
					handler.sendEmptyMessage(9);
				}
				
			}
		}.start();
		
	}
	
	/**
	 * 函数:showErrorCount
	 * 描述：显示输入错误次数
	 */ 
	private void showErrorCount(int validCount){
		// Replaces the {errorAdminNum} placeholder in the string resource with the count. For
		// example, a count of 2 puts "2" in its place.
		String errorCountStr = getString(R.string.error_adminpwd_num);
		String validStr = errorCountStr.replace("{errorAdminNum}", validCount+"");
		errorNumView.setText(validStr);
	}
	
	/** 
	 * 函数:navigateNext
	 * 描述：跳到下一页 
	 */
	private void navigateNext(){
		// Every branch ends in finish(). The four page tags start their own activity, with
		// "adminmodify" also passing the verified password as oldAdminPwd. "unBindLock" and
		// "myEntustPage" only return RESULT_OK to the caller.
		if (pageTag.equals("myBtPage")) {
			launchIntent.setClass(this, BTKeyActivity.class);
			startActivity(launchIntent);
		}else if (pageTag.equals("myCmdPage")) {
			launchIntent.setClass(this, CMDKeyActivity.class);
			startActivity(launchIntent);
		}else if (pageTag.equals("myEmpowerPage")) {
			launchIntent.setClass(this, EmpowerMangerActivity.class);
			startActivity(launchIntent);
		}else if (pageTag.equals("adminmodify")) {
			launchIntent.setClass(this, ModifyAdminActivity.class);
			launchIntent.putExtra("oldAdminPwd", adminPwd);
			launchIntent.putExtra("myPageTag", "adminmodify");
			startActivity(launchIntent);
		}else if (pageTag.equals("unBindLock")) {
			setResult(RESULT_OK);
		}else if (pageTag.equals("myEntustPage")) {
			setResult(RESULT_OK);
		}
		finish();
	}
	
	/** 
	 * 函数:exitWithDelay
	 * 描述：延迟退出页面
	 */
	private void exitWithDelay(){
		// The keyboard is hidden at once; finish() is posted through handler to run after
		// FINISH_DELAY.
		hideKeyboardFor(adminPwdInput);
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
		// Only the first back-key event is handled here and reported as consumed. Repeats and
		// other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isKeyDown = true;
			exitWithDelay();
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 延迟键盘弹出
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 弹出输入法
				showKeyboardFor(adminPwdInput);
			}
		}, Constants.KEYBOARD_DELAY);
	}

	
}
