/*
 * Shows a lock's unlock history from the server and pushes records read from the lock over
 * Bluetooth up to the server. onResume and the pull-to-refresh listener fetch history on a worker
 * thread, which posts message 200 to messageHandler to fill the ListView. The sync button, when
 * Bluetooth is connected, sends an encrypted history request and arms a 12-second timeout. The
 * lock's reply arrives as a broadcast: state 1 decodes the static rawRecords and uploads them, and
 * a server result of 14 then acknowledges the lock, clears the records and reloads. State 0
 * acknowledges and reloads straight away.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.LockHistoryAdapter;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.dialog.MessageDialog;
import com.altalix.smartlock.models.AloneHistoryModel;
import com.altalix.smartlock.models.LockHisListModel;
import com.altalix.smartlock.models.LockHisModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DateUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AloneLockHisActivity extends BaseActivity {

	private ImageView backView;
	private TextView nameView, titleView, syncButton;
	private LinearLayout historyLayout, emptyLayout;
	private ListView listView;
	private SwipyRefreshLayout refreshLayout;

	// 从别处传过来
	private String userId7, hisUrl, lockName, sessionKey;
	/**
	 * Shared static list of hex record strings that this class only reads and clears; parseRecords
	 * decodes it, and message 14 and onDestroy empty it.
	 */
	public static ArrayList<String> rawRecords = new ArrayList<String>();
	/**
	 * Rebuilt from rawRecords on each parse and cleared after the server confirms an upload
	 * (message 14).
	 */
	private ArrayList<AloneHistoryModel> historyModels = new ArrayList<AloneHistoryModel>();
	
	
	/**
	 * The page currently bound to the adapter; message 200 replaces it wholesale with the server's
	 * list.
	 */
	private ArrayList<LockHisListModel> listItems = new ArrayList<LockHisListModel>();
	private ArrayList<LockHisListModel> pendingItems = new ArrayList<LockHisListModel>();
	private ArrayList<String> stringItems = new ArrayList<String>();
	private LockHistoryAdapter adapter;
	private String currentDate;

	/**
	 * pageIndex goes back to 1 on a top pull or resume and is incremented on a bottom pull;
	 * refreshDirection is set to 1 or 2 to match.
	 */
	private int pageCount, pageIndex, loadMode, refreshDirection;
	/**
	 * When true, the back button returns RESULT_OK to the caller; onCreate starts it at false.
	 */
	private boolean dataChanged;
	private Map<Integer, ArrayList<LockHisListModel>> pageMap = new HashMap<Integer, ArrayList<LockHisListModel>>();

	/**
	 * One timer reused by every poll scheduled in resetAdminPwdFlags; it is cancelled only in
	 * onDestroy.
	 */
	Timer pollTimer = new Timer();
	/**
	 * onPause sets this back to true, so each return to the foreground reloads page 1 exactly
	 * once.
	 */
	Boolean reloadOnResume = true;
	int pollIntervalSeconds = 30;
	
	/**
	 * Cleared on each sync tap and set again by TimeoutTask after 12 s or by the
	 * getLockHistory_success broadcast.
	 */
	private Boolean syncReady = true;//同步按钮是否准备好

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alone_lock_his);
		// BleUtils.sendMessage and the toasts that use BaseActivity.currentInstance target this
		// screen through this field.
		currentInstance = this;
		setCurrentActivity(this);
		// Must run before initViews, which writes lockName into nameView.
		loadPrefs();
		initViews(); // initialise the user interface.
		setListeners();
		
		loadMode = 1;
		dataChanged = false;
		// The receiver registered here stays active until onDestroy unregisters it.
		registerReceivers(); // 注册广播
	}

	/**
	 * Sets waitingLockDetail, then starts BlueService or asks the user to enable Bluetooth. After
	 * pollIntervalSeconds (30 × 1000 = 30000 ms) a one-shot task stops the service if no BLE
	 * operation is busy. If Bluetooth is on, it also posts message 1.
	 */
	private void resetAdminPwdFlags() {
		Constants.waitingLockDetail = true;
		if (!bleManager.isBluetoothEnabled()) {
			showBluetoothDialog();
		} else {
			Intent it = new Intent(AloneLockHisActivity.this, BlueService.class);
			startService(it); // 启动蓝牙服务
		}
		pollTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!Constants.bleBusy) {
					stopBleService();
					if (bleManager.isBluetoothEnabled()) {
						messageHandler.sendEmptyMessage(1);
					}
				}
			}
		}, pollIntervalSeconds * 1000);
	}

	private MessageDialog turnOnBtDialog;
	/**
	 * Confirming dismisses the dialog before opening the system Bluetooth settings.
	 */
	private void showBluetoothDialog() {
		turnOnBtDialog = new MessageDialog(AloneLockHisActivity.this);
		turnOnBtDialog.show();
		turnOnBtDialog.setContent(getString(R.string.turnbt_title),
				getString(R.string.turnbt_button));
		turnOnBtDialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnOnBtDialog.dismiss();
				openBluetoothSettings();
			}
		});
	}
	
	private void initViews() {
		backView = (ImageView) findViewById(R.id.ivBack);
		historyLayout = (LinearLayout) findViewById(R.id.llhis);
		emptyLayout = (LinearLayout) findViewById(R.id.llnohis);
		nameView = (TextView) findViewById(R.id.tvName);
		titleView = (TextView) findViewById(R.id.tvTitle);
		syncButton = (TextView) findViewById(R.id.tvOffshelf);
		titleView.setText("开锁记录");
		nameView.setText(lockName);
		syncButton.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.exLvHis);
		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
	}

	private void loadPrefs() {
		userId7 = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		hisUrl = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		sessionKey = PreferenceUtils.getString2(this, Constants.pubKeyKey, null);
		Intent intent1 = getIntent();
		lockName = intent1.getStringExtra(Constants.EXTRA_LOCK_NAME);
	}

	private void setListeners() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataChanged == true) {
					AloneLockHisActivity.this.setResult(RESULT_OK);
				}
				AloneLockHisActivity.this.finish();
			}
		});

		syncButton.setOnClickListener(new View.OnClickListener() {//同步按钮事件监听
			public void onClick(View view) {
				// The flag blocks repeated taps while a request is in flight; the else branch only
				// shows a toast.
				if (syncReady) {
					if (Constants.bleConnected) {// 当前是否连接蓝牙，连接后为true
						syncReady = false;
						// A fresh Timer is needed each round because the previous one is cancelled
						// by TimeoutTask or the success broadcast, and a cancelled Timer cannot
						// schedule again.
						timeoutTimer = new Timer();//同步超时后syncReady恢复为true
						timeoutTask = new TimeoutTask( );
						timeoutTimer.schedule(timeoutTask, 12000);//超时倒计时定时器开启
						sendHistoryRequest();//开锁记录请求
						loadingDialog.show();
						loadingDialog.setMessage("同步数据中……");
					} else {
						CommonUtils.showToast(AloneLockHisActivity.this, "蓝牙未连接，请按门锁*9激活蓝牙");
						// Starts the Bluetooth service; once the ISCONNECT broadcast arrives,
						// bleReceiver sends the history request on its own.
						resetAdminPwdFlags();
					}
				} else {
					CommonUtils.showToast(AloneLockHisActivity.this, "点击过快，请稍后再点击");
				}
			}
		});

		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// currentDate is reset to today on every pull, so a bottom pull always computes
				// four days before today rather than stepping back cumulatively; pageIndex goes
				// 1→2→3 over successive bottom pulls.
				currentDate = TimeUtils.getCurrentDate(); // get today's date.
				if (direction == SwipyRefreshLayoutDirection.TOP) {
					refreshDirection = 1;
					pageIndex = 1;
					loadHistory(currentDate, pageIndex);
				} else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
					refreshDirection = 2;
					pageIndex++;
					currentDate = DateUtils.getDateBefore(currentDate, 4);
					loadHistory(currentDate, pageIndex);
				}
				// The spinner is stopped at once because loadHistory returns before its worker
				// thread finishes.
				refreshLayout.setRefreshing(false);
			}
		});
	}

	/**
	 * Clears every other waiting flag so that only waitingHistory is set when the lock's reply
	 * comes back, then sends the HEADER_HISTORY command encrypted with userId7 and sessionKey.
	 */
	private void sendHistoryRequest() {
		Constants.waitingHistory = true;
		Constants.waitingBindResult = false;
		Constants.waitingReceiveBindResult = false;
		Constants.waitingRename = false;
		Constants.waitingUnbind = false;
		Constants.waitingDeleteEmpower = false;
		Constants.waitingKeyEdit = false;
		Constants.waitingKeyDelete = false;
		Constants.waitingFingerprintCreate = false;
		Constants.waitingFingerprintDelete = false;
		Constants.waitingLockDetail = false;
		Constants.waitingVersion = false;
		Constants.waitingKeyList = false;
		Constants.waitingLockTime = false;
		Constants.waitingFingerprintList = false;
		Constants.upgrading = false;
		String getRecordCodeAScii = encryptCommand(Constants.HEADER_HISTORY, userId7, sessionKey);
		String getRecordCodeHEX = getRecordCodeAScii;
		BleUtils.sendMessage(getRecordCodeHEX, currentInstance, BlueService.bleConnection);// send the message
	}

	/**
	 * Sent only after the server confirms an upload (message 14) or when the lock reports no new
	 * records (state 0).
	 */
	private void sendHistoryAck() {
		// Acknowledgement frame: the code plus "00", padded with 'F' to 32 characters.
		String askString = Constants.aloneHisCode + "00";
		String askCodeAscii = StringUtils.padRight(askString, 32, "F");
		String askCodeHEX = askCodeAscii;
		BleUtils.sendMessage(askCodeHEX, currentInstance, BlueService.bleConnection);// send
																			// the
																			// message
	}

	private void registerReceivers() {
		// Listens for the lock's history reply, BLE connect and disconnect, and the server-side
		// success signal.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETALONELOCKHIS");
		intentFilter.addAction("com.altalix.smartlock.BLE_BLE_ISCONNECT");
		intentFilter.addAction("com.altalix.smartlock.BLE_BLE_DISCONNECT");
		intentFilter.addAction("com.altalix.smartlock.getLockHistory_success");
		
		
		registerReceiver(bleReceiver, intentFilter);
	}

	private void refreshHistory() {
		currentDate = TimeUtils.getCurrentDate();
		pageIndex = 1;
		loadHistory(currentDate, pageIndex);
	}

	/**
	 * Fetches history on a new thread and parses it with Gson into LockHisModel, storing
	 * pagecount. Result 14 posts the elist as message 200, and 15 or an empty response posts 0.
	 * Result 9 posts 9, which logs out.
	 */
	private void loadHistory(final String todayDate, final int pageIndex) {
		loadingDialog.setMessage(getString(R.string.download_data));
		new Thread() {
			public void run() {
				String LockHisResult = serverApi.fetchHistory(userId, hisUrl);
				Log.i(Constants.TAG, "hisResult------" + LockHisResult);
				if (!CommonUtils.isEmpty(LockHisResult)) {

					Type TT = new TypeToken<LockHisModel>() {
					}.getRawType();
					LockHisModel LockHisModel = (LockHisModel) gson.fromJson(
							LockHisResult, TT);
					// Any result code other than 14, 15 or 9 posts nothing, so no dialog dismissal
					// or toast follows.
					int resultCode = LockHisModel.data.result_code;
					pageCount = LockHisModel.data.pagecount;
					if (resultCode == 14) {// Load history
						ArrayList<LockHisListModel> elist = LockHisModel.data.elist;

						Message msg = new Message();
						msg.what = 200;
						msg.obj = elist;
						messageHandler.sendMessage(msg);

					} else if (resultCode == 15) {
						messageHandler.sendEmptyMessage(0); // load fail
					} else if (resultCode == 9) {
						messageHandler.sendEmptyMessage(9); // token重新登录
					}
				} else {
					messageHandler.sendEmptyMessage(0); // load fail
				}
			};
		}.start();
	}
	
	/**
	 * Sends the parsed JSON on a new thread and maps the server result code to the handler message
	 * of the same number (14, 15, 9), or 0 for an empty response.
	 */
	private void uploadHistory(final String commands) {//上传远程服务器
		loadingDialog.show();
		loadingDialog.setMessage(getString(R.string.upload_data));
		new Thread() {
			public void run() {
				String addResult = serverApi.uploadAloneLockHistory(userId, hisUrl, commands);
				Log.i("uploadAlonelockHis", addResult);
				if (!CommonUtils.isEmpty(addResult)) {//成功
					Type TT = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel SimpleModel = (SimpleModel) gson.fromJson(addResult, TT);
					int resultString = SimpleModel.data.result_code;
					if (resultString == 14) {// upload success
						messageHandler.sendEmptyMessage(14);
					} else if (resultString == 15) {// upload fail
						messageHandler.sendEmptyMessage(15);
					} else if (resultString == 9) {//token过期
						messageHandler.sendEmptyMessage(9);
					}
				} else {// fail
					messageHandler.sendEmptyMessage(0);
				}
			}
		}.start();

	}
	
	/**
	 * Decodes each raw record by fixed character positions: 6-8 type, 8-16 and 16-18 time parts,
	 * 18-20 number, 20-30 opener ID. Returns the JSON of all models parsed from rawRecords.
	 */
	private String parseRecords(){
		// Cleared first so repeated parses of the same rawRecords do not duplicate models.
		historyModels.clear();
		for (int i = 0; i < rawRecords.size(); i++) {
			// A record shorter than 30 characters or with non-hex fields throws and is skipped by
			// the empty catch, so it is left out of the upload and the reported count.
			try {
				String raw = rawRecords.get(i);
				String type = raw.substring(6, 8);
				String timeOld = raw.substring(8, 16);
				String timeNew = raw.substring(16,18);
				String number = raw.substring(18,20);
				String openIdOld = raw.substring(20,30);
				String openId = openIdOld;
				// Time fields are converted to decimal and joined as strings, the second as two
				// digits: "0000000A" and "05" give "10" + "05" = "1005".
				timeOld = String.valueOf(Integer.valueOf(timeOld,16));
				timeNew = StringUtils.padLeft(String.valueOf(Integer.valueOf(timeNew,16)), 2, "0");
				// Parsed as long because ten hex digits can exceed int: "FFFFFFFFFF" is
				// 1099511627775.
				openId = String.valueOf(Long.valueOf(openId,16));
				AloneHistoryModel model = new AloneHistoryModel();
				model.openUid = openId;
				model.type = type;
				model.time = timeOld+timeNew;
				model.number = number;
				historyModels.add(model);
				Log.e("TAG", "类型:" + type+ "   时间："+ timeOld+timeNew+"    编号:"+ number +"    蓝牙ID:" + openId);
			} catch (Exception e) {
			}
		}
		// With no decodable records Gson yields "[]", which is non-empty, so an upload still
		// happens.
		String commands = gson.toJson(historyModels);
		return commands;
	}
	
	BroadcastReceiver bleReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			// The request goes out one second after the connect broadcast, on a Handler bound to
			// the main thread.
			if (intent.getAction().equals("com.altalix.smartlock.BLE_BLE_ISCONNECT")) {
				new Handler().postDelayed(new Runnable() {// 延迟1秒发送记录请求
							public void run() {
								sendHistoryRequest();
							}
						}, 1000);
			}else if (intent.getAction().equals("com.altalix.smartlock.BLE_BLE_DISCONNECT")) {
				CommonUtils.showToast(AloneLockHisActivity.this, "蓝牙断开连接");
			}
			// Handled independently of the other actions: it re-enables the sync button and stops
			// the pending timeout.
			if (intent.getAction().equals("com.altalix.smartlock.getLockHistory_success")) {
				syncReady = true;
				timeoutTimer.cancel();
			}
			if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETALONELOCKHIS")) { // 蓝牙指令action
				// Cleared before branching on state, so a later reply is not treated as a history
				// response.
				Constants.waitingHistory = false;
				int state = intent.getIntExtra("state", 0);
				// State 1 means records are pending; the acknowledgement to the lock is held back
				// until the server answers 14.
				if (state == 1) {
					Log.e("AloneLockHisActivity", "state == 1");
					
					String tempUploadZip = parseRecords();
					Log.e("TAG", "=-------------单机锁历史记录--------"+tempUploadZip);
					boolean network = NetworkUtils
							.isNetworkAvailable(BaseActivity.currentInstance);
					if (network) {
						if (!CommonUtils.isEmpty(tempUploadZip)) {
							uploadHistory(tempUploadZip);
						} 
					} else {
						CommonUtils.showToast(BaseActivity.currentInstance,
								getString(R.string.check_network));
					}
				}else if (state == 0) {
					Log.e("AloneLockHisActivity", "state == 0");
					CommonUtils.showToast(AloneLockHisActivity.this, "同步成功，没有新数据");
					sendHistoryAck();
					refreshHistory();
				}
			}
		}
	};
	 /**
	  * Timeout pair rebuilt on every sync tap; the field initialiser keeps timeoutTimer non-null
	  * for the success broadcast and onDestroy.
	  */
	 TimerTask timeoutTask;//判断同步按钮是否可点定时器
	 Timer timeoutTimer = new Timer();
    /**
     * Runs on the Timer's own thread; cancelling its timer ends that thread after this run.
     */
    class TimeoutTask extends TimerTask {
        @Override
        public void run() {
        	syncReady = true;
        	timeoutTimer.cancel();
        }
    }
	
	/**
	 * Receives results from the worker threads on the main thread: 0/15 failure, 9 re-login, 14
	 * upload confirmed, 200 history list.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 显示加载数据结果
			case 15:
				if (loadingDialog .isShowing()) {
					loadingDialog .dismiss();
				}
				CommonUtils.showToast(BaseActivity.currentInstance,
						getString(R.string.operate_fail));
				break;
			case 9:
				if (loadingDialog .isShowing()) {// token过期，重新登录
					loadingDialog .dismiss();
				}
				CommonUtils.showToast(BaseActivity.currentInstance,
						getString(R.string.token_relogin));
				logout();
				break;
			case 14:
				if (loadingDialog .isShowing()) {
					loadingDialog .dismiss();
				}
				sendHistoryAck();
				Constants.historyUploaded = true;// 上传历史成功
				// The count is read before historyModels is cleared below, so it reports the
				// records just uploaded.
				CommonUtils.showToast(AloneLockHisActivity.this, "同步成功，本次同步"+historyModels.size()+"条数据");
				if (rawRecords != null) {
					rawRecords.clear();
				}
				if (historyModels != null) {
					historyModels.clear();
				}
				refreshHistory();
				break;
			case 200:
				if (loadingDialog .isShowing()) {
					loadingDialog .dismiss();
				}
				// msg.obj is the elist posted by loadHistory; a new adapter is built each time
				// rather than updating the old one.
				listItems = (ArrayList<LockHisListModel>) msg.obj;
				adapter = new LockHistoryAdapter(AloneLockHisActivity.this,
						listItems);
				listView.setAdapter(adapter);
				if (listItems.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
					historyLayout.setVisibility(View.GONE);
				} else {
					emptyLayout.setVisibility(View.GONE);
					historyLayout.setVisibility(View.VISIBLE);
				}

				break;
			}
		}
	};

	/**
	 * Clears the static rawRecords so records do not carry over to a later instance, then
	 * unregisters the receiver and cancels both timers.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(rawRecords != null){
			rawRecords.clear();
		}
		unregisterReceiver(bleReceiver);// 注销蓝牙广播接收器
		pollTimer.cancel();
		timeoutTimer.cancel();
	}

	@Override
	public void onResume() {// 页面获得焦点时
		super.onResume();
		if (reloadOnResume == true) {
			currentDate = TimeUtils.getCurrentDate();
			refreshDirection = 1;
			pageIndex = 1;
			loadHistory(currentDate, pageIndex);
			reloadOnResume = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		reloadOnResume = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (loadingDialog .isShowing()) {
			loadingDialog .dismiss();
		}
	}

}
