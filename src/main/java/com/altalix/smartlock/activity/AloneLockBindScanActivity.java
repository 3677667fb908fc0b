/*
 * Runs a screen that waits for a standalone lock to be bound over Bluetooth and then records the
 * binding on the server. On creation it reads the saved token and starts the scan animation. It
 * also starts BlueService, or asks for Bluetooth to be turned on, and arms a 30-second timeout
 * that offers a rescan if Constants.isLockFound is still false. Broadcasts from the Bluetooth side
 * drive the next step: a success state or a received bind result starts bindDevice on a worker
 * thread, which posts the server's result code to handler. The handler dismisses the loading
 * dialog and then opens the result page, shows a toast or logs out.
 */
package com.altalix.smartlock.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.MessageDialog;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.ClickUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.view.CircleImageView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 此类描述的是：单机版绑定扫描页面
 * 
 * 
 */
public class AloneLockBindScanActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Read once in onCreate and sent with every server bind request; it is null when no token is
	 * stored.
	 */
	private String userToken;
	private MessageDialog turnBtDialog;
	private MessageDialog rescanDialog;

	private TextView titleText;
	private ImageView backButton;
	private ImageView scanImage;
	private CircleImageView headImage;

	/** 扫描按钮的动画 */
	private Animation rotateAnimation;
	/**
	 * rescanning and resumed decide which timeout message may show the rescan dialog: message 1
	 * needs resumed, message 11 needs rescanning.
	 */
	private boolean rescanning;
	private boolean resumed;
	/**
	 * Set on the worker thread before each bind request, from the ActionConstants values when
	 * ClickUtils.isAvailable returns true, otherwise to empty strings.
	 */
	private String credentialA;
	private String credentialB;
	private String credentialC;

	/**
	 * One Timer serves the first scan timeout and every rescan timeout; once onDestroy cancels it,
	 * no further task can be scheduled on it.
	 */
	Timer scanTimer = new Timer();
	/** 扫描超时时间（秒） */
	int scanTimeoutSeconds = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alonelock_scan);
		setCurrentActivity(this);
		// Passing null as the default means a missing token reaches the server call as null.
		userToken = PreferenceUtils.getString2(this,
				Constants.KEY_TOKEN, null);

		initViews();
		resetAdminPwdFlags();
		registerBindReceiver();
		setupClickListeners();
	}

	/** 检查蓝牙状态并启动扫描服务，计时结束后处理扫描超时 */
	private void resetAdminPwdFlags() {
		// With Bluetooth off the service is not started, but the timeout below is still armed; its
		// task only prompts for a rescan if Bluetooth has been enabled by then.
		if (!bleManager.isBluetoothEnabled()) {
			showTurnOnBtDialog();
		} else {
			startService(new Intent(this, BlueService.class));
		}

		// The task runs on the Timer's own thread, so it reaches the UI only through handler
		// message 1; the delay is 30 * 1000 = 30000 ms.
		scanTimer.schedule(new TimerTask() {

			public void run() {
				if (!Constants.isLockFound) {
					stopBleService();
					if (bleManager.isBluetoothEnabled()) {
						handler.sendEmptyMessage(1);
					}
				}
			}
		}, scanTimeoutSeconds * 1000);
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(R.string.scan);

		backButton = (ImageView) findViewById(R.id.ivBack);

		scanImage = (ImageView) findViewById(R.id.ivScan);

		headImage = (com.altalix.smartlock.view.CircleImageView) findViewById(R.id.cIvHead);

		rotateAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_center);
		// The rotation starts 400 ms after setup, posted to the main thread; the linear
		// interpolator keeps the spin at a constant speed.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				LinearInterpolator lir = new LinearInterpolator();
				rotateAnimation.setInterpolator(lir);
				scanImage.startAnimation(rotateAnimation);
			}
		}, 400);
	}

	private void setupClickListeners() {
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so other ids fall through to
		// default.
		switch (v.getId()) {
		case R.id.ivBack:
			showGiveUpDialog();
			break;
		default:
			break;
		}
	}

	// 创建一个receiver接收绑定结果广播和蓝牙状态广播
	private void registerBindReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_BINDRESULT");
		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RECEIVEBINDRESULT");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// On API 33 and later the receiver must be registered as not exported, so broadcasts from
		// other apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(bindReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(bindReceiver, filter);
		}
	}

	// 定义会收广播
	BroadcastReceiver bindReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_BINDRESULT")) {
				// A missing state defaults to 0, which matches no branch and is ignored. State 1
				// binds on the server with Constants.bindType, -2 shows the code-error toast and
				// the failure page, and -1 shows the already-bound dialog.
				int state = intent.getIntExtra("state", 0);
				if (state == 1) {
					if (NetworkUtils.isNetworkAvailable(AloneLockBindScanActivity.this)) {
						bindDevice(Constants.aloneLockId, Constants.bindType);// 单机版锁上绑定成功，在服务器上绑定
					} else {
						CommonUtils.showToast(AloneLockBindScanActivity.this,
								getString(R.string.check_network));
					}

				} else if (state == -2) {
					// 绑定时，配电码错误
					CommonUtils.showToast(AloneLockBindScanActivity.this,
							getString(R.string.alone_codeerr));
					showResultPage(-1);
				} else if (state == -1) {// 锁上已经被绑定
					showBindedDialog();
				}
			} else if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RECEIVEBINDRESULT")) {
				// The flag is cleared before the server call; this path always binds with type
				// "2".
				Constants.waitingReceiveBindResult = false;
				if (NetworkUtils.isNetworkAvailable(AloneLockBindScanActivity.this)) {
					bindDevice(Constants.aloneLockId, "2");// 刷锁收到的绑定信息锁上绑定成功，在服务器上绑定
				} else {
					CommonUtils.showToast(AloneLockBindScanActivity.this,
							getString(R.string.check_network));
				}
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
			}
		}
	};

	/**
	 * Created without a Looper argument on the main thread, so the worker thread and timer tasks
	 * use it to reach the UI. Codes 0, 9 and 15 lead to the failure page (tag -1), 14 leads to tag
	 * 1, and 1 and 11 are the two scan timeouts.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 网络异常
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				showResultPage(-1);
				break;
			case 1:// 设备扫描超时提示
				if (resumed) {
					showRescanDialog();
				}
				break;
			case 2:// 已经绑定过门锁
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AloneLockBindScanActivity.this, "\u5df2\u88ab\u7ed1");
				break;
			case 9: // 用户未登录或无效
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				showResultPage(-1);
				logout();
				break;
			case 11:// 从新扫描时，扫描超时提示
				if (rescanning) {
					showRescanDialog();
				}
				break;
			case 14:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				showResultPage(1);
				break;
			case 15:// 绑定失败
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				showResultPage(-1);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 在服务器上，绑定单机版的锁
	 * 
	 * @param unbindflag
	 *            绑定标识
	 * @param unbindtype
	 *            绑定类型
	 */
	private void bindDevice(final String unbindflag, final String unbindtype) {
		// Shown on the UI thread before the worker starts; each handled result code that ends a
		// bind dismisses it.
		loadingDialog.show();
		new Thread() {

			@Override
			public void run() {
				if(ClickUtils.isAvailable(getBaseContext())){
					credentialA=ActionConstants.province;
					credentialB=ActionConstants.city;
					credentialC=ActionConstants.district;
				}else{
					credentialA="";
					credentialB="";
					credentialC="";
				}
				// A blocking network call, which is why it runs off the main thread; "57" is
				// passed through as given.
				String result = serverApi.bindRoleWithRegion(
						"57",
						userToken, unbindflag, unbindtype, Constants.CLIENT_TYPE,credentialA,credentialB,credentialC);
				Log.i(Constants.TAG, "result alonelockbind------------" + result);

				// An empty reply counts as a network failure (message 0). Result codes other than
				// 14, 15, 2 and 9 post nothing, so the loading dialog stays open.
				if (!CommonUtils.isEmpty(result)) {
					SimpleModel model = gson.fromJson(result,
							(Type) new TypeToken<SimpleModel>() {
							}.getRawType());
					int resultCode = model.data.result_code;
					if (resultCode == 14) {
						handler.sendEmptyMessage(14);
					} else if (resultCode == 15) {
						handler.sendEmptyMessage(15);// 绑定失败
					} else if (resultCode == 2) {
						handler.sendEmptyMessage(2);// 已经绑定过门锁
					} else if (resultCode == 15) {
						handler.sendEmptyMessage(15);
					} else if (resultCode == 9) {
						handler.sendEmptyMessage(9);// 用户未登录或无效
					}
				} else {
					handler.sendEmptyMessage(0);// 网络异常
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Together with onPause, this lets a first-scan timeout prompt only while the screen is
		// visible, and resets any rescan in progress.
		resumed = true;
		rescanning = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		rescanning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; cancelling the timer drops pending timeout
		// tasks so they cannot post after the screen is gone.
		unregisterReceiver(bindReceiver);
		scanTimer.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) opens the give-up dialog and is consumed;
		// repeats and other keys get the default handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showGiveUpDialog();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 展示绑定结果页面
	 * 
	 * @param myPageTag
	 *            作何类型的页面
	 */
	private void showResultPage(int myPageTag) {
		// Reuses the inherited launchIntent; finish() removes this page so going back from the
		// result does not return to the scan.
		launchIntent.setClass(this, AloneLockResultActivity.class);
		launchIntent.putExtra("myPageTag", myPageTag);
		startActivity(launchIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	/** 锁上已经被绑定提示对话框 */
	private void showBindedDialog() {
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setContent(getString(R.string.binded_dialog_content),
				getString(R.string.confirm));
		dialog.show();
		dialog.setOnConfirmListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Declining an already-bound lock sends command 0 to the lock, stops the animation
				// and clears waitingBindResult. It then broadcasts state 0 before closing.
				sendAloneLockCommand(0);
				rotateAnimation.cancel();
				Constants.waitingBindResult = false;
				Log.e("TAG", "111111111111111111111111111111111111");
				sendBroadcastWithState("com.altalix.smartlock.BLE_DOALONELOCK", 0);
				finish();
			}
		});
	}

	/** 确定是否重试（重新扫描单机版锁） */
	private void showRescanDialog() {
		// A new dialog is built only when none exists or the previous one is no longer showing, so
		// timeouts do not stack dialogs.
		if (rescanDialog != null) {
			if (!rescanDialog.isShowing()) {
				createRescanDialog();
			}
		} else {
			createRescanDialog();
		}
	}

	/** 创建对话框 */
	private void createRescanDialog() {
		rescanDialog = new MessageDialog(this);
		rescanDialog.show();
		rescanDialog.setContent(getString(R.string.rescanbt_title),
				getString(R.string.rescanbt_button));
		rescanDialog.setOnConfirmListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rescanDialog.dismiss();

				Intent intent = new Intent(AloneLockBindScanActivity.this,
						BlueService.class);
				startService(intent);

				// Clearing resumed stops a first-scan message 1 from reopening the dialog; setting
				// rescanning lets this task's message 11 through.
				resumed = false;
				rescanning = true;
				scanTimer.schedule(new TimerTask() {

					public void run() {
						if (!Constants.isLockFound) {
							stopBleService();
							if (bleManager.isBluetoothEnabled()) {
								handler.sendEmptyMessage(11);
							}
						}
					}
				}, scanTimeoutSeconds * 1000);
			}
		});
	}

	/** 确认放弃绑定对话框 */
	private void showGiveUpDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTexts(getString(R.string.giveup_bind_content),
				getString(R.string.giveup_bind_no),
				getString(R.string.giveup_bind_yes));
		dialog.setLeftClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setRightClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The right button confirms giving up and sends the same state-0 broadcast as the
				// already-bound path; the left button only dismisses.
				rotateAnimation.cancel();
				dialog.dismiss();
				Constants.waitingBindResult = false;
				Log.e("TAG", "2222222222222222222222222222222");
				sendBroadcastWithState("com.altalix.smartlock.BLE_DOALONELOCK", 0);
				finish();
			}
		});
	}

	private void showTurnOnBtDialog() {
		// Confirming only opens the Bluetooth settings. If Bluetooth is on when the first timeout
		// fires, the rescan dialog starts BlueService.
		turnBtDialog = new MessageDialog(this);
		turnBtDialog.show();
		turnBtDialog.setContent(getString(R.string.turnbt_title),
				getString(R.string.turnbt_button));
		turnBtDialog.setOnConfirmListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				turnBtDialog.dismiss();
				openBluetoothSettings();
			}
		});
	}

}
