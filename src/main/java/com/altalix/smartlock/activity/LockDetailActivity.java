/*
 * Shows one lock's detail screen. It reads the user and lock ids from preferences and the rest
 * from the caller's intent extras, loads the lock's stored device row, and on each resume redraws
 * the labels and visible sections from that row and the page type. Server calls for fetch, rename
 * and unbind run on background threads and report only through integer codes sent to the handler,
 * which updates views, logs out or finishes. Opening the key, code or permission screens marks the
 * matching "new" flag as seen in the device store. Once all three flags are seen, leaving returns
 * RESULT_OK so the caller can refresh.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.InputDialog;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.HexUtils;
import com.altalix.smartlock.models.ConvenientLockModel;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.models.LockDetailEqModel;
import com.altalix.smartlock.models.LockDetailModel;
import com.altalix.smartlock.models.SimpleModel;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;

public class LockDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView newBtText, // 新的蓝牙钥匙标签
			newCmdText, // 新的指令钥匙标签
			newRightText; // 新的授权标签
	private ImageView backView, moreView, batteryIcon, editImg, convenientIcon, lockIcon;
	private RelativeLayout titleBar;
	private TextView titleText, controlNameText, lockNameText, batteryText;
	private LinearLayout renameLayout, historyLayout, btLayout, cmdLayout, rightLayout, unbindLayout, boxLayout, batteryLayout;
	/**
	 * savedLockTag is read from the same preference key as userId, so the own-lock test in
	 * resetAdminPwdFlags compares the passed owner tag with the user id.
	 */
	private String userId, savedLockTag,
			extraLockTag, // 从上一个页面传递的锁tag，用来判断当前登陆者与锁拥有者之间的关系
			lockId, // 锁设备id
			lockName, // 锁设备名称
			pageType; // 页面类型
	/**
	 * Click handlers act only on 0 (online) and 1 (offline), so any other value makes the key,
	 * code, permission and more buttons do nothing.
	 */
	private int onlineState, // 设备在线状态，0为在线
			convenientState; // 便利开启方式

	/**
	 * onCreate replaces this instance with the stored row, and the click and save paths re-read it
	 * before each flag change; it becomes null when the lock has no stored row.
	 */
	private GetDevListModel devModel = new GetDevListModel(); // 数据库中设备信息

	// 重命名对话框
	private InputDialog renameDialog;
	// 解绑对话框
	private ConfirmDialog unbindDialog;

	// 开启锁便利方式对话框
	private ConfirmDialog convenientDialog;
	/**
	 * Set when a rename succeeds or when the last of the three "new" flags is marked seen; back
	 * navigation then returns RESULT_OK.
	 */
	private boolean needRefreshFlag = false;
	// 页面是否处于前台
	public static boolean isForeground=false;
	// ------------弹出框------------------
	PopupWindow popupWindow;
	View popupView;
	LinearLayout unbindPopLayout, modifyPwdLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock2_detail);
		setCurrentActivity(this);

		// The lock id comes from preferences rather than the intent; onDestroy empties that key
		// again.
		userId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		savedLockTag = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		lockId = PreferenceUtils.getString2(this, Constants.KEY_EID, null); // 锁设备的id

		// 从上一个页面传递过来的数据
		pageType = getIntent().getStringExtra(Constants.EXTRA_IS_ADMIN);
		extraLockTag = getIntent().getStringExtra(Constants.EXTRA_OWNER);
		// A missing extra counts as offline (1), so navigation stays blocked until a successful
		// fetch writes eonline here.
		onlineState = getIntent().getIntExtra(Constants.EXTRA_ONLINE, 1);
		convenientState = getIntent().getIntExtra(Constants.EXTRA_MANUAL_OPEN_LOCK, Constants.CONVENIENT_CLOSE);

		// This can be null when no local record exists. resetAdminPwdFlags checks for null
		// before showing or clearing the "new" labels.
		devModel = deviceDao.getDevice(lockId);

		// Views must be bound before listeners are attached and before onResume starts drawing
		// into them.
		bindViews();
		setClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set true here and false in onPause.
		isForeground=true;
		// 刷新便利开启方式、标题、可见区域和新标签
		resetAdminPwdFlags();

		// 需要刷新时重新获取锁详情
		if (!CommonUtils.isEmpty(pageType) && pageType.equals(Constants.ROLE_ADMIN)
				&& Constants.needRefreshLockDetail) {
			// The shared flag is cleared before the network check, so a refresh requested while
			// offline is dropped and not retried on the next resume.
			Constants.needRefreshLockDetail = false;
			if (!NetworkUtils.isNetworkAvailable(this))
				CommonUtils.showToast(this,
						getString(R.string.check_network));
			else
				fetchLockDetail();
		}
		
		// Page tracking opened here is closed by onPageEnd in onPause.
		MobclickAgent.onPageStart("锁详情页面"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
		MobclickAgent.onPageEnd("锁详情页面"); // 保证 onPageEnd 在onPause 之前调用
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the stored lock id when the screen is destroyed; onCreate takes the id from this
		// key, not from the intent.
		PreferenceUtils.putString(this, Constants.KEY_EID, "");
	}

	/**
	 * resetAdminPwdFlags 刷新便利开启方式、标题、可见区域和新标签
	 */
	private void resetAdminPwdFlags() {

		// 便利开启方式状态
		if (convenientState == Constants.CONVENIENT_OPEN) { // 若为开启状态
			// Only the two known states change the icon; any other value leaves the icon from the
			// layout.
			convenientIcon.setImageResource(R.drawable.convenient_open);
		} else if (convenientState == Constants.CONVENIENT_CLOSE) {
			convenientIcon.setImageResource(R.drawable.convenient_close);
		}

		if (!CommonUtils.isEmpty(pageType)) {
			if (pageType.equals(Constants.ROLE_ADMIN)) { // 他人的锁或者自己的锁
				titleText.setText(R.string.lock_detail);

				// A flag value of 1 shows the label; -1 (seen) or any other value hides it.
				if (devModel != null) {
					// 新的蓝牙钥匙
					if (devModel.new_btkey == 1)
						newBtText.setVisibility(View.VISIBLE);
					else
						newBtText.setVisibility(View.GONE);

					// 新的指令码
					if (devModel.new_cmdkey == 1)
						newCmdText.setVisibility(View.VISIBLE);
					else
						newCmdText.setVisibility(View.GONE);

					// 新的授权标签
					if (devModel.new_empower == 1)
						newRightText.setVisibility(View.VISIBLE);
					else
						newRightText.setVisibility(View.GONE);
				}

				if (!CommonUtils.isEmpty(extraLockTag)) {
					// On the user's own lock the permission row is shown along with history, key
					// and code rows.
					if (extraLockTag.equals(savedLockTag)) { // 若是用户自己的锁
						// On the user's own lock the unbind row is hidden and all other sections show.
						setSectionVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
					} else { // 若为其他用户的锁
						// The permission row is hidden for another user's lock, so its pending
						// flag is marked seen on entry instead of when the row is clicked.
						setSectionVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE);
						// 当新授权标签为true时，进入后将它置为false
						if (devModel != null && devModel.new_empower == 1) {
							devModel.new_empower = -1; // -1表示有新的授权，但是用户查看过，为false
							deviceDao.updateDevice(devModel);
						}
					}
				}
			} else if (pageType.equals(Constants.ROLE_BTKEY)) { // 只有蓝牙
				titleText.setText(R.string.lock_bt);
				// Bluetooth-only page: only the unbind row stays visible, and applyBtMode strips
				// the remaining admin controls.
				setSectionVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
				applyBtMode();
			}
		}
	}

	/**
	 * applyBtMode
	 * 
	 * @Description: 蓝牙模式下的页面操作
	 */
	private void applyBtMode() {
		// Hides the more button, disables rename, and hides the box and battery rows; the icon
		// gets fixed pixel margins of 20 above and 40 below.
		moreView.setVisibility(View.GONE);
		renameLayout.setEnabled(false);
		editImg.setVisibility(View.GONE);
		
		boxLayout.setVisibility(View.GONE);
		batteryLayout.setVisibility(View.GONE);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 20, 0, 40);
		lockIcon.setLayoutParams(layoutParams);
		lockIcon.setImageResource(R.drawable.lock_detail2);
	}

	private void bindViews() {
		titleBar = (RelativeLayout) findViewById(R.id.rlBar);
		// Made transparent so the page background shows through the title bar.
		titleBar.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		titleText = (TextView) findViewById(R.id.tvTitle);
		backView = (ImageView) findViewById(R.id.ivBack);
		moreView = (ImageView) findViewById(R.id.ivMore);
		moreView.setVisibility(View.VISIBLE);
		renameLayout = (LinearLayout) findViewById(R.id.llRename);
		controlNameText = (TextView) findViewById(R.id.tvControlName);
		batteryIcon = (ImageView) findViewById(R.id.ivBattery);
		batteryText = (TextView) findViewById(R.id.tvBattery);

		lockNameText = (TextView) findViewById(R.id.tvLockName);
		newBtText = (TextView) findViewById(R.id.tvNewBt);
		newCmdText = (TextView) findViewById(R.id.tvNewCmd);
		newRightText = (TextView) findViewById(R.id.tvNewRight);
		historyLayout = (LinearLayout) findViewById(R.id.llHis);
		editImg = (ImageView) findViewById(R.id.ivEditImg);
		btLayout = (LinearLayout) findViewById(R.id.llBt);
		cmdLayout = (LinearLayout) findViewById(R.id.llCmd);
		rightLayout = (LinearLayout) findViewById(R.id.llRight);
		unbindLayout = (LinearLayout) findViewById(R.id.llUnbind);
		convenientIcon = (ImageView) findViewById(R.id.ivConvenient);
		boxLayout = (LinearLayout) findViewById(R.id.llBox);
		batteryLayout = (LinearLayout) findViewById(R.id.llBattery);
		lockIcon = (ImageView) findViewById(R.id.ivIcon);
	}

	/**
	 * @description 显示更多操作：解绑锁、修改管理员密码
	 */
	private void showMorePopup() {
		// A new popup and view are inflated on every call, so the fields always refer to the
		// latest popup.
		popupView = LayoutInflater.from(this).inflate(
				R.layout.layout_pop_lockdetail, null);
		popupWindow = new PopupWindow(popupView,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// 设置背景，点击外边才会消失
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 如果不设置 setOutsideTouchable(true) 则点击外边不能消失
		popupWindow.setOutsideTouchable(true);

		// 判断是否处于显示状态
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(moreView);
		}

		// 监听触屏事件
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 触屏也消失
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		// 实例化布局
		unbindPopLayout = (LinearLayout) popupView
				.findViewById(R.id.llUnBindPop);
		// Both popup rows are routed to this activity's onClick, where their ids select the unbind
		// and modify-password cases.
		unbindPopLayout.setOnClickListener(this);
		modifyPwdLayout = (LinearLayout) popupView
				.findViewById(R.id.llModifyPwd);
		modifyPwdLayout.setOnClickListener(this);
	}

	private void setClickListeners() {
		moreView.setOnClickListener(this);
		backView.setOnClickListener(this);
		renameLayout.setOnClickListener(this); // 重命名
		historyLayout.setOnClickListener(this); // 历史记录
		btLayout.setOnClickListener(this); // 蓝牙钥匙
		cmdLayout.setOnClickListener(this); // 指令码
		rightLayout.setOnClickListener(this); // 授权管理
		unbindLayout.setOnClickListener(this); // 解绑锁
		convenientIcon.setOnClickListener(this); // 便利开启方式
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llRight: // 授权管理页面
			// Permissions can only be opened while online; offline shows a toast.
			if (onlineState == 0) {
				// 是否需要输入管理员密码
				boolean isEnterPwd = needsAdminPassword();
				// When the stored row asks for it (or no row exists), the user is sent to the
				// admin password check first, carrying the page tag so that screen knows where to
				// continue.
				if (isEnterPwd) { // 跳转到输入管理员密码页面
					launchIntent.setClass(LockDetailActivity.this,
							CheckAdminActivity.class);
				} else {
					launchIntent.setClass(LockDetailActivity.this,
							EmpowerMangerActivity.class);
				}

				// 清除新授权标签
				devModel = deviceDao.getDevice(lockId);
				if (devModel != null && devModel.new_empower == 1) {
					devModel.new_empower = -1;
					deviceDao.updateDevice(devModel);
					// Example: btkey -1, cmdkey -1 and empower 1 become all -1 after this click,
					// which sets needRefreshFlag. If cmdkey were 0 (never new), the flag stays
					// unset.
					if (devModel.new_cmdkey == -1 && devModel.new_btkey == -1)
						needRefreshFlag = true;
				}

				newRightText.setVisibility(View.GONE);
				launchIntent.putExtra("myPageTag", "myEmpowerPage");
				startActivity(launchIntent);
			} else if (onlineState == 1) {
				// 离线状态下不能跳转到授权
				CommonUtils.showToast(
						LockDetailActivity.this,
						getString(R.string.lock_offline));
			}
			break;
		case R.id.llCmd: // 指令码页面
			if (onlineState == 0) {
				boolean isEnterPwd = needsAdminPassword(); // 是否需要输入管理员密码
				if (isEnterPwd) { // 跳转到输入管理员密码页面
					launchIntent.setClass(LockDetailActivity.this,
							CheckAdminActivity.class);
				} else {
					launchIntent.setClass(LockDetailActivity.this,
							CMDKeyActivity.class);
				}

				// 清除新指令码标签
				devModel = deviceDao.getDevice(lockId);
				// Same marking rule as the permission row: 1 becomes -1, and the refresh flag is
				// set only when the other two are already -1.
				if (devModel != null && devModel.new_cmdkey == 1) {
					devModel.new_cmdkey = -1;
					deviceDao.updateDevice(devModel);
					if (devModel.new_btkey == -1 && devModel.new_empower == -1)
						needRefreshFlag = true;
				}

				launchIntent.putExtra("myPageTag", "myCmdPage");
				startActivity(launchIntent);
				newCmdText.setVisibility(View.GONE);
			} else if (onlineState == 1) {
				// 离线状态下不能跳转
				CommonUtils.showToast(
						LockDetailActivity.this,
						getString(R.string.lock_offline));
			}
			break;
		case R.id.llRename: // 重命名
			showRenameDialog();
			break;
		case R.id.llHis: // 历史记录
			launchIntent.setClass(LockDetailActivity.this,
					LockHisActivity.class);
			launchIntent.putExtra(Constants.EXTRA_LOCK_NAME, lockName);
			startActivity(launchIntent);
			break;
		case R.id.ivConvenient: // 开启锁方式
			// Each tap flips between the two states and stores the new one in the device row and
			// in the per-user convenience table.
			if (convenientState == Constants.CONVENIENT_OPEN) { // 若之前为开启状态
				convenientIcon.setImageResource(R.drawable.convenient_close);
				convenientState = Constants.CONVENIENT_CLOSE;
				saveConvenientState(convenientState);
			} else if (convenientState == Constants.CONVENIENT_CLOSE) {
				convenientIcon.setImageResource(R.drawable.convenient_open);
				convenientState = Constants.CONVENIENT_OPEN;
				saveConvenientState(convenientState);

				// The reminder is keyed by lock id, so choosing "don't remind" affects only this
				// lock.
				if (!PreferenceUtils.getBoolean2(
						LockDetailActivity.this, lockId + "convenientNotRemain",
						false))
					showConvenientDialog();
			}
			break;
		case R.id.llUnbind: // 解绑锁定
			showUnbindDialog(); // 显示解绑对话框
			break;
		case R.id.llBt: // 蓝牙钥匙
			if (onlineState == 0) {
				boolean isEnterPwd = needsAdminPassword(); // 是否需要输入管理员密码
				if (isEnterPwd) { // 跳转到输入管理员密码页面
					launchIntent.setClass(LockDetailActivity.this,
							CheckAdminActivity.class);
				} else {
					launchIntent
							.setClass(LockDetailActivity.this, BTKeyActivity.class);
				}
				// 清除新蓝牙钥匙标签
				devModel = deviceDao.getDevice(lockId);
				if (devModel != null && devModel.new_btkey == 1) {
					devModel.new_btkey = -1;
					deviceDao.updateDevice(devModel);
					if (devModel.new_cmdkey == -1 && devModel.new_empower == -1)
						needRefreshFlag = true;
				}
				launchIntent.putExtra("myPageTag", "myBtPage");
				startActivity(launchIntent);
				newBtText.setVisibility(View.GONE);
			} else if (onlineState == 1) {
				// 离线状态下不能跳转
				CommonUtils.showToast(
						LockDetailActivity.this,
						getString(R.string.lock_offline));
			}
			break;
		case R.id.llUnBindPop: // 解绑锁
			// This row lives inside the popup, so popupWindow has been created by the time this
			// runs.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			boolean isEnterPwd = needsAdminPassword(); // 是否需要输入管理员密码
			if (isEnterPwd) { // 跳转到输入管理员密码页面
				launchIntent.setClass(LockDetailActivity.this,
						CheckAdminActivity.class);
				launchIntent.putExtra("myPageTag", "unBindLock");
				// Request code 1 is matched in onActivityResult, which opens the unbind
				// confirmation only when the password check returns RESULT_OK.
				startActivityForResult(launchIntent, 1);
			} else {
				showUnbindDialog(); // 显示解绑锁对话框
			}
			break;
		case R.id.llModifyPwd: // 修改管理员密码
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			// Modifying the admin password always goes through the password check, whatever the
			// stored row says.
			launchIntent.setClass(LockDetailActivity.this, CheckAdminActivity.class);
			launchIntent.putExtra("myPageTag", "adminmodify");
			startActivity(launchIntent);
			break;
		case R.id.ivBack: // 返回
			// RESULT_OK is returned only after a rename or once all three "new" flags are seen;
			// otherwise the caller gets the default result.
			if (needRefreshFlag)
				setResult(RESULT_OK);
			finish();
			break;
		case R.id.ivMore: // 显示更多操作
			// The more popup opens only online, so unbinding or changing the password from it
			// needs the lock online.
			if (onlineState == 0)
				showMorePopup();
			else if (onlineState == 1)
				CommonUtils.showToast(this,
						getString(R.string.lock_offline));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			showUnbindDialog();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 reacts only to the first key-down, not to auto-repeats while the key is
		// held.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (needRefreshFlag)
				setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 锁详情
	private void fetchLockDetail() {
		// The loading dialog is shown on the UI thread, and the request runs on a worker; each
		// handler case that handles a result dismisses the dialog.
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				String lockResponse = serverApi.getLockDetail("6",
						userId, lockId, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "lockRsult-------" + lockResponse);
				if (!CommonUtils.isEmpty(lockResponse)) {
					// The model is not generic, so the raw class is enough for Gson.
					Type lockType = new TypeToken<LockDetailModel>() {
					}.getRawType();
					LockDetailModel lockModel = gson.fromJson(lockResponse,
							lockType);
					int resultCode = lockModel.data.result_code;

					// Result codes map to handler messages: 14 success with the equipment object,
					// 15 database error, 9 token expired, 20 device deleted.
					if (resultCode == 14) { // 查询成功
						Message message = new Message();
						message.what = 14;
						message.obj = lockModel.data.equipment;
						handler.sendMessage(message);
					} else if (resultCode == 15) { // 数据库查询错误
						handler.sendEmptyMessage(15);
					} else if (resultCode == 9) { // token过期
						handler.sendEmptyMessage(9);
					} else if (resultCode == 20) // 设备已被删除
						handler.sendEmptyMessage(20);
				} else {
					// An empty response is reported as code 0, which the handler treats like a
					// server error.
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	// 修改锁的名称
	private void renameLock(final String newName) {
		// The new name was already stored in lockName by the dialog; the handler shows that field
		// when the rename succeeds.
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				String lockResponse = serverApi.modifyLockName("7",
						lockId, userId, newName, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "-----renameResult--" + lockResponse);
				if (!CommonUtils.isEmpty(lockResponse)) {
					Type lockType = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel lockModel = gson.fromJson(lockResponse,
							lockType);
					int resultCode = lockModel.data.result_code;

					if (resultCode == 14) { // 修改成功
						// The success message is posted before the local row is renamed, so the
						// screen updates without waiting for the database write.
						handler.sendEmptyMessage(120);
						// 更新数据库
						GetDevListModel devModel = deviceDao.getDevice(lockId);
						if (devModel != null) {
							devModel.ename = newName;
							deviceDao.updateDevice(devModel);
						}
					} else if (resultCode == 15) // 数据库查询错误
						handler.sendEmptyMessage(15);
					else if (resultCode == 9) // token过期
						handler.sendEmptyMessage(9);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	// 解绑锁
	private void unbindLock() {
		// No loading dialog is shown here; the handler's isShowing checks make its dismiss calls
		// harmless.
		new Thread() {
			@Override
			public void run() {

				String unbindResponse = serverApi
						.unbindLock(userId, lockId);
				Log.i(Constants.TAG, "result unbind lock------" + unbindResponse);
				if (!CommonUtils.isEmpty(unbindResponse)) {
					Type unbindType = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel unbindModel = gson.fromJson(unbindResponse,
							unbindType);
					int resultCode = unbindModel.data.result_code;
					if (resultCode == 14) { // 解绑成功
						// The lock's row is deleted on the worker before code 121 is posted; the
						// handler then clears the lock's records on the main thread and finishes.
						deviceDao.deleteLock(lockId);
						handler.sendEmptyMessage(121);
					} else if (resultCode == 15) // 数据查询错误
						handler.sendEmptyMessage(15);
					else if (resultCode == 9) // token过期
						handler.sendEmptyMessage(9);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/** Whether the lock's stored row asks for the admin password; a lock with no row asks. */
	private boolean needsAdminPassword() {
		// A missing row counts as requiring the password.
		GetDevListModel storedDevice = deviceDao.getDevice(lockId);
		return storedDevice == null || storedDevice.isInputAdminpwd;
	}

	/**
	 * saveConvenientState 保存便利开启方式到数据库
	 * 
	 * @param convenientState
	 */
	private void saveConvenientState(int convenientState) {
		// 将开启方式保存到数据库
		devModel = deviceDao.getDevice(lockId);
		if (devModel != null) {
			devModel.manualopenlock = convenientState;
			deviceDao.updateDevice(devModel);
		}
		// The BLE manager's in-memory list is reloaded after the row update so it sees the new
		// opening mode.
		bleManager.lockList = getDevices();

		// The convenience table is keyed by both lock id and user id, so each user keeps their own
		// setting for a shared lock.
		ConvenientLockModel convenientModel = deviceDao.queryConvenientLock(lockId,
				userId);
		if (convenientModel != null) {
			// A matching row with an empty eid is left unchanged, and no new row is inserted.
			if (CommonUtils.isEmpty(convenientModel.eid))
				return;
			convenientModel.manualopenlock = convenientState;
			deviceDao.updateConvenientLock(convenientModel);
		} else {
			// First toggle for this lock and user: a new row is inserted.
			ConvenientLockModel convenientLockModel = new ConvenientLockModel();
			convenientLockModel.eid = lockId;
			convenientLockModel.uid = userId;
			convenientLockModel.manualopenlock = convenientState;
			deviceDao.insertConvenientLock(convenientLockModel);
		}
	}

	/**
	 * showConvenientDialog显示便利开启方式对话框
	 */
	private void showConvenientDialog() {
		// The left button is "don't remind again"; the right button only closes the dialog.
		convenientDialog = new ConfirmDialog(this);
		convenientDialog.setTexts(getString(R.string.convenient_content),
				getString(R.string.donot_remain), getString(R.string.confirm));
		convenientDialog.showTitle(getString(R.string.convenient_title));

		// 不再提醒
		convenientDialog.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				convenientDialog.dismiss();
				// Checked in onClick before the dialog is shown again for this lock.
				PreferenceUtils.putBoolean(LockDetailActivity.this,
						lockId + "convenientNotRemain", true);
			}
		});

		// 确定
		convenientDialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				convenientDialog.dismiss();
			}
		});
	}

	/**
	 * showUnbindDialog 解绑锁定确认对话框
	 */
	private void showUnbindDialog() {
		// The right (confirm) button starts the server unbind; the left (cancel) button only
		// dismisses.
		unbindDialog = new ConfirmDialog(this);
		unbindDialog.setTexts(getString(R.string.unbind_lock_dialogcontent),
				getString(R.string.cancel), getString(R.string.confirm));
		unbindDialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unbindDialog.dismiss();
				unbindLock();
			}
		});
		unbindDialog.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unbindDialog.dismiss();
			}
		});
	}

	// 重命名对话框
	private void showRenameDialog() {
		// Buttons are passed as save then cancel, so the left listener saves and the right
		// listener cancels.
		renameDialog = new InputDialog(this);
		renameDialog.show(getString(R.string.rename),
				getString(R.string.save), getString(R.string.cancel));
		// 取消
		renameDialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renameDialog.dismiss();
			}
		});
		// 保存
		renameDialog.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 若没有连接网络
				if (!NetworkUtils.isNetworkAvailable(LockDetailActivity.this))
					CommonUtils.showToast(
							LockDetailActivity.this,
							getString(R.string.check_network));
				else {
					// lockName is assigned before validation; the history page and the rename
					// success message also read this field.
					lockName = renameDialog.getInputText();
					// 若没有输入名字
					if (TextUtils.isEmpty(lockName))
						CommonUtils.showToast(
								LockDetailActivity.this,
								getString(R.string.input_null));
					else {
						// 长度限制
						String lockName_hex = HexUtils.stringToHex(lockName);
						Log.e(Constants.TAG, "lockName_hex---------"
								+ lockName_hex + "," + lockName_hex.length());
						// Names whose hex form is longer than 30 characters are refused, and the
						// dialog stays open for editing.
						if (lockName_hex.length() > 30) {
							CommonUtils
									.showToast(LockDetailActivity.this,
											getString(R.string.name_longer));
						} else {
							renameDialog.dismiss();
							renameLock(lockName);
						}
					}
				}
			}
		});
	}

	/**
	 * setSectionVisibility 设置部分可见性
	 * 
	 * @param bindOrUnbind
	 * @param historyOrUnbind
	 * @param bt
	 * @param cmd
	 * @param right
	 */
	private void setSectionVisibility(int bindOrUnbind, int historyOrUnbind,
			int bt, int cmd, int right) {
		// Parameters apply in order to the unbind, history, Bluetooth key, command code and
		// permission rows, whatever their names say.
		unbindLayout.setVisibility(bindOrUnbind);
		historyLayout.setVisibility(historyOrUnbind);
		btLayout.setVisibility(bt);
		cmdLayout.setVisibility(cmd);
		rightLayout.setVisibility(right);
	}

	/**
	 * updateBatteryIcon 更新电量icon
	 * 
	 * @param batteryNum
	 */
	private void updateBatteryIcon(int batteryNum) {
		// Buckets are upper-inclusive: 45 shows battery_60 and 80 shows battery_80. Negative
		// values and values above 100 fall to battery_100.
		if (batteryNum > 80 && batteryNum <= 100)
			batteryIcon.setImageResource(R.drawable.battery_100);
		else if (batteryNum > 60 && batteryNum <= 80)
			batteryIcon.setImageResource(R.drawable.battery_80);
		else if (batteryNum > 40 && batteryNum <= 60)
			batteryIcon.setImageResource(R.drawable.battery_60);
		else if (batteryNum > 20 && batteryNum <= 40)
			batteryIcon.setImageResource(R.drawable.battery_40);
		else if (batteryNum >= 0 && batteryNum <= 20)
			batteryIcon.setImageResource(R.drawable.battery_20);
		else
			batteryIcon.setImageResource(R.drawable.battery_100);
	}

	/**
	 * showBatteryLevel 显示电量百分百
	 * 
	 * @param batteryNum
	 * @param criticalNum
	 *            临界值
	 */
	private void showBatteryLevel(int batteryNum, int criticalNum) {
		// The text turns red at or below the threshold. For example, with the threshold of 5 used
		// by the handler, 5% is red and 6% keeps its color.
		batteryText.setText(batteryNum + "%");
		if (batteryNum <= criticalNum) {
			batteryText.setTextColor(getResources().getColor(R.color.red));
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages posted by the
	 * worker threads are handled there and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 14: // 操作成功
				if (loadingDialog.isShowing())
				loadingDialog.dismiss();
				LockDetailEqModel lockModel = (LockDetailEqModel) msg.obj;

				// The fetched equipment fills the control name, the lock name and the battery
				// views.
				controlNameText.setText(lockModel.myboxename);
				lockName = lockModel.ename;
				lockNameText.setText(lockName);
				
				// The server's online state replaces the intent value and gates later clicks.
				onlineState = lockModel.eonline;

				int batteryLevel = lockModel.electricity;
				updateBatteryIcon(batteryLevel);
				showBatteryLevel(batteryLevel, 5);
				
				break;
			// Empty responses and server errors show the same failure toast.
			case 0: // 请求无返回
			case 15: // 服务器内部错误
				if(loadingDialog.isShowing())
				loadingDialog.dismiss();
				CommonUtils.showToast(LockDetailActivity.this, getString(R.string.operate_fail));
				break;
			case 9: // token过期
				if(loadingDialog.isShowing())
				loadingDialog.dismiss();
				CommonUtils.showToast(LockDetailActivity.this, getString(R.string.token_relogin));
				// An expired token ends the session after the toast.
				logout();
				break;
			case 20: // 设备已被删除
				if(loadingDialog.isShowing())
				loadingDialog.dismiss();
				CommonUtils.showToast(LockDetailActivity.this, getString(R.string.dev_been_deleted));
				// A lock deleted on the server returns RESULT_OK so the caller can drop it from
				// its list.
				setResult(RESULT_OK);
				finish();
				break;
			case 120: // 重命名成功
				if(loadingDialog.isShowing())
				loadingDialog.dismiss();
				lockNameText.setText(lockName);
				// A successful rename also makes back navigation return RESULT_OK.
				needRefreshFlag = true;
				break;
			case 121: // 解绑成功
				if(loadingDialog.isShowing())
				loadingDialog.dismiss();
				deviceDao.clearLockRecords(lockId);
				setResult(RESULT_OK);
				finish();
				break;
			// Code 122 only closes the loading dialog.
			case 122:
				if(loadingDialog.isShowing())
				loadingDialog.dismiss();
				break;
			}
		};
	};
}
