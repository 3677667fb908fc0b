/*
 * Registers a new fingerprint key with the server, either permanent or temporary with an end time.
 * When started with myPageTag "modifyCmdKey", it instead loads the existing key named by the NPID
 * extra and renames it. onCreate must find the views before resetAdminPwdFlags touches them, and
 * listeners are bound last. Each server call runs on a plain background thread and reports back by
 * posting a code to the handler on the main thread, which closes the loading dialog, shows a toast
 * and may finish or log out. The detail fields filled by the worker thread (pName,
 * formattedEndTime, isTemporary) are read only when message 1 arrives.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.TimePickerDialog;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.models.GetNBDetailModel;
import com.altalix.smartlock.models.NBKeyListModel;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity for naming a new NB fingerprint or renaming an existing one.
 */
public class AddNBFingerNameActivity extends BaseActivity implements View.OnClickListener {
	private TextView titleView;
	private ImageView backView;
	ConfirmDialog giveUpDialog;
	private EditText nameInput;
	private Button confirmButton;
	private String pName;
	private String pageTag, npId, nameText;
	private TimePickerDialog timePicker;
	private String savedCommandKey, userId5, authToken;
	private String savedLockPassword;
	private String timeHex;
	
	private TextView endTimeView;

	private String endTimeDisplay;
	private String formattedEndTime;
	private CheckBox tempCheckBox;
	private RelativeLayout typeLayout;
	private View lineView;
	/**
	 * 0 for a permanent key and 1 for a temporary one; the checkbox listener and message 1 keep it
	 * in step with tempCheckBox, and submitName uses it to decide whether an end time is required
	 * and sent.
	 */
	private int fingerType;
	private Date endTime;
	private int isTemporary; // 请求接口,返回的当先指纹值是否是否临时指纹,0表示否,1表示是

