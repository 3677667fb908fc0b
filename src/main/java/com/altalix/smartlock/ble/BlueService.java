/*
 * Runs a background service that finds a lock over BLE, connects to it and sends timed,
 * AES-encrypted commands chosen by global flags in Constants. Control runs through broadcasts:
 * BluetoothScanner sends scan.data.update on a matching advertisement, the receiver calls connect,
 * and a state 2 connection broadcast picks the command to send, while state 0 either ends the flow
 * or retries. Writes and follow-up checks are posts on delayHandler. A check that finds an
 * expected flag unset broadcasts todisconnect, and handleDisconnect then stops the service and
 * schedules a restart whose delay depends on the state code.
 */
package com.altalix.smartlock.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AloneLockDetailActivity;
import com.altalix.smartlock.activity.OpenActivity;
import com.altalix.smartlock.application.MyApplication;
import com.altalix.smartlock.db.DbHelper;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DensityUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.lidroid.xutils.util.LogUtils;

public class BlueService extends Service {

    /**
     * Set in onCreate before init runs and cleared in onDestroy; onStartCommand calls init only
     * while it is false.
     */
    private boolean created;
    private boolean destroyed;
    Context context;
    private BleLockConnector gattClient;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothScanner scanner;
    DbHelper lockStorage;
    /**
     * Holds the value stored under Constants.KEY_USER_ID; it gates scanning in init and keys the
     * device query on upddevlist.
     */
    String savedAddress;
    public Listener listener;
    /**
     * Static, so the posted write runnables and tryOpenLock use whichever connection connect
     * created last; it stays null until connect has run once.
     */
    public static BleConnection bleConnection;
    public int connectState = -2;
    PowerManager.WakeLock wakeLock;
    private LocalBinder binder = new LocalBinder();
    String deviceModel;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(Constants.TAG, "------BlueServie-onCreate");
        created = true;
        context = this;
        lockStorage = new DbHelper(context);
        deviceModel = DensityUtils.getDeviceModel();
        init();
    }

    /**
     * Scanning starts only when a saved user id exists; in the alone-lock setting or unlock modes
     * that is enough, otherwise the scanner's lock list must also be non-null. The wake lock and
     * the receiver are set up in every case.
     */
    private void init() {
        scanner = BluetoothScanner.getInstance(this);
        savedAddress = PreferenceUtils.getString2(context, Constants.KEY_USER_ID, null);
        if (Constants.aloneLockSetting || Constants.aloneLockUnlock) {
            if(!CommonUtils.isEmpty(savedAddress)){
                scanner.startScan(); // 开始扫描蓝牙设备
            }
        } else if (!CommonUtils.isEmpty(savedAddress) && scanner.lockList != null) {
            scanner.startScan();
        }
        acquireWakeLock();
        registerActions();
    }

    private void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.altalix.smartlock.scan.data.update");
        filter.addAction("com.altalix.smartlock.ACTION_GATT_CONNECTED");
        filter.addAction("com.altalix.smartlock.scan.start");
        filter.addAction("com.altalix.smartlock.todisconnect");
        filter.addAction("com.altalix.smartlock.loginout.disconnect");
        filter.addAction("com.altalix.smartlock.bleutil.upddevlist");
        filter.addAction("com.altalix.smartlock.bleutil.userconfirmed");
        filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK");
        // RECEIVER_NOT_EXPORTED and this overload exist from API 33; with that flag, broadcasts
        // from other apps do not reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String action = intent.getAction();
            LogUtils.e("action=================" + action);
            LogUtils.e("result=================" + intent.getStringExtra("RESULT"));
            // Only the device at index 0 is connected, in the order the scanner recorded matches.
            if (action.equals("com.altalix.smartlock.scan.data.update")) { // 搜索到设备后，连接第一个设备
                if (scanner.foundDevices.size() > 0) {
                    connect(scanner.foundDevices.get(0).getAddress());
                }
            } else if (action.equals("com.altalix.smartlock.ACTION_GATT_CONNECTED")) {
                int state = intent.getIntExtra("state", 99);
                Log.e(Constants.TAG, " server state22--------------------" + state);
                if (state == 2) {
                    scanner.stopScan(); // 蓝牙连接上之后，停止搜索
                    // Once the link is up, the first set flag wins: alone-lock setting, then
                    // pending bind, then alone-lock unlock, then a requested open.
                    if (Constants.aloneLockSetting)
                        sendEncodedCommand(Constants.SETTING_CODE);
                    else if (Constants.waitingBindResult)
                        sendEncodedCommand(Constants.ADD_CODE);
                    else if (Constants.aloneLockUnlock)
                        sendUnlockCommand();
                    else if (Constants.openRequested)
                        tryOpenLock();
                } else if (state == 0) {
                    // An expected disconnect ends the flow; any other drop retries the first found
                    // device after 2000 ms through messageHandler message 1.
                    if (Constants.awaitingDisconnect) {
                        if (Constants.aloneLockUnlock) {
                            scanner.sendStateBroadcast("com.altalix.smartlock.todisconnect", 1);
                        } else {
                            if (Constants.lockSettingPending)
                                Constants.lockSettingPending = false;
                            onLockClosed();
                        }
                    } else
                        messageHandler.sendEmptyMessageDelayed(1, 2000);
                }
            } else if (action.equals("com.altalix.smartlock.scan.start")) {
                scanner.startScan();
            } else if (action.equals("com.altalix.smartlock.todisconnect")) {
                if (gattClient != null) {
                    // Without a state extra the default of 2 applies, which restarts the service
                    // 2000 ms later; nothing happens while no connection has been made.
                    int state = intent.getIntExtra("state", 2);
                    handleDisconnect(state);
                }
            } else if (action.equals("com.altalix.smartlock.loginout.disconnect")) {
                stopBle();
            } else if (action.equals("com.altalix.smartlock.bleutil.upddevlist")) {
                scanner.lockList = lockStorage.getDevices(savedAddress, 2);
            } else if (action.equals("com.altalix.smartlock.bleutil.userconfirmed")) {
                sendOpenCommand();
            } else if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK")) {
                int state = intent.getIntExtra("state", 99);
                // The service stops first; only state 1 schedules a restart, 100000 ms (100 s)
                // later.
                stopBle();
                if (state == 1)
                    scheduleRestart(100000);
            }
        }
    };

    Handler delayHandler = new Handler();

    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    if (scanner.foundDevices != null && scanner.foundDevices.size() > 0)
                        connect(scanner.foundDevices.get(0).getAddress());
                    break;
            }
        }
    };

    private void onLockClosed() {
        LogUtils.i("锁已关闭");
        // Needs MyApplication.currentActivity to be set, because it is animated and finished right
        // after the detail screen opens.
        CommonUtils.openActivity(AloneLockDetailActivity.class,true);
        MyApplication.currentActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        MyApplication.currentActivity.finish();
    }

    private void sendUnlockCommand() {
        // The payload is characters 2 to 13 of the current time string (12 characters), padded
        // with F to 32 and placed after the CMD_SYNC_TIME prefix; a time string shorter than 14
        // characters makes substring throw.
        String currentTime = TimeUtils.nowString();
        String time = currentTime.substring(2, 14);
        String timeAes = StringUtils.padRight(time, 32, "F");
        String encryptTime = Constants.CMD_SYNC_TIME + timeAes;
        // Nothing is sent when the model string is empty. One model gets a 2600 ms delay; every
        // other model gets 2000 ms plus a check at 2600 ms that broadcasts todisconnect state 1
        // (restart after 200 ms) if deviceFound is still false.
        if (!CommonUtils.isEmpty(deviceModel)) {
            if (deviceModel.equals("OPPO R9m")) {
                writeDelayed(encryptTime, 2600);
            } else {
                writeDelayed(encryptTime, 2000);
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Constants.deviceFound) {
                            scanner.sendStateBroadcast("com.altalix.smartlock.todisconnect", 1);
                        }
                    }
                }, 2600);
            }
        }
    }

    /**
     * Setting and add commands wait 2000 ms on one model and 1500 ms elsewhere; a null from
     * buildCommand makes writeDelayed send nothing.
     */
    private void sendEncodedCommand(String baseCode) {
        String cmd = buildCommand(baseCode);
        if(!CommonUtils.isEmpty(deviceModel)){
            if (deviceModel.equals("OPPO R9m")) {
                writeDelayed(cmd, 2000);
            } else {
                writeDelayed(cmd, 1500);
            }
        }
    }

    private void tryOpenLock() {
        // Manual-open locks get the open command at once. Otherwise, a connected link with no
        // pending setting and no unlock mode clears the request and opens OpenActivity.
        if (Constants.manualOpenLock)
            sendOpenCommand();
        else if (bleConnection.isConnected() && !Constants.lockSettingPending && !Constants.aloneLockUnlock) {
            Constants.openRequested = false;
            CommonUtils.openActivity(OpenActivity.class,true);
            MyApplication.currentActivity.overridePendingTransition(R.anim.b2top, 0);
        } else {
            // In the remaining case the request is kept and checked 6000 ms later; if the link is
            // still down, state 6 makes handleDisconnect set forceDisconnect and restart after
            // another 6000 ms.
            Constants.openRequested = true;
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!bleConnection.isConnected() && Constants.openRequested == true) {
                        Constants.openRequested = false;
                        scanner.sendStateBroadcast("com.altalix.smartlock.todisconnect", 6);
                    }
                }
            }, 6000);
        }
    }

    private void sendOpenCommand() {
        Log.e("TAG","开门");
        String cmd = buildCommand(Constants.OPEN_CODE);
        // The 2000 ms delay applies only to the listed model with manual open; every other case
        // waits 1500 ms, and no write is queued when the model string is empty.
        if(!CommonUtils.isEmpty(deviceModel)){
            if (deviceModel.equals("OPPO R9m")) {
                if (Constants.manualOpenLock) {
                    writeDelayed(cmd, 2000);
                } else {
                    writeDelayed(cmd, 1500);
                }
            } else {
                writeDelayed(cmd, 1500);
            }
        }
        // This check is timed from the call, not from the write. With a 1500 ms write the lock has
        // 1500 ms to set lockOpened, and with 2000 ms only 1000 ms. A miss broadcasts
        // open_lock_fail and a restart after 2000 ms.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Constants.lockOpened) {
                    scanner.sendStateBroadcast("com.altalix.smartlock.todisconnect", 2);
                    scanner.sendStateBroadcast("com.altalix.smartlock.open_lock_fail", 0);
                    Log.e(Constants.TAG, "------222ffff");
                }
            }
        }, 3*1000);
    }

    /**
     * The hex is decoded and bleConnection is read only when the runnable fires, so a connect in
     * between sends the write to the newer connection.
     */
    private void writeDelayed(final String cmdToEncrypt, int delay) {
        if (cmdToEncrypt == null)
            return;
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleUtils.sendMessage(StringUtils.hexToBytes(cmdToEncrypt),context,bleConnection);
            }
        }, delay);
        Log.i(Constants.TAG, "------------------wirte11 delay--" +  delay);
    }


    /**
     * Requires "uid" in the "zjl" preferences to be a decimal int; an empty or non-numeric value
     * makes parseInt throw outside the try. The hex form (for example 1000 gives "3e8") is padded
     * to 10 characters.
     */
    private String buildCommand(String generateBleCmdForEncrypt) {

        SharedPreferences smartlock = getSharedPreferences("zjl", 0);
        String uid = smartlock.getString("uid", "");
        Log.i(Constants.TAG, "uid=======" + uid);
        String uidHex = Integer.toHexString(Integer.parseInt(uid));
        uidHex = StringUtils.padLeft(uidHex, 10, "0");
        Log.i(Constants.TAG, "uId------" + uidHex);
        String txt = "";
        // Open commands carry the padded uid alone; other commands append the fixed A627C4 suffix,
        // and both are then padded to 32 characters with 0.
        if (generateBleCmdForEncrypt.equals(Constants.OPEN_CODE)) { // 开门
            txt = StringUtils.padRight(uidHex, 32, "0");
        } else { // 设置和添加
            txt = StringUtils.padRight(uidHex + "A627C4", 32, "0");
        }
        Log.i(Constants.TAG, "cmdBody------" + txt);

        String cmdBodyAes = null;
        try {
            // An encryption failure returns null; otherwise the base code is prefixed to the
            // ciphertext.
            cmdBodyAes = AesUtils.encrypt(Constants.aesLockKey, txt);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        cmdBodyAes = generateBleCmdForEncrypt + cmdBodyAes;
        Log.i(Constants.TAG, "cmdBodyAes-----------" + cmdBodyAes);
        return cmdBodyAes;
    }

    private BleLockConnector.CharacteristicListener gattCallback = new BleLockConnector.CharacteristicListener() {

        @Override
        public void onCharacteristicUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicRead2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BlueService", "------oncharRead" + gatt.getDevice() + "read" + characteristic.getUuid().toString() + "->" + BleUtils.bytesToHex(characteristic.getValue()));
        }
    };

    private void handleDisconnect(int state) {
        // BLE is stopped before any restart is queued. Codes 1, 2, 3, 4, 20 and 6 map to 200 ms, 2
        // s, 3 min, 2 min, 1 min and 6 s; any other code stops the service without a restart.
        stopBle();
        switch (state) {
            case 1:
                scheduleRestart(200);
                break;
            case 2:
                scheduleRestart(2000);
                break;
            case 3:
                scheduleRestart(3*60000);
                break;
            case 4:
                scheduleRestart(2*60000);
                break;
            case 20:
                scheduleRestart(60000);
                break;
            case 6:
                Constants.forceDisconnect = true;
                scheduleRestart(6000);
                break;
        }
    }

    private void scheduleRestart(int delay) {
        // The runnable still runs after stopService because it is queued on the handler's looper;
        // startService then creates a new instance whose onCreate runs init again. No restart
        // happens while Bluetooth is off.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanner.isBluetoothEnabled()) {
                    Intent i = new Intent(context, BlueService.class);
                    startService(i);
                }
            }
        }, delay);
        Log.e(Constants.TAG, "------------------toDis" + delay);
    }

    private void stopBle() {
        LogUtils.i("关闭service");
        // While no connection has been made, this does nothing: scanning and the service keep
        // running.
        if (gattClient != null) {
            if (gattClient.connected)
                gattClient.disconnect();
            scanner.stopScan();
            // Stopping the service leads to onDestroy, which unregisters the receiver and releases
            // the wake lock.
            stopService(new Intent(context, BlueService.class));

        }
    }

    public class LocalBinder extends Binder {
        public BlueService getService() {
            return BlueService.this;
        }
    }

    private void connect(String address) {
        Log.e("TAG","开始连接蓝牙");
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The previous client is disconnected before it is replaced, and every call creates a new
        // BleConnection that replaces the static one.
        if (gattClient != null)
            gattClient.disconnect();
        gattClient = new BleLockConnector(this);
        gattClient.connect(address);
        gattClient.setDataListener(gattCallback);
        bleConnection = new BleConnection();
        bleConnection.setAddress(address);
        bleConnection.setConnector(gattClient);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate sets created before calling init, so this branch runs init only when created is
        // false.
        if (!created)
            init();
        Log.e(Constants.TAG, "------BlueServie-onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        System.out.println("调用者退出了");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        created = false;
        if (gattClient != null) {
            gattClient.disconnect();
            Log.i(Constants.TAG, " BlueServie onDestory && disconnect-------222 ");
        }
        scanner.stopScan();
        unregisterReceiver(actionReceiver);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        Log.i("jdoe", "--------BlueServie onDestroy--------");
    }

    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; it is acquired
            // without a timeout and held until onDestroy releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
            if (null != wakeLock) {
                Log.e(Constants.TAG, "call acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    public interface Listener {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
