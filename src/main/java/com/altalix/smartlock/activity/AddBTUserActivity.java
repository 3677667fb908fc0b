/*
 * Collects a phone number and asks the server to add it as a Bluetooth user. The user id and token
 * are read from preferences in onCreate. The number is typed in, or picked in ContactsActivity and
 * returned through onActivityResult. The add button checks the network and the input, then
 * requestAddUser calls the server on a worker thread and passes a code to messageHandler. The
 * handler dismisses the loading dialog and shows a toast; on success it also returns result 2 and
 * closes. The back key and back icon hide the keyboard and close after a delay.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PhoneValidator;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AddBTUserActivity extends BaseActivity implements View.OnClickListener {

	private EditText phoneEdit;

	private Button addButton;

	private TextView titleView;

	private ImageView backView;

	private Button dirButton;

	private String phone;

	/**
	 * Session values read once in onCreate. Either is null if it was not stored, and both are sent
	 * unchanged with each add request.
	 */
	private String userId2;
	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_btuser);
		this.setCurrentActivity(this);
		userId2 = PreferenceUtils.getString2(this,
		                                                         Constants.KEY_USER_ID,
		                                                         null);
		token = PreferenceUtils.getString2(this,
		                                                       Constants.KEY_EID,
		                                                       null);
		// initViews must run first, because resetAdminPwdFlags attaches this activity as the click
		// listener to the views that initViews looks up.
		initViews();
		resetAdminPwdFlags();
	}

	private void resetAdminPwdFlags() {

		backView.setOnClickListener(this);
		addButton.setOnClickListener(this);
		dirButton.setOnClickListener(this);

	}

	private void initViews() {
		titleView = (TextView) this.findViewById(R.id.tvTitle);
		titleView.setText(R.string.add_user);

		backView = (ImageView) findViewById(R.id.ivBack);
		phoneEdit = (EditText) this.findViewById(R.id.etPhone);

		dirButton = (Button) this.findViewById(R.id.btnDir);
		addButton = (Button) this.findViewById(R.id.btnAdd);

		showKeyboardDelayed();
	}

	/**
	 * The keyboard opens for phoneEdit only after Constants.KEYBOARD_DELAY, as a Runnable on
	 * messageHandler's queue rather than at once.
	 */
	private void showKeyboardDelayed() {
		messageHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				showKeyboardFor(phoneEdit);

			}
		}, Constants.KEYBOARD_DELAY);
	}

	/**
	 * Hides the keyboard at once but finishes only after Constants.FINISH_DELAY. The back key and
	 * the back icon both close the page this way.
	 */
	private void exitWithDelay() {
		hideKeyboardFor(phoneEdit);
		messageHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();

			}
		}, Constants.FINISH_DELAY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled here; repeats from a held key fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			exitWithDelay();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btnDir:
			hideKeyboardFor(phoneEdit);
			// Reuses the activity's launchIntent instead of a new Intent. Request code 1 is what
			// onActivityResult matches to read the chosen contact.
			intent = this.launchIntent;
			intent.setClass(this, ContactsActivity.class);
			intent.putExtra("myPageTag", "myBtPage");
			startActivityForResult(intent, 1);
			break;
		case R.id.btnAdd:
			hideKeyboardFor(phoneEdit);
			// 检测网络
			if (!NetworkUtils.isNetworkAvailable(this)) {
				CommonUtils.showToast(this,
				                                  getString(R.string.check_network));
				return;
			}
			String phoneText = CommonUtils.getText(phoneEdit);
			// Spaces are stripped only from non-empty text; for example "123 456" becomes "123456"
			// before validation.
			if (!CommonUtils.isEmpty(phoneText)) {
				phone = phoneText.replace(" ", "");
			}
			// The emptiness check uses the raw text, so an empty field stops here and phone keeps
			// whatever value it had before.
			if (CommonUtils.isEmpty(phoneText)) {
				CommonUtils.showToast(this,
				                                  getString(R.string.user_phone_null));
				return;
			}
			// Only a number that passes PhoneValidator reaches requestAddUser.
			if (!PhoneValidator.isPhoneNumber(phone)) {
				CommonUtils.showToast(this,
				                                  getString(R.string.phone_error));
				return;
			}
			requestAddUser(phone);
			break;

		case R.id.ivBack:
			exitWithDelay();
			break;
		}

	}

	/**
	 * Sends the request off the main thread and passes the result code to messageHandler as
	 * msg.what. Codes other than 14, 15, 9 and 22 post 0, as does an empty response.
	 */
	private void requestAddUser(final String phone) {
		loadingDialog.show();
		new Thread() {
			public void run() {
				String addBTUserResult = serverApi.addBluetoothUser("9",
				                                                            userId2,
				                                                            token,
				                                                            phone,
				                                                           Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "addBTUserResult-------"
						+ addBTUserResult);
				if (!CommonUtils.isEmpty(addBTUserResult)) {
					// This local token is the Gson type token and shadows the session token field
					// used above; its raw type is SimpleModel.
					TypeToken<SimpleModel> token = new TypeToken<SimpleModel>() {
					};
					int result_code = ((SimpleModel) gson.fromJson(addBTUserResult,
					                                (Type) token.getRawType())).data.result_code;

					if (result_code == 14) {
						messageHandler.sendEmptyMessage(14);
					} else if (result_code == 15) {
						messageHandler.sendEmptyMessage(15);
					} else if (result_code == 9) {
						messageHandler.sendEmptyMessage(9);
					} else if (result_code == 22) {
						messageHandler.sendEmptyMessage(22);
					} else {
						messageHandler.sendEmptyMessage(0);
					}
				} else {
					messageHandler.sendEmptyMessage(0);
				}

			};
		}.start();

	}

	/**
	 * Created on the main thread, so the worker thread's codes are handled here with access to the
	 * UI. Each case dismisses the loading dialog first if it is showing.
	 */
	Handler messageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AddBTUserActivity.this,
				                                  getString(R.string.operate_fail));
				break;
			case 14:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AddBTUserActivity.this,
				                                  getString(R.string.add_btuser_ok));
				// Result 2 tells the caller that a user was added. The page then closes at once,
				// without the delay used by back.
				setResult(2);

				finish();
				break;
			case 15:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AddBTUserActivity.this,
				                                  getString(R.string.btuser_exist));
				break;

			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AddBTUserActivity.this,
				                                  getString(R.string.token_relogin));
				// After the relogin toast, logout from the base class is called.
				logout();
				break;
			// Code 22 shows the same toast as code 15, and like it leaves the page open for
			// another try.
			case 22:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AddBTUserActivity.this,
				                                  getString(R.string.btuser_exist));
				break;

			}
		}

	};

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Only request 1 from the contacts button is handled. The number is filled in only when
		// the picker returned result 2 with data, and it is validated only when Add is pressed.
		switch (request) {
		case 1:
			if (result == 2 && data != null) {
				String contactPhone = data.getStringExtra("contactPhone");
				phoneEdit.setText(contactPhone);
			}
			break;
		}
	}

}
