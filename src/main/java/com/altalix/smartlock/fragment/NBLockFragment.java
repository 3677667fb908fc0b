/*
 * Shows the user's bound smart locks with their counters and recent history, and drives an unlock
 * over Bluetooth. Device and history lists are fetched on worker threads and sent to handler3 as
 * messages, which updates the views on the main thread. The chosen lock's qrcode gives
 * Constants.aloneLockId and Constants.aesLockKey, and the open command is later encrypted with
 * that key. After an open tap, a success or failure broadcast or the 6 s OpenTimeoutTask restores
 * the controls, and ResetStateTask at 7 s clears openingLock. stateReceiver tracks the link state,
 * and connectBle starts BlueService along with a 30 s task that stops it again.
 */
package com.altalix.smartlock.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.LockHistoryAdapter;
import com.altalix.smartlock.activity.AlertMsgActivity;
import com.altalix.smartlock.activity.AloneLockDetailActivity;
import com.altalix.smartlock.activity.AloneLockHisActivity;
import com.altalix.smartlock.activity.SelectLockTypeActivity;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.dialog.MessageDialog;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.ClickUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.models.GetDevModel;
import com.altalix.smartlock.models.LockHisListModel;
import com.altalix.smartlock.models.LockHisModel;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener so a single onClick switch, keyed on view id, serves the message
 * icon, the bind link, the open button, the settings row and both history controls.
 */
public class NBLockFragment extends BaseFragment implements View.OnClickListener {
    private ImageView msgImage;
    private ImageView bluetoothImage;
    private ImageView openLockButton;
    private ImageView openWaitImage;
    private LinearLayout lockLayout;
    private LinearLayout settingLayout;
    private RelativeLayout hisLayout;
    private LinearLayout noDeviceLayout;
    private LinearLayout noHisLayout;
    private Spinner lockSpinner;
    private View rootView;
    private ListView lockListView;
    private SwipyRefreshLayout swipeRefresh;
    private TextView bindLockView;
    private TextView hisView;
    private TextView dayCountView;
    private TextView openCountView;
    private TextView bluetoothStatusView;
    private String uid;
    private ArrayAdapter<String> lockAdapter;
    /**
     * Static, so the names outlive any one fragment object; handler case 200 rebuilds the array
     * from empty and builds the spinner adapter over it.
     */
    private static String[] lockNames = {};
    private LockHistoryAdapter hisAdapter;
    /**
     * Assigned only by initHelpers; its views and receiver exist only once onCreateView has run on
     * it.
     */
    public static NBLockFragment instance;
    private String token;
    private String selectedEid;
    private String owner;
    /**
     * Null until the first what=200 message; the settings and history handlers check for null or
     * empty before indexing it with selectedIndex.
     */
    private ArrayList<GetDevListModel> devices;
    private ArrayList<GetDevListModel> emptyDevices = new ArrayList<GetDevListModel>();
    private ArrayList<LockHisListModel> hisList = new ArrayList<LockHisListModel>();
    /**
     * Set by onPause and cleared by the next onResume, which only logs.
     */
    Boolean needRefresh = true;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from a sent open command until handler case 20 runs about 7 s later; while true, the
     * message, settings, history and spinner handlers refuse to act.
     */
    private boolean openingLock;
    private Animation openAnimation;
    Timer bleTimer = new Timer();
    /**
     * Replaced by a fresh Timer on every open attempt, because a java.util.Timer that has been
     * cancelled throws IllegalStateException on any new schedule; the result broadcasts cancel it
     * so the 6 s timeout message is not posted.
     */
    Timer openTimeoutTimer = new Timer();
    /**
     * Also recreated for each attempt; handler case 20 cancels it after its one task has fired,
     * and onDestroy cancels it as well.
     */
    Timer resetTimer = new Timer();
    int delaySeconds = 30;
    /**
     * Position in devices of the active lock; it stays 0 until the spinner listener runs, which
     * matches the first-device defaults set by case 200.
     */
    private int selectedIndex = 0;
    private MessageDialog bluetoothDialog;
    private final int mode;
    TimerTask resetTask;
    TimerTask openTimeoutTask;

    /**
     * The framework needs this public no-argument constructor to recreate the fragment; it fixes
     * mode to 1.
     */
    public NBLockFragment() {
        // Required empty public constructor
        mode = 1;
    }

    /**
     * Lazily creates one shared instance and returns that same object on every later call, so all
     * callers share its fields.
     */
    public static NBLockFragment initHelpers() {
        if (instance == null) {
            instance = new NBLockFragment();
        }
        return instance;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_nbdev, container, false);
        // findViews must run before setListeners, which dereferences the fields it fills.
        findViews();
        initBluetooth();
        setListeners();
        // If the getJpushNoRefresh preference is true, initBluetooth has already started one
        // device request, so a second one runs here.
        loadDevices2();
        // Registered after the views exist, because onReceive writes to them directly.
        registerReceivers();
        openingLock = false;