	/**
	 * Turns the codes posted by the worker threads into UI changes: 0 and 15 are failures, 1 means
	 * details loaded, 9 means the token was rejected, 122 means a create or rename succeeded, and
	 * 500 shows the text carried in msg.obj.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 请求失败
			case 15:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AddNBFingerNameActivity.this,
						getString(R.string.operate_fail));
				break;
			case 1: // 指纹详情加载完成
				endTimeView.setText(formattedEndTime);
				nameInput.setText(pName);
				// isTemporary 0 means a permanent key, so the end-time row is hidden and the
				// checkbox cleared; any other value is treated as temporary by the code below the
				// break.
				if (isTemporary == 0) {
					fingerType = 0;
					hideTimeViews();
					tempCheckBox.setChecked(false);
					break;
				}
				fingerType = 1;
				showTimeViews();
				tempCheckBox.setChecked(true);
				break;
			case 9: // token无效状态，需要重新登录
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AddNBFingerNameActivity.this,
						getString(R.string.token_relogin));
				logout();
				break;
			case 122: // 提交成功
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AddNBFingerNameActivity.this, "创建指纹成功");
				finish();
				break;
			case 500:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// This case calls toString on msg.obj, so the sender must attach a non-null
				// object.
				String text = msg.obj.toString();
				CommonUtils.showToast(BaseActivity.currentInstance, text);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfinger_name);

		setCurrentActivity(this);
		findViews();
		// In modify mode this starts the detail request, and bindListeners then resets the
		// checkbox to permanent, but message 1 is handled only after onCreate returns, so the
		// loaded values win.
		resetAdminPwdFlags();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 读取保存的信息，修改模式下加载指纹详情
	private void resetAdminPwdFlags() {
		savedCommandKey = PreferenceUtils.getString2(this, Constants.PREF_CMD_KEY, null);
		userId5 = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		authToken = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		savedLockPassword = PreferenceUtils.getString2(this, Constants.PREF_LOCK_PASSWORD, null);

		pageTag = getIntent().getStringExtra("myPageTag");
		npId = getIntent().getStringExtra("NPID");
		// In modify mode the type checkbox and end time are locked so only the name can change,
		// and the confirm button gets a different label.
		if (pageTag.equals("modifyCmdKey")) {
			loadFingerDetail();
			Log.e("TAG", "修改名字");
			confirmButton.setText(R.string.finger_effective);
			tempCheckBox.setClickable(false);
			endTimeView.setClickable(false);
			endTimeView.setEnabled(false);

		}
	}
	
	private void findViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.fingerprint_name_title);

		backView = (ImageView) findViewById(R.id.ivBack);
		nameInput = (EditText) findViewById(R.id.etFingerName);
		confirmButton = (Button) findViewById(R.id.btnConfirm);

		tempCheckBox = (CheckBox) findViewById(R.id.cbTemp);
		typeLayout = (RelativeLayout) findViewById(R.id.rlType);
		lineView = findViewById(R.id.viewLine1);
		endTimeView = (TextView) findViewById(R.id.tvEndTime);


		// Needs nameInput already assigned, so it runs after the lookups.
		applyInputFilters();
	}

	private void bindListeners() {
		backView.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		endTimeView.setOnClickListener(this);

		// The screen starts as a permanent key with the end-time row hidden; toggling the checkbox
		// switches fingerType and the row together.
		fingerType = 0;
		tempCheckBox.setChecked(false); // 初始为非临时指纹
		hideTimeViews(); // 隐藏结束时间等布局
		tempCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					fingerType = 1; // 临时指纹
					showTimeViews();
				} else {
					fingerType = 0; // 非临时指纹
					hideTimeViews();
				}
			}
		});
	}

	// 隐藏结束时间等控件
	private void hideTimeViews() {
		lineView.setVisibility(View.GONE);
		typeLayout.setVisibility(View.GONE);
	}

	// 显示结束时间等控件
	private void showTimeViews() {
		lineView.setVisibility(View.VISIBLE);
		typeLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Posts through the activity's handler so the keyboard request runs on the main thread after
	 * the delay; onResume calls it each time the screen returns.
	 */
	private void showKeyboardDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboardFor(nameInput); // 延时弹出键盘
			}
		}, Constants.KEYBOARD_DELAY);
	}

	// 指纹名合法性验证
	private void submitName() {
		// Checks run in order: empty name, more than 20 characters, a temporary key whose end-time
		// text is still the "结束时间" placeholder, then network availability; only the first failing
		// check is shown.
		nameText = CommonUtils.getText(nameInput);
		endTimeDisplay = endTimeView.getText().toString().trim();
		if (CommonUtils.isEmpty(nameText)) {
			CommonUtils.showToast(this, getString(R.string.fingerprint_name_hint));
		} else if (nameText.length() > 20) {
			CommonUtils.showToast(this, getString(R.string.name_longer));
		} else if (fingerType == 1 && endTimeDisplay.equals("结束时间")) {
			CommonUtils.showToast(this, "时间不能为空");
		} else if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.check_network));
		} else { 
			if (fingerType == 1) {
				// The displayed end time is reduced to digits and sent as uppercase hex; for a
				// display such as "2024-05-06\n12:30" this gives "2405061230", parsed as the
				// decimal 2405061230 and then hex-encoded, which loadFingerDetail reverses.
				timeHex = endTimeDisplay;
				timeHex = timeHex.substring(2); // 去掉年份的前两位
				timeHex = timeHex.replace("\n", ""); // 去掉换行符
				timeHex = timeHex.replace(":", ""); // 去掉冒号;
				timeHex = timeHex.replace("-", ""); // 去掉横线;
				Log.e("TAG", "时间为:"+timeHex);
				String timeStrHex=Long.toHexString(Long.parseLong(timeHex)).toUpperCase();
				Log.e("TAG", "时间16进制为:"+timeStrHex);
				addFingerprint(nameText, fingerType, timeStrHex); // 临时网络指纹
			}else if (fingerType == 0) {
				addFingerprint(nameText, fingerType, "");
			}
		}
	}

	// 创建新的指纹,临时密码指纹和非临时指纹
	private void addFingerprint(final String name, final int type, final String timeStr) {
		// The handler closes this dialog whichever result code arrives; userId5 is read fresh from
		// preferences into a local that shadows the field.
		loadingDialog.show();
		final String userId5 = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		new Thread() {
			public void run() {
				// timeStr is empty for a permanent key and the hex end time for a temporary one.
				String result = serverApi.addNBKey("", name, 2, type, timeStr, userId5);
				Log.e("TAG", "result-------" + result);
				if (!CommonUtils.isEmpty(result)) {
					// getRawType gives Gson the NBKeyListModel class; the response's code field
					// then picks the handler message.
					Type type = new TypeToken<NBKeyListModel>() {
					}.getRawType();
					NBKeyListModel model = gson.fromJson(result, type);
					int code = model.code;
					// Codes other than 200, 15 and 9 are reported as a failed request.
					if (code == 200) {
						Message message = new Message();
						message.what = 122;
						handler.sendMessage(message);

					} else if (code == 15) {
						handler.sendEmptyMessage(15);
					} else if (code == 9) { // token无效，重新登录
						handler.sendEmptyMessage(9);
					} else {
						handler.sendEmptyMessage(0); // 请求失败
					}
				} else {
					handler.sendEmptyMessage(0); // 请求失败
				}
			}
		}.start();

	}


	
	// 请求指纹详情(名字、临时指纹结束时间)
	private void loadFingerDetail() {
		loadingDialog.show();
		new Thread() {
			public void run() {
			// pName, the end time and isTemporary are filled whenever data is present, even when
			// code is not 200, but only code 200 posts message 1 so the UI shows them.
			String result = serverApi.getNBKeyDetail(npId);
				Log.e("TAG", "result-------" + result);
				if (!CommonUtils.isEmpty(result)) {
					Type type = new TypeToken<GetNBDetailModel>() {
					}.getRawType();
					GetNBDetailModel model = gson.fromJson(result, type);
					int code = model.code;
					if (model.data != null) {
							pName = model.data.pname;
					// "00000000" marks a key without an end time and leaves formattedEndTime
					// unset; otherwise the hex is read back as decimal and prefixed with "20", so
					// hex for 2405061230 yields "202405061230", parsed as 2024-05-06 12:30 and
					// shown as "2024-05-06 12:30:00".
					if (!model.data.timeStr.equals("00000000")) {
					String timeStr ="20" +String.valueOf(Long.parseLong(model.data.timeStr,16));
					    endTime = parseDate(timeStr);
					    formattedEndTime= formatDate(endTime);
					}
					isTemporary = model.data.isTemporary;
					}
					if (code == 200) {
						// The handler's case 1 does not close the loading dialog, so it is closed
						// here before posting.
						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					} else if (code == 15) {
						handler.sendEmptyMessage(15);
					} else if (code == 9) {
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
	 * Renames the key identified by npId; success posts the same 122 as creation, so the handler
	 * shows the same toast and finishes.
	 */
	private void renameFinger(final String name) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.check_network));
		} else {
			loadingDialog.show();
			new Thread() {
				public void run() {
					String result = serverApi.modifyNBKeyName(npId, name);
					Log.e("TAG", "result-------" + result);
					if (!CommonUtils.isEmpty(result)) {
						Type type = new TypeToken<NBKeyListModel>() {
						}.getRawType();
						NBKeyListModel model = gson.fromJson(result, type);
						int code = model.code;
						if (code == 200) {
							Message message = new Message();
							message.what = 122;
							handler.sendMessage(message);

						} else if (code == 15) {
							handler.sendEmptyMessage(15);
						} else if (code == 9) { // token无效，重新登录
							handler.sendEmptyMessage(9);
						} else {
							handler.sendEmptyMessage(0); // 请求失败
						}
					} else {
						handler.sendEmptyMessage(0); // 请求失败
					}
				}
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			// In modify mode the back icon leaves at once and clears Constants.isInAddPage; in
			// create mode it asks before discarding.
			if (pageTag.equals("modifyCmdKey")) {
				Constants.isInAddPage = false;
				hideKeyboardFor(nameInput); // 结束之前先隐藏键盘
				finish();	
			}else{//返回按钮弹出取消创建指纹
				showGiveUpDialog();
			}
			break;
			

		case R.id.btnConfirm:

			if (pageTag.equals("modifyCmdKey")) {
				// In modify mode an empty name does nothing and no length check is made; creation
				// goes through submitName's checks instead.
				String name = nameInput.getEditableText().toString();
				if (!TextUtils.isEmpty(name)) {
					renameFinger(name);
				} 
			} else  {
				hideKeyboardFor(nameInput); // 关闭键盘
				submitName(); // 创建指纹登记到服务器
			}

			break;

		case R.id.tvEndTime:
	        // 获得当前时间的字符串用于默认显示
	        String currentTimeStr = TimeUtils.formatChineseNow();
			timePicker = new TimePickerDialog(AddNBFingerNameActivity.this, currentTimeStr);
			timePicker.showPicker(endTimeView);
			
			break;


			
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		showKeyboardDelayed();
		// Set true on every resume and cleared only by the back-icon path in modify mode and by
		// the give-up dialog.
		Constants.isInAddPage = true;
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The hardware back key shows the give-up dialog in both modes rather than finishing;
		// repeats from a held key go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showGiveUpDialog();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 将过滤器添加到原有控件之上
	private void applyInputFilters() {

		// setFilters replaces the whole array, so the filters already on the field are copied
		// first and the emoticon and emoji filters appended after them.
		InputFilter[] oldFilters = nameInput.getFilters();
		InputFilter[] newFilters = new InputFilter[oldFilters.length + 2];
		for (int i = 0; i < oldFilters.length; i++) {
			newFilters[i] = oldFilters[i];
		}

		newFilters[newFilters.length - 2] = emoticonFilter;
		newFilters[newFilters.length - 1] = emojiFilter;

		nameInput.setFilters(newFilters);
	}

	private void showGiveUpDialog() {
		// A new dialog is built on each call; the left button only closes it, while the right one
		// clears isInAddPage, hides the keyboard and finishes.
		giveUpDialog = new ConfirmDialog(AddNBFingerNameActivity.this);
		// 设置对话框文字
		giveUpDialog.setTexts(getString(R.string.dialog_giveupaddfinger_title),
				getString(R.string.cancel), getString(R.string.giveup));

		giveUpDialog.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击关闭
				giveUpDialog.dismiss();

			}
		});

		giveUpDialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Constants.isInAddPage = false;

				//点击放弃创建指纹
				giveUpDialog.dismiss();
				hideKeyboardFor(nameInput); // 结束之前先隐藏键盘
				finish();
			}
		});
	}

	//将指定格式的String类型转换为DATE对象
	public static Date parseDate(String dateStr) {
		// Stays null if parse throws ParseException, so callers receive null for text that cannot
		// be read as yyyyMMddHHmm.
		Date date = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		//调用Format类中的parse方法进行解析
		try {
			date = df.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	//将DATE对象格式化为指定格式的String
	public static String formatDate(Date date) {
		//新建一个SimpleDateFormat指定格式的对象df
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//调用Format类中的format方法进行格式化
		String dateStr = df.format(date);
		return dateStr;
	}

}
