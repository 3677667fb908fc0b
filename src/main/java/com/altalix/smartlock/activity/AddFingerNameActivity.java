/*
 * Collects a name and an optional end time for a new fingerprint in standalone mode, then sends an
 * AES-encrypted create command over BLE. submitFingerprint validates the input, records the name
 * and end time in Constants, and hex-encodes the name. sendFingerprintCommand builds a body from
 * the user index, the end-time hex and a flag, pads it, encrypts it with the stored key, prefixes
 * cmdFingerCreate and writes it over BlueService.bleConnection. The lock's reply arrives as the
 * NAME broadcast: -1 shows a duplicate-name toast, and 1 opens AddFingerCodeActivity. onResume
 * sets Constants.waitingFingerprintCreate, and the give-up button clears it.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.TimePickerDialog;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.HexUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.util2.TimeUtils;

/**
 * 单独模式指纹管理
 */
public class AddFingerNameActivity extends BaseActivity implements
        OnClickListener {

    private ImageView ivBack;
    private EditText etFingerName;
    //确定
    private Button btnConfirm;
    private TextView tvTitle, tvEndTime;

    //设置临时指纹相关控件
    private CheckBox cbTemp;//点击使能设置时间
    private RelativeLayout rlType;//时间布局
    private TimePickerDialog timePickerDialog;
    private View viewLine;
    ConfirmDialog exitDialog;

    //指纹名字
    private String fingerName, userId4, token, mDeviceIndex, aesKey;
    private String endTime;
    /**
     * Kept in step with cbTemp: 0 when unchecked, so no end time is sent, and 1 when checked.
     */
    private int timeFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfinger_name);
        setCurrentActivity(this);

        // initViews must run before bindListeners, which uses the views. loadSettings must also
        // run before any submit reads the stored values.
        initViews();
        loadSettings();
        bindListeners();
        laodData();
    }

    private void laodData() {
        // 广播
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_NAME");
        registerReceiver(stateReceiver, myFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stateReceiver);
    }

    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_NAME")) {
                // A missing extra gives 0, which matches neither branch and is ignored.
                int fingerState = intent.getIntExtra("state", 0);
                Log.e(Constants.TAG, "state----------:" + fingerState);
                //指纹重复
                if(fingerState==-1){
                    CommonUtils.showToast(AddFingerNameActivity.this, getString(R.string.fingername_exist));
                }else if(fingerState==1){//指纹设置成功
                    CommonUtils.openActivity(AddFingerCodeActivity.class, true);
                    finish();
                }
            }
        }
    };

    private void loadSettings() {
        mDeviceIndex = PreferenceUtils.getString2(AddFingerNameActivity.this,
                Constants.KEY_USER_ID, null);

        // 获取存储的usercode和enterpriseid
        token = PreferenceUtils.getString2(AddFingerNameActivity.this,
                Constants.KEY_TOKEN, null);
        userId4 = PreferenceUtils.getString2(AddFingerNameActivity.this,
                Constants.KEY_EID, null);

        aesKey = PreferenceUtils.getString2(
                AddFingerNameActivity.this, Constants.pubKeyKey, null);
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.fingerprint_name_title);
        ivBack = (ImageView) findViewById(R.id.ivBack);

        etFingerName = (EditText) findViewById(R.id.etFingerName);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);

        cbTemp = (CheckBox) findViewById(R.id.cbTemp);
        rlType = (RelativeLayout) findViewById(R.id.rlType);
        viewLine = findViewById(R.id.viewLine1);
        tvEndTime = (TextView) findViewById(R.id.tvEndTime);
        limitNameFilter();
    }

    private void bindListeners() {
        ivBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        tvEndTime.setOnClickListener(this);

        // The unchecked state is set before the listener is attached, so setChecked(false) does
        // not trigger it.
        timeFlag = 0;
        cbTemp.setChecked(false);
        hideTimeFields();
        //使能设置时间
        cbTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    timeFlag = 1;
                    showTimeFields();
                } else {
                    timeFlag = 0;
                    hideTimeFields();
                }
            }
        });
    }

    private void hideTimeFields(){
        viewLine.setVisibility(View.GONE);
        rlType.setVisibility(View.GONE);
    }

    private void showTimeFields(){
        viewLine.setVisibility(View.VISIBLE);
        rlType.setVisibility(View.VISIBLE);
    }

    private void showKeyboardDelayed(){
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboardFor(etFingerName);
            }
        }, Constants.KEYBOARD_DELAY);
    }

    /*
     *提交指纹信息
     */
    private void submitFingerprint(){
        fingerName = CommonUtils.getText(etFingerName);
        // ":00" is appended to whatever the field shows. If no time was picked, the field still
        // holds its placeholder, which is what the check at the "请设置时间" branch compares against.
        endTime = tvEndTime.getText().toString().trim() + ":00";
        Constants.currentFingerName = fingerName;
        if (timeFlag == 0) {
            Constants.currentFingerEndTime = "111";
        } else {
            // The picker text can contain newlines, and each one is turned into a space in the
            // stored end time.
            Constants.currentFingerEndTime = tvEndTime.getText().toString().trim().replace("\n", " ");
        }
        if (!CommonUtils.isEmpty(fingerName)) {
            String fname_hex = HexUtils.stringToHex(fingerName);
            Log.e(Constants.TAG, "fName_hex---------" + fname_hex+","+fname_hex.length());
            if (timeFlag == 0) {
                sendFingerprintCommand(fname_hex, "00000000", "00");
            } else {
                if (endTime.equals("结束时间:00")) {
                    CommonUtils.showToast(AddFingerNameActivity.this,
                            "请设置时间");
                } else {
                    // The separators are stripped, characters 2 to 11 are parsed as a decimal
                    // number, and that number is written in hex; for example, digits 3005060708
                    // become b31d9664.
                    String endHex = Long.toHexString(Long.parseLong(stripTimeSeparators(endTime).substring(2, 12)));
                    sendFingerprintCommand(fname_hex, endHex, "01");
                }
            }
        } else {
            CommonUtils.showToast(AddFingerNameActivity.this,
                    getString(R.string.fingerprint_name_hint));
        }
    }

    private void sendFingerprintCommand(String fNameHex, String endTimeHex, String timeFlagHex){
        // The user index is parsed as decimal, converted to hex and left-padded to 10 chars; for
        // example "26" becomes "1a" and then "000000001a".
        String indexHex = StringUtils.padLeft(Integer.toHexString(Integer.parseInt(mDeviceIndex)), 10, "0");
        int fNameLen = fNameHex.length() / 2;
        String fNameHexLen = Integer.toHexString(fNameLen);
        if (fNameHexLen.length() < 2) {
            fNameHexLen = StringUtils.padLeft(fNameHexLen, 2, "0");
        }
        String fName = StringUtils.padRight(fNameHex, 20, "0");

        // 10 index chars, 8 end-time chars and 2 flag chars make 20, which are right-padded with F
        // to 32 hex chars (16 bytes). For example, a fingerprint with no end time gives
        // "000000001a" + "00000000" + "00" followed by twelve F.
        String body = StringUtils.padRight(indexHex + endTimeHex + timeFlagHex , 32, "F");
        Log.i(Constants.TAG, "----------body--" + body);
        String toSend;
        // If encryption fails, a toast is shown and nothing is sent.
        try {
            toSend = AesUtils.encrypt(aesKey, body);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.showToast(this, getString(R.string.ble_operate_fail));
            return;
        }
        Log.i(Constants.TAG, "----------cmdBodyAes--" + toSend);
        //down message
        String downCommand = Constants.cmdFingerCreate + toSend;
        // The hex command is converted to bytes and written over BlueService's static connection.
        BleUtils.sendMessage(StringUtils.hexToBytes(downCommand), AddFingerNameActivity.this, BlueService.bleConnection);
        Log.i(Constants.TAG, "----------wirte222--" + downCommand);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                showExitDialog();
                break;
            case R.id.btnConfirm:
                hideKeyboardFor(etFingerName);
                Log.e("TAG", "11111-----=====" + etFingerName.length());
                // Names longer than 9 characters and empty names are rejected before
                // submitFingerprint runs.
                if(etFingerName.length()>9){
                    CommonUtils.showToast(this, "名字长度过长，请重新设置");
                }else if(etFingerName.length()==0){
                    CommonUtils.showToast(this, "请输入名字");
                }else{
                    submitFingerprint();
                }
                break;

            case R.id.tvEndTime:
                //显示时间选择器
                String curTime = TimeUtils.formatChineseNow();
                // The picker is seeded with the current time from TimeUtils and writes the chosen
                // time back into tvEndTime.
                timePickerDialog = new TimePickerDialog(
                        AddFingerNameActivity.this, curTime);
                timePickerDialog.showPicker(tvEndTime);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showKeyboardDelayed();
        // Set again on every resume. Only the give-up button in showExitDialog clears it.
        Constants.waitingFingerprintCreate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the filters already on the field and appends emoticonFilter and emojiFilter after
     * them, so existing limits still apply.
     */
    private void limitNameFilter() {
        InputFilter[] filters = etFingerName.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 2];
        for (int i = 0; i < filters.length; i++) {
            newFilters[i] = filters[i];
        }
        newFilters[newFilters.length - 2] = emoticonFilter;
        newFilters[newFilters.length - 1] = emojiFilter;
        etFingerName.setFilters(newFilters);
    }

    /**
     * The left button only dismisses the dialog. The right button clears waitingFingerprintCreate,
     * hides the keyboard and finishes.
     */
    private void showExitDialog() {
        exitDialog = new ConfirmDialog(this);
        exitDialog.setTexts(getString(R.string.dialog_giveupaddfinger_title), getString(R.string.cancel), getString(R.string.giveup));
        exitDialog.setLeftClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        exitDialog.setRightClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.waitingFingerprintCreate=false;
                exitDialog.dismiss();
                hideKeyboardFor(etFingerName);
                finish();
            }
        });
    }

    /**
     * 去除冒号、空格、横线和换行
     */
    private String stripTimeSeparators(String time) {
        // For example, "12-34 56:78" becomes "12345678".
        return time.replace("-", "").replace(" ", "").replace(":", "").replace("\n", "");
    }


}
