/*
 * Lets the user create a command key (password) for a standalone lock over BLE, or rename an
 * existing one through the server, depending on the "myPageTag" extra. onCreate binds the views,
 * reads the stored credentials and the intent, wires the listeners and registers a receiver for
 * three lock broadcasts. Creating checks the input, packs the length, password, user index and end
 * time into a hex string, AES-encrypts it with the stored key and writes it to the lock. A success
 * broadcast then reports the key to the server on a worker thread. A time-query broadcast fills
 * the validity-window views from the lock's decrypted reply, and several static Constants flags
 * are set or cleared on the way in and out.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.dialog.TimePickerDialog;
import com.altalix.smartlock.models.CmdKeyListModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.util2.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AloneCmdKeyDetailActivity extends BaseActivity implements View.OnClickListener {
	private String accountId;
	private ImageView backButton;
	private ImageView shareButton;
	private View dividerLine;
	private RelativeLayout tempLayout;
	private Button effectiveButton;
	private String encryptKey;
	private String sessionToken;
	private String lockIndex;
	private TextView titleView;
	private EditText pwdInput;
	private EditText confirmPwdInput;
	private TextView fromTimeView;
	private TextView endTimeView;
	private CheckBox tempCheckBox;

	private String pageTag;
	private TimePickerDialog timePicker;
	private String fromTimeText;
	private String endTimeText;
	private String fromTimeFull;
	private String endTimeFull;

	private TextView stateView;
	private EditText keyNameInput;

	/**
	 * Replaced by the serialized model in modify mode; in create mode it stays this empty
	 * instance.
	 */
	private CmdKeyListModel keyModel = new CmdKeyListModel();
	public RequestBuilder httpClient;
	/**
	 * Time texts must be longer than this to count as chosen. A shown value like
	 * "2024-03-15\n12:30" has 16 characters, while a short placeholder text does not pass.
	 */
	private int minTimeLength = 10;

	private String keyPassword;
	/**
	 * The unmasked password from the model in modify mode. The input field only shows a masked
	 * form, so collectInput reads this instead.
	 */
	private String originalPwd;
	/**
	 * 1 when a temporary validity window applies, 0 when the key is permanent. It is written by
	 * the checkbox listener and again by collectInput.
	 */
	private int timeMode;
	private int fixedCode = 0x07fb;
	private int fromYear;
	private int endYear;
	/**
	 * Holds "yyyy-MM-dd HH:mm" from handleKeyTime, "0" when the lock reports no window, or null
	 * before any report; the time picker starts from it.
	 */
	private String endTimeRaw;
	private String fromTimeRaw;
	private String keyTimeResult;
	private String currentPwd;
	private ArrayList<CmdKeyListModel> keyList = new ArrayList<CmdKeyListModel>();
	public boolean modifySuccess = false;

	/**
	 * 12 characters, the same width that buildKeyCommand pads the password to.
	 */
	private int pwdMaxLength = 0x0c;
	/**
	 * One stateless filter instance is shared by both password inputs.
	 */
	InputFilter pwdLengthFilter = new InputFilter.LengthFilter(pwdMaxLength);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alone_cmd_key_detail);
		setCurrentActivity(this);
		httpClient = new RequestBuilder(this);
		bindViews();
		loadIntentData();
		// Listeners are attached after loadIntentData, so the checkbox state set there does not
		// run the listener, and timeMode keeps its default until collectInput.
		setListeners();
		resetAdminPwdFlags();
	}

	private void resetAdminPwdFlags() {
		IntentFilter cmdKeyFilter = new IntentFilter();
		cmdKeyFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYCREAT");
		cmdKeyFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYTIME");
		cmdKeyFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYUPDATE");
		// From Android 13 the flag can be passed; not-exported keeps other apps from delivering
		// these actions, as this app's own permission does below it. The receiver is
		// unregistered in onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(keyResultReceiver, cmdKeyFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(keyResultReceiver, cmdKeyFilter, Constants.RECEIVER_PERMISSION, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(keyResultReceiver);
	}

	/**
	 * Each action carries its result in extras. Creation and update send an int "state" (1 is
	 * success; on create, 2 shows the key-exists message), and the time query sends an encrypted
	 * "RESULT" string.
	 */
	BroadcastReceiver keyResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYCREAT")) {   // 创建密码
				int state = intent.getIntExtra("state", 0x00);
				Log.e(Constants.TAG, "-------------state:" + state);
				if (state == 0x01) {
					CommonUtils.showToast(
							AloneCmdKeyDetailActivity.this,
							getString(R.string.cmdkey_creat_ok));
					AloneCmdKeyDetailActivity.this.setResult(2);
					// finish() only schedules the end of the activity, so updateKey can still read
					// the views right after it.
					finish();
					updateKey();
				} else if (state == 0x02) {
					CommonUtils.showToast(
							AloneCmdKeyDetailActivity.this,
							getString(R.string.key_exits));
				} else {
					CommonUtils.showToast(
							AloneCmdKeyDetailActivity.this,
							getString(R.string.ble_operate_fail));
				}
			} else if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYTIME")) { // 通过密码查询临时密码时间
				keyTimeResult = intent.getStringExtra("RESULT");
				handleKeyTime(keyTimeResult);
			} else if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYUPDATE")) { // 更新密码结果
				int state = intent.getIntExtra("state", 0x00);
				if (state == 0x01) {
					AloneCmdKeyDetailActivity.this.setResult(2);
					finish();
				} else {
					stateView.setText(R.string.fail);
					shareButton.setVisibility(View.GONE);
					CommonUtils.showToast(AloneCmdKeyDetailActivity.this, getString(R.string.ble_operate_fail));
				}
			}
		}
	};


	/**
	 * Reports the newly created key to the server off the main thread, and a name over 20
	 * characters stops it with a toast. The end-time flag is "0" with no end time when the key is
	 * permanent or the end view still shows its placeholder. Otherwise it is "1" with the shown
	 * end time on one line, so "2024-03-15\n12:30" becomes "2024-03-15 12:30". Result codes 15 and
	 * 9 and an empty reply each go to mainHandler as a message; 14 sends nothing.
	 */
	private void updateKey() {
		final String keyName = keyNameInput.getEditableText().toString();
		if (keyName.length() > 20) {
			CommonUtils.showToast(AloneCmdKeyDetailActivity.this, "名字过长");
		} else {
			final String pwd = pwdInput.getEditableText().toString();
			final String flagCopy;
			final String endCopy;
			String timeFlag = endTimeView.getText().toString().trim();
			if (timeMode == 0 || timeFlag.equals("结束时间")) {
				flagCopy = "0";
				endCopy = null;
			} else {
				flagCopy = "1";
				endCopy = endTimeView.getText().toString().trim().replace("\n", " ");
			}
			new Thread() {
				public void run() {
					String result = httpClient.updateLockInfo(accountId, sessionToken,
							keyName, pwd, Constants.createdId, flagCopy, endCopy, "0");
					Log.i(Constants.TAG, "result update------" + result);
					if (!CommonUtils.isEmpty(result)) {
						Type type = new TypeToken<SimpleModel>() {
						}.getRawType();
						int modelState = ((SimpleModel) gson.fromJson(result, type)).data.result_code;
						if (modelState == 14) {
						} else if (modelState == 15) {
							mainHandler.sendEmptyMessage(0x0f);
						} else if (modelState == 9) {
							mainHandler.sendEmptyMessage(0x09);
						}
					} else {
						mainHandler.sendEmptyMessage(0x00);
					}
				}
			}.start();
		}
	}

	/**
	 * Decrypts the lock's reply with the stored key and only acts on a 32-character plaintext.
	 * Characters 16–23 and 24–31 are hex numbers for the start and the end. When both are non-zero
	 * they are formatted and shown as a date over a time. Otherwise both raw values become "0" and
	 * the temporary views are hidden. A failed decryption leaves the content empty and the screen
	 * unchanged.
	 */
	private void handleKeyTime(String keyTime) {
		String keyContent = "";
		try {
			keyContent = AesUtils.decrypt(encryptKey, keyTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!CommonUtils.isEmpty(keyContent)) {
			if (keyContent.length() == 32) {
				String pwd = keyContent.substring(0, 0x06);
				String kTime = keyContent.substring(6, 0x10);
				Long fromTime = Long.parseLong(keyContent.substring(0x10, 0x18), 16);
				Long endTime = Long.parseLong(keyContent.substring(0x18, 0x20), 16);
				Log.e(Constants.TAG, "result-----------time1:" + fromTime + ",time2:" + endTime);
				if (fromTime != 0x00 && endTime != 0x00) {
					String fromTimeString = formatTimestamp(fromTime);
					fromTimeRaw = fromTimeString;
					String fromTimeF1 = fromTimeString.substring(0, 10);
					String fromTimeF2 = fromTimeString.substring(11, 16);
					fromTimeView.setText(fromTimeF1 + "\n" +  fromTimeF2);
					
					String endTimeString = formatTimestamp(endTime);
					endTimeRaw = endTimeString;
					String endTimeF1 = endTimeString.substring(0, 10);
					String endTimeF2 = endTimeString.substring(11, 16);
					endTimeView.setText(endTimeF1 + "\n" +  endTimeF2);
					
				} else {
					fromTimeRaw = "0";
					endTimeRaw = "0";
					tempCheckBox.setChecked(false);
					hideTempViews();
				}
			}
		}
	}

	/**
	 * Reads the decimal digits of the number as yyMMddHHmm, so 2403151230 gives "2024-03-15
	 * 12:30". It expects at least ten digits and throws on fewer.
	 */
	private String formatTimestamp(Long timestamp) {
		String timeStr = timestamp + "";
		String year = "20" + timeStr.substring(0, 2);
		String month = timeStr.substring(2, 4);
		String day = timeStr.substring(4, 6);
		String hour = timeStr.substring(6, 8);
		String minute = timeStr.substring(8, 10);
		return year+"-"+month+"-"+day+" "+hour+":"+minute;
	}


	/**
	 * Must run before loadIntentData and setListeners, which use these fields.
	 */
	private void bindViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.pwd_manage);
		backButton = (ImageView) findViewById(R.id.ivBack);
		shareButton = (ImageView) findViewById(R.id.ivShare);
		dividerLine = findViewById(R.id.viewLine1);
		tempLayout = (RelativeLayout) findViewById(R.id.rlType);
		effectiveButton = (Button) findViewById(R.id.btnKeyEffective);
		pwdInput = (EditText) findViewById(R.id.etPwdKey);
		confirmPwdInput = (EditText) findViewById(R.id.etPwdKey2);
		stateView = (TextView) findViewById(R.id.tvPwdState);
		fromTimeView = (TextView) findViewById(R.id.tvFromTime);
		endTimeView = (TextView) findViewById(R.id.tvEndTime);
		tempCheckBox = (CheckBox) findViewById(R.id.cbTemp);
		keyNameInput = (EditText) findViewById(R.id.tvKeyName);

		// Both filters are added here so typed passwords never exceed 12 characters.
		addFilterToPwdInput();
		addFilterToConfirmInput();

	}

	/**
	 * Reads the account, lock index, session and encryption key from preferences, then sets up the
	 * screen for the page tag. The tag extra must be present, since a null tag throws on equals.
	 * Any tag other than the two handled leaves the layout as inflated.
	 */
	private void loadIntentData() {
		accountId = PreferenceUtils.getString2(this,
				Constants.KEY_TOKEN, null);
		lockIndex = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		sessionToken = PreferenceUtils.getString2(this,
				Constants.KEY_EID, null);
		encryptKey = PreferenceUtils.getString2(this,
				Constants.pubKeyKey, null);
		pageTag = getIntent().getStringExtra("myPageTag");
		if (pageTag.equals("creatCmdKey")) {
			shareButton.setVisibility(View.GONE);
			effectiveButton.setText(R.string.pwd_create);
			tempCheckBox.setChecked(false);
			hideTempViews();
			stateView.setVisibility(View.INVISIBLE);
		} else if (pageTag.equals("modifyCmdKey")) {
			Log.e("TAG", "修改口令");
			effectiveButton.setText(R.string.pwd_effective);
			keyModel = (CmdKeyListModel) getIntent().getSerializableExtra(
					Constants.cmdKeyListModelKey);
			String cmdKeyId = keyModel.getOrderName();
			String cmdId = keyModel.getOrderNumber();
			String cmd;
			// An empty order name falls back to the order number for display.
			if (cmdKeyId == null || "".equals(cmdKeyId)) {
				cmd = cmdId;
			} else {
				cmd = cmdKeyId;
			}
			keyNameInput.setText(cmd);
			String pwd = keyModel.pwd;
			String pwd2 = keyModel.standalonePwd;
			// The standalone password is the fallback. It is written back to the model so that
			// shareKey sends it too.
			if (pwd == null || "".equals(pwd)) {
				pwd = pwd2;
				keyModel.pwd = pwd;
			}
			if (!CommonUtils.isEmpty(pwd) ) {
				originalPwd = pwd;
				// Only a six-character password is masked, e.g. "123456" becomes "1***56". The
				// field is then disabled so the mask is never taken as input; other lengths leave
				// the field editable and unchanged.
				if (pwd.length() == 0x06) {
					String head = pwd.substring(0, 0x01);
					String end = pwd.substring(pwd.length() - 0x02, pwd.length());
					String pwd1 = head + "***" + end;
					Log.e(Constants.TAG, "pwd1-----------" + pwd1);
					pwdInput.setText(pwd1);
					pwdInput.setEnabled(false);
				}
			}
			pwdInput.setSelection(pwdInput.getText().length());
			currentPwd = keyModel.pwd;
			int pwdType = keyModel.pwdtype;
			int status = keyModel.status;
			// pwdtype 0 is treated as permanent and always shareable. Other types show the window
			// views and are shareable only when status is non-zero.
			if (pwdType == 0x00) {
				stateView.setText(R.string.effective);
				tempCheckBox.setChecked(false);
				hideTempViews();
				shareButton.setVisibility(View.VISIBLE);
			} else {
				tempCheckBox.setChecked(true);
				showTempViews();
				if (status == 0x00) {
					stateView.setText(R.string.no_effective);
					stateView.setTextColor(getResources().getColor(R.color.adorn_orange));
					shareButton.setVisibility(View.GONE);
				} else {
					stateView.setText(R.string.effective);
					shareButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		effectiveButton.setOnClickListener(this);
		fromTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
		tempCheckBox
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							timeMode = 1;
							showTempViews();
						} else {
							timeMode = 0;
							hideTempViews();
						}
					}
				});
	}

	/**
	 * Opens the share screen with the password, except for a temporary key whose status is 0,
	 * which gets a toast instead.
	 */
	private void shareKey() {
		if (keyModel.pwdtype == 0) {
			launchIntent.setClass(AloneCmdKeyDetailActivity.this, CMDShareActivity.class);
			launchIntent.putExtra("KEY", keyModel.pwd);
			startActivity(launchIntent);
		} else {
			if (keyModel.status == 0x00) {
				CommonUtils.showToast(AloneCmdKeyDetailActivity.this, getString(R.string.cmd_noef_toast));
			} else {
				launchIntent.setClass(AloneCmdKeyDetailActivity.this, CMDShareActivity.class);
				launchIntent.putExtra("KEY", keyModel.pwd);
				startActivity(launchIntent);
			}
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			exitWithResult();
			break;
		case R.id.ivShare:
			shareKey();
			break;
		case R.id.btnKeyEffective:
			Log.e("TAG","11111-----====="+keyNameInput.length());
			// The name limit here is 9 characters, stricter than the 20 checked later in
			// updateKey.
			if(keyNameInput.length() > 9){
				CommonUtils.showToast(this, "名字长度过长，请重新设置");
			}else{
				// These static flags are set before any command is sent; exitWithResult clears the
				// edit and user-key ones.
				Constants.isAdminPwdMode = false;
				Constants.waitingKeyEdit = true;
				Constants.isUserKeyMode = false;
				collectInput();
				// 修改口令
				if (pageTag.equals("modifyCmdKey")) {
					String cmdName = keyNameInput.getEditableText().toString();
					if (!TextUtils.isEmpty(cmdName)) {
						modifyKey(cmdName);
					}
					// 新建口令
				} else if (pageTag.equals("creatCmdKey")) {
					createKey();
				}
			}
			break;
		case R.id.tvFromTime:
			String fromTime = null;
			// In modify mode the picker starts from the time the lock reported, or from now when
			// none was reported or the lock sent "0". In create mode it always starts from now.
			if (pageTag.equals("modifyCmdKey")){
				if (fromTimeRaw == null || fromTimeRaw.equals("0")) {
					fromTime = TimeUtils.formatChineseNow();
				}else{
					fromTime = formatPickerTime(fromTimeRaw);
				}
			}else if(pageTag.equals("creatCmdKey")){
				fromTime = TimeUtils.formatChineseNow();
			}
			timePicker = new TimePickerDialog(this, fromTime);
			timePicker.showPicker(fromTimeView);
			break;
		case R.id.tvEndTime:
			String endTime = null;
			if (pageTag.equals("modifyCmdKey")){
				if (endTimeRaw == null || endTimeRaw.equals("0")) {
					endTime = TimeUtils.formatChineseNow();
				}else{
					endTime = formatPickerTime(endTimeRaw);
				}
			}else if(pageTag.equals("creatCmdKey")){
				endTime = TimeUtils.formatChineseNow();
			}
			timePicker = new TimePickerDialog(this, endTime);
			timePicker.showPicker(endTimeView);
			break;
		}
	}

	
	/**
	 * Turns "2024-03-15 12:30" into "2024年03月15日 12:30" for the picker. The input needs at least
	 * 16 characters in that layout.
	 */
	private String formatPickerTime(String fTime) {
		String year = fTime.substring(0, 4) + "年";
		String month = fTime.substring(5, 7) + "月";
		String day = fTime.substring(8, 10) + "日";
		String hour = fTime.substring(11, 16);
		String time = year + month + day + " " + hour;
		Log.e(Constants.TAG, "pickerTime------------" + time);
		return time;
	}

	/**
	 * Used by both the back icon and the back key. It clears the static edit flags and returns
	 * result 3, while the receiver's successes return 2.
	 */
	private void exitWithResult() {
		Constants.waitingKeyEdit = false;
		Constants.waitingKeyList = false;
		Constants.isUserKeyMode = false;
		setResult(0x03);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-press event is handled; repeats from a held key go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			exitWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Must run before createKey, which reads the keyPassword, timeMode and time fields set here.
	 * When the checkbox is on, each time text over 10 characters gets seconds appended and its
	 * line break turned into a space, so "2024-03-15\n12:30" becomes "2024-03-15 12:30:00". Its
	 * first four characters are read as the year. Texts that are too short leave the earlier
	 * values in place.
	 */
	private void collectInput() {
		if (pageTag.equals("modifyCmdKey")) {
			keyPassword = originalPwd;
		}else if (pageTag.equals("creatCmdKey")) {
			keyPassword = CommonUtils.getText(pwdInput);
		}
		
		if (tempCheckBox.isChecked()) {
			timeMode = 1;
			fromTimeText = fromTimeView.getText().toString().trim();
			if (fromTimeText.length() > minTimeLength) {
				fromTimeFull = fromTimeText + ":00";
				fromTimeFull = fromTimeFull.replace("\n", " ");
				fromYear = Integer.parseInt(fromTimeText.substring(0, 4));
			}
			
			endTimeText = endTimeView.getText().toString().trim();
			if (endTimeText.length() > minTimeLength) {
				endTimeFull = endTimeText + ":00";
				endTimeFull = endTimeFull.replace("\n", " ");
				endYear = Integer.parseInt(endTimeText.substring(0, 4));
			}
		} else {
			timeMode = 0;
		}
	}

	/**
	 * Checks, in order, that the password is not empty, matches the confirmation and has at least
	 * 6 characters. A temporary key also needs an end time longer than 10 characters. Only then is
	 * the command built and written to the lock, and the outcome arrives later as a creation
	 * broadcast.
	 */
	private void createKey() {
		String pwdLength = String.valueOf(keyPassword.length());
		Log.i("TAG", "密码长度===="+pwdLength);
		String keyPassword2 = CommonUtils.getText(confirmPwdInput);
		if (CommonUtils.isEmpty(keyPassword)) {
			CommonUtils.showToast(AloneCmdKeyDetailActivity.this,
					getString(R.string.cmdkey_null));
		} else if (!keyPassword.equals(keyPassword2)) {
			CommonUtils.showToast(AloneCmdKeyDetailActivity.this,
					"两次密码不一致，请检查后重新输入");
		} else if (keyPassword.length() < 0x06) {
			CommonUtils.showToast(AloneCmdKeyDetailActivity.this,
					getString(R.string.cmdkey_short));
		} else if (timeMode == 1) {
			// endTimeText is only read here when timeMode is 1, which collectInput sets together
			// with endTimeText.
			if (endTimeText.length() < minTimeLength) {
				CommonUtils.showToast(AloneCmdKeyDetailActivity.this,
						getString(R.string.select_end_time));
			} else {
				String addKeyCmd = buildKeyCommand(pwdLength, keyPassword,
						fromTimeFull, endTimeFull);
				sendBleCommand(Constants.addKeyCmdHead, addKeyCmd);
			}
		} else if (timeMode == 0) {
			String addKeyCmd = buildKeyCommand(pwdLength, keyPassword, fromTimeFull, "");
			sendBleCommand(Constants.addKeyCmdHead, addKeyCmd);
		}
	}


	/**
	 * Removes dashes, spaces and colons, so "2024-03-15 12:30:00" becomes "20240315123000".
	 */
	private String stripSeparators(String dateStr) {
		String result = dateStr.replace("-", "");
		result = result.replace(" ", "");
		result = result.replace(":", "");
		return result;
	}

	// 拼接并加密添加口令的指令内容
	private String buildKeyCommand(String pwdLength, String pwd, String fTime, String tTime) {
		// For a six-character password this gives "6". The "0" put in front of it in cmdBody makes
		// the two hex digits "06", which is one byte while the length stays below 16, and the
		// 12-character input limit keeps it there.
		String passwordLengthHex = Integer.toHexString(Integer.parseInt("0" + pwdLength));
		// The lock index from preferences must be a decimal integer. It is converted to hex and
		// then passed to StringUtils.padLeft with width 10 and fill "0".
		String userIdHex = Integer.toHexString(Integer.parseInt(lockIndex));
		userIdHex = StringUtils.padLeft(userIdHex, 10, "0");
		// Shorter passwords are filled with "0" up to 12 characters.
		String password = StringUtils.padRight(pwd, 12, "0");
		String fTimeHex;
		if (!CommonUtils.isEmpty(tTime)) {
			// The time field comes from tTime. "2024-03-15 12:30:00" is stripped, cut to
			// "2403151230", read as a decimal number and written as hex "8f3d2d7e", the
			// eight-digit form that handleKeyTime reads back.
			String timeStr = stripSeparators(tTime).substring(2, 12);
			fTimeHex = Long.toHexString(Long.parseLong(timeStr));
			Log.e(Constants.TAG, "tTime----------:" + timeStr + "--fTimeHex--" + fTimeHex);
		} else {
			// A permanent key sends eight zeros, a zero time that handleKeyTime treats as no
			// window.
			fTimeHex = StringUtils.padRight("", 8, "0");
		}
		String cmdBody = "0" + passwordLengthHex + password + userIdHex + fTimeHex;
		String cmdContent = null;
		try {
			// A failed encryption returns null, which sendBleCommand turns into a failure toast.
			cmdContent = AesUtils.encrypt(encryptKey, cmdBody);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cmdContent;
	}

	private void sendBleCommand(String cmdType, String data) {
		if (data == null) {
			CommonUtils.showToast(this, getString(R.string.ble_operate_fail));
			return;
		}
		// The command head and the encrypted data are joined as one hex string and converted to
		// bytes together.
		String addKeyCmd = cmdType + data;
		BleUtils.sendMessage(StringUtils.hexToBytes(addKeyCmd), this, BlueService.bleConnection);
		Log.i(Constants.TAG, "----------wirte2 addKeyCmd--" + addKeyCmd);
	}

	/**
	 * Sends the new name to the server on a worker thread while a loading dialog shows. Result
	 * code 14 marks success and finishes the activity. Code 15 and an empty reply send message 0
	 * to mainHandler, and code 9 sends message 9.
	 */
	private void modifyKey(final String cmdName) {
		loadingDialog.show();
		loadingDialog.setMessage("修改中…");
		new Thread() {
			public void run() {
				String result = httpClient.invokeOrderPass("164", Constants.CLIENT_TYPE,
						keyModel.getOrderNumber(),
						PreferenceUtils.getString2(AloneCmdKeyDetailActivity.this,
								Constants.KEY_USER_ID, null), cmdName, "1");
				Log.i(Constants.TAG, "delSuccess------" + result);
				if (!CommonUtils.isEmpty(result)) {
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					int modelState = ((SimpleModel) gson.fromJson(result, type)).data.result_code;
					if (modelState == 14) {
						modifySuccess = true;
						ToastUtils.showToast("修改成功");
						finish();
					} else if (modelState == 15) {
						modifySuccess = false;
						mainHandler.sendEmptyMessage(0);
					} else if (modelState == 9) {
						modifySuccess = false;
						mainHandler.sendEmptyMessage(9);
					}
				} else {
					modifySuccess = false;
					mainHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}
	
	/**
	 * Hides the divider and the time layout together; showTempViews shows both again.
	 */
	private void hideTempViews() {
		dividerLine.setVisibility(View.GONE);
		tempLayout.setVisibility(View.GONE);
	}
	
	private void showTempViews() {
		dividerLine.setVisibility(View.VISIBLE);
		tempLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * Copies the existing filters and appends the length filter, so any filters set by the layout
	 * stay in effect.
	 */
	private void addFilterToPwdInput() {
		InputFilter[] oldFilter = pwdInput.getFilters();
		InputFilter[] newFilter = new InputFilter[oldFilter.length + 1];

		for (int i = 0; i < oldFilter.length; i++) {
			newFilter[i] = oldFilter[i];
		}
		newFilter[newFilter.length - 1] = pwdLengthFilter;

		pwdInput.setFilters(newFilter);
	}

	private void addFilterToConfirmInput() {
		InputFilter[] oldFilter = confirmPwdInput.getFilters();
		InputFilter[] newFilter = new InputFilter[oldFilter.length + 1];

		for (int i = 0; i < oldFilter.length; i++) {
			newFilter[i] = oldFilter[i];
		}
		newFilter[newFilter.length - 1] = pwdLengthFilter;

		confirmPwdInput.setFilters(newFilter);
	}


	@Override
	public void onResume() {
		super.onResume();
		// The page start and onResume here pair with the page end and onPause in onPause for the
		// analytics SDK.
		MobclickAgent.onPageStart("口令设置页面");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("口令设置页面");
		MobclickAgent.onPause(this);
	}

}
