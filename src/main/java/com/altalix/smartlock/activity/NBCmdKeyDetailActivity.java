/*
 * Shows one password entry either for creation or for renaming, chosen by the "myPageTag" intent
 * extra: "creatCmdKey" opens an empty form, while "modifyCmdKey" loads the existing entry by its
 * "NPID" extra and locks the password, temporary checkbox and end time. A button tap runs
 * collectInput to copy the form into fields. Then either submitCreate validates the input and
 * calls createKey, or modifyKey sends the new name. Each server call runs on a new Thread and
 * reports back through messageHandler by what-code, so result toasts and finish happen on the main
 * thread. A temporary password carries its end time as a hex string built in submitCreate and
 * decoded in loadDetail.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.dialog.TimePickerDialog;
import com.altalix.smartlock.models.CmdKeyListModel;
import com.altalix.smartlock.models.GetNBDetailModel;
import com.altalix.smartlock.models.NBKeyListModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.TimeUtils;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 口令详情界面
 */
public class NBCmdKeyDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private ImageView backIcon;
    private ImageView shareIcon;
    private View lineView;

    private CheckBox tempCheckBox;
    private RelativeLayout typeLayout;

    private Button effectiveButton;
    private EditText pwdEdit;
    private EditText nameEdit;
    private TextView stateView;
    private TextView fromTimeView;
    private TextView endTimeView;

    /**
     * 1 when the password is temporary and 0 otherwise. It is set by the checkbox listener, by
     * collectInput and from the loaded detail, and passed to createKey.
     */
    private int tempFlag;
    private String fromTimeText;
    private String endTimeText;
    /**
     * collectInput builds these by appending ":00" to the picked text and turning newlines into
     * spaces. submitCreate later rebuilds endTimeFull into the digits that get hex-encoded.
     */
    private String fromTimeFull;
    private String endTimeFull;
    /**
     * End time decoded from the server detail in yyyy-MM-dd HH:mm:ss form, written to endTimeView
     * when message 1 arrives.
     */
    private String timeText;
    private String pageTag;

    private int fromYear;
    private int endYear;

    private String userId;
    private String keyName;
    private String keyPassword;
    private String npId;
    /**
     * Either "0" or the formatted creation time from loadDetail. onClick uses it to pick the start
     * picker's initial time.
     */
    private String oldTime;
    private String lockUser;
    private String lockOwner;
    private String lockDeviceId;
    private Date effectiveDate;
    private String currentKeyValue;
    private String keyValue;

    private TimePickerDialog timePicker;
    public RequestBuilder api;

    /**
     * shareKey reads pwdtype and status from this model.
     */
    private CmdKeyListModel cmdKeyModel = new CmdKeyListModel();

    /**
     * A picked time text must be longer than this to count, so a date alone such as "2020-12-31"
     * (10 characters) is treated as no time picked.
     */
    private int minTimeLength = 10; // 选定的时间字符串长度
    private int maxKeyLength = 6;
    private int defaultYear = 2043;

    /**
     * Caps pwdEdit at six characters. Together with the length < 6 check in submitCreate, this
     * makes a created password exactly six characters long.
     */
    InputFilter lengthFilter = new InputFilter.LengthFilter(maxKeyLength);

    /**
     * isTemporary from the loaded detail, written on the worker thread and read in handler case 1
     * to set tempFlag and the checkbox.
     */
    private int temporaryFlag;  // 字段是否是临时

    public boolean isBusy = false;

    /**
     * Built in a field initializer during construction, so it is bound to the main looper. Worker
     * threads post here and the UI work runs on the main thread.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            // Code 0 comes from an empty server reply; 15 comes from server code 15 or any
            // unrecognized code. Both only close the spinner and show a generic failure.
            case 0  :
            case 15 :
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                CommonUtils.showToast(NBCmdKeyDetailActivity.this, getString(R.string.operate_fail));
                break;

            // loadDetail sends this only after storing keyName, keyPassword, timeText and
            // temporaryFlag. setChecked also fires the checkbox listener, which repeats the same
            // tempFlag and visibility change.
            case 1: // 获取详情成功
                nameEdit.setText(keyName);
                pwdEdit.setText(keyPassword);
                endTimeView.setText(timeText);
                if (temporaryFlag == 0) {
                    tempFlag = 0;
                    hideTempViews();
                    tempCheckBox.setChecked(false);
                } else {
                    tempFlag = 1;
                    showTempViews();
                    tempCheckBox.setChecked(true);
                }
                break;

            // Expects msg.obj to carry the text to show. None of the senders in this class use
            // this code.
            case 500:
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                String message = msg.obj.toString();
                CommonUtils.showToast(currentInstance, message);
                break;

            // Sent when the server answers 203. The user is told to log in again and logout() is
            // called.
            case 9:
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                CommonUtils.showToast(NBCmdKeyDetailActivity.this, getString(R.string.token_relogin));
                logout();
                break;

            // Success of createKey or modifyKey. finish() closes the screen without setting a
            // result, unlike goBack, which sets 3.
            case 122:
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                CommonUtils.showToast(NBCmdKeyDetailActivity.this, "成功");
                finish();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_cmd_key_detail);
        setCurrentActivity(this);
        // 实例化API工具
        api = new RequestBuilder(this);
        // Views must be bound first, because initData changes their text and visibility and may
        // start loadDetail, and initListeners attaches handlers to them.
        resetAdminPwdFlags();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** 初始化布局控件 */
    private void resetAdminPwdFlags() {
        // Binds every view the class touches, so it must run before any other setup.
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.pwd_manage);
        backIcon = (ImageView) findViewById(R.id.ivBack);
        shareIcon = (ImageView) findViewById(R.id.ivShare);
        lineView = (View) findViewById(R.id.viewLine1);

        typeLayout = (RelativeLayout) findViewById(R.id.rlType);

        effectiveButton = (Button) findViewById(R.id.btnKeyEffective);
        pwdEdit = (EditText) findViewById(R.id.etPwdKey);
        stateView = (TextView) findViewById(R.id.tvPwdState);
        fromTimeView =  (TextView) findViewById(R.id.tvFromTime);
        endTimeView = (TextView) findViewById(R.id.tvEndTime);
        tempCheckBox = (CheckBox) findViewById(R.id.cbTemp);
        nameEdit = (EditText) findViewById(R.id.tvKeyName);

        // Needs pwdEdit, so it runs after the view lookups above.
        setLengthFilter();
    }

    private void initData() {
        // Four stored values are read. Of these, only userId is passed on, to addNBKey in
        // createKey.
        userId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
        lockUser = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
        lockOwner = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
        lockDeviceId = PreferenceUtils.getString2(this, Constants.KEY_DEVICE_ID, null);

        this.pageTag = getIntent().getStringExtra("myPageTag");
        this.npId = getIntent().getStringExtra("NPID");
        // pageTag selects the mode for the whole screen. Any other value leaves the form in its
        // layout defaults.
        if (pageTag.equals("creatCmdKey")) { // 创建模式
            shareIcon.setVisibility(View.GONE);
            effectiveButton.setText(R.string.pwd_create); // create
            tempCheckBox.setChecked(false);
            hideTempViews();
            stateView.setVisibility(View.INVISIBLE);
        } else if (pageTag.equals("modifyCmdKey")) {
            Log.e("TAG", "修改口令");
            // The detail loads in the background, so the settings below apply before the data
            // arrives. The name stays editable while the password, temporary flag and end time are
            // fixed.
            loadDetail();                   // 加载口令详情
            effectiveButton.setText(R.string.pwd_effective);
            pwdEdit.setEnabled(false);      // 密码输入框设置不可用
            tempCheckBox.setClickable(false);
            endTimeView.setEnabled(false);
        }
    }

    private void initListeners() {
        backIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        effectiveButton.setOnClickListener(this);
        fromTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);

        // Checking the box marks the password as temporary and reveals lineView and typeLayout;
        // clearing it hides them.
        tempCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tempFlag = 1;
                    showTempViews();
                } else {
                    tempFlag = 0;
                    hideTempViews();
                }
            }
        });
    }

    private void shareKey() {
        // When pwdtype is 0, the password is shared right away. For other types, sharing is
        // refused with a toast while status is 0. Both paths hand keyPassword to CMDShareActivity
        // as the "KEY" extra.
        if (cmdKeyModel.pwdtype == 0) {
            launchIntent.setClass(NBCmdKeyDetailActivity.this, CMDShareActivity.class);
            launchIntent.putExtra("KEY", keyPassword);
            startActivity(launchIntent);
        } else {
            if (cmdKeyModel.status == 0) {
                CommonUtils.showToast(NBCmdKeyDetailActivity.this, getString(R.string.cmd_noef_toast));
            } else {
                launchIntent.setClass(NBCmdKeyDetailActivity.this, CMDShareActivity.class);
                launchIntent.putExtra("KEY", keyPassword);
                startActivity(launchIntent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ivBack: // 返回上一界面
            goBack();
            break;

        case R.id.ivShare: // 分享
            shareKey();
            break;

        case R.id.tvFromTime: // 开始时间选择
            String pickTime = null;
            // In modify mode the picker opens at the creation time from loadDetail, or at the
            // current time when the server gave 0. In create mode it always opens at the current
            // time.
            if (pageTag.equals("modifyCmdKey")) {
                if (oldTime.equals("0")) {
                    pickTime = TimeUtils.formatChineseNow();
                } else {
                    pickTime = formatTime(oldTime);
                }
            } else if (pageTag.equals("creatCmdKey")) {
                pickTime = TimeUtils.formatChineseNow();
            }
            timePicker = new TimePickerDialog(NBCmdKeyDetailActivity.this, pickTime);
            timePicker.showPicker(fromTimeView);
            break;

        case R.id.tvEndTime: // 结束时间选择
            // The end picker always starts at the current time, whatever was picked before.
            String pickTime2 = TimeUtils.formatChineseNow();
            timePicker = new TimePickerDialog(NBCmdKeyDetailActivity.this, pickTime2);
            timePicker.showPicker(endTimeView);
            break;

        case R.id.btnKeyEffective:// 生效
            // These static flags on Constants are set before the save starts, whichever mode is
            // active.
            Constants.isAdminPwdMode = false;
            Constants.waitingKeyEdit = true;
            Constants.isUserKeyMode = false;
            // Must run first, because submitCreate reads the keyValue, tempFlag and endTimeText it
            // sets.
            collectInput();
            if (pageTag.equals("modifyCmdKey")) {
                // 修改口令名
                String keyName = nameEdit.getEditableText().toString();
                // An empty name makes the tap do nothing: no request is sent and no toast is
                // shown.
                if (!TextUtils.isEmpty(keyName)) {
                    modifyKey(keyName);
                }

            } else if (pageTag.equals("creatCmdKey")) {
                submitCreate();
            }
            break;
        }
    }

    /**
     * 转化日期
     */
    private String formatTime(String sft) {
        // Slices fixed character positions, so sft needs the year at 0-3, month at 5-6, day at 8-9
        // and HH:mm at 11-15. For example, "2020-12-31 18:30:00" becomes "2020年12月31日 18:30".
        // Shorter input throws StringIndexOutOfBoundsException.
        String pickerTime = sft.substring(0, 4) + "年" + sft.substring(5, 7) + "月" + sft.substring(8, 10) + "日" + " " + sft.substring(11, 16);
        Log.e(Constants.TAG, "pickerTime------------" + pickerTime);
        return pickerTime;
    }

    /** 返回上一界面 */
    private void goBack() {
        // Result code 3 is set only on this path, so the caller can tell a back press from a
        // successful save.
        setResult(3);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Only the first back event is taken over and consumed. Held-key repeats and other keys
        // get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { // 按下返回键
            goBack();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 收集信息
     */
    private void collectInput() {
        // 输入解锁口令值
        if (pageTag.equals("modifyCmdKey")) {
            // In modify mode the password is not read from the disabled field.
            keyValue = currentKeyValue;
        } else if (pageTag.equals("creatCmdKey")) {
            keyValue = CommonUtils.getText(pwdEdit);
        }
        if (tempCheckBox.isChecked()) {
            tempFlag = 1;
            // 期限
            fromTimeText = fromTimeView.getText().toString().trim();
            // A time counts as picked only if the text is longer than minTimeLength; otherwise
            // fromTimeFull and fromYear keep their earlier values. For "2020-12-31\n18:30" this
            // gives fromTimeFull "2020-12-31 18:30:00" and fromYear 2020.
            if (fromTimeText.length() > minTimeLength) {
                fromTimeFull = fromTimeText + ":00";
                fromTimeFull = fromTimeFull.replace("\n", " ");
                fromYear = Integer.parseInt(fromTimeText.substring(0, 4));
            }
            // endTimeText is refreshed on every call, even when too short, so submitCreate's
            // length check sees the current view text.
            endTimeText = endTimeView.getText().toString().trim();
            if (endTimeText.length() > minTimeLength) {
                endTimeFull = endTimeText + ":00";
                endTimeFull = endTimeFull.replace("\n", " ");
                endYear = Integer.parseInt(endTimeText.substring(0, 4));
            }
        } else {
            tempFlag = 0;
        }
    }

    /** 数据提交至服务器 */
    private void submitCreate() {
        // 密码为空、小于6位、重复的验证
        if (CommonUtils.isEmpty(keyValue)) { // 密码为空
            CommonUtils.showToast(NBCmdKeyDetailActivity.this, getString(R.string.cmdkey_null));
        } else if (keyValue.length() < 6) { // 少于6位
            CommonUtils.showToast(NBCmdKeyDetailActivity.this, getString(R.string.cmdkey_short));
        } else if (Constants.cmdKeyList != null && Constants.cmdKeyList.contains(keyValue)) { // 密码重复
            CommonUtils.showToast(NBCmdKeyDetailActivity.this, getString(R.string.cmd_already_existed));
        } else if (tempFlag == 1 && endTimeText.length() <= minTimeLength) { // 未选结束时间
            CommonUtils.showToast(NBCmdKeyDetailActivity.this, getString(R.string.select_end_time));
        } else {
            if (tempFlag == 1) {
                String pwd = CommonUtils.getText(pwdEdit);
                String cmdName = nameEdit.getEditableText().toString();
                endTimeText = endTimeView.getText().toString().trim();
                this.endTimeFull = endTimeText;
                // The first two year digits are dropped, then the newline, colons and dashes are
                // removed. For "2020-12-31\n18:30" this gives "2012311830", and then hex
                // "77F17116". The view text must hold only digits, dashes, colons and a newline
                // for parseLong to succeed.
                this.endTimeFull = this.endTimeFull.substring(2);
                this.endTimeFull = this.endTimeFull.replace("\n", "");
                this.endTimeFull = this.endTimeFull.replace(":", "");
                this.endTimeFull = this.endTimeFull.replace("-", "");
                Log.e("TAG", "时间为:"+endTimeFull);

                // 到期时间转换为十六进制
                String hexString = Long.toHexString(Long.parseLong(endTimeFull)).toUpperCase();

                Log.e("TAG", "时间16进制为:"+hexString);
                // Both branches read the password from pwdEdit again. In create mode this is the
                // same text validated as keyValue. A permanent password sends an empty end time.
                createKey(pwd, cmdName, tempFlag, hexString);
            } else if (tempFlag == 0) {
                String pwd = CommonUtils.getText(pwdEdit);
                String cmdName = nameEdit.getEditableText().toString();
                createKey(pwd, cmdName, tempFlag, "");
            }
        }
    }

    /**
     * 修改口令
     * @param cmdName 口令名
     */
    private void modifyKey(final String cmdName) {
        // The network check and spinner run on the main thread before the worker starts. Without a
        // network, nothing is sent.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(NBCmdKeyDetailActivity.this, getString(R.string.check_network));
            return;
        }
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                // Blocking call on the worker thread. The reply maps to handler messages: code 200
                // to 122, 203 to 9, 15 and any other code to 15, and an empty reply to 0.
                String result = api.modifyNBKeyName(npId, cmdName);
                Log.e("TAG", "result-------"+result);
                if (!CommonUtils.isEmpty(result)) {
                    NBKeyListModel model = gson.fromJson(result, new TypeToken<NBKeyListModel>() {}.getType());
                    int resultCode = model.code;
                    if (resultCode == 200) {
                        Message message = new Message();
                        message.what = 122;
                        messageHandler.sendMessage(message);
                    } else if (resultCode == 15) {
                        messageHandler.sendEmptyMessage(15);
                    } else if (resultCode == 203) {
                        // 登陆失效
                        messageHandler.sendEmptyMessage(9);
                    } else {
                        messageHandler.sendEmptyMessage(15);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 增加口令
     *
     * @param cmdN 口令
     * @param cmdName 口令名
     * @param tempFlag 是否是临时
     * @param time 到期时间
     */
    private void createKey(final String cmdN, final String cmdName, final int tempFlag, final String time) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(NBCmdKeyDetailActivity.this, getString(R.string.check_network));
            return;
        }
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {

                // Same request pattern and reply mapping as modifyKey. The literal 1 and userId
                // are passed to addNBKey as given.
                String result = api.addNBKey(cmdN, cmdName, 1, tempFlag, time, userId);
                Log.e("TAG", "result-------"+result);
                if (!CommonUtils.isEmpty(result)) {
                    NBKeyListModel model = gson.fromJson(result, new TypeToken<NBKeyListModel > () {}.getType());
                    int resultCode = model.code;
                    if (resultCode == 200) {
                        Message message = new Message();
                        message.what = 122;
                        messageHandler.sendMessage(message);
                    } else if (resultCode == 15) {
                        messageHandler.sendEmptyMessage(15);
                    } else if (resultCode == 203) {
                        // 登陆失效
                        messageHandler.sendEmptyMessage(9);
                    } else {
                        messageHandler.sendEmptyMessage(15);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /** 加载口令详情 */
    private void loadDetail() {
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                // Fields are filled on this worker thread before message 1 is sent, so the handler
                // reads them only after they are set.
                String result = api.getNBKeyDetail(npId);
                // 响应中包含口令，只记录长度
                Log.e("TAG", "result-------" + (result == null ? 0 : result.length()));
                if (!CommonUtils.isEmpty(result)) {
                    GetNBDetailModel model = gson.fromJson(result, new TypeToken<GetNBDetailModel>() {}.getType());
                    int resultCode = model.code;
                    if (model.data != null) {
                     keyName = model.data.pname;
                     keyPassword = model.data.password;
                    long crateTime =  model.data.crateTime;
                    // A creation time of 0 becomes "0", which onClick treats as "open the picker
                    // at now". Any other value is formatted for formatTime to slice.
                    oldTime = crateTime == 0 ? "0" : TimeUtils.toDateTimeString(crateTime);
                    String timeStr1 = model.data.timeStr;       // 有效日期 8位
                    if (!timeStr1.equals("00000000")) {
                        // Decodes the hex value written by submitCreate. For example, "77F17116"
                        // becomes 2012311830, then "202012311830", which is 2020-12-31 18:30.
                        String after2043 = "20" + String.valueOf(Long.parseLong(timeStr1, 16));
                        String millisecond = after2043 ;
                        // 将yyyyMMddHHmm转换时间格式
                        effectiveDate = parseDate(millisecond);

                        timeText = formatDate(effectiveDate);
                    }
                    int tempFlag = model.data.isTemporary;
                    temporaryFlag = tempFlag;
                    }
                    if (resultCode == 200) {
                        // On 200 the spinner is closed here, because handler case 1 does not close
                        // it.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        Message message = new Message();
                        message.what = 1;
                        messageHandler.sendMessage(message);
                    } else if (resultCode == 15) {
                        messageHandler.sendEmptyMessage(15);
                    } else if (resultCode == 203) {
                        // 登陆失效
                        messageHandler.sendEmptyMessage(9);
                    } else {
                        messageHandler.sendEmptyMessage(15);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * lineView and typeLayout are shown only while the password is temporary.
     */
    private void hideTempViews() {
        lineView.setVisibility(View.GONE);
        typeLayout.setVisibility(View.GONE);
    }

    private void showTempViews() {
        lineView.setVisibility(View.VISIBLE);
        typeLayout.setVisibility(View.VISIBLE);
    }

    private void setLengthFilter() {
        // Existing filters, such as ones set in the layout, are copied over and the length filter
        // is appended last. Setting an array with only lengthFilter would drop them.
        InputFilter[] filters = pwdEdit.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        for (int i = 0; i < filters.length; i++) {
            newFilters[i] = filters[i];
        }
        newFilters[newFilters.length - 1] = lengthFilter;
        pwdEdit.setFilters(newFilters);
    }

    // umeng 统计时长
    @Override
    public void onResume() {
        super.onResume();
        // Page start and end calls are paired across onResume and onPause, so the time on this
        // page is measured.
        MobclickAgent.onPageStart("口令设置页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("口令设置页面");
        MobclickAgent.onPause(this);
    }

    /**
     * 将yyyyMMddHHmm 格式的时间转成成对应的Date
     */
    public static Date parseDate(String strDate) {
        // Creates a new SimpleDateFormat on each call. It returns null when parsing fails, after
        // printing the stack trace. For "202012311830" it gives 2020-12-31 18:30 in the default
        // time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        Date date = null;
        try {
            date = format.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 将Date转换从 yyyy-MM-dd HH:mm:ss 格式的字段
     */
    public static String formatDate(Date date) {
        // For example, the date parsed from "202012311830" becomes "2020-12-31 18:30:00". Seconds
        // come out as 00 because the parsed input carries none.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate = format.format(date);
        return strDate;
    }
}
