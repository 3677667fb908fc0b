/*
 * Shows and manages one standalone smart lock: its name, battery, address, connection state and
 * firmware status, plus entry points to keys, fingerprints, cards, history, payment, rename,
 * re-address and unbind. On creation it reads the token, user and device id from preferences,
 * loads the stored lock record, asks the server for the lock version and starts BlueService with a
 * 30-second connection timeout. Lock replies arrive as broadcasts in stateReceiver, which parses
 * them and updates the views. Server calls run on worker threads and post integer codes to
 * messageHandler, which updates the UI on the main thread. Static flags and address fields in
 * Constants are read and written here as state shared with the BLE layer and other screens.
 */
package com.altalix.smartlock.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.InputDialog;
import com.altalix.smartlock.dialog.MessageDialog;
import com.altalix.smartlock.dialog.ReaddressDialog;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.HexUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.models.LockVersionDataModel;
import com.altalix.smartlock.models.LockVersionModel;
import com.altalix.smartlock.models.SimpleModel;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One activity acts as the service connection and as the single click listener, so onClick must
 * tell the sources apart by view id.
 */
public class AloneLockDetailActivity extends BaseActivity implements ServiceConnection, View.OnClickListener {

    private RelativeLayout titleBar;
    private LinearLayout connectStateLayout;
    private ImageView backIcon;
    private ImageView moreIcon;
    private ImageView connectImage;

    private TextView titleText;
    private TextView batteryText;
    private TextView lockNameText;
    private TextView newCmdText;
    private TextView newRightText;
    private TextView newFingerText;
    private TextView connectStateText;

    private RelativeLayout cmdLayout;
    private RelativeLayout rightLayout;
    private RelativeLayout fingerLayout;
    private RelativeLayout cardLayout;
    private RelativeLayout updLayout;
    private RelativeLayout renameLayout;
    private RelativeLayout hisLayout;
    private RelativeLayout payLayout;

    private RelativeLayout readdressLayout;
    private Button unbindButton;

    private ImageView editImage;
    private TextView addressText;

    /**
     * Session token sent with every server call made here, read from preferences in readParams.
     */
    private String userToken;
    private String currentUser;
    /**
     * Device id from preferences; this, not intentLockId, is the key for every deviceDao lookup
     * and server request on this screen.
     */
    private String deviceId;
    /**
     * Key passed to encryptCommand when the unbind command is built.
     */
    private String unbindKey;
    private String intentLockId;
    private String ownerAccount;
    private GetDevListModel lockModel;
    private int manualOpenLock;
    /**
     * Read by exitPage to return RESULT_OK; set when a rename is submitted and when the server
     * confirms an unbind.
     */
    private boolean nameChanged;
    /**
     * Also read by exitPage for RESULT_OK; messages 120 and 999 set it.
     */
    private boolean addressChanged = false;

    private String lockAlias;
    private String lockName;
    private String hardwareVersion;
    private String softwareVersion;
    /**
     * Battery byte taken from the launching intent's RESULT extra; the upgrade check does not use
     * it.
     */
    private int batteryValue;
    /**
     * Battery byte from the latest detail broadcast; it starts at 0, so the upgrade row refuses to
     * start until a detail reply has arrived.
     */
    private int batteryLevel;
    /**
     * Percentage limit for starting a firmware upgrade; a reading of exactly 30 is allowed.
     */
    private int lowPowerThreshold = 30;

    /**
     * Concatenated province, city and detail, built on the worker thread just before message 999
     * shows it.
     */
    private String fullAddress;

    private BluetoothAdapter bluetoothAdapter;

    private MessageDialog btEnableDialog;
    private ConfirmDialog unbindDialog;
    private InputDialog renameDialog;
    private ReaddressDialog readdressDialog;

    /**
     * Holds both the connection-timeout task from startBlueService and the delayed time sync;
     * onActivityResult swaps in a new Timer, and onDestroy cancels whichever one is current.
     */
    Timer timer = new Timer();
    /**
     * Connection timeout in seconds; startBlueService multiplies it by 1000, so the check fires
     * after 30000 ms.
     */
    int timeoutSeconds = 30;

    View popupView;
    PopupWindow popupWindow;
    LinearLayout unbindPopLayout;

    /**
     * Version record from the server (message 122), passed to UpdBinActivity; it stays null if
     * that request failed.
     */
    LockVersionModel lockVersion;

