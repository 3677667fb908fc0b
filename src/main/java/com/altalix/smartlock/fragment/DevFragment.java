/*
 * Shows the signed-in user's bound boxes and locks from a local database and refreshes them from
 * the server. A refresh calls dataStore.getDevList on a worker thread. saveDevices then rewrites
 * the database while carrying over each lock's new_* flags, and the thread posts a result code to
 * handler2, which dismisses the appPrefs progress and redraws the list on the main thread.
 * Whichever trigger starts a refresh sets refreshMode first, and onDevicesLoaded reads it to
 * choose how to redraw. Bluetooth state broadcasts start or stop BlueService, and item taps fill
 * static Constants fields before opening the detail screen for that device type.
 */
package com.altalix.smartlock.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.DevListAdapter;
import com.altalix.smartlock.activity.AloneLockBindScanActivity;
import com.altalix.smartlock.activity.AloneLockDetailActivity;
import com.altalix.smartlock.activity.Bind2ReceiveLockSetAdminActivity;
import com.altalix.smartlock.activity.Bind2SelectTypeActivity;
import com.altalix.smartlock.activity.BoxDetailActivity;
import com.altalix.smartlock.activity.LockDetailActivity;
import com.altalix.smartlock.activity.NBLockDetailActivity;
import com.altalix.smartlock.activity.SelectLockTypeActivity;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.callback.NoOpCallback;
import com.altalix.smartlock.dialog.ConfirmDialog2;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DateUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.models.ConvenientLockModel;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.models.GetDevModel;
import com.altalix.smartlock.models.RecLockModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DevFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Shared through getInstance; created on the first call and reused afterwards.
	 */
	public static DevFragment instance;
	private View rootView;
	private Button addButton;
	private View deviceListContainer; //设备列表显示
	private View emptyView; //没有设备显示
	private ListView deviceListView;
	private ListView nbDeviceListView;
	private SwipyRefreshLayout refreshLayout;

	private TextView titleView;
	private TextView refreshTextView;
	private ImageView backButton;
	private ImageView addIcon; //添加设备

	/**
	 * Backs the adapter; item click and long-click handlers index it by list position, so it must
	 * match what the adapter shows.
	 */
	private ArrayList<GetDevListModel> deviceList = new ArrayList<GetDevListModel>();
	private String lastRefreshTime = "";

	private String userId;
	private String accountName;
	private DevListAdapter deviceAdapter;
	private BluetoothAdapter bluetoothAdapter;
	private ConfirmDialog2 confirmDialog;
	/**
	 * 0 while the device list is shown, 1 while the empty view is shown; set only by
	 * showDeviceList and showEmptyView.
	 */
	private int viewState;

	private String pageTag;
	/**
	 * Records what started the current refresh, read later by onDevicesLoaded: 1 for broadcasts,
	 * buttons, page tags and activity results, 2 for pull-to-refresh, 4 for the automatic interval
	 * check.
	 */
	private int refreshMode;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean resumed = false;

	AnimationDrawable bluetoothAnimation = new AnimationDrawable();
	Boolean firstResume = true;

	/**
	 * 唤醒锁
	 */
	PowerManager.WakeLock wakeLock;

	public static DevFragment getInstance() {
		// Not created until the first call, so every caller after that gets the same fragment.
		if(instance == null) {
			instance = new DevFragment();
		}
		return instance;
	}

	@Override
	@Deprecated
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dev, container, false);
		// userId is read before handleStartup because loadDevices and refreshDevices do nothing
		// useful with a null or empty id.
		userId = PreferenceUtils.getString2(getActivity(), Constants.KEY_USER_ID, null);
		accountName = PreferenceUtils.getString2(getActivity(), Constants.KEY_USER_NAME, null);

		bindViews();
		// handleStartup runs before aloneEmpowerDist is read from the intent below, so it sees
		// whatever value the static field held before this creation.
		handleStartup();
		setListeners();

		pageTag = getActivity().getIntent().getStringExtra("myPageTag");
		Constants.aloneEmpowerDist = getActivity().getIntent().getBooleanExtra("ALONEEMPOWERDISTAG", false);

		handlePageTag();
		registerRefreshReceiver();

		// When the screen was opened for alone-lock empowering, the BLE service is not started
		// here.
		if(!Constants.aloneEmpowerDist) {
			bleManager.lockList = loadDevices();
			if(bleManager.lockList != null && bleManager.lockList.size() > 0) {
				startBleService();
			}
		}
		acquireWakeLock();
		return rootView;
	}

	private void bindViews() {
		titleView = (TextView) rootView.findViewById(R.id.tvTitle);
		backButton = (ImageView) rootView.findViewById(R.id.ivBack);
		backButton.setVisibility(View.GONE);
		addIcon  = (ImageView) rootView.findViewById(R.id.ivAdd);
		refreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipyrefreshlayout);
		refreshTextView = (TextView) rootView.findViewById(R.id.tvRefreshDev);
		addButton = (Button) rootView.findViewById(R.id.btnAdd);
		deviceListContainer = rootView.findViewById(R.id.viewDevList);
		emptyView = rootView.findViewById(R.id.viewBindNull);
		deviceListView = (ListView) rootView.findViewById(R.id.lvDevice);
		nbDeviceListView = (ListView) rootView.findViewById(R.id.lvNBDevice);

		addIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Each refresh builds a new DevListAdapter, so this must be called after every new adapter is
	 * created, or its buttons lose their handlers.
	 */
	private void setAdapterCallbacks() {
		deviceAdapter.onRecAdminListener = new NoOpCallback() {
			@Override
			public void onComplete() {
				super.onComplete();
				openReceiveLockAdmin();
			}
		};
		// The adapter passes eid, devtype and machineid as Objects; devtype is parsed from its
		// string form, so a non-numeric value throws NumberFormatException.
		deviceAdapter.onRecListener = new NoOpCallback() {
			@Override
			public void onProgress(Object arg1, Object arg2, Object arg3) {
				super.onProgress(arg1, arg2, arg3);
				receiveLock((String) arg1, Integer.parseInt(arg2.toString()), (String) arg3);
			}
		};
		deviceAdapter.onQrListener = new NoOpCallback() {
			@Override
			public void onSuccess(Object arg1) {
				super.onSuccess(arg1);
				sendBroadcastAction((String) arg1);
			}
		};
	}


	private void setListeners() {
		addButton.setOnClickListener(this);
		refreshTextView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		addIcon.setOnClickListener(this);

		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// Only a pull from the top refreshes; for other directions just the spinner is
				// cleared.
				if(direction == SwipyRefreshLayoutDirection.TOP) {
					refreshMode = 2;
					refreshDevices(userId);
					// The refresh time is saved when the refresh starts, before the server
					// answers; checkRefreshInterval reads this value back.
					lastRefreshTime = TimeUtils.getCurrentTime();
					PreferenceUtils.putString(getActivity(), "lastRefreshTime", lastRefreshTime);
				}
				// The spinner is stopped at once because the appPrefs progress shown by
				// refreshDevices takes its place.
				refreshLayout.setRefreshing(false);
			}
		});

		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only devices with fstatus STATUS_UNREAD can be opened; invited or effecting ones
				// just show a toast, and any other status does nothing.
				if(deviceList.get(position).fstatus == Constants.STATUS_UNREAD) {
					Constants.lockSelected = true;
					final String owner = deviceList.get(position).owner;
					final int eonline = deviceList.get(position).eonline;
					final String isadmin = deviceList.get(position).isadmin;
					final String eid = deviceList.get(position).eid;
					int manualopenlock = deviceList.get(position).manualopenlock;

					final int standalone = deviceList.get(position).standalone;
					final String pubkey = deviceList.get(position).pubkey;

					PreferenceUtils.putString(getActivity(), Constants.KEY_EID, eid);
					// etype 1 opens the box screen and etype 2 a lock screen; for locks,
					// standalone selects smart (0), alone (1 or 2) or NB (3).
					if (deviceList.get(position).etype == 1) { //盒子 list中盒子etype是1，锁etype是2
						intent.setClass(getActivity(), BoxDetailActivity.class);
						startActivityForResult(intent, 3);
					} else if (deviceList.get(position).etype == 2) {
						PreferenceUtils.putInt(getActivity(), Constants.standAloneKey, standalone);
						// Clears new_list for the opened lock and saves it, so the database holds
						// the change before the detail screen starts.
						deviceList.get(position).new_list = -1;
						deviceDb.updateDevice(deviceList.get(position));

						if(standalone == 0) { //智能锁
							Constants.needRefreshLockDetail = true;
							intent.setClass(getActivity(), LockDetailActivity.class);
							intent.putExtra(Constants.EXTRA_OWNER, owner);
							intent.putExtra(Constants.EXTRA_IS_ADMIN, isadmin);
							intent.putExtra(Constants.EXTRA_ONLINE, eonline);
							intent.putExtra(Constants.EXTRA_MANUAL_OPEN_LOCK, manualopenlock);
							startActivityForResult(intent, 3);

						} else if(standalone == 1 || standalone == 2) { //独立锁
							Log.e("TAG", "999999999999999999999999999999");
							sendStateBroadcast("com.altalix.smartlock.BLE_DOALONELOCK", 0);

							// The stored pubkey is decrypted and its first 16 characters are saved
							// for the alone-lock screen; if decryption fails an empty string is
							// saved.
							if(!CommonUtils.isEmpty(pubkey)) {
								String key = decryptKey(pubkey);
								PreferenceUtils.putString(getActivity(), Constants.pubKeyKey, key);
							}

							// The alone-lock detail screen takes its code, timeout, address and
							// lock type from these static Constants fields, so all of them are set
							// before startActivityForResult.
							Constants.aloneLockCode = deviceList.get(position).qrcode;
							Constants.aloneLockSetting = true;
							Constants.lockSelected = true;

							intent.setClass(getActivity(), AloneLockDetailActivity.class);

							Constants.currentTime = deviceList.get(position).timeout;
							Constants.addressDetail = deviceList.get(position).district;
							Constants.addressProvince = deviceList.get(position).province;
							Constants.addressCity = deviceList.get(position).city;
							Constants.lockType = standalone;

							startActivityForResult(intent, 3);
						} else if(standalone == 3) { //NB锁
							// eid must be a decimal integer here or Integer.parseInt throws.
							Constants.nbLockId = Integer.parseInt(eid);
							PreferenceUtils.putString(getActivity(), Constants.KEY_DEVICE_ID, deviceList.get(position).enumber);
							intent.setClass(getActivity(), NBLockDetailActivity.class);
							startActivityForResult(intent, 3);
						}
					}
				}
				else if(deviceList.get(position).fstatus == Constants.FSTATUS_INVITED ||
						deviceList.get(position).fstatus == Constants.FSTATUS_EFFECTING) {
					CommonUtils.showToast(getActivity(), getString(R.string.effectiving_notoperate));	//生效中的设备，不可操作。
				}
			}
		});

		deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press opens the delete prompt only for locks in the invited state;
				// returning true consumes the press for every row.
				if (deviceList.get(position).etype == 2 &&
						deviceList.get(position).fstatus == Constants.FSTATUS_INVITED) {
					showDeleteDialog(position);//删除确认提示
				}
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The interval check may start a network refresh; loadDevices(false) then redraws from the
		// database at once without touching Bluetooth.
		checkRefreshInterval();
		resumed = true;
		loadDevices(false);
		if(firstResume) {
			firstResume = false;
			Log.e("TAG", "自动刷新页面");
		}
	}

	/**
	 * Rebuilds the list from the database for userId and shows the empty view when nothing is
	 * stored; with connect set, it also asks to enable Bluetooth if BLE is supported. An empty
	 * userId leaves the screen unchanged.
	 */
	private void loadDevices(boolean connect) {
		if(!CommonUtils.isEmpty(userId)) {
			deviceList = deviceDb.queryDevices(userId);
			if(deviceList != null && deviceList.size() > 0) {
				showDeviceList();
				deviceAdapter = new DevListAdapter(getActivity(), deviceList);
				setAdapterCallbacks();
				deviceListView.setAdapter(deviceAdapter);

				deviceAdapter.notifyDataSetChanged();

				if(connect) {
					if(checkBleSupport()) {
						if (!bleManager.isBluetoothEnabled()) {
							bleManager.enableBluetooth();
						}
					}
				}
			} else {
				showEmptyView();
			}
		}
	}

	/**
	 * Returns false and shows a toast when the device has no BLE feature or no adapter; on success
	 * it caches the adapter in bluetoothAdapter.
	 */
	private boolean checkBleSupport() {
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			return false;
		}
		final BluetoothManager bluetoothManager =
				(BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Must be paired with the unregisterReceiver call in onDestroy; registering twice on the same
	 * activity without unregistering would deliver each broadcast twice.
	 */
	public void registerRefreshReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altalix.smarlock.device_refresh_broadcast");
		filter.addAction("com.altalix.smarlock.JPUSH_DEVICE_RECEIVEMSG");
		filter.addAction("com.altalix.smarlock.JPUSH_MAKEREDPOINT_SHOW");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		getActivity().registerReceiver(refreshReceiver, filter);
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();

			// Both a pushed device message and an explicit refresh broadcast trigger a mode-1
			// refresh, but only while the network is available.
			if(intentName.equals("com.altalix.smarlock.JPUSH_DEVICE_RECEIVEMSG") || intentName.equals("com.altalix.smarlock.device_refresh_broadcast")){
				refreshMode = 1;
				if(!NetworkUtils.isNetworkAvailable(getActivity())){
					CommonUtils.showToast(getActivity(), getString(R.string.check_network));
				} else {
					refreshDevices(userId);
				}
			}

			if (intentName.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
				onBluetoothStateChanged(blueState);
			}

		}
	};

	/**
	 * Turning Bluetooth off stops BlueService. Turning it on restarts the service with a fresh
	 * lock list, and while the list is visible it also starts the blinking icon animation.
	 */
	private void onBluetoothStateChanged(int state) {
		switch (state) {
			case BluetoothAdapter.STATE_OFF:
				Log.d(Constants.TAG, "----------STATE_OFF 手机蓝牙关闭");
				CommonUtils.showToast(getActivity(), "手机蓝牙已关闭");
				stopBlueService();
				break;
			case BluetoothAdapter.STATE_ON:
				Log.d(Constants.TAG, "-----------STATE_ON 手机蓝牙开启");
				CommonUtils.showToast(getActivity(), "手机蓝牙已开启");
				// Frames are added on each STATE_ON while the list is shown, then the animation
				// starts if it is not already running.
				if ( viewState == 0) {
					setupBluetoothAnimation();
					if (bluetoothAnimation != null && !bluetoothAnimation.isRunning()) {
						bluetoothAnimation.start();
					}
				}

				bleManager.lockList = loadDevices();
				if (bleManager.lockList != null ) {
					startBleService();
				}
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				Log.d(Constants.TAG, "------------STATE_TURNING_ON 手机蓝牙正在开启");
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				Log.d(Constants.TAG, "-----------STATE_TURNING_OFF 手机蓝牙正在关闭");
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//取消注册
		getActivity().unregisterReceiver(refreshReceiver);
		releaseWakeLock();
	}

	@Override
	public void onPause() {
		super.onPause();
		Constants.aloneEmpowerDist = false;
		resumed = false;
		// Resetting these lets the next onResume behave as a first resume and clears the
		// empowering flag for later screens.
		firstResume = true;
	}

	/**
	 * 检查是否需要自动刷新
	 */
	private void checkRefreshInterval() {
		String now = TimeUtils.getCurrentTime();
		lastRefreshTime = PreferenceUtils.getString2(getActivity(), "lastRefreshTime", null);
		// A refresh is started when the first element of the time difference from the last saved
		// refresh is 1 or more.
		int[] interval = DateUtils.getTimeDiff(lastRefreshTime, now);

		if(interval[0] >= 1) {
			refreshMode = 4;
			refreshDevices(userId);
		}
	}

	private void handleStartup() {
		// In empowering mode, scanning and BlueService are stopped; otherwise the stored list is
		// shown and Bluetooth is requested.
		if(Constants.aloneEmpowerDist) {
			bleManager.stopScan();
			Intent myService = new Intent(getActivity(), BlueService.class);
			getActivity().stopService(myService);
		} else {
			loadDevices(true);
		}

		// getJpushNoRefresh is set when a push or main-page refresh could not run offline; it is
		// checked here and cleared in onDevicesLoaded after a mode 1 or 4 refresh succeeds.
		if(PreferenceUtils.getBoolean2(getActivity(), "getJpushNoRefresh", false)){
			refreshMode = 1;
			if(!NetworkUtils.isNetworkAvailable(getActivity())){
				CommonUtils.showToast(getActivity(), getString(R.string.check_network));
			} else {
				refreshDevices(userId);
			}

		}
	}

	/**
	 * 通过qrCode调用Activity新建绑定
	 */
	public void sendBroadcastAction(String qrCode) {
		Constants.waitingBindResult = true;
		Log.e("TAG", "000000000000000000000000000000000000");
		sendStateBroadcast("com.altalix.smartlock.BLE_DOALONELOCK", 0);
		Constants.aloneLockSetting = false;
		// Drops the first 2 and the last 6 characters, so the code must have at least 8
		// characters; for a 12-character code this keeps the 4 characters at indexes 2 to 5.
		Constants.aloneLockId = qrCode.substring(2, qrCode.length() - 6);
		// aesLockKey is derived from the id just cut out, so aloneLockId must be set first.
		Constants.aesLockKey = StringUtils.deriveKey(Constants.aloneLockId);
		Log.e("TAG", "第三个地方被设置值");
		Log.e(Constants.TAG, "AESLOCKKEY---------------");

		intent.setClass(getActivity(), AloneLockBindScanActivity.class);
		intent.putExtra("myPageTag", -1);
		startActivity(intent);
	}

	public void openReceiveLockAdmin() {
		intent.setClass(getActivity(), Bind2ReceiveLockSetAdminActivity.class);
		// Request code 5 is handled in onActivityResult, which refreshes when the result is 2.
		startActivityForResult(intent, 5);
	}

	public void startBleService() {
		// The service is only started while Bluetooth is on; the STATE_ON branch of the receiver
		// starts it later otherwise.
		if(bleManager.isBluetoothEnabled()) {
			Intent myService = new Intent(getActivity(), BlueService.class);
			getActivity().startService(myService);
		}
	}

	private void acquireWakeLock() {
		// The null check keeps a second call from creating another lock; releaseWakeLock nulls the
		// field so a later call can take a new one.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
			// PARTIAL_WAKE_LOCK keeps the CPU running with the screen off; ON_AFTER_RELEASE only
			// matters for screen locks.
			wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK,this.getClass().getCanonicalName());
			if (null != wakeLock) {
				Log.e(Constants.TAG, "call acquireWakeLock");
				wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (null != wakeLock) {
			Log.e(Constants.TAG, "call releaseWakeLock");
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnAdd:
				CommonUtils.openActivity(SelectLockTypeActivity.class, true);
				break;
			case R.id.tvRefreshDev:
				refreshMode = 1;
				if(!NetworkUtils.isNetworkAvailable(getActivity())) {
					CommonUtils.showToast(getActivity(), getString(R.string.check_network));
				} else {
					refreshDevices(userId);
				}
				break;
			case R.id.ivAdd:
				CommonUtils.openActivity(Bind2SelectTypeActivity.class, true);
				break;
		}
	}

	/**
	 * 缓存设备 和本地数据库绑定状态锁的已持有蓝牙密钥，指令密钥比较
	 */
	private void saveDevices(ArrayList<GetDevListModel> devList) {
		// The old rows are read before deleteDevices wipes the table, because their new_* flags
		// and unread lock ids are needed to build the new rows.
		ArrayList<GetDevListModel> dbDevList = deviceDb.queryDevices(userId);
		deviceDb.deleteDevices();

		if (dbDevList != null) {
			for (int i = 0; i < dbDevList.size(); i++) {
				// Locks that were openable (STATUS_UNREAD) before this refresh are collected in
				// lockIds; syncAdminLocks later uses this to find newly gained admin locks.
				if (dbDevList.get(i).etype == 2 && dbDevList.get(i).fstatus == Constants.STATUS_UNREAD) {
					lockIds.add(dbDevList.get(i).eid);
				}

				for (int j = 0; j < devList.size(); j++) {
					// Matching is by eid. For example, an old lock row with eid 7 and new_btkey 0
					// passes new_btkey 0 to the fresh server entry with eid 7.
					if (dbDevList.get(i).etype == 2 && devList.get(j).eid.equals(dbDevList.get(i).eid)) {
						devList.get(j).new_list = dbDevList.get(i).new_list;
						devList.get(j).new_btkey = dbDevList.get(i).new_btkey;
						devList.get(j).new_cmdkey = dbDevList.get(i).new_cmdkey;
						devList.get(j).new_empower = dbDevList.get(i).new_empower;
						devList.get(j).new_finger = dbDevList.get(i).new_finger;
					}
				}
			}

			for (int i = 0; i < devList.size(); i++) {
				devList.get(i).uid = userId;

				if (devList.get(i).etype == 2) {

					String eid = devList.get(i).eid;
					ConvenientLockModel convenientLockModel = deviceDb.queryConvenientLock(eid, userId);

					// manualopenlock comes from the separately stored convenient-lock setting, or
					// CONVENIENT_CLOSE when none is stored for this eid and user.
					if (convenientLockModel != null) {
						devList.get(i).manualopenlock = convenientLockModel.manualopenlock;

					} else {
						devList.get(i).manualopenlock = Constants.CONVENIENT_CLOSE;
					}
				}

				deviceDb.insertDevice(devList.get(i));
			}
		} else {
			// With no earlier rows, every lock starts with all five new_* flags set to 1.
			for (int i = 0; i < devList.size(); i++) {
				devList.get(i).uid = userId;

				if (devList.get(i).etype == 2) {
					devList.get(i).new_list = 1; //初始化
					devList.get(i).new_btkey = 1;
					devList.get(i).new_cmdkey = 1;
					devList.get(i).new_empower = 1;
					devList.get(i).new_finger= 1;

					String eid = devList.get(i).eid;
					ConvenientLockModel convenientLockModel = deviceDb.queryConvenientLock(eid, userId);

					if (convenientLockModel != null) {
						devList.get(i).manualopenlock = convenientLockModel.manualopenlock;
					} else {
						devList.get(i).manualopenlock = Constants.CONVENIENT_CLOSE;
					}
				}

				deviceDb.insertDevice(devList.get(i));
			}
		}
	}

	/**
	 * Filled by saveDevices on the refresh thread before message 120 is posted, then read by
	 * handler2 on the main thread.
	 */
	ArrayList<String> lockIds = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 120:
					if(appPrefs.isShowing()) {
						appPrefs.dismiss();
					}
					deviceList = null;
					// msg.obj is the server list, which may be null when the server returned no
					// elist; onDevicesLoaded then does nothing.
					deviceList = (ArrayList<GetDevListModel>)msg.obj;
					onDevicesLoaded(lockIds, deviceList);

					break;
				case 121:
					if(appPrefs.isShowing()) {
						appPrefs.dismiss();
					}
					CommonUtils.showToast(getActivity(), getString(R.string.refresh_ok_nobind));
					break;
				case 15:
					if(appPrefs.isShowing()) {
						appPrefs.dismiss();
					}
					CommonUtils.showToast(getActivity(), getString(R.string.operate_fail));
					break;
				case 128: //删除设备
					if(appPrefs.isShowing()) {
						appPrefs.dismiss();
					}

					CommonUtils.showToast(getActivity(), getString(R.string.del_ok));
					// After a delete, the stored list is reloaded through the same path as
					// startup.
					handleStartup();
					break;
				case 134:
					if(appPrefs.isShowing()) {
						appPrefs.dismiss();
					}
					refreshMode = 1;
					// A received lock causes a full mode-1 refresh so the new lock shows up.
					refreshDevices(userId);
					break;
				case 135:
					if(appPrefs.isShowing()) {
						appPrefs.dismiss();
					}

					CommonUtils.showToast(getActivity(), getString(R.string.operate_fail));
					break;
				case 0: //操作失败
					if(appPrefs.isShowing()) {
						appPrefs.dismiss();
					}
					CommonUtils.showToast(getActivity(), getString(R.string.operate_fail));
					break;

				case 9:
					if(appPrefs.isShowing()) {
						appPrefs.dismiss();
					}
					CommonUtils.showToast(getActivity(), getString(R.string.token_relogin));
					// Code 9 from the server is shown as a token expiry message and the user is
					// logged out.
					logout();
					break;
			}
		};
	};

	/**
	 * Runs on the main thread after a successful fetch. It flags admin locks, starts BlueService,
	 * and redraws according to refreshMode; an empty list shows a toast and switches to the empty
	 * view only if the list was visible.
	 */
	private void onDevicesLoaded(ArrayList<String> lockIds, ArrayList<GetDevListModel> deviceList) {
		if(deviceList != null) {
			syncAdminLocks(lockIds, deviceList);

			if(deviceList.size() > 0) {
				startBleService();
				bleManager.lockList = deviceDb.getDevices(userId, 2);
				// Mode 2 reloads from the database, so the adapter shows the saved rows with their
				// carried-over flags; modes 1 and 4 show the server list as received.
				if(refreshMode == 2) { //刷新
					CommonUtils.showToast(getActivity(), getString(R.string.refresh_ok));

					// The parameter shadows the field, so both are assigned to keep item clicks in
					// step with the new adapter.
					deviceList = this.deviceList = deviceDb.queryDevices(userId);
					deviceAdapter = new DevListAdapter(getActivity(), deviceList);
					setAdapterCallbacks();
					deviceListView.setAdapter(deviceAdapter);
					deviceAdapter.notifyDataSetChanged();
					deviceDb.queryDevices(userId);
				} else if(refreshMode == 1 || refreshMode == 4) {
					if(PreferenceUtils.getBoolean2(getActivity(), "getJpushNoRefresh", false)){
						PreferenceUtils.putBoolean(getActivity(), "getJpushNoRefresh", false);
					}
					if(deviceListContainer.getVisibility() == View.GONE) {
						showDeviceList();
					}
					deviceAdapter = new DevListAdapter(getActivity(), deviceList);
					setAdapterCallbacks();
					deviceListView.setAdapter(deviceAdapter);

					deviceAdapter.notifyDataSetChanged();
					deviceDb.queryDevices(userId);
				}
			} else if(deviceList.size() == 0){ //没有绑定任何设备
				CommonUtils.showToast(getActivity(), getString(R.string.refresh_ok_nobind));
				if(viewState == 0) //列表展示的时候又刷新空设备的情况
					showEmptyView();
			}
		}
	}

	/**
	 * Admin locks are etype 2 with isadmin equal to ROLE_ADMIN. If lockIds is empty every admin
	 * lock is reset to new_* flags of 1; otherwise only those missing from lockIds are. For
	 * example, with lockIds {7} and admin locks 7 and 9, only 9 is reset.
	 */
	private void syncAdminLocks(ArrayList<String> lockIds,
								ArrayList<GetDevListModel> deviceList) {
		ArrayList<GetDevListModel> adminList = new ArrayList<>();
		for (int m = 0; m < deviceList.size(); m++) {
			if(deviceList.get(m).etype == 2 && deviceList.get(m).isadmin.equals(Constants.ROLE_ADMIN)) {
				adminList.add(deviceList.get(m));
			}
		}

		if(lockIds.size() == 0) {
			if(adminList.size() == 0) {
				return;
			}
			for (int j = 0; j < adminList.size(); j++) {
				GetDevListModel model = adminList.get(j);
				model.new_list = 1;
				model.new_btkey = 1;
				model.new_cmdkey = 1;
				model.new_empower = 1;
				model.new_finger = 1;
				deviceDb.updateDevice(model);
			}

		} else {
			for (int n = 0; n < lockIds.size(); n++) {
				Log.e(Constants.TAG, "----------------------------n1--" + lockIds.get(n));
			}

			for (int k = 0; k < adminList.size(); k++) {
				GetDevListModel model = adminList.get(k);
				Log.e(Constants.TAG, "----------------------------n1 eid--" + model.eid);
				if(!lockIds.contains(model.eid)) {
					model.new_list = 1;
					model.new_btkey = 1;
					model.new_cmdkey = 1;
					model.new_empower = 1;
					model.new_finger = 1;
					deviceDb.updateDevice(model);
				}
			}
		}
	}

	private void refreshDevices(final String userId) {
		// The progress is shown before the thread starts and is dismissed by whichever handler2
		// case the thread posts.
		appPrefs.show();

		new Thread() {
			public void run() {
				String deviceResult = dataStore.getDevList(userId);
				Log.i(Constants.TAG, "deviceResult------" + deviceResult);

				if(!CommonUtils.isEmpty(deviceResult)){
					Type type = new TypeToken<GetDevModel>(){}.getRawType();
					GetDevModel result = gson.fromJson(deviceResult, type);

					// result_code 14 is treated as success, 15 as failure and 9 as an expired
					// token; anything else, or an empty response, posts 0.
					int resultCode = result.data.result_code;

					if(resultCode == 14){
						ArrayList<GetDevListModel> deviceList = result.data.elist;
						if(deviceList != null){
							// The database is rewritten before message 120 is posted, so the
							// handler's database reads see the new rows.
							saveDevices(deviceList);
						}

						Message msg = new Message();
						msg.what = 120;
						msg.obj = deviceList;
						handler2.sendMessage(msg);
						// Also updates lockList and the saved refresh time from the worker thread
						// after the message is posted.
						bleManager.lockList = loadDevices();
						lastRefreshTime = TimeUtils.getCurrentTime();
						PreferenceUtils.putString(getActivity(), "lastRefreshTime", lastRefreshTime);
					}
					else if(resultCode == 15){
						handler2.sendEmptyMessage(15);
					}
					else if(resultCode == 9){
						handler2.sendEmptyMessage(9);
					}
					else {
						handler2.sendEmptyMessage(0);
					}
				} else {
					handler2.sendEmptyMessage(0);
				}
			}
		}.start();

	}

	/**
	 * Builds the confirm dialog with a handler that deletes the invited lock at this position as
	 * device type 2.
	 */
	private void showDeleteDialog(final int position) {
		confirmDialog = new ConfirmDialog2(getActivity());
		confirmDialog.setMessage(R.string.del_invite);
		confirmDialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				deleteDevice(deviceList.get(position).eid, 2, null);
			}
		});
	}

	/**
	 * Uses the same operation code as receiveLock. On code 14 the lock row is deleted locally
	 * before message 128 reloads the list; codes other than 14, 15 and 9 post no message.
	 */
	private void deleteDevice(final String eid, final int devtype, final String machineid) {

		new Thread() {
			public void run() {
				String resultDel = dataStore.operateDevice("31", userId, eid, devtype, machineid, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "resultDel------" + resultDel);

				if(!CommonUtils.isEmpty(resultDel)){
					Type type = new TypeToken<SimpleModel>(){}.getRawType();
					SimpleModel result = gson.fromJson(resultDel, type);

					int resultCode = result.data.result_code;

					if(resultCode == 14){
						Log.i(Constants.TAG, "resultDel----resultCode--" + resultCode);

						deviceDb.deleteLock(eid);
						handler2.sendEmptyMessage(128);

					} else if(resultCode == 15){
						handler2.sendEmptyMessage(15);
					} else if(resultCode == 9){
						handler2.sendEmptyMessage(9);
					}
				} else {
					handler2.sendEmptyMessage(0);
				}
			}
		}.start();

	}

	/**
	 * Called by the adapter to accept a lock. On success it stores the eid, broadcasts a list
	 * update and posts 134, which starts a refresh; code 15 posts 135.
	 */
	public void receiveLock(final String eid, final int devtype, final String machineid) {

		appPrefs.show();
		new Thread() {
			public void run() {
				String result = dataStore.operateDevice("31", userId, eid, devtype, machineid, Constants.CLIENT_TYPE);

				Log.i(Constants.TAG, "result receiveLock-----------" + result);
				if(!CommonUtils.isEmpty(result)){
					Type type = new TypeToken<RecLockModel>(){}.getRawType();
					RecLockModel device = gson.fromJson(result, type);

					int resultCode = device.data.result_code;

					if(resultCode == 14){
						PreferenceUtils.putString(getActivity(), Constants.KEY_EID, eid);
						sendStateBroadcast("com.altalix.smartlock.bleutil.upddevlist", 0);

						handler2.sendEmptyMessage(134);
					} else if(resultCode == 15){
						handler2.sendEmptyMessage(135);

					} else if(resultCode == 9){
						handler2.sendEmptyMessage(9);
					} else {
						handler2.sendEmptyMessage(0);
					}
				} else {
					handler2.sendEmptyMessage(0);
				}

			}
		}.start();
	}

	private void handlePageTag() {
		if(!CommonUtils.isEmpty(pageTag)){
			// When offline, the page tag only sets getJpushNoRefresh so the next handleStartup
			// retries the refresh; online it refreshes right away in mode 1.
			if(pageTag.equals("jpushDevPage")){
				if(!NetworkUtils.isNetworkAvailable(getActivity())){
					PreferenceUtils.putBoolean(getActivity(), "getJpushNoRefresh", true);

				} else {
					refreshMode = 1;
					refreshDevices(userId);
				}
			}

			if(pageTag.equals(Constants.PAGE_MAIN)) {
				if(!NetworkUtils.isNetworkAvailable(getActivity())) {
					CommonUtils.showToast(getActivity(), getString(R.string.check_network));
					PreferenceUtils.putBoolean(getActivity(), "getJpushNoRefresh", true);

				} else {
					refreshMode = 1;
					refreshDevices(userId);
				}
			}

			if (pageTag.equals("jpushSysMsgPage")) {
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode){
		case 3:
			// Request 3 comes from the detail screens; their result only triggers a refresh when
			// it is RESULT_OK.
			if(resultCode == getActivity().RESULT_OK) {
				refreshMode = 1;
				refreshDevices(userId);
			}
			break;

		case 998:
			refreshMode = 1;
			refreshDevices(userId);
			break;

		case 4:
			refreshMode = 1;
			refreshDevices(userId);
			break;

		case 5:
			// Request 5 is the receive-lock-admin screen; a result of 2 broadcasts a list update
			// and refreshes.
			if(resultCode == 2) {
				sendStateBroadcast("com.altalix.smartlock.bleutil.upddevlist", 0);
				refreshMode = 1;
				refreshDevices(userId);
			}
			break;
		}
	}

	/**
	 * Builds a looping two-frame animation with 500 ms per frame.
	 */
	private void setupBluetoothAnimation() {
		bluetoothAnimation.addFrame(getResources().getDrawable(R.drawable.bt_off), 500);
		bluetoothAnimation.addFrame(getResources().getDrawable(R.drawable.bt_on), 500);
		bluetoothAnimation.setOneShot(false);
	}

	private void showDeviceList() {
		titleView.setText(R.string.my_device);
		viewState = 0;
		addIcon.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		deviceListContainer.setVisibility(View.VISIBLE);
	}

	private void showEmptyView() {
		titleView.setText(R.string.my_device);
		viewState = 1;
		emptyView.setVisibility(View.VISIBLE);
		deviceListContainer.setVisibility(View.GONE);
	}

	// 解密锁公钥，取前16位作为锁密钥
	private String decryptKey(String lockKey)  {
		// Any failure in decryption or a result shorter than 16 characters is caught, and the
		// empty string is returned.
		String key = "";
		try {
			key = AesUtils.decrypt("<PUBKEY_AES_KEY>", lockKey).substring(0, 16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Keeps the refresh progress from staying open once the fragment is no longer visible.
		if (appPrefs.isShowing()) {
			appPrefs.dismiss();
		}
	}
}
