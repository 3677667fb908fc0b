/*
 * Lets the user toggle three notification settings: a master push switch and two sub-switches,
 * each drawn as an open or close image. Each switch's state is stored in preferences under
 * pushNotice, alertNotice or openNotice. A tap records which switch was pressed and its prior
 * state, then sends the opposite setting to the server on a worker thread. Preferences and images
 * change only when messageHandler receives code 14 back from that thread. The master switch forces
 * both sub-switches to match it, and syncPushSwitch keeps the master on exactly when at least one
 * sub-switch is on.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class NoticeActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backButton, pushSwitch, alertSwitch, openSwitch;
	private LinearLayout detailLayout;
	private TextView titleView;
	private String deviceId;
	/**
	 * switchType is 1, 2 or 3 for the push, alert and open switch. switchState is 1 if that switch
	 * was on before the tap and 0 if it was off. The handler reads both later, so a second tap
	 * before the reply arrives overwrites them.
	 */
	private int switchState, switchType;

	/**
	 * Makes this activity the click listener for the back button and all three switches. It needs
	 * initViews to have run first.
	 */
	private void resetAdminPwdFlags() {
		backButton.setOnClickListener(this);
		pushSwitch.setOnClickListener(this);
		alertSwitch.setOnClickListener(this);
		openSwitch.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		setCurrentActivity(this);
		deviceId = PreferenceUtils.getString2(this, Constants.KEY_DEVICE_ID, null);
		// Order matters here: initViews fills the view fields that refreshSwitchStates and the
		// listener setup dereference.
		initViews();
		refreshSwitchStates();
		resetAdminPwdFlags();
	}

	/**
	 * Draws each switch from its stored flag, which defaults to off. When push is off, the detail
	 * layout is hidden. When push is on, the layout keeps the visibility it already has.
	 */
	private void refreshSwitchStates() {
		if (PreferenceUtils.getBoolean2(this, "pushNotice", false)) {
			pushSwitch.setImageResource(R.drawable.entrust_open);
		} else {
			pushSwitch.setImageResource(R.drawable.entrust_close);
			detailLayout.setVisibility(View.GONE);
		}
		if (PreferenceUtils.getBoolean2(this, "alertNotice", false)) {
			alertSwitch.setImageResource(R.drawable.entrust_open);
		} else {
			alertSwitch.setImageResource(R.drawable.entrust_close);
		}
		if (PreferenceUtils.getBoolean2(this, "openNotice", false)) {
			openSwitch.setImageResource(R.drawable.entrust_open);
		} else {
			openSwitch.setImageResource(R.drawable.entrust_close);
		}
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.notice);
		backButton = (ImageView) findViewById(R.id.ivBack);
		pushSwitch = (ImageView) findViewById(R.id.ivNotice1);
		alertSwitch = (ImageView) findViewById(R.id.ivNotice2);
		openSwitch = (ImageView) findViewById(R.id.ivNotice3);
		detailLayout = (LinearLayout) findViewById(R.id.llView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.ivNotice1:
			switchType = 1;
			// Requests the inverse of the stored flag. For example, a stored true gives
			// switchState 1 and sends NOTICE_OFF.
			if (PreferenceUtils.getBoolean2(this, "pushNotice", false)) {
				switchState = 1;
				requestSwitchChange(Constants.NOTICE_OFF, Constants.NOTICE_TYPE_PUSH);
			} else {
				switchState = 0;
				requestSwitchChange(Constants.NOTICE_ON, Constants.NOTICE_TYPE_PUSH);
			}
			break;
		case R.id.ivNotice2:
			switchType = 2;
			if (PreferenceUtils.getBoolean2(this, "alertNotice", false)) {
				switchState = 1;
				requestSwitchChange(Constants.NOTICE_OFF, Constants.NOTICE_TYPE_ALERT);
			} else {
				switchState = 0;
				requestSwitchChange(Constants.NOTICE_ON, Constants.NOTICE_TYPE_ALERT);
			}
			break;
		case R.id.ivNotice3:
			switchType = 3;
			if (PreferenceUtils.getBoolean2(this, "openNotice", false)) {
				switchState = 1;
				requestSwitchChange(Constants.NOTICE_OFF, Constants.NOTICE_TYPE_OPEN);
			} else {
				switchState = 0;
				requestSwitchChange(Constants.NOTICE_ON, Constants.NOTICE_TYPE_OPEN);
			}
			break;
		}
	}

	/**
	 * Applies a confirmed change on the main thread. Codes 0 and 15 show a failure toast, and code
	 * 9 asks the user to log in again and logs out. None of these touch the stored flags.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
			case 15:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(NoticeActivity.this,
						getString(R.string.operate_fail));
				break;
			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(NoticeActivity.this,
						getString(R.string.token_relogin));
				logout();
				break;
			case 14:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// The master switch sets all three flags and images together and shows or hides
				// the detail layout with them.
				if (switchType == 1) {
					if (switchState == 1) { // 当前开启了消息推送
						PreferenceUtils.putBoolean(NoticeActivity.this,
								"pushNotice", false);
						PreferenceUtils.putBoolean(NoticeActivity.this,
								"alertNotice", false);
						PreferenceUtils.putBoolean(NoticeActivity.this,
								"openNotice", false);
						pushSwitch.setImageResource(R.drawable.entrust_close);
						alertSwitch.setImageResource(R.drawable.entrust_close);
						openSwitch.setImageResource(R.drawable.entrust_close);
						detailLayout.setVisibility(View.GONE);
					} else if (switchState == 0) {
						PreferenceUtils.putBoolean(NoticeActivity.this,
								"pushNotice", true);
						PreferenceUtils.putBoolean(NoticeActivity.this,
								"alertNotice", true);
						PreferenceUtils.putBoolean(NoticeActivity.this,
								"openNotice", true);
						pushSwitch.setImageResource(R.drawable.entrust_open);
						alertSwitch.setImageResource(R.drawable.entrust_open);
						openSwitch.setImageResource(R.drawable.entrust_open);
						detailLayout.setVisibility(View.VISIBLE);
					}
				} else if (switchType == 2) {
					if (switchState == 1) {
						PreferenceUtils.putBoolean(NoticeActivity.this,
								"alertNotice", false);
						alertSwitch.setImageResource(R.drawable.entrust_close);
					} else if (switchState == 0) {
						PreferenceUtils.putBoolean(NoticeActivity.this,
								"alertNotice", true);
						alertSwitch.setImageResource(R.drawable.entrust_open);
					}
					// The master follows the sub-switches. For example, with alert on and open
					// off, turning alert off leaves both off, so push is stored as false and the
					// details are hidden.
					syncPushSwitch();
				} else if (switchType == 3) {
					if (switchState == 1) {
						PreferenceUtils.putBoolean(NoticeActivity.this,
								"openNotice", false);
						openSwitch.setImageResource(R.drawable.entrust_close);
					} else if (switchState == 0) {
						PreferenceUtils.putBoolean(NoticeActivity.this,
								"openNotice", true);
						openSwitch.setImageResource(R.drawable.entrust_open);
					}
					syncPushSwitch();
				}
				break;
			}
		};
	};

	/**
	 * Derives the master flag from the two sub-flags: it is off only when both are off, otherwise
	 * on. It stores that flag together with the matching image and detail visibility.
	 */
	private void syncPushSwitch() {
		boolean isHintOnboolean = PreferenceUtils.getBoolean2(
				NoticeActivity.this, "alertNotice", false);
		boolean isAlarmOnBoolean = PreferenceUtils.getBoolean2(
				NoticeActivity.this, "openNotice", false);
		if (!isHintOnboolean && !isAlarmOnBoolean) {
			PreferenceUtils.putBoolean(NoticeActivity.this, "pushNotice", false);
			pushSwitch.setImageResource(R.drawable.entrust_close);
			detailLayout.setVisibility(View.GONE);
		} else {
			PreferenceUtils.putBoolean(NoticeActivity.this, "pushNotice", true);
			pushSwitch.setImageResource(R.drawable.entrust_open);
			detailLayout.setVisibility(View.VISIBLE);
		}

	}

	private void requestSwitchChange(int type, String noticetype) {
		// When offline, a tap shows a toast and changes nothing, so the stored flag stays as it
		// was.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.check_network));
		} else {
			postSwitchRequest(type, noticetype);
		}
	}

	/**
	 * 将开关状态传递给后台服务器
	 * 
	 * @param msgId
	 */
	private void postSwitchRequest(int msgId, String noticetype) {
		// Runs the request off the main thread. msgId carries NOTICE_ON or NOTICE_OFF, and
		// noticetype identifies the switch.
		new Thread() {
			@Override
			public void run() {
				String result = serverApi.updateNoticeSetting("65", deviceId, noticetype,
						msgId, Constants.CLIENT_TYPE);
				Log.e(Constants.TAG, "result----------" + result);
				if (!CommonUtils.isEmpty(result)) {
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel nameList = gson.fromJson(result, type);
					// The result code sits in the nested data object. Only 14, 15 and 9 are
					// forwarded. Any other code posts nothing, so the switches stay unchanged and
					// the user sees no message.
					int code = nameList.data.result_code;
					if (code == 14) {
						messageHandler.sendEmptyMessage(14);
					} else if (code == 15) {
						messageHandler.sendEmptyMessage(15);
					} else if (code == 9) {
						messageHandler.sendEmptyMessage(9);
					}
				} else {
					// An empty reply posts message 0, which shows the failure toast.
					messageHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}
}
