/*
 * Lets the user share a command key by opening an SMS app with a prefilled message addressed to a
 * phone number. On creation it reads the user id and encrypt flag from preferences, and the token,
 * lock name, share mode, key and optional phone from the launching intent. It decrypts the key
 * with AesUtils unless the flag is 1. The number can be typed, or picked through ContactsActivity,
 * whose result fills the input. messageHandler maps server codes 9, 14, 15 and 0 to toasts, and
 * also runs the delayed keyboard show and page close.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PhoneValidator;

public class CMDShareActivity extends BaseActivity implements OnClickListener {

	private TextView titleView;
	private ImageView backButton;
	private EditText personInput;
	private Button contactsButton, shareButton;
	private String userId, token, deviceName, presetPhone, phone,cmdKey,rawKey;
	/**
	 * encryptFlag 1 means the intent key is plain text. On a code-14 message, shareMode picks the
	 * toast: 1 shows a hint and 0 shows a success message. shareMode defaults to 1 when the extra
	 * is absent.
	 */
	private int encryptFlag,shareMode;

	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(CMDShareActivity.this,
						getString(R.string.token_relogin));
				logout();
				break;
			case 14: // 分享成功
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// A shareMode other than 0 or 1 shows no toast but still closes the page.
				if (shareMode == 1) {
					CommonUtils.showToast(CMDShareActivity.this,getString(R.string.cmd_share_hint));
				} else if (shareMode == 0) {
					CommonUtils.showToast(CMDShareActivity.this,getString(R.string.cmd_share_ok));
				}
				finish();
				break;
			case 15:// 分享失败
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(CMDShareActivity.this,getString(R.string.cmd_share_fail));
				break;

			case 0:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(CMDShareActivity.this,"set Data error");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cmd_share);
		initViews();
		resetAdminPwdFlags();
		setListeners();
	}

	private void resetAdminPwdFlags() {
		
		// When the flag was never stored it defaults to 1, so the key is used as given.
		encryptFlag = PreferenceUtils.getInt2(CMDShareActivity.this,Constants.KEY_ENCRYPT_FLAG, 1);
		userId = PreferenceUtils.getString2(this,	Constants.KEY_USER_ID, null);
		token = getIntent().getStringExtra(Constants.KEY_TOKEN);
		deviceName = getIntent().getStringExtra(Constants.EXTRA_LOCK_NAME);
		shareMode = getIntent().getIntExtra(Constants.KEY_SHARE_MODE, 1);
		rawKey = getIntent().getStringExtra("KEY");
		presetPhone = getIntent().getStringExtra(Constants.KEY_PHONE);
		// 标志为 1 时密钥为明文，否则需先解密
		if (encryptFlag == 1) {
			cmdKey = rawKey;
		} else {
			// If decryption throws or returns an empty string, cmdKey stays null, and shareBySms
			// then does nothing after validation.
			try {
				String keyjm = AesUtils.decrypt("YOUR_AES_KEY",rawKey);
				if (!CommonUtils.isEmpty(keyjm)) {
					cmdKey = keyjm.replace(Constants.AES_PADDING, "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!CommonUtils.isEmpty(presetPhone)) {
			personInput.setText(presetPhone);
		}

	}

	/**
	 * 完成组件的监听
	 */
	private void setListeners() {
		backButton.setOnClickListener(this);
		contactsButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
	}

	/**
	 * 完成组件的初始化
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.cmd_share);
		backButton = (ImageView) findViewById(R.id.ivBack);
		personInput = (EditText) findViewById(R.id.etPerson);
		contactsButton = (Button) findViewById(R.id.btnContacts);
		shareButton = (Button) findViewById(R.id.btnShare);
		
		// Posted with a 100 ms delay so the keyboard request runs after onCreate has returned.
		focusInputDelayed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			exitPage();
			break;

		case R.id.btnContacts:
			hideKeyboardFor(personInput);
			launchIntent.setClass(CMDShareActivity.this,ContactsActivity.class);
			launchIntent.putExtra("myPageTag", "myCmdPage");
			startActivityForResult(launchIntent, 1);
			break;
		case R.id.btnShare:
			hideKeyboardFor(personInput);
			shareBySms();
			break;
		default:
			break;
		}
	}
	private void focusInputDelayed() {
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboardFor(personInput);
			}
		}, 100);
	}

	private void exitPage() {
		// The keyboard is hidden first, and finish is delayed 100 ms so the hide is applied before
		// the page closes.
		hideKeyboardFor(personInput);
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 100);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed through exitPage, and returning true consumes the event.
		if (keyCode == event.KEYCODE_BACK) {
			exitPage();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void shareBySms() {
		// Emptiness is checked on the raw input, and validation uses the copy with spaces removed.
		// For example, "138 0000 0000" becomes "13800000000". An empty cmdKey passes both checks
		// but shows no toast.
		String your_inputPhone = CommonUtils.getText(personInput);
		if (!CommonUtils.isEmpty(your_inputPhone)) {
			phone = your_inputPhone.replace(" ", "");
		}
		if (CommonUtils.isEmpty(your_inputPhone)) {
			CommonUtils.showToast(this,getString(R.string.phone_null));
		} else if (!PhoneValidator.isPhoneNumber(phone)) {
			CommonUtils.showToast(this, getString(R.string.phone_error));
		} else if(!CommonUtils.isEmpty(cmdKey)){
			// The {key} placeholder in the message template is replaced with the key text.
			String smsContent = getString(R.string.sms_content).replace("{key}",cmdKey);

			sendSms(phone, smsContent);
		}
	}

	/**
	 * Send sms
	 * 
	 * @param number
	 * @param content
	 */
	private void sendSms(String number, String content) {
		// An smsto: URI with ACTION_SENDTO opens an SMS app with the body prefilled. This code
		// sends nothing itself, and no server call is made here.
		Uri uri = Uri.parse("smsto:" + number);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", content);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// ContactsActivity returns result code 2 with a contactPhone extra, which replaces
			// whatever was typed.
			if (resultCode == 2 && data != null) {
				String mUserPhone = data.getStringExtra("contactPhone");
				personInput.setText(mUserPhone);
			}
			break;
		default:
			break;
		}
	}
}
