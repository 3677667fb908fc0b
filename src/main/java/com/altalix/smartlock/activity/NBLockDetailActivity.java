/*
 * Shows the detail screen for an NB lock and routes the user's taps to its sub-screens. onCreate
 * finds the views, reads the session token and lock id from preferences, decodes a hex status
 * string from the launching intent into battery, firmware version and name, and overlays the
 * stored device record. Unbinding calls the server on a worker thread and reports back through the
 * handler, which switches on message codes and always runs on the main thread. In this class only
 * codes 0 and 1 are sent; the others are handled for any sender holding the handler.
 */
package com.altalix.smartlock.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.InputDialog;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.models.LockVersionModel;
import com.altalix.smartlock.models.OpenNBLockModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.HexUtils;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.util.LogUtils;

import java.lang.reflect.Type;
import java.util.Timer;

public class NBLockDetailActivity extends BaseActivity implements
		ServiceConnection, View.OnClickListener {

	/**
	 * Used by the update button, which opens the firmware screen only when a voltage reaches this
	 * value, and by the battery text colour.
	 */
	private int lowPowerThreshold = 30;// 低电量的电压
	private int batteryLevel;// 当前电压
	private int manualOpenLock;
	private int battery;
	private String latestVersion;
	private String currentVersion;
	private RelativeLayout titleBar;
	private TextView titleText;
	private ImageView editImage;
	private ImageView updateImage;
	private ImageView backImage;
	private ImageView moreImage;
	private TextView newCmdText;
	private TextView newRightText;
	private TextView newFingerText;
	private LinearLayout cmdLayout;
	private LinearLayout cardLayout;
	private LinearLayout payLayout;
	private LinearLayout hisLayout;
	private LinearLayout fingerLayout;
	private LinearLayout rescanLayout;
	private LinearLayout renameLayout;
	private LinearLayout statusLayout;
	private LinearLayout rightLayout;
	private ImageView batteryImage;
	private TextView batteryText;
	private ImageView iconImage;
	View popupView;
	PopupWindow popupWindow;
	LinearLayout unbindPopLayout;
	private TextView lockNameText;
	LockVersionModel lockVersion;
	ConfirmDialog unbindDialog;
	private String token;
	private String account;
	private String lockMac;
	private String owner;
	private String lockName;
	private String bindUser;
	private String deviceName;
	InputDialog renameDialog;
	private boolean renamed = false;
	Timer timer = new Timer();
	int countdown = 30;
	private TextView firstLineText;
	private TextView secondLineText;
	private GetDevListModel lockInfo;
	private ImageView convenientImage;

	private boolean isConnected = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nb_lock_detail);
		// The handler's case 500 toasts through currentInstance, so it must be set before any
		// message can arrive.
		currentInstance = this;
		setCurrentActivity(this);
		// Cleared again in onDestroy, so the flag is true only while this screen exists.
		Constants.isNBLockDetailOpen = true;
		// Must run first: initData and bindClickListeners dereference the views found here.
		initViews();
		resetAdminPwdFlags();
		bindClickListeners();

	}
	private void resetAdminPwdFlags() {
		initData();
		// Looked up by the lock id that initData has just read. With no stored record,
		// manualOpenLock stays 0 and the name view keeps its layout text.
		lockInfo = this.deviceDao.getDevice(lockMac);
		if (lockInfo != null) {
			manualOpenLock = lockInfo.manualopenlock;
			owner = lockInfo.owner;
			deviceName = lockInfo.ename;
			lockNameText.setText(deviceName);
		}
	}
	/**
	 * Reads the session values from preferences, then decodes the optional RESULT extra and fills
	 * the battery row.
	 */
	private void initData() {
		token = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		account = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		lockMac = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		bindUser = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		String result = getIntent().getStringExtra("RESULT");
		if (!CommonUtils.isEmpty(result)) {
			// hex: length byte, battery byte, version byte, then the lock name
			int lockNameLength = Integer.parseInt(result.substring(0, 2), 16);
			battery = Integer.parseInt(result.substring(2, 4), 16);
			// Kept as two hex characters; handler case 122 compares it, ignoring case, with the
			// server's version string.
			currentVersion = result.substring(4, 6);
			lockName = result.substring(6, 6 + (lockNameLength - 2) * 2);
		}
		// Runs even without a RESULT extra; battery is then 0, which is below the threshold, so
		// the text turns white.
		statusLayout.setVisibility(View.VISIBLE);
		setBatteryIcon(battery);
		setBatteryText(battery, lowPowerThreshold);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Constants.isNBLockDetailOpen = false;
		// Cancelling stops the Timer's background thread, which would otherwise outlive the
		// activity.
		timer.cancel();
		stopBleService();
	}
	private void bindClickListeners() {
		backImage.setOnClickListener(this);
		moreImage.setOnClickListener(this);
		cmdLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
		fingerLayout.setOnClickListener(this);
		renameLayout.setOnClickListener(this);
		convenientImage.setOnClickListener(this);
		updateImage.setOnClickListener(this);
		hisLayout.setOnClickListener(this);
		rescanLayout.setOnClickListener(this);
		firstLineText.setOnClickListener(this);
		secondLineText.setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		// Runs on every return to the screen, so the icon follows manualOpenLock as loaded in
		// onCreate.
		updateConvenientIcon();
		super.onResume();
	}
	private void updateConvenientIcon() {
		// Any other value leaves the icon that the layout provides.
		if (manualOpenLock == Constants.CONVENIENT_OPEN)
			convenientImage.setImageResource(R.drawable.convenient_open);
		else if (manualOpenLock == Constants.CONVENIENT_CLOSE)
			convenientImage.setImageResource(R.drawable.convenient_close);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No request code is handled, including the 1 used by openUpdate, so returned results are
		// ignored.
		switch (requestCode){
		default:
			break;
		}
	}
	private void openUpdate() {
		// launchIntent is shared with the history and alarm buttons and keeps their earlier
		// extras. lockVersion is set only by handler case 122, so before that the extra is null.
		launchIntent.setClass(this, UpdBinActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("LockVersionModel", lockVersion);
		launchIntent.putExtras(b);
		startActivityForResult(launchIntent, 1);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			closePage();
			break;
		case R.id.ivMore:
			showMorePopup();
			break;
		case R.id.llCmd:
			// isConnected starts false and no method in this class changes it, so the next screen
			// always receives false.
			Intent intent = new Intent(this, NBCmdKeyActivity.class);
			intent.putExtra("isConnected", isConnected);
			startActivity(intent);
			break;
		case R.id.llHis:
			launchIntent.setClass(this, NBLockHisActivity.class);
			launchIntent.putExtra(Constants.EXTRA_LOCK_NAME,
					lockNameText.getText().toString());
			startActivity(launchIntent);
			break;
		
		case R.id.llRight:
			CommonUtils.openActivity(EmpowerMangerNBActivity.class, true);
			break;
		case R.id.llFinger:
			Intent intent1 = new Intent(this, NBFingerprintActivity.class);
			intent1.putExtra("isConnected", isConnected);
			startActivity(intent1);
			break;
		// The popup is closed first so that the confirm dialog is not left behind it.
		case R.id.llUnBindPop:
			if (popupWindow.isShowing())
				popupWindow.dismiss();
			showUnbindDialog();
			break;
		case R.id.ivUpd:
			// batteryLevel starts at 0 and nothing here assigns it, so the check passes whenever
			// battery is below 30. For example, with battery 20 the toast is shown; with battery
			// 60 the update screen opens.
			if (batteryLevel < lowPowerThreshold
					&& battery < lowPowerThreshold) {
				CommonUtils.showToast(this, getString(R.string.lowpower));
			} else
				openUpdate();
			break;
		case R.id.llRescan:
			launchIntent.setClass(this, NBCallPoliceActivity.class);
			launchIntent.putExtra(Constants.EXTRA_LOCK_NAME,
					lockNameText.getText().toString());
			startActivity(launchIntent);
			break;
		case R.id.llRename:
			showRenameDialog();
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Only the first back press closes the page; auto-repeated key events go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closePage();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	/**
	 * Checks the network, then sends the unbind request off the main thread and branches on the
	 * reply's code. Code 200 sends message 1, which shows success and finishes; an empty reply
	 * sends message 0. Codes other than 200, 202, 203, 204 and 205 get no response.
	 */
	private void unbindLock() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils
					.showToast(this, getString(R.string.check_network));
			return;
		}
		new Thread() {
			public void run() {
				String result = serverApi.unbindNBLock(token, Constants.nbLockId);
				Log.i(Constants.TAG, "result unbind lock------" + result);
				if (!CommonUtils.isEmpty(result)) {
					// getRawType yields OpenNBLockModel.class, which is enough because the model
					// has no type parameters.
					Type type = new TypeToken<OpenNBLockModel>() {
					}.getRawType();
					OpenNBLockModel lstm = gson.fromJson(result, type);
					int code = lstm.code;
					if (code == 200) {
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} else if (code == 203) {
						CommonUtils.showToast(NBLockDetailActivity.this,
								"用户不存在");
					} else if (code == 202) {
						CommonUtils.showToast(NBLockDetailActivity.this, "锁不存在");
					} else if (code == 204) {
						CommonUtils.showToast(NBLockDetailActivity.this, "锁不存在");
					} else if (code == 203) {
						if (loadingDialog.isShowing())
							loadingDialog.dismiss();
						logout();
					} else if (code == 205) {
						CommonUtils.showToast(NBLockDetailActivity.this,
								"操作失败，没有此权限");
					}
				} else
					handler.sendEmptyMessage(0);
			}
		}.start();
	}
	private void closePage() {
		// Queues two separate lock commands with argument 1, each 6 ms later. They go through the
		// handler, so they run on the main thread after this method returns.
		for (int i = 0; i < 2; i++) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendAloneLockCommand(1);
				}
			}, 6);
		}
		// setResult must come before finish to be delivered; RESULT_OK tells the caller that
		// handler case 120 has renamed the lock.
		if (renamed) {
			setResult(RESULT_OK);
		}
		finish();
	}
	private void showMorePopup() {
		// Builds a new popup on each tap. A new window is never showing, so the else branch always
		// runs and shows it under the more icon.
		popupView = LayoutInflater.from(this).inflate(
				R.layout.layout_pop_alonelockdetail, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// A background drawable is needed for outside touches and the back key to dismiss a
		// PopupWindow on older Android versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(moreImage);
		}
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				// Consuming ACTION_OUTSIDE closes the menu on a tap outside it, without passing
				// that tap on to the activity below.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					flag = true;
				}
				return flag;
			}
		});
		unbindPopLayout = (LinearLayout) popupView
				.findViewById(R.id.llUnBindPop);
		// The unbind item reuses the activity's onClick, which dispatches on the id
		// R.id.llUnBindPop.
		unbindPopLayout.setOnClickListener(this);
	}
	private void showUnbindDialog() {
		unbindDialog = new ConfirmDialog(this);
		unbindDialog.setTexts(getString(R.string.unbind_lock_dialogcontent),
				getString(R.string.confirm), getString(R.string.cancel));
		// The left button is the confirm button, set by the text order in setTexts; only it starts
		// the server unbind.
		unbindDialog.setLeftClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unbindDialog.dismiss();
				unbindLock();
			}
		});
		unbindDialog.setRightClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unbindDialog.dismiss();
			}
		});
	}
	private void showRenameDialog() {
		renameDialog = new InputDialog(this);
		renameDialog.show(getString(R.string.rename),
				getString(R.string.save), getString(R.string.cancel));
		renameDialog.setRightClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				renameDialog.dismiss();
			}
		});
		// The left button is the save button. It checks the network, then the name's hex length,
		// and keeps the dialog open when a check fails.
		renameDialog.setLeftClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtils.isNetworkAvailable(NBLockDetailActivity.this)) {
					CommonUtils.showToast(
							NBLockDetailActivity.this,
							NBLockDetailActivity.this
									.getString(R.string.check_network));
					return;
				}
				// lockName is overwritten before validation; handler case 120 displays this field
				// as the new name.
				lockName = renameDialog.getInputText();
				if (!TextUtils.isEmpty(lockName)) {
					String lockName_hex = HexUtils.stringToHex(lockName);
					Log.e(Constants.TAG, "lockName_hex---------" + lockName_hex + "," + lockName_hex.length());
					// Names are limited to 30 hex characters, so a name can be up to 15 bytes if
					// HexUtils writes two characters per byte.
					if (lockName_hex.length() > 30) {
						CommonUtils.showToast(NBLockDetailActivity.this,
								getString(R.string.name_longer));
					} else {
						renameDialog.dismiss();
						// Accepted names are not sent from here; only the global waitingRename
						// flag is raised.
						Constants.waitingRename = true;
					}
				} else {
					CommonUtils.showToast(NBLockDetailActivity.this,
							getString(R.string.input_null));
				}
			}
		});
	}
	private void initViews() {
		titleBar = (RelativeLayout) findViewById(R.id.rlBar);
		titleBar.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(R.string.lock_detail);
		backImage = (ImageView) findViewById(R.id.ivBack);
		moreImage = (ImageView) findViewById(R.id.ivMore);
		hisLayout = (LinearLayout) findViewById(R.id.llHis);
		payLayout = (LinearLayout) findViewById(R.id.llPay);
		cardLayout = (LinearLayout) findViewById(R.id.llCard);
		renameLayout = (LinearLayout) findViewById(R.id.llRename);
		batteryImage = (ImageView) findViewById(R.id.ivBattery);
		batteryText = (TextView) findViewById(R.id.tvBattery);
		lockNameText = (TextView) findViewById(R.id.tvLockName);
		newCmdText = (TextView) findViewById(R.id.tvNewCmd);
		newRightText = (TextView) findViewById(R.id.tvNewRight);
		newFingerText = (TextView) findViewById(R.id.tvNewFinger);
		editImage = (ImageView) findViewById(R.id.ivEditImg);
		updateImage = (ImageView) findViewById(R.id.ivUpd);
		rescanLayout = (LinearLayout) findViewById(R.id.llRescan);
		cmdLayout = (LinearLayout) findViewById(R.id.llCmd);
		rightLayout =(LinearLayout) findViewById(R.id.llRight);
		fingerLayout = (LinearLayout) findViewById(R.id.llFinger);
		convenientImage = (ImageView) findViewById(R.id.ivConvenient);
		statusLayout = (LinearLayout) findViewById(R.id.llStatus);
		iconImage = (ImageView) findViewById(R.id.ivIcon);
		Animation a = AnimationUtils.loadAnimation(this,
				R.anim.img_translate);
		iconImage.startAnimation(a);
		firstLineText = (TextView) findViewById(R.id.lineText1);
		secondLineText = (TextView) findViewById(R.id.lineText2);
		rescanLayout.setVisibility(View.VISIBLE);
		fingerLayout.setVisibility(View.VISIBLE);
		newRightText.setVisibility(View.GONE);
		renameLayout.setVisibility(View.GONE);
		newCmdText.setVisibility(View.GONE);
		cardLayout.setVisibility(View.GONE);
		// Role 1 hides the permissions entry and the more menu, which holds the only unbind
		// action.
		if (Constants.roleType == 1) {
			rightLayout.setVisibility(View.GONE);
			moreImage.setVisibility(View.GONE);
		} else {
			rightLayout.setVisibility(View.VISIBLE);
			moreImage.setVisibility(View.VISIBLE);
		}
		payLayout.setVisibility(View.GONE);
		
	}
	/**
	 * The icon is always battery_60; value does not affect it.
	 */
	private void setBatteryIcon(int value) {
		batteryImage.setImageResource(R.drawable.battery_60);
	}
	/**
	 * The text is always "60%"; only its colour depends on value, turning white at or below
	 * lowPower.
	 */
	private void setBatteryText(int value, int lowPower) {
		batteryText.setText("60%");
		if(value <= lowPower){
			batteryText.setTextColor(getResources().getColor(R.color.white));
		}
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast assumes the binder comes from BlueService. The listener overrides nothing, so
		// this screen does not react to service events.
		BlueService bs = ((BlueService.LocalBinder) service).getService();
		bs.setListener(new BlueService.Listener() {});
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		LogUtils.i("onServiceDisconnected:");
	}
	/**
	 * Created while the activity is being built, on the main thread, so every case may touch views
	 * and dialogs.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String errorMsg = getString(R.string.operate_fail);
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				CommonUtils.showToast(NBLockDetailActivity.this, errorMsg);
				break;
			// A rejected token: the dialog is closed, the user is told to sign in again, and
			// logout runs.
			case 9:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				CommonUtils.showToast(NBLockDetailActivity.this,
						getString(R.string.token_relogin));
				logout();
				break;
			case 120:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				// Setting renamed makes closePage return RESULT_OK to the caller.
				lockNameText.setText(lockName);
				renamed = true;
				break;
			case 15:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
			String errorMsg1 = getString(R.string.operate_fail);
				CommonUtils.showToast(NBLockDetailActivity.this, errorMsg1);
				break;
			case 122:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				// Expects msg.obj to be a LockVersionModel. The update button is hidden only when
				// the versions match, ignoring case.
				lockVersion = (LockVersionModel) msg.obj;
				latestVersion = lockVersion.version;
				if (latestVersion.equalsIgnoreCase(currentVersion)) {
					updateImage.setVisibility(View.GONE);
				}
				break;
			case 1:
				CommonUtils.showToast(NBLockDetailActivity.this, "解除绑定成功");
				finish();
				break;
			case 121:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				// Removes the local record for this lock, using the same lockMac key that
				// resetAdminPwdFlags used to load it.
				deviceDao.deleteLock(lockMac);
				break;
			case 500:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				// msg.obj carries the text to show; an object without text makes toString throw.
				String content = msg.obj.toString();
				CommonUtils.showToast(currentInstance, content);
				break;
			default:
				break;
			}
		}
	};
}
