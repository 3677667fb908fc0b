/*
 * Collects a new admin password for a lock being received, checks its length, and sends it to the
 * server on a worker thread. The worker turns the server's result code into a message number and
 * posts it to the handler. The handler runs on the main thread, where it closes the loading dialog
 * and then shows a toast, sets the activity result and finishes, or logs out. The token and lock
 * id are read from preferences in onCreate, before any click can submit them.
 */
package com.altalix.smartlock.activity;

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
import com.altalix.smartlock.models.RecLockModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 接收锁-设置管理员密码
 */
public class Bind2ReceiveLockSetAdminActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView backImage;
	private TextView titleView;
	private EditText adminPwdEdit;
	private CheckBox pwdEyeBox;
	private Button setAdminPwdButton;
	/**
	 * Read once in onCreate and null if the preference is missing; passed to the server call as
	 * is.
	 */
	private String token;
	/**
	 * Also read once in onCreate; on a successful receive the same value is written back under
	 * KEY_EID.
	 */
	private String lockId;// 锁id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_empower_set_admin);
		setCurrentActivity(this);
		token = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		lockId = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		findViews();
		// Attaches the submit and eye-toggle listeners, so it must run after findViews has looked
		// up those views.
		resetAdminPwdFlags();
	}

	private void resetAdminPwdFlags() {
		setAdminPwdButton.setOnClickListener(this);
		pwdEyeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked shows the password as plain text; unchecked masks it again.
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
				// Switching the transformation method can move the cursor, so it is put back at
				// the end of the current text.
				adminPwdEdit.setSelection(adminPwdEdit.getText().length());
			}
		});
	}

	private void findViews() {
		backImage = (ImageView) findViewById(R.id.ivBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.set_admin_pwd);
		backImage.setVisibility(View.GONE);
		adminPwdEdit = (EditText) findViewById(R.id.etAdminPwd);
		adminPwdEdit.setText("");
		pwdEyeBox = (CheckBox) findViewById(R.id.cbPwdEye);
		setAdminPwdButton = (Button) findViewById(R.id.btnSetAdminPwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSetAdminPwd:
			// 下一步
			submitAdminPwd();
			break;
		default:
			break;
		}
	}

	/** 提交密码 */
	private void submitAdminPwd() {
		// Accepted passwords are 6 to 11 characters long, inclusive: "12345" (5) gets pwd_short
		// and "123456789012" (12) gets pwd_long.
		String pwd = CommonUtils.getText(adminPwdEdit);
		if (CommonUtils.isEmpty(pwd)) {
			CommonUtils.showToast(this, getString(R.string.input_admin_pwd));
		} else if (pwd.length() < 6) {
			CommonUtils.showToast(this, getString(R.string.pwd_short));
		} else if (pwd.length() > 11) {
			CommonUtils.showToast(this, getString(R.string.pwd_long));
		} else {
			// The result argument is always 1 from this screen.
			receiveLock(lockId, 1, pwd);
		}
	}

	// 接收锁
	public void receiveLock(final String lockId, final int result,
			final String pwd) {
		// Shown on the main thread before the worker starts; each message the worker can post (0,
		// 9, 134, 135) has a handler branch that dismisses it.
		loadingDialog.show();
		new Thread() {
			public void run() {
				// A blocking network call, which is why it runs off the main thread; "31" is
				// passed to the server unchanged.
				String recLockResult = serverApi.operateDevice("31", token, lockId,
						result, pwd, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "result receiveLock-----------"
						+ recLockResult);
				if (!CommonUtils.isEmpty(recLockResult)) {
					TypeToken<RecLockModel> typeToken = new TypeToken<RecLockModel>() {
					};
					// getRawType on this TypeToken yields RecLockModel.class, so Gson fills a
					// plain RecLockModel.
					RecLockModel obj = gson.fromJson(recLockResult,
							(Type) typeToken.getRawType());
					int resultCode = obj.data.result_code;
					// On 14 the lock id is written back to KEY_LOCK_ID on the worker thread before
					// success (134) is posted. 15 maps to 135, 9 to re-login, and other codes post
					// the failure message (0).
					if (resultCode == 14) {
						// 更新锁id
						PreferenceUtils.putString(
								Bind2ReceiveLockSetAdminActivity.this,
								Constants.KEY_EID, lockId);
						// 接收锁成功
						handler.sendEmptyMessage(134);
					} else if (resultCode == 15) {
						// 接收锁失败
						handler.sendEmptyMessage(135);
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
	 * Created without a Looper during activity construction, so it binds to the main thread and
	 * handleMessage can touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2ReceiveLockSetAdminActivity.this,
						getString(R.string.operate_fail));
				// On a generic failure the activity stays open, so the user can edit the password
				// and submit again.
				break;
			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2ReceiveLockSetAdminActivity.this,
						getString(R.string.token_relogin));
				// Logs out after the toast when the server reports code 9.
				logout();
				break;
			case 134:
				// 接收锁成功
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Result 2 tells the caller the lock was received; the failure case below returns
				// 0 instead.
				setResult(2);
				finish();
				break;
			case 135:
				// 接收锁失败
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2ReceiveLockSetAdminActivity.this,
						getString(R.string.operate_fail));
				setResult(0);
				finish();
				break;
			default:
				break;
			}
		}
	};
}
