/*
 * Asks for a lock's admin password and checks it with the server before binding goes on. The lock
 * id and type come from the launching intent and the account value from stored preferences. After
 * network and empty-input checks, a background thread calls the server, parses the JSON reply and
 * reports the outcome to a main-thread handler by message code. That handler closes the loading
 * dialog, then either opens the bind-wait screen with the returned token or shows an error toast,
 * logging out on code 9.
 */
package com.altalix.smartlock.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.altalix.smartlock.models.BindLockCheckModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class BLCheckAdminActivity extends BaseActivity implements View.OnClickListener{

	private ImageView backButton;
	private TextView titleView;
	private EditText pwdInput;
	private Button checkButton;
	private CheckBox pwdEyeCheck;
	
	private int lockType;
	private String lockId;
	private String token;
	private String adminPwd;
	private String account;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blcheck_admin);
		setCurrentActivity(this);
		// The value stored under KEY_TOKEN is what goes out as the account argument of the
		// password check.
		account = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		lockId = getIntent().getStringExtra(Constants.qrCodeKey);
		// Defaults to 0 when the extra is missing and is passed on unchanged as bindLocktype.
		lockType = getIntent().getIntExtra("locktype", 0);
		initViews();
		resetAdminPwdFlags();
	}
	
	private void resetAdminPwdFlags() {
		backButton.setOnClickListener(this);			
		checkButton.setOnClickListener(this);
		pwdEyeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					pwdEyeCheck.setBackgroundResource(R.drawable.pwd_eye_open);
					HideReturnsTransformationMethod method = HideReturnsTransformationMethod.getInstance();
					pwdInput.setTransformationMethod(method);				
				}
				else{
					pwdEyeCheck.setBackgroundResource(R.drawable.pwd_eye_close);
					PasswordTransformationMethod method = PasswordTransformationMethod.getInstance();
					pwdInput.setTransformationMethod(method);
				}	
				// Puts the caret back after the last character once the transformation changes.
				pwdInput.setSelection(pwdInput.getText().length());
			}
		});
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.ivBack);
		titleView = (TextView)findViewById(R.id.tvTitle);
		titleView.setText(R.string.input_admin_pwd);
		pwdInput = (EditText)findViewById(R.id.etPwd);
		pwdInput.setTypeface(Typeface.SANS_SERIF);
		checkButton = (Button)findViewById(R.id.btnCheck);
		pwdEyeCheck = (CheckBox)findViewById(R.id.cbPwdEye);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivBack:
				finish();
				break;
			
			case R.id.btnCheck:
				
				// The network is checked before the input, so with no connection an empty field
				// shows the network toast, not the empty-password one.
				if(!NetworkUtils.isNetworkAvailable(this)){
					CommonUtils.showToast(this, getString(R.string.check_network));					
				}else{
					checkPassword();					
				}
				
				break;
		}
	}
	
	private void checkPassword(){		
		adminPwd = CommonUtils.getText(pwdInput);
		if(CommonUtils.isEmpty(adminPwd)){
			CommonUtils.showToast(this, getString(R.string.pwd_null));
		}else{
				verifyAdminPwd(adminPwd);	
		}
	}
	
	private void verifyAdminPwd(final String adminpw){
		// Result cases 14, 15, 0 and 9 in the handler each close this dialog.
		loadingDialog.show();
		// The server call runs off the main thread, and results return only as resultHandler
		// messages, since views and toasts must be touched on the main thread.
		new Thread(){public void run(){
			String resultCheck = serverApi.checkAdminPwd("39",account, lockId, adminpw, Constants.CLIENT_TYPE);
			Log.i(Constants.TAG, "resultCheck------"+resultCheck);
			if(!CommonUtils.isEmpty(resultCheck)) {
				// getRawType gives the BindLockCheckModel class, and Gson parses the reply
				// straight into it.
				Type type = new TypeToken<BindLockCheckModel>() {}.getRawType();				
				BindLockCheckModel model = gson.fromJson(resultCheck, type);
				int result = model.data.result_code;
				// Result codes 14, 15 and 9 send their own message, and 14 also carries the token in
				// msg.obj; any other code sends message 0.
				if(result == 14) {
					Message msg = new Message();
					msg.what = 14;
					msg.obj = model.data.tokey;
					resultHandler.sendMessage(msg);					
				}else if(result ==15) {
					resultHandler.sendEmptyMessage(15);
				}
				else if(result == 9) {
					resultHandler.sendEmptyMessage(9);
				}
				else {
					resultHandler.sendEmptyMessage(0);
				}
			}
			else{
				// An empty reply is handled like an unknown result code: the generic failure
				// toast.
				resultHandler.sendEmptyMessage(0);
			}
		}}.start();		
	}
	
	/**
	 * Reads the token field, so the handler must store msg.obj before calling this; finishing
	 * afterwards keeps Back on the wait screen from returning here.
	 */
	private void gotoBindLockWait() {
		launchIntent.setClass(BLCheckAdminActivity.this, Bind2LockWaitActivity.class);
		launchIntent.putExtra("myPageTag", "myBindLockCheckPage");
		launchIntent.putExtra("bindLocktype", lockType);
		launchIntent.putExtra(Constants.qrCodeKey, lockId);
		launchIntent.putExtra(Constants.tokenKey, token);
		startActivity(launchIntent);
		finish();
	}
    
    Handler resultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg){
			
			switch(msg.what){
				
				//绑定锁时验证密码结果
				case 14:
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					token = (String) msg.obj;
					gotoBindLockWait();					
				break;
				case 15:
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					CommonUtils.showToast(BLCheckAdminActivity.this, getString(R.string.adminpwd_error));					
				break;				
				case 0:
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					CommonUtils.showToast(BLCheckAdminActivity.this,	getString(R.string.operate_fail));
					break;
				case 9:
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					CommonUtils.showToast(BLCheckAdminActivity.this, getString(R.string.token_relogin));
					logout();
					break;
					
				case 500:
					int code = msg.arg1;
					CommonUtils.showToast(BLCheckAdminActivity.this,"resultCode:" + code);
					break;
				case 501:
					String result = (String)msg.obj;
					CommonUtils.showToast(BLCheckAdminActivity.this,"result:" + result);
					break;
			}
		}
	};

}
