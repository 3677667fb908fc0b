/*
 * Screen for creating a lock command password or editing an existing one; the launching intent's
 * page tag picks the mode. onCreate binds the views, fills them from preferences and the intent,
 * then wires the listeners. In edit mode the stored password is decrypted, masked for display and
 * kept in decryptedPwd. Pressing the action button runs readInput, which copies view contents into
 * fields, then a validation chain that, if it passes, starts a background thread that calls the
 * server. That thread turns the server's result code into a message for the main-thread handler,
 * which dismisses the loading dialog and then either finishes with result 2 or shows a toast.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.TimePickerDialog;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.models.CmdKeyListModel;
import com.altalix.smartlock.models.SimpleModel;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CMDDetailActivity extends BaseActivity implements View.OnClickListener {
	private String accountId;
	private String accessToken;
	private String pageTag;
	/**
	 * Starts as an empty model, so create mode has a non-null key to read in onClick and shareKey.
	 * Edit mode replaces it with the intent's copy.
	 */
	private CmdKeyListModel cmdKey = new CmdKeyListModel();

	private String cmdPwd;
	private String keyName;
	private int tempType;
	private String fromTime;
	private String endTime;
	private long fromTimeMillis;
	private long endTimeMillis;
	private String remark = "";

	private View contactsLine;
	private View typeLine;
	private RelativeLayout contactsLayout;
	private RelativeLayout typeLayout;

	private TextView titleView;
	private TextView pwdStateView;
	private TextView fromTimeView;
	private TextView endTimeView;

	private EditText pwdInput;
	private EditText keyNameInput;
	private EditText personInput;

	private Button contactsButton;

	private Button effectiveButton;

	private CheckBox tempCheckBox;

	private CheckBox sendCheckBox;

	private ImageView backImage;

	private ImageView shareImage;

	private String sendPhone;
	/**
	 * Plain password from decrypting cmdKey.pwd. It is set only in edit mode when decryption gives
	 * non-empty text, and it serves both as the submitted password and as the baseline in
	 * isChanged.
	 */
	private String decryptedPwd;
	/**
	 * Picked times in the form "yyyy-MM-dd HH:mm:00", built by readInput and compared in
	 * isStartAfter.
	 */
	private String fromTimeFull;
	private String endTimeFull;

	private TimePickerDialog timePicker;

	/**
	 * A picked time reads "yyyy-MM-dd\nHH:mm", which is 16 characters, so text longer than 10
	 * means a date and a time are present.
	 */
	private int minDateLength = 10;
	/**
	 * Also used as the maximum length through lengthFilter, so the password field accepts exactly
	 * this many characters at most.
	 */
	private int minPwdLength = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initData and setListeners, because both use the view fields it
		// assigns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cmdkeydetail);
		setCurrentActivity(this);
		initViews();
		initData();
		setListeners();
	}

	private void initViews() {

		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.pwd_manage);
		backImage = (ImageView) findViewById(R.id.ivBack);
		shareImage = (ImageView) findViewById(R.id.ivShare);

		contactsLine = findViewById(R.id.viewLine);
		typeLine = findViewById(R.id.viewLine1);

		contactsLayout = (RelativeLayout) findViewById(R.id.rlContacts);
		typeLayout = (RelativeLayout) findViewById(R.id.rlType);
		// The contacts row is hidden here, and nothing in this class shows it again.
		hideContacts();

		contactsButton = (Button) findViewById(R.id.btnContacts);
		effectiveButton = (Button) findViewById(R.id.btnKeyEffective);

		pwdInput = (EditText) findViewById(R.id.etPwdKey);
		pwdStateView = (TextView) findViewById(R.id.tvPwdState);
		keyNameInput = (EditText) findViewById(R.id.etKeyName);
		personInput = (EditText) findViewById(R.id.etPerson);

		fromTimeView = (TextView) findViewById(R.id.tvFromTime);
		endTimeView = (TextView) findViewById(R.id.tvEndTime);

		tempCheckBox = (CheckBox) findViewById(R.id.cbTemp);
		sendCheckBox = (CheckBox) findViewById(R.id.cbSend);

		addPwdLengthFilter();
		addKeyNameFilters();
	}

	private void initData() {
		accountId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		accessToken = PreferenceUtils.getString2(this, Constants.KEY_EID, null);

		// The intent must carry this extra: equals is called on it throughout, so a missing tag
		// throws. "creatCmdKey" selects create mode and "modifyCmdKey" selects edit mode.
		pageTag = this.getIntent().getStringExtra("myPageTag");

		if (pageTag.equals("creatCmdKey")) {
			shareImage.setVisibility(View.GONE);
			effectiveButton.setText(R.string.pwd_create);

			tempCheckBox.setChecked(false);
			hideTypeSection();

			// INVISIBLE rather than GONE, so the state label keeps its space in the layout.
			pwdStateView.setVisibility(View.INVISIBLE);

		} else if (pageTag.equals("modifyCmdKey")) {
			effectiveButton.setText(R.string.pwd_effective);

			cmdKey = (CmdKeyListModel) this.getIntent().getSerializableExtra(
					Constants.cmdKeyListModelKey);

			// The share icon appears only for status 0 in edit mode.
			if (cmdKey.status == 0) {
				shareImage.setVisibility(View.VISIBLE);
			} else {
				shareImage.setVisibility(View.GONE);
			}

			String pwd = cmdKey.pwd;
			String pwd2 = null;
			// A decryption exception is caught and leaves pwd2 null, so the field stays empty and
			// decryptedPwd stays unset.
			try {
				pwd2 = AesUtils.decrypt("AES_KEY_16_CHARS",
						pwd);// 解密
			} catch (Exception e) {
				e.printStackTrace();
			}

			String pwd3 = null;
			if (!CommonUtils.isEmpty(pwd2)) {
				// Removes the padding marker added before encryption, leaving the bare password.
				pwd3 = pwd2.replace(Constants.AES_PADDING, "");
			}

			if (!CommonUtils.isEmpty(pwd3)) {
				decryptedPwd = pwd3;
				// A 6-character password is masked as its first character, "***" and its last two,
				// so "123456" shows as "1***56", and the field is locked against editing. Other
				// lengths leave the field untouched.
				if (pwd3.length() == 6) {
					String pwd1 = pwd3.substring(0, 1);
					pwd1 += "***";
					pwd1 += pwd3.substring(pwd3.length() - 2, pwd3.length());
					Log.e(Constants.TAG, "pwd2-----------" + pwd1);
					pwdInput.setText(pwd1);
					pwdInput.setEnabled(false);
				}
				pwdInput.setSelection(pwdInput.getText().length());
			}
			keyNameInput.setText(cmdKey.pname);
			keyNameInput.setSelection(keyNameInput.getText().length());
			sendPhone = cmdKey.sendphone;

			if (cmdKey.pwdtype == 0) {
				tempCheckBox.setChecked(false);
				hideTypeSection();
			} else if (cmdKey.pwdtype == 1) {
				// Assumes the string starts "yyyy-MM-dd HH:mm": characters 0–9 are the date and
				// 11–15 the hour and minute, shown on two lines.
				String fromStr = TimeUtils.toDateTimeString(cmdKey.stardate);
				String date1 = fromStr.substring(0, 10);
				String time1 = fromStr.substring(11, 16);
				fromTimeView.setText(date1 + "\n" + time1);
				String endStr = TimeUtils.toDateTimeString(cmdKey.enddate);
				String date2 = endStr.substring(0, 10);
				String time2 = endStr.substring(11, 16);
				endTimeView.setText(date2 + "\n" + time2);
			}

			// Status 1 shows a green label and disables the submit button. Statuses 0, 2 and 3
			// show their own labels, with 2 and 3 coloured orange and red.
			if (cmdKey.status == 1) {
				pwdStateView.setText(R.string.not_effective);
				pwdStateView.setTextColor(getResources().getColor(R.color.green));
				effectiveButton.setEnabled(false);
			} else if (cmdKey.status == 0) {
				pwdStateView.setText(R.string.effective);
			} else if (cmdKey.status == 2) {
				pwdStateView.setText(R.string.no_effective);
				pwdStateView.setTextColor(getResources().getColor(R.color.adorn_orange));
			} else if (cmdKey.status == 3) {
				pwdStateView.setText(R.string.fail);
				pwdStateView.setTextColor(getResources().getColor(R.color.alert_red));
			}
		}
	}

	private void setListeners() {
		backImage.setOnClickListener(this);
		shareImage.setOnClickListener(this);
		contactsButton.setOnClickListener(this);
		effectiveButton.setOnClickListener(this);
		fromTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);

		// Toggling shows or hides the time rows. readInput sets tempType from the checkbox again,
		// so the value at submit always matches the box.
		tempCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					tempType = 1;
					showTypeSection();
				} else {
					tempType = 0;
					hideTypeSection();
				}
			}
		});

	}

	/**
	 * Statuses 0 and 1 open sharing with the decrypted pwd. Status 2 shows a toast,
	 * and any other status does nothing.
	 */
	private void shareKey() {
		if (cmdKey.status == 1 || cmdKey.status == 0) {
			launchIntent.setClass(this, CMDShareActivity.class);
			launchIntent.putExtra("KEY", decryptedPwd);
			startActivity(launchIntent);

		} else if (cmdKey.status == 2) {
			CommonUtils.showToast(this, getString(R.string.cmd_noef_toast));
		}
	}

	@Override
	public void onClick(View v) {
		String tempTime;
		switch (v.getId()) {

		case R.id.tvFromTime: {
			// In edit mode the picker opens on the stored start time, or on now when none is
			// stored. Create mode always opens on now.
			if (pageTag.equals("modifyCmdKey")) {
				if (cmdKey.stardate == 0) {
					tempTime = TimeUtils.formatChineseNow();
				} else {
					tempTime = TimeUtils.toPickerTimeString(cmdKey.stardate);
				}
			} else if (pageTag.equals("creatCmdKey")) {
				tempTime = TimeUtils.formatChineseNow();
			} else {
				tempTime = null;
			}
			// The picker is handed the TextView whose text readInput later reads back as the
			// chosen time.
			timePicker = new TimePickerDialog(this, tempTime);
			timePicker.showPicker(fromTimeView);

			break;
		}
		case R.id.tvEndTime: {
			if (pageTag.equals("modifyCmdKey")) {
				if (cmdKey.enddate == 0) {
					tempTime = TimeUtils.formatChineseNow();
				} else {
					tempTime = TimeUtils.toPickerTimeString(cmdKey.enddate);
				}
			} else if (pageTag.equals("creatCmdKey")) {
				tempTime = TimeUtils.formatChineseNow();
			} else {
				tempTime = null;
			}
			timePicker = new TimePickerDialog(this, tempTime);
			timePicker.showPicker(endTimeView);
			break;
		}
		case R.id.btnKeyEffective:
			// readInput has to run before submitting, because the submit methods validate the
			// fields it sets.
			readInput();

			// With no network the click ends after the toast, and no request is made.
			if (!NetworkUtils.isNetworkAvailable(this)) {
				CommonUtils.showToast(this,
						getString(R.string.check_network));
				break;
			}

			if (pageTag.equals("modifyCmdKey")) {
				submitModify();
			} else if (pageTag.equals("creatCmdKey")) {
				submitCreate();
			}
			break;

		case R.id.ivBack:
			finish();
			break;

		case R.id.ivShare:
			shareKey();
			break;

		}
	}

	private void readInput() {
		if (pageTag.equals("modifyCmdKey")) {
			// In edit mode the password always comes from decryptedPwd, because the field shows
			// only the masked form.
			cmdPwd = decryptedPwd;
		} else if (pageTag.equals("creatCmdKey")) {
			cmdPwd = CommonUtils.getText(pwdInput);
		}
		keyName = CommonUtils.getText(keyNameInput);

		if (tempCheckBox.isChecked()) {
			tempType = 1;

			fromTime = fromTimeView.getText().toString().trim();
			// Example: "yyyy-MM-dd\nHH:mm" becomes "yyyy-MM-dd HH:mm:00", which is then converted
			// to milliseconds.
			if (fromTime.length() > minDateLength) {// yyyy-MM-dd HH:mm:ss
				fromTimeFull = fromTime + ":00";
				fromTimeFull = fromTimeFull.replace("\n", " ");
				// When the text is not longer than 10 characters, the Full and Millis fields keep
				// their earlier values.
				fromTimeMillis = TimeUtils.toMillis(fromTimeFull);
			}

			endTime = endTimeView.getText().toString().trim();
			if (endTime.length() > minDateLength) {// yyyy-MM-dd
													// HH:mm:ss
				endTimeFull = endTime + ":00";
				endTimeFull = endTimeFull.replace("\n", " ");
				endTimeMillis = TimeUtils.toMillis(endTimeFull);
			}
		} else {
			tempType = 0;
		}
	}

	/**
	 * The checks run in order, and the first one that fails shows its toast and sends nothing. For
	 * example, "12345" has length 5 and gets cmdkey_short.
	 */
	private void submitCreate() {
		if (CommonUtils.isEmpty(cmdPwd)) {
			CommonUtils.showToast(this, getString(R.string.cmdkey_null));
		} else if (cmdPwd.length() < minPwdLength) {
			CommonUtils.showToast(this, getString(R.string.cmdkey_short));
		} else if (cmdPwd.length() > 11) {
			CommonUtils.showToast(this, getString(R.string.cmdkey_long));
		} else if (CommonUtils.isEmpty(keyName)) {
			CommonUtils.showToast(this, getString(R.string.cmdkey_name_null));
		} else if (tempType == 1) {
			if (fromTime.length() < minDateLength) {
				CommonUtils.showToast(this, getString(R.string.select_from_time));
			} else if (endTime.length() < minDateLength) {
				CommonUtils.showToast(this, getString(R.string.select_end_time));
			} else if (isStartAfter(fromTimeFull, endTimeFull)) {
				CommonUtils.showToast(this, getString(R.string.time1_large));
			} else {
				requestCreate();
			}
		} else if (tempType == 0) {
			// Untimed keys send zero for both times.
			fromTimeMillis = 0;
			endTimeMillis = 0;
			requestCreate();
		}
	}

	private void submitModify() {
		// When nothing differs from the loaded key, only cmd_no_modify is shown and no request is
		// sent.
		if (isChanged(cmdPwd, keyName, tempType, fromTimeMillis, endTimeMillis)) {
			if (CommonUtils.isEmpty(cmdPwd)) {
				CommonUtils.showToast(this, getString(R.string.cmdkey_null));
			} else if (cmdPwd.length() < minPwdLength) {
				CommonUtils.showToast(this, getString(R.string.cmdkey_short));
			} else if (cmdPwd.length() > 11) {
				CommonUtils.showToast(this, getString(R.string.cmdkey_long));
			} else if (CommonUtils.isEmpty(keyName)) {
				CommonUtils.showToast(this, getString(R.string.cmdkey_name_null));
			} else if (tempType == 1) {
				if (fromTime.length() < minDateLength) {
					CommonUtils.showToast(this, getString(R.string.select_from_time));
				} else if (endTime.length() < minDateLength) {
					CommonUtils.showToast(this, getString(R.string.select_end_time));
				} else if (isStartAfter(fromTimeFull, endTimeFull)) {
					CommonUtils.showToast(this, getString(R.string.time1_large));
				} else {
					requestModify();
				}
			} else if (tempType == 0) {
				fromTimeMillis = 0;
				endTimeMillis = 0;
				requestModify();
			}
		} else {
			CommonUtils.showToast(this, getString(R.string.cmd_no_modify));
		}
	}

	private boolean isChanged(String cmdPwd, String keyName, int tempType,
			long fromTimeMillis, long endTimeMillis) {
		// The password comparison handles a null on either side. Each of the five values must
		// equal its stored counterpart for the key to count as unchanged.
		return !((cmdPwd == null ? decryptedPwd == null : cmdPwd.equals(decryptedPwd))
				&& keyName.equals(cmdKey.pname)
				&& tempType == cmdKey.pwdtype
				&& fromTimeMillis == cmdKey.stardate && endTimeMillis == cmdKey.enddate);
	}

	private void requestCreate() {
		loadingDialog.show();

		// The server call runs off the main thread. Its outcome returns through the handler,
		// because the dialog and the toasts have to be touched on the main thread.
		new Thread() {
			@Override
			public void run() {
				String crResult = serverApi.createCmdKey("21",
						accountId, accessToken, cmdPwd, keyName, tempType,
						fromTimeMillis, endTimeMillis, remark, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "crResult------" + crResult);

				if (!CommonUtils.isEmpty(crResult)) {
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel crModelt = gson.fromJson(crResult, type);
					// Result codes 14, 202, 15 and 9 post their own message. Any other code, or a
					// response without data, posts 0 so the loading dialog closes.
					int code = (crModelt == null || crModelt.data == null) ? -1 : crModelt.data.result_code;
					if (code != 14 && code != 202 && code != 15 && code != 9) {
						handler.sendEmptyMessage(0);
					}
					if (code == 14) {
						handler.sendEmptyMessage(14);

					} else if (code == 202) {
						handler.sendEmptyMessage(202);

					} else if (code == 15) {

						handler.sendEmptyMessage(15);

					} else if (code == 9) {
						handler.sendEmptyMessage(9);
					}
				} else {
					handler.sendEmptyMessage(0);
				}

			}
		}.start();
	}

	private void requestModify() {
		loadingDialog.show();

		new Thread() {
			@Override
			public void run() {

				// The key's numeric epid is sent as a string to identify which key to update.
				String efResult = serverApi.updateCmdKey("22",
						accountId, accessToken, String.valueOf(cmdKey.epid),
						cmdPwd, tempType, fromTimeMillis, endTimeMillis,
						keyName, Constants.CLIENT_TYPE);

				Log.i(Constants.TAG, "efResult------" + efResult);
				if (!CommonUtils.isEmpty(efResult)) {
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel efModelt = gson.fromJson(efResult, type);
					int code = (efModelt == null || efModelt.data == null) ? -1 : efModelt.data.result_code;
					if (code != 14 && code != 202 && code != 15 && code != 9) {
						handler.sendEmptyMessage(0);
					}
					if (code == 14) {
						// A successful modify is posted as 120, which the handler treats exactly
						// like 14.
						handler.sendEmptyMessage(120);

					} else if (code == 202) {
						handler.sendEmptyMessage(202);

					} else if (code == 15) {

						handler.sendEmptyMessage(15);

					} else if (code == 9) {
						handler.sendEmptyMessage(9);
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that creates the
	 * activity, the main thread. Every case dismisses the loading dialog first.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Also reached for any unrecognised result code and for an empty reply, so the
				// dialog never stays open.
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				CommonUtils.showToast(CMDDetailActivity.this,
						getString(R.string.operate_fail));
				break;
			case 14:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				// Result code 2 tells the calling screen that the key was saved.
				setResult(2);
				finish();
				break;
			case 15:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				if (pageTag.equals("modifyCmdKey")) {
					CommonUtils.showToast(CMDDetailActivity.this,
							getString(R.string.cmd_modify_fail));
				} else if (pageTag.equals("creatCmdKey")) {
					CommonUtils.showToast(CMDDetailActivity.this,
							getString(R.string.cmd_creat_fail));
				}
				break;
			case 9:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				CommonUtils.showToast(CMDDetailActivity.this,
						getString(R.string.token_relogin));
				// Code 9 means the token was rejected, so the session is ended after the toast.
				logout();
				break;
			case 202:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				CommonUtils.showToast(CMDDetailActivity.this,
						getString(R.string.cmd_not_repeat));
				break;
			case 120:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				setResult(2);
				finish();
				break;
			}

		}
	};

	/**
	 * DateFormat.parse(String) reads only the leading "yyyy-MM-dd HH:mm", so the trailing ":00"
	 * from readInput is ignored. Equal times compare as 0 and return false, so a start equal to
	 * the end passes validation.
	 */
	public boolean isStartAfter(String time1, String time2) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		try {
			c1.setTime(df.parse(time1));
			c2.setTime(df.parse(time2));
		} catch (ParseException e) {
			System.err.println("格式不正确");
		}

		int result = c1.compareTo(c2);

		return result > 0 ? true : false;
	}

	private void hideContacts() {
		contactsLine.setVisibility(View.GONE);
		contactsLayout.setVisibility(View.GONE);
	}

	private void hideTypeSection() {
		typeLine.setVisibility(View.GONE);
		typeLayout.setVisibility(View.GONE);
	}

	private void showTypeSection() {
		typeLine.setVisibility(View.VISIBLE);
		typeLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * A field initializer runs at construction, before onCreate, so the filter already exists when
	 * initViews applies it. It caps input at 6 characters.
	 */
	InputFilter lengthFilter = new InputFilter.LengthFilter(minPwdLength);

	private void addPwdLengthFilter() {
		// Copies the existing filters and appends lengthFilter, so filters declared in the layout
		// keep working alongside the cap.
		InputFilter[] filters = pwdInput.getFilters();
		InputFilter[] newFilters = new InputFilter[filters.length + 1];
		for (int i = 0; i < filters.length; i++) {
			newFilters[i] = filters[i];
		}

		newFilters[newFilters.length - 1] = lengthFilter;
		pwdInput.setFilters(newFilters);
	}

	private void addKeyNameFilters() {
		InputFilter[] filters = pwdInput.getFilters();
		// Makes room for four extra filters: emoticon, symbol, emoji and length, placed after the
		// copied entries and applied to the key name field.
		InputFilter[] newFilters = new InputFilter[filters.length + 4];
		for (int i = 0; i < filters.length; i++) {
			newFilters[i] = filters[i];
		}

		newFilters[newFilters.length - 4] = emoticonFilter;
		newFilters[newFilters.length - 3] = symbolFilter;
		newFilters[newFilters.length - 2] = emojiFilter;
		newFilters[newFilters.length - 1] = lengthFilter;
		keyNameInput.setFilters(newFilters);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is opened here and closed in onPause under the same page name, so each
		// visit is counted once.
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
