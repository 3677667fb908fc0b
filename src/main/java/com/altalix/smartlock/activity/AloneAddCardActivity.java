/*
 * Collects a name and an optional end time for a new IC card, sends an AES-encrypted add-card
 * command to the lock over Bluetooth, and waits for the lock's reply broadcast. loadConfig reads
 * the lock number, token, serial and key from preferences. The checkbox switches validityMode
 * between 0 (no end time, time row hidden) and 1 (time row shown). On confirm, saveCard stores the
 * name and end time in static Constants fields, and sendCommand builds the command body and writes
 * it through the shared BlueService connection. The receiver, registered in onCreate and
 * unregistered in onDestroy, shows a duplicate-name toast for state -1 or moves to
 * AddCardCodeActivity for state 1.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.TimePickerDialog;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.HexUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.util2.TimeUtils;

public class AloneAddCardActivity extends BaseActivity implements OnClickListener {

	private ImageView backImage;

	private TextView titleText;

	private EditText nameEdit;

	private Button confirmButton;

	private CheckBox tempCheckBox;

	private RelativeLayout typeLayout;

	private TextView endTimeText;

	private View lineView;

	private String token;

	/**
	 * endTime holds the end-time label text with ":00" appended.
	 */
	private String endTime, deviceSerial, fingerName;
	
	/**
	 * lockNumber comes from KEY_USER_ID and must parse as a decimal int in sendCommand.
	 */
	private String lockNumber,aesKey;
	
	/**
	 * 0 means no end time, and 1 means the end-time row is shown and must be set.
	 */
	private int validityMode;

	private TimePickerDialog timePicker;

	ConfirmDialog giveUpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcard_name);
		setCurrentActivity(this);
		
		initViews();
		
		loadConfig();
		setListeners();
		// Registered last. The matching unregister is in onDestroy.
		resetAdminPwdFlags();
	}

	private void resetAdminPwdFlags() {
		// register a receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_NAME");
		registerReceiver(lockReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. Unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(lockReceiver);
	}

	private void loadConfig() {
		lockNumber = PreferenceUtils.getString2(this,
				Constants.KEY_USER_ID, null);
		token = PreferenceUtils.getString2(this,
				Constants.KEY_TOKEN, null);
		deviceSerial = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		aesKey = PreferenceUtils.getString2(this, Constants.pubKeyKey, null);
	}

	/**
	 * Initialize all views
	 */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText("IC卡设置");
		backImage = (ImageView) findViewById(R.id.ivBack);
		nameEdit = (EditText) findViewById(R.id.etFingerName);
		confirmButton = (Button) findViewById(R.id.btnConfirm);
		tempCheckBox = (CheckBox) findViewById(R.id.cbTemp);
		typeLayout = (RelativeLayout) findViewById(R.id.rlType);
		lineView = (View) findViewById(R.id.viewLine1);
		endTimeText = (TextView) findViewById(R.id.tvEndTime);
		addNameFilters();
	}

	/**
	 * Set listeners
	 */
	private void setListeners() {
		backImage.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		endTimeText.setOnClickListener(this);

		// default no temp key
		validityMode = 0;
		tempCheckBox.setChecked(false);
		hideTimeViews();
		tempCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					validityMode = 1;
					showTimeViews();
				} else {
					validityMode = 0;
					hideTimeViews();
				}
			}
		});
	}

	/**
	 * hide time view
	 */
	private void hideTimeViews() {
		lineView.setVisibility(View.GONE);
		typeLayout.setVisibility(View.GONE);
	}

	/**
	 * show time view
	 */
	private void showTimeViews() {
		lineView.setVisibility(View.VISIBLE);
		typeLayout.setVisibility(View.VISIBLE);
	}

	private void showKeyboardDelayed() {
		// Delayed by KEYBOARD_DELAY so the edit field is laid out before the keyboard is
		// requested.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboardFor(nameEdit);
			}
		}, Constants.KEYBOARD_DELAY);
	}

	/**
	 * send the card name and validity to the lock
	 */
	private void saveCard() {
		fingerName = CommonUtils.getText(nameEdit);
		// ":00" is appended as seconds. stripSeparators later keeps these two digits, and
		// substring(2, 12) drops them.
		endTime = endTimeText.getText().toString().trim() + ":00";
		Constants.addCardName = fingerName;
		if (!CommonUtils.isEmpty(fingerName)) {
			String fName_hex = HexUtils.stringToHex(fingerName);
			Log.e(Constants.TAG, "fName_hex---------"+fName_hex+","+fName_hex.length());
			if (validityMode == 0) {
				// "111" is stored as the end time for cards with no end time.
				Constants.addCardEndTime = "111";
			} else {
				// The picker may put a line break between date and time, so it is turned into a
				// space here.
				Constants.addCardEndTime = endTimeText.getText().toString().trim().replace("\n", " ");
			}
			if(validityMode==0){
				sendCommand(fName_hex, "00000000", "00");
			}else{
				// Compares with the fixed placeholder text plus ":00", so an unset label only
				// shows a toast. Otherwise separators are stripped, characters 2 to 11 are kept,
				// and that decimal number is sent in hex.
				if(endTime.equals("结束时间:00")){
					CommonUtils.showToast(this, "请设置时间");
				}else{
					// yyMMddHHmm exceeds the int range, so parse as long
					sendCommand(fName_hex,
							Long.toHexString(Long.parseLong(stripSeparators(endTime).substring(2, 12))), "00");
				}
			}
			
			
		} else {
			CommonUtils.showToast(this,
					getString(R.string.fingerprint_name_hint));
		}
	}

	/**
	 * 添加卡片
	 * @param finger
	 * @param type
	 * @param num
	 */
	private void sendCommand(String finger, String type, String num){
		// Example: lockNumber "1234" becomes hex "4d2", which is left-padded with '0' to
		// "00000004d2".
		int device_lock=Integer.parseInt(lockNumber);
		String body=StringUtils.padLeft(Integer.toHexString(device_lock), 10, "0");
		body+=type+num;
		// In no-end-time mode the body before this step is 10 + 8 + 2 = 20 hex characters. Twelve
		// 'F's pad it to 32 hex characters, which is 16 bytes.
		body=StringUtils.padRight(body, 32, "F");
		Log.i(Constants.TAG, "----------body--"+ body);
		
		String cmdBodyAes = null;
		try {
			cmdBodyAes = AesUtils.encrypt(aesKey, body);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(Constants.TAG, "----------cmdBodyAes--"+cmdBodyAes);
		// If encryption fails, nothing is sent and only a toast is shown.
		if (cmdBodyAes == null) {
			CommonUtils.showToast(this, getString(R.string.ble_operate_fail));
			return;
		}
		
		// CMD_HEAD is prepended unencrypted, and the whole hex string is converted to bytes for
		// the BLE write.
		String cmd_group = Constants.CMD_HEAD+cmdBodyAes;
		
        BleUtils.sendMessage(StringUtils.hexToBytes(cmd_group), this, BlueService.bleConnection);
		Log.i(Constants.TAG, "----------wirte222--"+cmd_group);
	}
	
	BroadcastReceiver lockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_NAME")) {
				// A missing extra reads as 0, which, like every state other than -1 and 1, is
				// ignored.
				int state = intent.getIntExtra("state", 0);
				Log.e(Constants.TAG, "state----------:" + state);
				if (state == -1) {
					CommonUtils.showToast(AloneAddCardActivity.this,
							AloneAddCardActivity.this.getString(R.string.fingername_exist));
				} else if (state == 1) {
					// Opens the next step and closes this screen, which also unregisters the
					// receiver in onDestroy.
					CommonUtils.openActivity(AddCardCodeActivity.class, true);
					finish();
				}
			}
		}
	};

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnConfirm:
				hideKeyboardFor(nameEdit);
				// Names must be 1 to 9 characters long, counted after the input filters have run.
				if (nameEdit.length() == 0) {
					CommonUtils.showToast(this, "请输入名字");
				} else if (nameEdit.length() > 9) {
					CommonUtils.showToast(this, "名字长度过长，请重新命名");
				} else {
					saveCard();
				}
				break;
			case R.id.tvEndTime:
				// The picker is seeded with the current time and writes the chosen value into
				// endTimeText.
				String dateTime = TimeUtils.formatChineseNow();
				timePicker = new TimePickerDialog(this, dateTime);
				timePicker.showPicker(endTimeText);
				break;
			case R.id.ivBack:
				showGiveUpDialog();
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showKeyboardDelayed();
		// The shared flag is set true on every resume. Only the give-up path below clears it.
		Constants.waitingFingerprintCreate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			showGiveUpDialog();
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	/**
	 * name add filters
	 */
	private void addNameFilters() {
		InputFilter[] lawfuls = nameEdit.getFilters();
		// setFilters replaces the whole array, so existing filters, such as a maxLength from the
		// layout, are copied first and the two base-class filters are appended.
		InputFilter[] legal = new InputFilter[lawfuls.length + 2];
		for (int i = 0; i < lawfuls.length; i++) {
			legal[i] = lawfuls[i];
		}
		legal[legal.length - 2] = emoticonFilter;
		legal[legal.length - 1] = emojiFilter;
		nameEdit.setFilters(legal);
	}

	private void showGiveUpDialog() {
		giveUpDialog = new ConfirmDialog(this);
		giveUpDialog.setTexts(getString(R.string.dialog_giveupaddcard_title),
				getString(R.string.cancel), getString(R.string.giveup));
		giveUpDialog.setLeftClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				giveUpDialog.dismiss();
			}
		});
		giveUpDialog.setRightClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the shared waiting flag before leaving, so the pending creation is no
				// longer marked as awaited.
				Constants.waitingFingerprintCreate = false;
				giveUpDialog.dismiss();
				hideKeyboardFor(nameEdit);
				finish();
			}
		});
	}

	/**
	 * strip Separators
	 * 
	 * @param time
	 * @return
	 */
	private String stripSeparators(String time) {
		// Example: "12-34 56:78\n" becomes "12345678".
		return time.replace("-", "").replace(" ", "").replace(":", "").replace("\n", "");
	}
}