        // BlueService is started 3 s after the view is created; onDestroy's
        // removeCallbacksAndMessages drops this runnable if it is still pending.
        handler3.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectBle();
            }
        }, 3000);
        return rootView;
    }

    /**
     * Requests ACCESS_COARSE_LOCATION with request code 1, the code onRequestPermissionsResult
     * checks; on Android 6 and later, BLE scanning needs a location permission. If the permission
     * is already granted, the method only logs.
     */
    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        } else {
            Log.i("tag", "已申请权限");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, is treated here as a denial.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i("tag", "拒绝申请");
                    CommonUtils.showToast(getActivity(), "您需要在系统设置中允许访问蓝牙后方能正常使用");
                } else {
                    Log.i("tag", "同意申请");
                }
                break;
        }
    }

    private void initBluetooth() {
        // uid and token default to null when no login was saved; the network loaders and
        // sendBroadcastAction read them later.
        uid = PreferenceUtils.getString2(getActivity(), Constants.KEY_USER_ID, null);
        token = PreferenceUtils.getString2(getActivity(), Constants.KEY_TOKEN, null);
        requestLocationPermission();
        // With Constants.forceDisconnect set, scanning and BlueService are stopped instead of
        // Bluetooth being switched on.
        if (Constants.forceDisconnect) {
            bleManager.stopScan();
            Intent intent = new Intent(getActivity(), BlueService.class);
            getActivity().stopService(intent);
        } else {
            // checkBleSupport also stores the adapter in bluetoothAdapter and shows a toast when
            // BLE is missing.
            if (checkBleSupport()) {
                if (!bleManager.isBluetoothEnabled()) {
                    bleManager.enableBluetooth();
                }
            }
        }
        // The getJpushNoRefresh preference triggers an extra device reload; with no network, only
        // a toast is shown.
        if (PreferenceUtils.getBoolean2(getActivity(), "getJpushNoRefresh", false)) {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                CommonUtils.showToast(getActivity(), getString(R.string.check_network));
            } else {
                loadDevices2();
            }
        }
    }

    /**
     * Each cast must match the widget type in fragment_nbdev; a mismatch throws ClassCastException
     * when the view is created.
     */
    private void findViews() {
        lockListView = (ListView) rootView.findViewById(R.id.lvNBDevice);
        swipeRefresh = (SwipyRefreshLayout) rootView.findViewById(R.id.swipyrefreshlayout);
        lockSpinner = (Spinner) rootView.findViewById(R.id.spinnerLockList);
        dayCountView = (TextView) rootView.findViewById(R.id.dayCount);
        bluetoothImage = (ImageView) rootView.findViewById(R.id.blueTooth);
        bluetoothStatusView = (TextView) rootView.findViewById(R.id.tvBlue);
        hisView = (TextView) rootView.findViewById(R.id.tvHis);
        openCountView = (TextView) rootView.findViewById(R.id.openCount);
        bindLockView = (TextView) rootView.findViewById(R.id.bindLock);
        openLockButton = (ImageView) rootView.findViewById(R.id.openAloneLock);
        openWaitImage = (ImageView) rootView.findViewById(R.id.openLockWait);
        msgImage = (ImageView) rootView.findViewById(R.id.imageMsg);
        lockLayout = (LinearLayout) rootView.findViewById(R.id.ll_Lock);
        noDeviceLayout = (LinearLayout) rootView.findViewById(R.id.llnoDevice);
        settingLayout = (LinearLayout) rootView.findViewById(R.id.llSet);
        hisLayout = (RelativeLayout) rootView.findViewById(R.id.rlhis);
        noHisLayout = (LinearLayout) rootView.findViewById(R.id.noHisList);
    }

    public void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        // Actions are matched as literal strings, so senders must use exactly these spellings,
        // including smarlock in the first three and smartlock in the last four.
        intentFilter.addAction("com.altalix.smarlock.device_refresh_broadcast");
        intentFilter.addAction("com.altalix.smarlock.JPUSH_DEVICE_RECEIVEMSG");
        intentFilter.addAction("com.altalix.smarlock.JPUSH_MAKEREDPOINT_SHOW");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.altalix.smartlock.open_lock_success");
        intentFilter.addAction("com.altalix.smartlock.open_lock_fail");
        intentFilter.addAction("com.altalix.smartlock.BLE_BLE_ISCONNECT");
        intentFilter.addAction("com.altalix.smartlock.BLE_BLE_DISCONNECT");
        // Registered on the activity, so onDestroy must unregister it there.
        getActivity().registerReceiver(stateReceiver, intentFilter);
    }

    /**
     * Runs on the main thread. Each broadcast passes through three separate checks in turn
     * (connection state, open result, then refresh or adapter state), and any one action matches
     * at most one of them.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent.getAction().equals("com.altalix.smartlock.BLE_BLE_ISCONNECT")) {
                // sendConnectCommand writes the time-sync command 1 s later; the connected flag
                // and icon update at once.
                sendConnectCommand();
                CommonUtils.showToast(getActivity(), "已连接");
                Constants.bleConnected = true;
                bluetoothStatusView.setText("已连接");
                bluetoothImage.setImageResource(R.drawable.bluetooth2);
            } else if (intent.getAction().equals("com.altalix.smartlock.BLE_BLE_DISCONNECT")) {
                Constants.bleConnected = false;
                CommonUtils.showToast(getActivity(), "断开连接");
                bluetoothStatusView.setText("未连接");
                bluetoothImage.setImageResource(R.drawable.bluetooth);
            }
            if (intent.getAction().equals("com.altalix.smartlock.open_lock_success")) {
                // Cancelling the timeout timer keeps OpenTimeoutTask from posting what=2 at 6 s,
                // so the failure teardown does not also run; ResetStateTask still fires at 7 s and
                // is what clears openingLock.
                openTimeoutTimer.cancel();
                // The finish command is posted to run 6 ms later rather than being written inline.
                handler3.postDelayed(new Runnable() {
                    public void run() {
                        sendUnlockCommand(1);
                    }
                }, 6);
                openWaitImage.clearAnimation();
                openWaitImage.setVisibility(View.GONE);
                // Unlike the failure branch, this one leaves lockSpinner unclickable until case 20
                // re-enables it.
                openLockButton.setClickable(true);
                settingLayout.setClickable(true);
                hisLayout.setClickable(true);
                openLockButton.setImageResource(R.drawable.openlock);
                CommonUtils.showToast(getActivity(), "开门成功");
                Constants.aloneLockSetting = true;
                // Three seconds later the service is restarted, the progress dialog is closed and
                // Constants.autoConnectEnabled is restored, undoing what the open tap set.
                handler3.postDelayed(new Runnable() {
                    public void run() {
                        connectBle();
                        if (appPrefs.isShowing()) {
                            appPrefs.dismiss();
                        }
                        Constants.autoConnectEnabled = true;
                    }
                }, 3000);
            } else if (intent.getAction().equals("com.altalix.smartlock.open_lock_fail")) {
                // Same teardown as the success branch, but without the success toast and without
                // setting Constants.aloneLockSetting.
                openTimeoutTimer.cancel();
                handler3.postDelayed(new Runnable() {
                    public void run() {
                        sendUnlockCommand(1);
                    }
                }, 6);
                openWaitImage.clearAnimation();
                openWaitImage.setVisibility(View.GONE);
                openLockButton.setClickable(true);
                settingLayout.setClickable(true);
                hisLayout.setClickable(true);
                lockSpinner.setClickable(true);
                openLockButton.setImageResource(R.drawable.openlock);
                handler3.postDelayed(new Runnable() {
                    public void run() {
                        connectBle();
                        Constants.autoConnectEnabled = true;
                        if (appPrefs.isShowing()) {
                            appPrefs.dismiss();
                        }
                    }
                }, 3000);
            }
            // A push message or a refresh broadcast reloads the device list only when the network
            // is available.
            if (action.equals("com.altalix.smarlock.JPUSH_DEVICE_RECEIVEMSG")
                    || action.equals("com.altalix.smarlock.device_refresh_broadcast")) {
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    CommonUtils.showToast(getActivity(), getString(R.string.check_network));
                } else {
                    loadDevices2();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // BluetoothAdapter.ERROR is the fallback when the extra is missing; it matches no
                // case in onBluetoothStateChanged, so nothing happens.
                int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                onBluetoothStateChanged(extra);
            }
        }
    };

    /**
     * Announces state i on the BLE_DOALONELOCK action, then writes Constants.CMD_FINISH followed
     * by a hex tail over BlueService.bleConnection. Callers pass 1 after an open result or a
     * timeout, and before the settings screen opens.
     */
    public void sendUnlockCommand(int i) {
        Log.e("TAG", "5555555555555555555555555555555555");
        sendStateBroadcast("com.altalix.smartlock.BLE_DOALONELOCK", i);
        // StringUtils.padRight is applied to an empty string with width 32 and "F"; the result is
        // appended after the command code before StringUtils.hexToBytes converts it.
        String str = StringUtils.padRight("", 32, "F");
        String str2 = Constants.CMD_FINISH + str;
        BleUtils.sendMessage(StringUtils.hexToBytes(str2), getActivity(), BlueService.bleConnection);
        Log.i(Constants.TAG, "----------wirte222" + str2);
    }

    /**
     * Only STATE_OFF and STATE_ON do work; the two turning states just log. On STATE_ON the list
     * from loadDevices is handed to bleManager, and the service starts only if that list is
     * non-null.
     */
    private void onBluetoothStateChanged(int extra) {
        switch (extra) {
            case BluetoothAdapter.STATE_OFF:
                Log.d(Constants.TAG, "----------STATE_OFF 手机蓝牙关闭");
                CommonUtils.showToast(getActivity(), "手机蓝牙已关闭");
                stopBlueService();
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.d(Constants.TAG, "------------STATE_TURNING_ON 手机蓝牙正在开启");
                break;
            case BluetoothAdapter.STATE_ON:
                Log.d(Constants.TAG, "-----------STATE_ON 手机蓝牙开启");
                CommonUtils.showToast(getActivity(), "手机蓝牙已开启");
                bleManager.lockList = loadDevices();
                if (bleManager.lockList != null) {
                    startBlueService();
                }
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.d(Constants.TAG, "-----------STATE_TURNING_OFF 手机蓝牙正在关闭");
                break;
        }
    }

    private void setListeners() {
        openLockButton.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        msgImage.setOnClickListener(this);
        hisLayout.setOnClickListener(this);
        bindLockView.setOnClickListener(this);
        hisView.setOnClickListener(this);
        // Only a pull from the top reloads history; the indicator is cleared at once because
        // fetchHistory shows its own progress dialog.
        swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    fetchHistory(selectedEid);
                }
                swipeRefresh.setRefreshing(false);
            }
        });
        lockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
    }

    /**
     * The progress dialog is shown on the main thread and the request runs on a worker thread.
     * Code 14 posts the list as what=200 and code 9 posts what=9. An empty response or any other
     * code posts 0, which dismisses the dialog.
     */
    private void loadDevices2() {
        appPrefs.show();
        new Thread() {
            @Override
            public void run() {
                // Blocking network call, which is why it runs off the main thread; token may be
                // null if none was stored.
                String deviceResult = dataStore.getDevList(token);
                Log.i(Constants.TAG, "deviceResultNB------" + deviceResult);
                if (!CommonUtils.isEmpty(deviceResult)) {
                    // The anonymous TypeToken subclass yields the raw GetDevModel class, which is
                    // passed to Gson.
                    Class<?> rawType = new TypeToken<GetDevModel>() {
                    }.getRawType();
                    GetDevModel getDevModel = (GetDevModel) gson.fromJson(deviceResult, (Type) rawType);
                    int resultCode = getDevModel.data.result_code;
                    if (resultCode == 14) {
                        ArrayList<GetDevListModel> result = getDevModel.data.elist;
                        Message message = new Message();
                        message.what = 200;
                        message.obj = result;
                        handler3.sendMessage(message);
                    } else if (resultCode == 9) {
                        handler3.sendEmptyMessage(9);
                    } else {
                        handler3.sendEmptyMessage(0);
                    }
                } else {
                    handler3.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Constants.refreshOnResume is a one-shot flag: it causes one reload and is then cleared,
        // so later resumes do not reload.
        if (Constants.refreshOnResume) {
            loadDevices2();
            Constants.refreshOnResume = false;
        }
        // needRefresh only toggles and logs; no refresh happens on this path.
        if (needRefresh) {
            needRefresh = false;
            Log.e("TAG", "自动刷新页面");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        needRefresh = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the activity-level registration in registerReceivers; without it the receiver
        // would stay registered and keep writing to this fragment's views.
        getActivity().unregisterReceiver(stateReceiver);
        // Cancelling all three timers stops their pending tasks from posting to handler3 once the
        // view is gone.
        bleTimer.cancel();
        openTimeoutTimer.cancel();
        resetTimer.cancel();
        // A null token removes every pending runnable and message, including the 3 s reconnects
        // and the 6 ms finish commands.
        handler3.removeCallbacksAndMessages(null);
        Constants.aloneLockSetting = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageMsg:
                if (openingLock) {
                    CommonUtils.showToast(getActivity(), "开门中，请稍后再点击");
                    return;
                }
                // The red-dot preference is reset only when it is currently true.
                if (PreferenceUtils.getBoolean2(getActivity(), "redPointIsShow", false)) {
                    PreferenceUtils.putBoolean(getActivity(), "redPointIsShow", false);
                }
                CommonUtils.openActivity(AlertMsgActivity.class, true);
                break;
            case R.id.bindLock:
                CommonUtils.openActivity(SelectLockTypeActivity.class, true);
                break;
            // All shared BLE flags are reset before every attempt. autoConnectEnabled stays false
            // until the result broadcast or the timeout restores it 3 s later. connectBle() runs whether or not
            // the command was sent.
            case R.id.openAloneLock:
                appPrefs.show();
                appPrefs.setMessage("开门中，请稍候");
                Constants.autoConnectEnabled = false;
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
                Constants.aloneLockSetting = false;
                Constants.waitingVersion = false;
                Constants.waitingKeyList = false;
                Constants.waitingLockTime = false;
                Constants.waitingFingerprintList = false;
                Constants.upgrading = false;
                Constants.waitingHistory = false;
                if (Constants.bleConnected) {
                    // ClickUtils.isFastClick is keyed on the button id; a repeat tap that is too
                    // fast only closes the dialog and shows a warning.
                    if (!(ClickUtils
                            .isFastClick(R.id.openAloneLock))) {
                        // openingLock is set before the command is sent, so taps elsewhere during
                        // the attempt are refused.
                        openingLock = true;
                        sendOpenLockCommand();
                        openLockButton.setClickable(false);
                        settingLayout.setClickable(false);
                        hisLayout.setClickable(false);
                        lockSpinner.setClickable(false);
                        openLockButton.setImageResource(R.drawable.openlocking);
                        openWaitImage.setVisibility(View.VISIBLE);
                        openWaitImage.setImageResource(R.drawable.open_wait);
                        openAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.open_wait);
                        openWaitImage.startAnimation(openAnimation);
                        // From the tap: at 6000 ms what=2 is posted unless a result broadcast has
                        // already cancelled this timer; at 7000 ms what=20 is posted, which clears
                        // openingLock and re-enables the controls.
                        openTimeoutTimer = new Timer();
                        openTimeoutTask = new OpenTimeoutTask();
                        openTimeoutTimer.schedule(openTimeoutTask, 6000);
                        resetTimer = new Timer();
                        resetTask = new ResetStateTask();
                        resetTimer.schedule(resetTask, 7000);
                    } else {
                        if (appPrefs.isShowing()) {
                            appPrefs.dismiss();
                        }
                        CommonUtils.showToast(getActivity(), "点击过快，请稍后再点击");
                    }
                } else {
                    // Without a BLE link nothing is sent and no timers are started, so openingLock
                    // stays false.
                    if (appPrefs.isShowing()) {
                        appPrefs.dismiss();
                    }
                    CommonUtils.showToast(getActivity(), "蓝牙未连接，请按门锁*9激活蓝牙");
                }
                connectBle();
                break;
            // Opens the settings screen for the lock at selectedIndex. It resets the wait flags,
            // sends the finish command, and stores that lock's key material, timeout and address
            // in Constants. It then starts AloneLockDetailActivity with request code 3, and
            // onActivityResult reconnects BLE when that request returns.
            case R.id.llSet: {
                if (openingLock) {
                    CommonUtils.showToast(getActivity(), "开门中，请稍后再点击");
                    return;
                }
                Constants.aloneLockSetting = true;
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
                Constants.waitingHistory = false;
                // This check comes after the flags are reset, so a user with no bound lock still
                // has them cleared.
                if (devices == null || devices.size() == 0) {
                    CommonUtils.showToast(getActivity(), "您还未绑定门锁");
                    return;
                }
                // The finish command is sent and state 0 is announced before leaving this screen.
                sendUnlockCommand(1);
                int standaloneMode = devices.get(selectedIndex).standalone;
                sendStateBroadcast("com.altalix.smartlock.BLE_DOALONELOCK", 0);
                // encryptPubKey decrypts the stored pubkey and keeps its first 16 characters; an
                // empty pubkey leaves the saved preference unchanged.
                String string = devices.get(selectedIndex).pubkey;
                if (!CommonUtils.isEmpty(string)) {
                    String encryptedPubkey = encryptPubKey(string);
                    PreferenceUtils.putString(getActivity(), Constants.pubKeyKey, encryptedPubkey);
                }
                Constants.aloneLockCode = devices.get(selectedIndex).qrcode;
                Constants.keyReady = true;
                Constants.aloneLockSetting = true;
                // setClass replaces any component left on the intent field by an earlier use.
                intent.setClass(getActivity(), AloneLockDetailActivity.class);
                Constants.currentTime = devices.get(selectedIndex).timeout;
                Constants.addressDetail = devices.get(selectedIndex).district;
                Constants.addressProvince = devices.get(selectedIndex).province;
                Constants.addressCity = devices.get(selectedIndex).city;
                intent.putExtra(Constants.EXTRA_IS_ADMIN, devices.get(selectedIndex).isadmin);
                Constants.lockType = standaloneMode;
                startActivityForResult(intent, 3);
            }
            break;
            // Opens the full history screen for the selected lock. It publishes the same key
            // material as the settings path, but resets no wait flags and sends no finish command.
            case R.id.rlhis: {
                if (openingLock) {
                    CommonUtils.showToast(getActivity(), "开门中，请稍后再点击");
                    return;
                }
                if (devices == null || devices.size() == 0) {
                    CommonUtils.showToast(getActivity(), "您还未绑定门锁");
                    return;
                }
                String string = devices.get(selectedIndex).pubkey;
                if (!CommonUtils.isEmpty(string)) {
                    String encryptedPubkey = encryptPubKey(string);
                    PreferenceUtils.putString(getActivity(), Constants.pubKeyKey, encryptedPubkey);
                }
                Constants.aloneLockCode = devices.get(selectedIndex).qrcode;
                Constants.keyReady = true;
                Constants.aloneLockSetting = true;
                intent.setClass(getActivity(), AloneLockHisActivity.class);
                intent.putExtra(Constants.EXTRA_LOCK_NAME, devices.get(selectedIndex).ename);
                startActivity(intent);
            }
            break;
            // Reloads the short history list for selectedEid in place.
            case R.id.tvHis: {
                if (openingLock) {
                    CommonUtils.showToast(getActivity(), "开门中，请稍后再点击");
                    return;
                }
                fetchHistory(selectedEid);
            }
            break;
        }
    }


    /**
     * Runs on resetTimer's background thread, so it only posts what=20 and leaves the view changes
     * to handler3 on the main thread.
     */
    class ResetStateTask extends TimerTask {
        @Override
        public void run() {
            handler3.sendEmptyMessage(20);
        }

    }

    /**
     * Fires 6 s after an open tap unless cancelled; handler case 2 treats it as no response from
     * the lock.
     */
    class OpenTimeoutTask extends TimerTask {
        @Override
        public void run() {
            handler3.sendEmptyMessage(2);
        }

    }

    /**
     * Builds the hex command string: the user id in hex forms the body, which is AES-encrypted
     * with Constants.aesLockKey and prefixed with the mode string. Returns null if encryption
     * throws.
     */
    private String sendBroadcastAction(String mode) {
        Log.i(Constants.TAG, "uid=======" + uid);
        // uid must hold a decimal integer; Integer.parseInt throws NumberFormatException for null
        // or any other text. For example, uid "1000" gives Integer.toHexString "3e8", which then
        // goes to StringUtils.padLeft with width 10 and "0".
        String uidHex = StringUtils.padLeft(Integer.toHexString(Integer.parseInt(uid)), 10, "0");
        Log.i(Constants.TAG, "uId------" + uidHex);
        String body;
        // Only Constants.OPEN_CODE uses the bare id; any other mode appends A627C4 before padRight
        // is applied with width 32 and "0".
        if (mode.equals(Constants.OPEN_CODE)) {
            body = StringUtils.padRight(uidHex, 32, "0");
        } else {
            body = StringUtils.padRight(uidHex + "A627C4", 32, "0");
        }
        Log.i(Constants.TAG, "cmdBody------" + body);
        String encryptedCmdKey = null;
        try {
            encryptedCmdKey = AesUtils.encrypt(Constants.aesLockKey, body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // If encryption threw, null is returned and no command is sent. Constants.aesKey must
        // already be derived, by handler case 200 or the spinner listener, before an open is
        // attempted.
        body = mode + encryptedCmdKey;
        Log.i(Constants.TAG, "cmdBodyAes-----------" + body);
        return body;
    }

    private void sendOpenLockCommand() {
        String cmd = sendBroadcastAction(Constants.OPEN_CODE);
        // cmd is null only when encryption failed, and then nothing is written to the connection.
        if (cmd != null) {
            BleUtils.sendMessage(StringUtils.hexToBytes(cmd), getActivity(), BlueService.bleConnection);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs messages on the Looper of the
     * thread that constructs the fragment, normally the main thread; worker threads and timer
     * tasks post here instead of touching views. Codes: 200 device list, 999 history, 2 open
     * timeout, 1 service stopped, 0 failure, 20 open reset, 9 relogin.
     */
    Handler handler3 = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    ArrayList<GetDevListModel> elist = (ArrayList<GetDevListModel>) msg.obj;
                    // devices is always replaced; when elist is null it stays an empty list, and
                    // the spinner, counters and layouts keep their previous state.
                    devices = new ArrayList<GetDevListModel>();
                    devices.clear();
                    if (null != elist) {
                        devices = elist;
                        if (devices.size() != 0) {
                            // The array grows one slot per device through Arrays.copyOf; for 3
                            // devices the copies have lengths 1, 2 and 3, and each new slot takes
                            // that device's ename.
                            lockNames = new String[]{};
                            for (int i = 0; i < devices.size(); i++) {
                                lockNames = Arrays.copyOf(lockNames, lockNames.length + 1);
                                lockNames[lockNames.length - 1] = devices.get(i).ename;
                            }
                            // The counters, eid and owner default to the first device; a missing
                            // counter is shown as "0".
                            String dayCountStr = devices.get(0).dayCount;
                            String openCountStr = devices.get(0).openCount;
                            if (dayCountStr == null) {
                                dayCountStr = "0";
                            }
                            dayCountView.setText(dayCountStr);
                            if (openCountStr == null) {
                                openCountStr = "0";
                            }
                            openCountView.setText(openCountStr);
                            dayCountView.setText(dayCountStr);
                            selectedEid = devices.get(0).eid;
                            owner = devices.get(0).owner;
                            PreferenceUtils.putString(getActivity(), Constants.KEY_EID, selectedEid);
                            fetchHistory(selectedEid);
                            noDeviceLayout.setVisibility(View.GONE);
                            lockLayout.setVisibility(View.VISIBLE);
                            swipeRefresh.setVisibility(View.VISIBLE);
                            noHisLayout.setVisibility(View.GONE);
                            Constants.aloneLockCode = devices.get(0).qrcode;
                            Constants.waitingBindResult = false;
                            String qrcode = devices.get(0).qrcode;
                            Constants.savedLockId = qrcode;
                            // The lock id is the qrcode without its first 2 and last 6 characters;
                            // a 20-character qrcode yields characters 2 to 13, 12 in all. A qrcode
                            // shorter than 8 characters makes substring throw.
                            Constants.aloneLockId = qrcode.substring(2, qrcode.length() - 6);
                            // sendBroadcastAction encrypts the open command with this key; the
                            // spinner listener replaces it when another lock is chosen.
                            Constants.aesLockKey = StringUtils.deriveKey(Constants.aloneLockId);
                            Log.e(Constants.TAG, "AESLOCKKEY---------------");
                            Constants.keyReady = true;
                            Constants.aloneLockSetting = true;
                        } else {
                            // With no devices, the spinner shows a single placeholder entry and
                            // the no-device and no-history layouts are shown.
                            lockNames = new String[]{"暂无门锁"};
                            noDeviceLayout.setVisibility(View.VISIBLE);
                            lockLayout.setVisibility(View.GONE);
                            swipeRefresh.setVisibility(View.GONE);
                            noHisLayout.setVisibility(View.VISIBLE);
                        }
                        lockAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, android.R.id.text1, lockNames);
                        lockAdapter
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        lockSpinner.setAdapter(lockAdapter);
                        // A fresh listener is attached along with each new adapter.
                        lockSpinner.setOnItemSelectedListener(new LockSpinnerListener());
                    }
                    if (appPrefs.isShowing()) {
                        appPrefs.dismiss();
                    }
                    break;
                case 999:
                    hisList = (ArrayList<LockHisListModel>) msg.obj;
                    ArrayList<LockHisListModel> list = new ArrayList<LockHisListModel>();
                    // At most the first 10 records are shown: 25 records give 10 rows, and 7
                    // records give all 7. hisList still holds the full list.
                    if (hisList.size() > 9) {
                        for (int i = 0; i < 10; i++) {
                            list.add(hisList.get(i));
                        }
                        hisAdapter = new LockHistoryAdapter(getActivity(), list);
                        lockListView.setAdapter(hisAdapter);
                    } else {
                        hisAdapter = new LockHistoryAdapter(getActivity(), hisList);
                        lockListView.setAdapter(hisAdapter);
                    }
                    if (hisList.size() != 0) {
                        swipeRefresh.setVisibility(View.VISIBLE);
                        noHisLayout.setVisibility(View.GONE);
                    } else {
                        swipeRefresh.setVisibility(View.GONE);
                        noHisLayout.setVisibility(View.VISIBLE);
                    }
                    if (appPrefs.isShowing()) {
                        appPrefs.dismiss();
                    }
                    break;
                // Timeout path: the same teardown as the failure broadcast, plus a broadcast on
                // com.altalix.smartlock.todisconnect with state 6 and a failure toast.
                case 2: {//开锁无响应
                    handler3.postDelayed(new Runnable() {
                        public void run() {
                            sendUnlockCommand(1);
                        }
                    }, 6);
                    sendStateBroadcast2("com.altalix.smartlock.todisconnect", 6);
                    openLockButton.setImageResource(R.drawable.openlock);
                    openLockButton.setClickable(true);
                    settingLayout.setClickable(true);
                    hisLayout.setClickable(true);
                    lockSpinner.setClickable(true);
                    openWaitImage.clearAnimation();
                    openWaitImage.setVisibility(View.GONE);
                    CommonUtils.showToast(getActivity(), "开门失败");
                    Constants.aloneLockSetting = true;
                    handler3.postDelayed(new Runnable() {
                        public void run() {
                            connectBle();
                            Constants.autoConnectEnabled = true;
                            if (appPrefs.isShowing()) {
                                appPrefs.dismiss();
                            }
                        }
                    }, 3000);
                }
                break;
                case 1: // BlueService stopped after the link's window: shown as a disconnect
                    Constants.bleConnected = false;
                    bluetoothStatusView.setText("未连接");
                    bluetoothImage.setImageResource(R.drawable.bluetooth);
                    break;
                // Generic failure from either loader; it closes the dialog and shows the
                // operate_fail toast.
                case 0:
                    if (appPrefs.isShowing()) {
                        appPrefs.dismiss();
                    }
                    CommonUtils.showToast(getActivity(), getString(R.string.operate_fail));
                    break;
                // The only place openingLock is cleared; it re-enables the controls whichever
                // result came first.
                case 20:
                    openingLock = false;
                    // The timer's single task has already run, so cancelling it just lets its
                    // background thread end.
                    resetTimer.cancel();
                    openLockButton.setClickable(true);
                    settingLayout.setClickable(true);
                    hisLayout.setClickable(true);
                    lockSpinner.setClickable(true);
                    break;
                case 9:
                    if (appPrefs.isShowing()) {
                        appPrefs.dismiss();
                    }
                    // getString throws IllegalStateException when the fragment is not attached, so
                    // the toast is skipped then; logout runs either way.
                    if (isAdded()) {
                        CommonUtils.showToast(getActivity(), getString(R.string.token_relogin));
                    }
                    logout();
                    break;
            }
        }
    };

    private String encryptPubKey(String string) {
        String encryptedPubkey = "";
        try {
            // Returns the first 16 characters of the AES-decrypted pubkey, or "" if decryption
            // throws or the decrypted text is shorter than 16 characters.
            encryptedPubkey = AesUtils.decrypt("<PUBKEY_AES_KEY>", string).substring(0, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedPubkey;
    }

    /**
     * Sends a broadcast with the given action and an int extra named state; in this class only the
     * timeout path calls it.
     */
    public void sendStateBroadcast2(String action, int state) {
        Intent intent = new Intent(action);
        intent.putExtra("state", state);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Starts BlueService only when bleManager reports Bluetooth is on; otherwise it does nothing.
     */
    public void startBlueService() {
        if (bleManager.isBluetoothEnabled()) {
            Intent intent = new Intent(getActivity(), BlueService.class);
            getActivity().startService(intent);
        }
    }

    /**
     * 判断是否支持蓝牙
     */
    private boolean checkBleSupport() {
        // Two checks in order: the BLE system feature, then a non-null adapter from
        // BluetoothManager. Either failure shows the same toast and returns false.
        if (!getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Uses the same worker-thread pattern as loadDevices2, for the history of one lock. Code 14
     * posts the list as what=999, 9 posts what=9, and 15, any other code or an empty reply posts
     * 0. The parameter is final so the anonymous thread can read it.
     */
    private void fetchHistory(final String selectedEid) {
        appPrefs.show();
        appPrefs.setMessage(getString(R.string.download_data));
        new Thread() {
            @Override
            public void run() {
                String hisResult = dataStore.fetchHistory(token, selectedEid);
                Log.i(Constants.TAG, "hisResult------" + hisResult);
                if (!CommonUtils.isEmpty(hisResult)) {
                    Class<?> rawType = new TypeToken<LockHisModel>() {
                    }.getRawType();
                    LockHisModel lockHisModel = (LockHisModel) gson.fromJson(hisResult, (Type) rawType);
                    int resultCode = lockHisModel.data.result_code;
                    if (resultCode == 14) {
                        ArrayList<LockHisListModel> result = lockHisModel.data.elist;
                        Message message = new Message();
                        message.what = 999;
                        message.obj = result;
                        handler3.sendMessage(message);
                    } else if (resultCode == 15) {
                        handler3.sendEmptyMessage(0);
                    } else if (resultCode == 9) {
                        handler3.sendEmptyMessage(9);
                    } else {
                        handler3.sendEmptyMessage(0);
                    }
                } else {
                    handler3.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * Starts BlueService when Bluetooth is on, or otherwise asks the user to turn it on. In both
     * cases it schedules the stop task below.
     */
    private void connectBle() {
        if (!bleManager.isBluetoothEnabled()) {
            showBluetoothDialog();
        } else {
            try {
                // startService can throw, for example when the system refuses to start a service
                // from the background; the error is only logged.
                Intent intent = new Intent(getActivity(), BlueService.class);
                getActivity().startService(intent);
            } catch (Exception e) {
                Log.e("TAG", "蓝牙服务发生错误" + e);
            }
        }
        // bleTimer is never replaced and is cancelled only in onDestroy, so each call adds another one-shot task running
        // 30000 ms later (delaySeconds * 1000). The task skips stopping the service while
        // Constants.bleBusy is set.
        bleTimer.schedule(new TimerTask() {
            public void run() {
                if (!Constants.bleBusy) {
                    try {
                        // An exception that escaped this task would stop bleTimer's thread and
                        // make later schedule calls fail, so every exception is caught here.
                        // Message 1 then updates the views through handler3.
                        stopBlueService();
                        if (bleManager.isBluetoothEnabled()) {
                            handler3.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }, delaySeconds * 1000);
    }

    /**
     * Creates a new MessageDialog on each call; confirming closes it and opens the system
     * Bluetooth settings.
     */
    private void showBluetoothDialog() {
        bluetoothDialog = new MessageDialog(getActivity());
        bluetoothDialog.show();
        bluetoothDialog.setContent(getString(R.string.turnbt_title), getString(R.string.turnbt_button));
        bluetoothDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothDialog.dismiss();
                openBluetoothSettings();
            }

        });
    }

    public void openBluetoothSettings() {
        // The intent field is reused, so a component set earlier by setClass is cleared first; an
        // explicit component would otherwise take precedence over the settings action.
        intent.setComponent(null);
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One second after a connection, sets Constants.waitingVersion and writes
     * Constants.CMD_SYNC_TIME followed by the current time.
     */
    private void sendConnectCommand() {
        Log.e("TAG", "当前时间");
        // This Handler binds to the calling thread's Looper; both callers, the receiver and
        // onActivityResult, run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("TAG", "延迟时间");
                Constants.waitingVersion = true;
                // Takes characters 2 to 13 of TimeUtils.nowString, 12 in all, then applies
                // padRight with width 32 and "F".
                String timeMessage = TimeUtils.nowString().substring(2, 14);
                String mstr;
                mstr = StringUtils.padRight(timeMessage, 32, "F");
                BleUtils.sendMessage(StringUtils.hexToBytes(Constants.CMD_SYNC_TIME + mstr), getActivity(), BlueService.bleConnection);
            }
        }, 1000);
    }

    /**
     * Request code 1 resends the time sync when its result is 1; request code 3, from the settings
     * screen, schedules a reconnect in 3 s.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == 1) {
                    sendConnectCommand();
                }
                break;
            case 3:
                handler3.postDelayed(new Runnable() {
                    public void run() {
                        connectBle();
                    }
                }, 3000);
        }
        // This switch is separate from the one above, so a result of -1 (Activity.RESULT_OK)
        // reloads the devices even after request 3 has already scheduled its reconnect.
        switch (resultCode) {
            case -1:
                CommonUtils.showToast(getActivity(), "刷新页面");
                loadDevices2();
                break;
        }
    }

    /**
     * Switches the active lock to position i, updating selectedEid, the counters, the history list
     * and the derived key.
     */
    class LockSpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Returns before selectedIndex is updated, so during an open the previous lock's eid,
            // key and index stay in effect.
            if (openingLock) {
                CommonUtils.showToast(getActivity(), "开门中，请稍后重试");
                return;
            }
            // devices is non-null here because the listener is attached only in case 200, after
            // devices has been set from a non-null list.
            if (devices.size() != 0) {
                selectedEid = devices.get(i).eid;
                owner = devices.get(i).owner;
                PreferenceUtils.putString(getActivity(), Constants.KEY_EID, selectedEid);
                String dayCountStr = devices.get(i).dayCount;
                String openCountStr = devices.get(i).openCount;
                if (dayCountStr == null) {
                    dayCountStr = "0";
                }
                dayCountView.setText(dayCountStr);
                if (openCountStr == null) {
                    openCountStr = "0";
                }
                openCountView.setText(openCountStr);
                fetchHistory(selectedEid);
                Constants.aloneLockCode = devices.get(i).qrcode;
                Constants.savedLockId = devices.get(i).qrcode;
                String qrcode = devices.get(i).qrcode;
                // Same derivation as case 200: drop 2 leading and 6 trailing qrcode characters,
                // then derive the AES key the open command uses.
                Constants.aloneLockId = qrcode.substring(2, qrcode.length() - 6);
                Constants.aesLockKey = StringUtils.deriveKey(Constants.aloneLockId);
                Log.e("TAG", "第四个地方被设置值     ");
                Log.e(Constants.TAG, "AESLOCKKEY---------------");
            }
            // Updated even when devices is empty, in which case position 0 is the placeholder
            // entry.
            selectedIndex = i;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
