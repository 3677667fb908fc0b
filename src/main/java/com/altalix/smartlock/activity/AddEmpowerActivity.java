/*
 * Lets the user type or pick a phone number and adds it on the server as a Bluetooth user of the
 * lock. onCreate reads the token, the KEY_EID value and the standalone flag from preferences. The
 * Add button checks the network and the number, then addBtUser runs the request on a background
 * thread and reports back through messageHandler by message code, and the UI is updated on the
 * main thread. The directory button gets READ_CONTACTS when needed and opens ContactsActivity for
 * a result, which fills the phone field. In standalone mode a successful add shows a dialog whose
 * buttons reset the shared static connection flags in Constants.
 */
package com.altalix.smartlock.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.AddBTUserModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PhoneValidator;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 添加用户页面
 */

public class AddEmpowerActivity extends BaseActivity implements
        OnClickListener {

    private ImageView ivBack;

    private TextView tvTitle;
    private Button btnDir, btnAdd;
    private EditText etPhone;

    /**
     * phoneNumber holds the number last set by the Add button, with spaces removed. token and
     * userId3 are read once in onCreate and sent unchanged with every add request.
     */
    private String phoneNumber, token, userId3;
    /**
     * Read from preferences under standAloneKey, with a default of 0. When it is 0, a successful
     * add finishes with result 2; any other value routes the success through showExitDialog
     * instead.
     */
    private int bigSingleN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empower);
        setCurrentActivity(this);
        // 获取存储的usercode和enterpriseid
        token = PreferenceUtils.getString2(AddEmpowerActivity.this,
                Constants.KEY_TOKEN, null);
        userId3 = PreferenceUtils.getString2(AddEmpowerActivity.this,
                Constants.KEY_EID, null);

        // 单独模式授权
        bigSingleN = PreferenceUtils.getInt2(AddEmpowerActivity.this,
                Constants.standAloneKey, 0);

        initViews();
        // Must run after initViews, because it attaches listeners to the views found there.
        laodData();
    }

    private void laodData() {
        ivBack.setOnClickListener(this);

        btnAdd.setOnClickListener(this);
        btnDir.setOnClickListener(this);
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.empower_title);
        ivBack = (ImageView) findViewById(R.id.ivBack);

        etPhone = (EditText) findViewById(R.id.etPhone);
        btnDir = (Button) findViewById(R.id.btnDir);
        btnAdd = (Button) findViewById(R.id.btnAdd);

        //需要延时，否则遮盖住
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboardFor(etPhone);
            }
        }, Constants.KEYBOARD_DELAY);
    }

    /**
     * The keyboard is hidden first, and finish is delayed by FINISH_DELAY so the hide can complete
     * before the activity is torn down.
     */
    private void hideKeyboardAndExit() {
        hideKeyboardFor(etPhone);
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, Constants.FINISH_DELAY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check makes a held key trigger only once. Returning true consumes the
        // event, so the default back handling cannot finish without hiding the keyboard.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            hideKeyboardAndExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                hideKeyboardAndExit();
                break;

            case R.id.btnAdd:// 账号点击事件
                hideKeyboardFor(etPhone);
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonUtils.showToast(AddEmpowerActivity.this,
                            getString(R.string.check_network));
                    return;
                }
                // Spaces are removed only from the copy that is validated and sent; for example
                // "123 4567" becomes "1234567" before PhoneValidator sees it.
                String phone = CommonUtils.getText(etPhone);
                if (!CommonUtils.isEmpty(phone)) {
                    // 补充验证：去除空格、中间空格去除
                    phoneNumber = phone.replace(" ", "");
                }

                // The empty check uses the raw text. Because of that, phoneNumber is read below
                // only after this click has just set it.
                if (CommonUtils.isEmpty(phone)) {
                    CommonUtils.showToast(AddEmpowerActivity.this,
                            getString(R.string.user_phone_null));
                    return;
                } else if (!PhoneValidator.isPhoneNumber(phoneNumber)) {
                    CommonUtils.showToast(AddEmpowerActivity.this,
                            getString(R.string.phone_error));
                    return;
                }

                addBtUser(phoneNumber);
                break;

            case R.id.btnDir:
                hideKeyboardFor(etPhone);
                // Runtime permission requests exist only from API 23. Older versions grant the
                // permission at install, so they go straight to the contacts screen.
                if (Build.VERSION.SDK_INT >= 23) {
                    // 进行权限申请
                    int checkPermission = ContextCompat.checkSelfPermission(AddEmpowerActivity.this,
                            Manifest.permission.READ_CONTACTS);
                    if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                        // 提示用户去申请权限
                        ActivityCompat.requestPermissions(AddEmpowerActivity.this, new String[]{
                                Manifest.permission.READ_CONTACTS}, 0x00);
                    } else {//有权限直接调用系统通讯录
                        launchIntent.setClass(AddEmpowerActivity.this,
                                ContactsActivity.class);
                        launchIntent.putExtra("myPageTag", "myBtPage");
                        // Request code 1 is matched in onActivityResult, which fills etPhone from
                        // the returned extra.
                        startActivityForResult(launchIntent, 1);
                    }
                } else {
                    launchIntent.setClass(AddEmpowerActivity.this,
                            ContactsActivity.class);
                    launchIntent.putExtra("myPageTag", "myBtPage");
                    startActivityForResult(launchIntent, 1);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0x00:
                // 有权限，调用系统通讯录
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchIntent.setClass(AddEmpowerActivity.this,
                            ContactsActivity.class);
                    launchIntent.putExtra("myPageTag", "myBtPage");
                    startActivityForResult(launchIntent, 1);
                } else {
                    CommonUtils.showToast(AddEmpowerActivity.this, "读取权限已被禁止，您需要在设置中开启");
                }
                break;
        }
    }

    /**
     * The blocking server call runs on a new thread. That thread never touches views; it only
     * sends messages to messageHandler, and each message case dismisses the loadingDialog shown
     * here.
     */
    private void addBtUser(final String uPhone) {
        loadingDialog.show();
        new Thread() {
            public void run() {
                String result = serverApi.addBtUser(
                        "46", token, userId3, uPhone, Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "addBTUserResult-------" + result);
                // A null or empty response becomes message 0, which shows the generic operate_fail
                // toast.
                if (CommonUtils.isEmpty(result)) {
                    messageHandler.sendEmptyMessage(0);
                } else {
                    Type type = new TypeToken<AddBTUserModel>() {
                    }.getRawType();
                    AddBTUserModel mode = gson.fromJson(result, type);
                    // When error_code is 0, a result_code of 14, 15 or 9 is forwarded as the
                    // message code of the same number; any other result_code sends no message.
                    if (mode.error_code == 0) {
                        int opResult = mode.data.result_code;
                        if (opResult == 14) {
                            messageHandler.sendEmptyMessage(14);
                        } else if (opResult == 15) {
                            messageHandler.sendEmptyMessage(15);
                        } else if (opResult == 9) {
                            messageHandler.sendEmptyMessage(9);
                        }
                    } else {
                        // For a non-zero error_code, the server's error text travels as message
                        // 500 in msg.obj and is shown as a toast.
                        String errorMsg = mode.data.error;
                        Message message = new Message();
                        message.what = 500;
                        message.obj = errorMsg;
                        messageHandler.sendMessage(message);
                    }
                }
            }
        }.start();

    }

    /**
     * The Handler is created during construction on the main thread, so it binds to the main
     * looper. That lets the worker thread in addBtUser update the UI safely through it.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(AddEmpowerActivity.this,
                            getString(R.string.operate_fail));
                    break;

                case 500:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    String fail = (String) msg.obj;
                    CommonUtils.showToast(AddEmpowerActivity.this, fail);
                    break;

                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Code 14 is the only case that leaves the screen: it finishes directly, or it
                    // does so later through the dialog buttons.
                    if (bigSingleN == 0) {
                        CommonUtils.showToast(AddEmpowerActivity.this,
                                getString(R.string.empower_add_ok));
                        setResult(2);
                        finish();
                    } else {
                        CommonUtils.showToast(AddEmpowerActivity.this,
                                getString(R.string.empower_add_ok));
                        showExitDialog();
                    }
                    break;

                case 15:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(AddEmpowerActivity.this,
                            getString(R.string.empoweruser_exist));
                    break;
                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(AddEmpowerActivity.this,
                            getString(R.string.token_relogin));
                    // Code 9 shows the token_relogin toast and then calls logout.
                    logout();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);// 调用父activity
        switch (requestCode) {
            case 1:
                // ContactsActivity returns result code 2 with the picked number in "contactPhone".
                // The number is only placed in the field, and it is still validated when Add is
                // pressed.
                if (resultCode == 2) {// 判断返回码是否为2
                    if (data != null) {
                        String uPhone = data.getStringExtra("contactPhone");
                        etPhone.setText(uPhone);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The left button resets the flags with -1 and finishes with result 2. The right button resets
     * them with 1, which also stops the BLE link, then opens MainActivity with ALONEEMPOWERDISTAG
     * set to true.
     */
    private void showExitDialog() {
        final ConfirmDialog exitDialog = new ConfirmDialog(this);
        exitDialog.setTexts(getString(R.string.sdialog_content),
                getString(R.string.cancel), getString(R.string.disconnect));
        exitDialog.setLeftClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                resetDeviceState(-1);
                setResult(2);
                finish();
            }
        });
        exitDialog.setRightClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                resetDeviceState(1);
                launchIntent.setClass(AddEmpowerActivity.this, MainActivity.class);
                launchIntent.putExtra("ALONEEMPOWERDISTAG", true);
                startActivity(launchIntent);
                finish();
            }
        });
    }

    /**
     * Clears five static flags in Constants that other screens read. Only bleState 1 also sends
     * lock command 0 and stops the BLE service, and the command is sent before the service stops.
     */
    private void resetDeviceState(int bleState) {
        Constants.bleConnected = false;// 初始化
        Constants.aloneEmpowerMode = false;
        Constants.aloneLockConnected = false;
        Constants.aloneLockOpening = false;
        Constants.lockConnecting = false;
        if (bleState == 1) {
            sendAloneLockCommand(0);
            stopBleService();
        }
    }

}