    /**
     * Becomes true only once a detail reply has been parsed and false when the service
     * disconnects; rename and unbind require it, and it is forwarded to the key, fingerprint and
     * card screens.
     */
    private boolean isConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: findViews must run before resetAdminPwdFlags, because that method writes
        // to lockNameText and batteryText and starts the service; bindListeners then wires the
        // views that are now found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alone_lock_detail);
        currentInstance = this;
        setCurrentActivity(this);
        // Cleared again in onDestroy, so the flag is true only while this screen exists.
        Constants.aloneLockDetailOpen=true;
        findViews();
        resetAdminPwdFlags();
        bindListeners();
        registerStateReceiver();
        batteryLevel = 0;
        nameChanged = false;
    }

    /**
     * Loads session data and the stored lock, resets the shared wait flags and starts the BLE
     * service; the version request may already be in flight when this method returns.
     */
    private void resetAdminPwdFlags() {
        readParams();

        intentLockId = getIntent().getStringExtra(Constants.KEY_EID);
        // The lookup uses the preference device id. If no record exists, ownerAccount stays null
        // and the owner-dependent rows in updateVisibility are left as laid out.
        lockModel = deviceDao.getDevice(deviceId);
        if (lockModel != null) {
            manualOpenLock = lockModel.manualopenlock;
            ownerAccount = lockModel.owner;
            lockAlias = lockModel.ename;
            lockNameText.setText(lockAlias);
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Placeholder until a detail broadcast supplies the real percentage.
        batteryText.setText("--%");
        Constants.aloneLockSetting = true;
        // Sets the detail-reply wait flag to true again right after readParams cleared it; the
        // detail broadcast branch clears it once the reply is handled.
        Constants.waitingLockDetail = true;
        // Resets every pending-operation flag in Constants to false, so this screen starts with no
        // rename, unbind, key or fingerprint operation awaiting an answer.
        Constants.waitingBindResult = false;
        Constants.waitingReceiveBindResult = false;
        Constants.waitingRename = false;
        Constants.waitingUnbind = false;
        Constants.waitingDeleteEmpower = false;
        Constants.waitingKeyEdit = false;
        Constants.waitingKeyDelete = false;
        Constants.waitingFingerprintCreate = false;
        Constants.waitingFingerprintDelete = false;
        startBlueService();
    }

    private void readParams() {
        userToken = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
        currentUser = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
        deviceId = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
        unbindKey = PreferenceUtils.getString2(this, Constants.pubKeyKey, null);
        String result = getIntent().getStringExtra("RESULT");
        // Worked example: for RESULT "0550014142434445", the length is 0x05 = 5, the battery 0x50
        // = 80, the hardware version "01", and the name covers characters 6 to 6 + (5 − 2) × 2 =
        // 12, that is "414243".
        if (!CommonUtils.isEmpty(result)) {
            // hex layout: length, battery, hardware version, then the lock name
            int length = Integer.parseInt(result.substring(0, 2), 16);
            batteryValue = Integer.parseInt(result.substring(2, 4), 16);
            hardwareVersion = result.substring(4, 6);
            lockName = result.substring(6, 6 + (length - 2) * 2);
        }
        Constants.waitingLockDetail = false;
        // Without a network the version request is skipped, so softwareVersion stays null and the
        // firmware comparison in the detail branch throws and is caught.
        if (NetworkUtils.isNetworkAvailable(this)) {
            requestLockVersion();
        } else {
            CommonUtils.showToast(this, getString(R.string.version_nonet));
        }
    }

    /**
     * Sends a time-sync command one second after returning from the upgrade screen. The Handler is
     * created on the main thread, so the send runs there. Twelve characters are cut from
     * TimeUtils.nowString(), padded with F to a width of 32, prefixed with CMD_SYNC_TIME and
     * converted from hex to bytes.
     */
    private void syncTimeDelayed() {
        Log.e("TAG","当前时间");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.e("TAG","延迟时间");
                // waitingVersion is raised before the send, so the reply handler is already
                // expecting it when the lock answers.
                Constants.waitingVersion = true;
                String time = TimeUtils.nowString().substring(2, 14);
                String timeMsg = StringUtils.padRight(time, 32, "F");
                String timeCmd = Constants.CMD_SYNC_TIME + timeMsg;
                BleUtils.sendMessage(StringUtils.hexToBytes(timeCmd), AloneLockDetailActivity.this, BlueService.bleConnection);
            }
        }, 1000);

    }

    /**
     * Second time sync, called from a TimerTask and so run on the timer thread. It uses
     * Constants.currentTime instead of the device clock and the HEADER_SYNC_TIME prefix instead of
     * CMD_SYNC_TIME.
     */
    private void syncTime() {
        Constants.waitingVersion = true;
        String timedata=Constants.currentTime;
        // Stripping the colons, dashes and spaces leaves only digits. If 14 digits remain,
        // substring(2, 12) keeps the 10 digits after the first two, dropping both the first two
        // and the last two.
        timedata= timedata.replaceAll(":", "").replaceAll("-", "").replaceAll(" ", "").trim();
        Log.e("TAG","时间为:"+timedata);
        String time = timedata.substring(2, 12);
        String timeMsg = StringUtils.padRight(time, 32, "F");
        String timeCmd = Constants.HEADER_SYNC_TIME + timeMsg;
        Log.e("TAG","111==="+timeCmd);
        BleUtils.sendMessage(StringUtils.hexToBytes(timeCmd), this, BlueService.bleConnection);
    }

    /**
     * Fetches the lock's version record on a worker thread and maps the reply to handler codes:
     * result_code 14 becomes 122 carrying result_data, 15 becomes 15, and 9 becomes 9 (re-login).
     * An error_code of 9 becomes 500 with the server's error text, and an empty reply becomes 0.
     */
    private void requestLockVersion() {
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                String result = serverApi.getLockVersion("68", userToken, deviceId, Constants.CLIENT_TYPE);
                Log.e("TAG", "result-------" + result);
                if (!CommonUtils.isEmpty(result)) {
                    Type type = new TypeToken<LockVersionDataModel>() {
                    }.getRawType();
                    LockVersionDataModel lockVersionData = gson.fromJson(result,type);
                    int errorCode = lockVersionData.error_code;
                    // Any result_code other than 14, 15 or 9, and any error_code other than 0 or
                    // 9, posts nothing, so the loading dialog stays up until onStop dismisses it.
                    if (errorCode == 0) {
                        int code = lockVersionData.data.result_code;
                        if (code == 14) {
                            Message message = new Message();
                            message.what = 122;
                            message.obj = lockVersionData.data.result_data;
                            messageHandler.sendMessage(message);
                        } else if (code == 15) {
                            messageHandler.sendEmptyMessage(15);
                        } else if (code == 9) {
                            messageHandler.sendEmptyMessage(9);
                        }
                    } else if (errorCode == 9) {
                        Message message = new Message();
                        message.what = 500;
                        message.obj = lockVersionData.data.error;
                        messageHandler.sendMessage(message);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * Registered once in onCreate and unregistered in onDestroy; the actions must match the
     * strings compared in stateReceiver.
     */
    private void registerStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETDRENAME");
        intentFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETUNBIND");
        intentFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETHVDETAIL");
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETDETAIL");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCKFAIL");
        registerReceiver(stateReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver, stops the BLE service and cancels the timer, so a timeout task
        // cannot post message 1 after the screen is gone.
        super.onDestroy();
        Constants.aloneLockDetailOpen=false;
        unregisterReceiver(stateReceiver);
        stopBleService();
        timer.cancel();
    }

    private void bindListeners() {
        // Starts with the disconnected icon; only a parsed detail broadcast switches it to
        // connected.
        connectImage.setImageResource(R.drawable.disconnrct);
        backIcon.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        cmdLayout.setOnClickListener(this);
        rightLayout.setOnClickListener(this);
        fingerLayout.setOnClickListener(this);
        cardLayout.setOnClickListener(this);
        updLayout.setOnClickListener(this);
        renameLayout.setOnClickListener(this);
        unbindButton.setOnClickListener(this);
        hisLayout.setOnClickListener(this);
        payLayout.setOnClickListener(this);
        connectStateText.setOnClickListener(this);
        readdressLayout.setOnClickListener(this);
        addressText.setOnClickListener(this);
        outTimeText.setText(Constants.currentTime);
        // The full address is shown only when all three Constants parts are non-null; otherwise
        // the placeholder prompt appears.
        if (Constants.addressProvince != null && Constants.addressCity != null && Constants.addressDetail != null) {
            addressText.setText(Constants.addressProvince + Constants.addressCity + Constants.addressDetail);
        } else {
            addressText.setText("请输入正确地址");
        }
    }

    /**
     * Visibility is recomputed on each resume, so a return from a child screen reflects the
     * current lockType and owner data.
     */
    @Override
    protected void onResume() {
        updateVisibility();
        super.onResume();
    }

    /**
     * Shows the fingerprint row for lock types 1 and 2. Otherwise it chooses the visible rows by
     * whether the current user owns the lock, and for non-owners it resets the new-authorisation
     * and new-fingerprint markers.
     */
    private void updateVisibility() {
        if (Constants.lockType == 1) {

            fingerLayout.setVisibility(View.VISIBLE);
        } else if (Constants.lockType == 2) {

            fingerLayout.setVisibility(View.VISIBLE);
        }

        // ownerAccount is filled only from lockModel, so this branch runs only after a lock record
        // has been loaded.
        if (!CommonUtils.isEmpty(ownerAccount)) {
            if (ownerAccount.equals(currentUser)) {
                setOperateVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);

            } else {
                unbindButton.setVisibility(View.GONE);
                setOperateVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);

                // A marker value of 1 is turned into −1 and saved, so the marker is written at
                // most once per change; values other than 1 are left untouched.
                if (lockModel.new_empower == 1) {
                    lockModel.new_empower = -1;
                    deviceDao.updateDevice(lockModel);
                }

                if (lockModel.new_finger == 1) {
                    lockModel.new_finger = -1;
                    deviceDao.updateDevice(lockModel);
                }
            }
        }
    }

    /**
     * Handles lock replies by intent action. The rename, unbind and hardware-version branches are
     * exclusive, while the failure and detail checks are tested separately after them.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETDRENAME")) {
                int state = intent.getIntExtra("state", 0);
                // A state extra of 1 means the lock accepted the rename; the current lockName is
                // then pushed to the server. A missing extra defaults to 0 and is treated as
                // failure.
                if (state == 1) {
                    renameLock(lockName);
                } else {
                    CommonUtils.showToast(AloneLockDetailActivity.this, getString(R.string.operate_fail));
                }
            } else if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETUNBIND")) {
                int state = intent.getIntExtra("state", 0);
                // On a confirmed unbind, the local record is deleted, RESULT_OK is set and the
                // server unbind is started before finish(), so its worker thread is still running
                // after the screen closes.
                if (state == 1) {
                    GetDevListModel lockModel = deviceDao.getDevice(deviceId);
                    if (lockModel != null) {
                        deviceDao.deleteLock(deviceId);
                    }
                    AloneLockDetailActivity.this.setResult(RESULT_OK);
                    requestUnbind();
                    finish();
                }
            } else if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETHVDETAIL")) {
                // Replaces the hardware version parsed from the detail reply with the raw RESULT
                // string of this reply.
                hardwareVersion = intent.getStringExtra("RESULT");
                Log.e("TAG", "version_hv-------" + hardwareVersion + ",version_sv--" + softwareVersion);
            }
            if (action.equals("com.altalix.smartlock.BLE_DOALONELOCKFAIL")) {
                CommonUtils.showToast(AloneLockDetailActivity.this, "操作失败");
            }

            if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETDETAIL")) {
                String result = intent.getStringExtra("RESULT");
                // Uses the same layout as the RESULT extra in readParams; here the battery byte
                // goes to batteryLevel and also marks the lock as connected.
                if (!CommonUtils.isEmpty(result)) {
                    int length = Integer.parseInt(result.substring(0, 2), 16);
                    int power = Integer.parseInt(result.substring(2, 4), 16);
                    batteryLevel = power;
                    hardwareVersion = result.substring(4, 6);
                    lockName = result.substring(6, 6 + (length - 2) * 2);
                    connectStateText.setText("已连接");
                    connectImage.setImageResource(R.drawable.connect);
                    // Context.getColor(int) exists only from API 23, so older devices keep the
                    // default background while the label and icon still change.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectStateLayout.setBackgroundColor(getColor(R.color.connect));
                    }
                    isConnected = true;
                    batteryText.setText(power + "%");

                    // Compares the third dot-separated part of the server version with
                    // latestFirmwareVersion. Example: "1.2.5" against "7" shows the upgrade row,
                    // while "1.2.7" leaves it as is. A null version or one with fewer than three
                    // parts throws, which is caught and logged.
                    try {
                        if (!softwareVersion.split("[.]")[2].equals(Constants.latestFirmwareVersion)) {
                            updLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e("TAG", "分割字符串报错:" + e);
                    }
                }
                // Cleared whether or not RESULT was empty, so an empty detail reply still ends the
                // wait.
                Constants.waitingLockDetail = false;
            }
        }
    };

    /**
     * Request code 1 comes from openUpdate. A result code of 1 triggers two time syncs: one after
     * 1 s on the main thread and another 5 s later on the timer thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == 1) {
                    syncTimeDelayed();
                    // Cancels and replaces the previous Timer, so any task still queued on it is
                    // dropped.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            syncTime();
                        }
                    }, 5000);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reuses the shared launchIntent and passes the version record as a Serializable extra;
     * lockVersion is null if the version request never succeeded.
     */
    private void openUpdate() {

        launchIntent.setClass(this, UpdBinActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("LockVersionModel", lockVersion);
        launchIntent.putExtras(bundle);
        // Started for a result so that onActivityResult can sync the lock's clock after the
        // upgrade.
        startActivityForResult(launchIntent, 1);
    }

    /**
     * Dispatches each clickable view by id. Several entries reload lockModel from deviceDao before
     * opening a child screen, so later reads of lockModel see any changes those screens saved.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                exitPage();
                break;

            case R.id.llRight:
                lockModel = deviceDao.getDevice(deviceId);
                CommonUtils.openActivity(EmpowerMangerActivity.class, true);
                break;

            case R.id.ivMore:
                showMoreMenu();
                break;

            case R.id.llCmd:
                lockModel = deviceDao.getDevice(deviceId);
                Intent intent = new Intent(this, AloneCmdKeyActivity.class);
                intent.putExtra("isConnected", isConnected);
                startActivity(intent);
                break;

            case R.id.llFinger:
                lockModel = deviceDao.getDevice(deviceId);
                Constants.isCardMode = false;
                Intent intent1 = new Intent(this, AloneFingerprintActivity.class);
                intent1.putExtra("isConnected", isConnected);
                startActivity(intent1);
                break;

            case R.id.llCard:
                Constants.isCardMode = true;
                Intent intent2 = new Intent(this, AloneCardActivity.class);
                intent2.putExtra("isConnected", isConnected);
                startActivity(intent2);
                break;

            case R.id.llRename:
                if (isConnected) {
                    showRenameDialog();
                } else {
                    CommonUtils.showToast(this, "请先连接蓝牙");
                }
                break;

            case R.id.reAddress_Icon:
                // ownerAccount is null when the lock was not found in onCreate, and the user is
                // then treated as not the owner.
                if (ownerAccount != null && ownerAccount.equals(currentUser)) {
                    showReaddressDialog();
                } else {
                    CommonUtils.showToast(this, "请联系主管理员查看或修改地址");
                }
                break;

            case R.id.tvAddress:
                if (ownerAccount != null && ownerAccount.equals(currentUser)) {
                    showReaddressDialog();
                } else {
                    CommonUtils.showToast(this, "请联系主管理员查看或修改地址");
                }
                break;

            case R.id.llHis:
                launchIntent.setClass(this, AloneLockHisActivity.class);
                launchIntent.putExtra(Constants.EXTRA_LOCK_NAME, lockNameText.getText().toString());
                startActivity(launchIntent);
                break;

            case R.id.rlUpd:
                // The connection check reads the label text set by the detail broadcast rather
                // than isConnected.
                if (connectStateText.getText().equals("已连接")) {
                    // Update is refused when the current broadcast reading (batteryLevel) is
                    // under 30.
                    if (batteryLevel < lowPowerThreshold) {
                        CommonUtils.showToast(this, getString(R.string.lowpower));
                    } else {
                        openUpdate();
                    }
                } else {
                    CommonUtils.showToast(this, "请先连接蓝牙");
                }
                break;

            case R.id.llPay:
                launchIntent.setClass(this, PayActivity.class);
                // The lock name reaches PayActivity through the static Constants.currentLockName,
                // not as an intent extra.
                Constants.currentLockName = lockNameText.getText().toString();
                startActivity(launchIntent);
                break;

            case R.id.llUnBindPop:
                popupWindow.dismiss();
                // The menu entry then unbinds as the button does.
            case R.id.btUnbind:
                if (isConnected) {
                    showUnbindDialog();
                } else {
                    CommonUtils.showToast(this, "请先连接蓝牙");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event goes through exitPage, so flags are reset and the result
        // is set; repeated events fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds and sends the encrypted unbind command over the service's connection. The RETUNBIND
     * branch of stateReceiver handles the answer, and waitingUnbind is raised first so that answer
     * is expected.
     */
    private void sendUnbindCommand() {
        Constants.waitingUnbind = true;
        Constants.waitingDeleteEmpower = false;
        String unbindCmd = encryptCommand(Constants.CMD_UNBIND, currentUser, unbindKey);
        Log.i(Constants.TAG, "----------unbindCmd--");
        BleUtils.sendMessage(StringUtils.hexToBytes(unbindCmd), this, BlueService.bleConnection);
    }

    /**
     * Tells the server the lock is unbound. Result code 14 deletes the record again and posts 121;
     * 15 and 9 post their own codes; any other code posts nothing.
     */
    private void requestUnbind() {
        loadingDialog.show();
        new Thread() {

            @Override
            public void run() {
                String result = serverApi.unbindLock(userToken, deviceId);
                Log.i(Constants.TAG, "result unbind lock------" + result);
                if (!CommonUtils.isEmpty(result)) {
                    Type type = new TypeToken<SimpleModel>() {
                    }.getRawType();
                    SimpleModel simpleModel = gson.fromJson(result, type);
                    int code = simpleModel.data.result_code;
                    if (code == 14) {
                        deviceDao.deleteLock(deviceId);
                        messageHandler.sendEmptyMessage(121);
                    } else if (code == 15) {
                        messageHandler.sendEmptyMessage(15);
                    } else if (code == 9) {
                        messageHandler.sendEmptyMessage(9);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }

        }.start();
    }

    /**
     * Sends the new name to the server on a worker thread. The try block exists because getBytes
     * declares UnsupportedEncodingException; if it were thrown, result would stay null and message
     * 0 would be posted.
     */
    private void renameLock(final String name) {
        loadingDialog.show();
        new Thread() {

            @Override
            public void run() {
                String result=null;
                try {
                    new String(name.getBytes("ISO8859-1"), "UTF-8");
                    result = serverApi.modifyLockName("7", deviceId, userToken, name, Constants.CLIENT_TYPE);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i(Constants.TAG, "-----renameResult--" + result);
                if (!CommonUtils.isEmpty(result)) {
                    Type type = new TypeToken<SimpleModel>() {
                    }.getRawType();
                    SimpleModel simpleModel = gson.fromJson(result, type);
                    int code = simpleModel.data.result_code;
                    // The success message is sent before the local record is updated. A lock
                    // missing from the database is not updated locally.
                    if (code == 14) {
                        messageHandler.sendEmptyMessage(120);

                        GetDevListModel lockModel = deviceDao.getDevice(deviceId);
                        if (lockModel != null) {
                            lockModel.ename = name;
                            deviceDao.updateDevice(lockModel);
                        }
                    } else if (code == 15) {
                        messageHandler.sendEmptyMessage(15);
                    } else if (code == 9) {
                        messageHandler.sendEmptyMessage(9);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }

        }.start();
    }

    /**
     * Sends the new address on a worker thread. Unlike the other requests here, success is result
     * code 0. On success it posts 999 and copies the values into Constants and the stored record;
     * any other code posts nothing.
     */
    private void readdressLock(final String address, final String city,final String detail_addr) {
        loadingDialog.show();
        new Thread() {

            @Override
            public void run() {

                String result = serverApi.updateLockAddress(address, city, detail_addr, deviceId, Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "-----reAddressResult--" + result);
                if (!CommonUtils.isEmpty(result)) {
                    Type type = new TypeToken<SimpleModel>() {
                    }.getRawType();
                    SimpleModel simpleModel = gson.fromJson(result, type);
                    int code = simpleModel.data.result_code;
                    if (code == 0) {

                        readdressDialog.dismiss();
                        // fullAddress must be assigned before message 999 is sent, because the
                        // handler reads it to fill the address text.
                        fullAddress=address+city+detail_addr;
                        messageHandler.sendEmptyMessage(999);

                        GetDevListModel lockModel = deviceDao.getDevice(deviceId);
                        // Storing the parts in Constants makes the next re-address dialog and
                        // bindListeners start from the new values.
                        Constants.addressProvince=address;
                        Constants.addressCity=city;
                        Constants.addressDetail=detail_addr;

                        if (lockModel != null) {
                            lockModel.province=address;
                            lockModel.city=city;
                            lockModel.district=detail_addr;
                            deviceDao.updateDevice(lockModel);
                        }
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }

        }.start();
    }

    /**
     * Leaves the screen. It queues sendAloneLockCommand(1) on messageHandler 500 ms ahead, so it
     * runs after finish() has been called. It sets RESULT_OK if the name or address changed and
     * clears the shared operation flags.
     */
    private void exitPage() {
        messageHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                sendAloneLockCommand(1);
            }
        }, 500);

        if (nameChanged) {
            setResult(RESULT_OK);
        }
        if (addressChanged) {
            setResult(RESULT_OK);
        }
        Constants.aloneLockSetting = false;
        Constants.waitingRename = false;
        Constants.waitingUnbind = false;
        Constants.waitingLockDetail = false;
        Constants.openingLock = false;
        Constants.lockCommandPending = false;
        finish();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and can update views posted from worker and timer threads. Every server-reply code dismisses
     * the loading dialog first.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 from the connect timeout opens the disconnected page.
            switch (msg.what) {

                case 1:
                    CommonUtils.openActivity(AloneDisconnectActivity.class, true);
                    break;

                case 120:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Shows lockName, which holds the text last entered in the rename dialog.
                    lockNameText.setText(lockName);
                    addressChanged = true;
                    break;

                case 121:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Marks a change so exitPage returns RESULT_OK, and deletes the local record.
                    nameChanged = true;
                    deviceDao.deleteLock(deviceId);
                    break;

                case 999:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    addressText.setText(fullAddress);
                    addressChanged = true;
                    break;

                case 122:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    lockVersion = (LockVersionModel) msg.obj;
                    // Stores the server version used later by the firmware comparison in the
                    // detail broadcast.
                    softwareVersion = lockVersion.version;
                    break;

                case 0:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(AloneLockDetailActivity.this, getString(R.string.operate_fail));
                    break;

                case 500:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // msg.obj is the server's error text attached by requestLockVersion.
                    String message = msg.obj.toString();
                    CommonUtils.showToast(currentInstance, message);
                    break;

                case 15:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(AloneLockDetailActivity.this, getString(R.string.operate_fail));
                    break;

                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Code 9 means the token was rejected: the user is told to log in again and
                    // logged out.
                    CommonUtils.showToast(AloneLockDetailActivity.this, getString(R.string.token_relogin));
                    logout();
                    break;

            }
        }
    };

    /**
     * Inflates a new popup on each call and anchors it under the more icon. The −2 size values are
     * WRAP_CONTENT. Because the window is new, isShowing is false when checked, so the popup is
     * shown.
     */
    private void showMoreMenu() {
        popupView = LayoutInflater.from(this).inflate(R.layout.layout_pop_alonelockdetail, null);
        popupWindow = new PopupWindow(popupView, -2, -2);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else

        {
            popupWindow.showAsDropDown(moreIcon);
        }
        // Outside touches close the popup and are consumed.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        unbindPopLayout = (LinearLayout) popupView.findViewById(R.id.llUnBindPop);
        // The unbind entry reports to onClick, which dismisses the popup and then takes the same
        // path as the unbind button.
        unbindPopLayout.setOnClickListener(this);
    }

    /**
     * Sets up the confirmation dialog; setTexts passes the confirm label before the cancel label,
     * so the left button confirms and sends the BLE unbind command and the right button only
     * dismisses.
     */
    private void showUnbindDialog() {
        unbindDialog = new ConfirmDialog(this);
        unbindDialog.setTexts(getString(R.string.unbind_lock_dialogcontent), getString(R.string.confirm), getString(R.string.cancel));
        unbindDialog.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbindDialog.dismiss();
                sendUnbindCommand();
            }
        });

        unbindDialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbindDialog.dismiss();
            }
        });
    }

    /**
     * Opens the rename dialog prefilled with the shown name; the left button saves and the right
     * cancels. Saving requires a network connection, a non-empty name and a hex form of at most 61
     * characters; a hex form of 62 or more characters is refused.
     */
    private void showRenameDialog() {
        renameDialog = new InputDialog(this);
        renameDialog.nameEditText.setText(lockNameText.getText());
        renameDialog.show(getString(R.string.rename), getString(R.string.save), getString(R.string.cancel));
        renameDialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameDialog.dismiss();
            }
        });

        renameDialog.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(AloneLockDetailActivity.this)) {
                    CommonUtils.showToast(AloneLockDetailActivity.this, getString(R.string.check_network));
                } else {
                    lockName = renameDialog.getInputText();
                    if (!TextUtils.isEmpty(lockName)) {
                        String newLockName = HexUtils.stringToHex(lockName);
                        Log.e(Constants.TAG, "lockName_hex---------" + newLockName + "," + newLockName.length());
                        if (newLockName.length() > 61) {
                            CommonUtils.showToast(AloneLockDetailActivity.this, getString(R.string.name_longer));
                        } else {
                            renameDialog.dismiss();
                            // nameChanged and waitingRename are set before the server answers, so
                            // exitPage returns RESULT_OK even if the rename then fails.
                            nameChanged = true;
                            Constants.waitingRename = true;
                            renameLock(lockName);
                        }
                    } else {
                        CommonUtils.showToast(AloneLockDetailActivity.this, getString(R.string.input_null));
                    }
                }
            }
        });
    }


    /**
     * Prefills the three fields from Constants. Confirm requires a network connection and then
     * checks province, city and detail in that order, showing a toast for the first empty one
     * before any request is made.
     */
    private void showReaddressDialog() {
        readdressDialog = new ReaddressDialog(this);
        readdressDialog.provinceEdit.setText(Constants.addressProvince);
        readdressDialog.cityEdit.setText(Constants.addressCity);
        readdressDialog.districtEdit.setText(Constants.addressDetail);

        readdressDialog.setTexts(getString(R.string.readdress), getString(R.string.save), getString(R.string.cancel));
        readdressDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readdressDialog.dismiss();
            }
        });

        readdressDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(AloneLockDetailActivity.this)) {
                    CommonUtils.showToast(AloneLockDetailActivity.this, getString(R.string.check_network));
                } else {
                    String address = readdressDialog.getProvince();
                    String city = readdressDialog.getCity();
                    String detail_addr = readdressDialog.getDistrict();
                    if (address.equals("")) {
                        CommonUtils.showToast(AloneLockDetailActivity.this, "省份不能为空");
                    } else if (city.equals("")) {
                        CommonUtils.showToast(AloneLockDetailActivity.this, "城市不能为空");
                    } else if (detail_addr.equals("")) {
                        CommonUtils.showToast(AloneLockDetailActivity.this, "详细地址不能为空");
                    } else {
                        readdressLock(address, city, detail_addr);
                    }
                }
            }
        });
    }

    /**
     * Declared here but assigned in findViews; bindListeners fills it with Constants.currentTime.
     */
    private TextView outTimeText;

    /**
     * Looks up every view used on this screen, so it must run before any other method touches
     * them; it also fixes the title bar colour and shows the more and pay entries.
     */
    private void findViews() {
        addressText=(TextView) findViewById(R.id.tvAddress);
        outTimeText = (TextView) findViewById(R.id.tvOut_Time);
        titleBar = (RelativeLayout) findViewById(R.id.rlBar);
        titleBar.setBackgroundColor(getResources().getColor(R.color.title));
        connectStateLayout = (LinearLayout) findViewById(R.id.llConnectState);
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(R.string.lock_detail);
        backIcon = (ImageView) findViewById(R.id.ivBack);
        moreIcon = (ImageView) findViewById(R.id.ivMore);
        moreIcon.setVisibility(View.VISIBLE);
        hisLayout = (RelativeLayout) findViewById(R.id.llHis);
        payLayout = (RelativeLayout) findViewById(R.id.llPay);
        renameLayout = (RelativeLayout) findViewById(R.id.llRename);
        batteryText = (TextView) findViewById(R.id.tvBattery3);
        lockNameText = (TextView) findViewById(R.id.tvLockName);
        newCmdText = (TextView) findViewById(R.id.tvNewCmd);
        newRightText = (TextView) findViewById(R.id.tvNewRight);
        newFingerText = (TextView) findViewById(R.id.tvNewFinger);
        editImage = (ImageView) findViewById(R.id.ivEditImg);
        cmdLayout = (RelativeLayout) findViewById(R.id.llCmd);
        rightLayout = (RelativeLayout) findViewById(R.id.llRight);
        fingerLayout = (RelativeLayout) findViewById(R.id.llFinger);
        cardLayout = (RelativeLayout) findViewById(R.id.llCard);
        updLayout = (RelativeLayout) findViewById(R.id.rlUpd);
        unbindButton = (Button) findViewById(R.id.btUnbind);
        readdressLayout = (RelativeLayout) findViewById(R.id.reAddress_Icon);
        connectStateText = (TextView) findViewById(R.id.lineText1);
        connectImage = (ImageView) findViewById(R.id.imgConnect);
        payLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Parameter order is cmd, finger, right, card; the calls in updateVisibility pass VISIBLE for
     * right, so the authorisation row is shown for owners and non-owners alike.
     */
    private void setOperateVisibility(int cmd, int finger, int right, int card) {
        cmdLayout.setVisibility(cmd);
        rightLayout.setVisibility(right);
    }

    /**
     * Starts BlueService only when Bluetooth is on and otherwise asks the user to enable it. The
     * timeout is scheduled in both cases: after 30 s, if Constants.bleConnected is still false,
     * the service is stopped and, if Bluetooth is now enabled, message 1 is posted from the timer
     * thread.
     */
    private void startBlueService() {
        if (!bleManager.isBluetoothEnabled()) {
            showEnableBluetoothDialog();
        } else {
            startService(new Intent(this, BlueService.class));
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!Constants.bleConnected) {
                    stopBleService();
                    if (bleManager.isBluetoothEnabled()) {
                        messageHandler.sendEmptyMessage(1);
                    }
                }
            }
        }, timeoutSeconds * 1000);
    }

    private void showEnableBluetoothDialog() {
        btEnableDialog = new MessageDialog(this);
        btEnableDialog.show();
        btEnableDialog.setContent(getString(R.string.turnbt_title), getString(R.string.turnbt_button));
        // Confirming closes the dialog and opens the system Bluetooth settings; the service is not
        // started here.
        btEnableDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btEnableDialog.dismiss();
                openBluetoothSettings();
            }
        });
    }

    /**
     * Casts the binder to BlueService.LocalBinder and registers an empty listener on the service.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        BlueService.LocalBinder localBinder = (BlueService.LocalBinder) service;
        BlueService blueService = localBinder.getService();
        blueService.setListener(new BlueService.Listener() {

        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the flag makes rename and unbind refuse with a toast until a new detail reply
        // arrives.
        isConnected = false;
        LogUtils.i("连接断开:");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Server replies with unhandled codes never dismiss the loading dialog, so leaving the
        // screen closes it here.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
