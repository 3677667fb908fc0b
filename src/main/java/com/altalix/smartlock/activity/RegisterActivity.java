/*
 * Registers a new account in two panels: the first takes phone, password and SMS code, the second
 * a nickname. Sending a code first asks the server whether the phone is taken; if it is free, a
 * 60-second countdown starts on the code button and the code is requested. The next button checks
 * the inputs locally, then has the server verify the code before the nickname panel appears;
 * submitting the nickname sends all fields and, on success, stores the returned user code and
 * phone. Worker threads and a Timer post numbered messages to the handler, which updates the views
 * and finishes with result 0 on success, 1 on failure, or 2 to go to login.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.RegisterModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PhoneValidator;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private Button btnNext1, btnNext3;
    private Button btnTime;
    private ImageView ivBack;
    private TextView tvTitle, tvProtocol;
    private EditText etPhone, etPwd1, etCaptcha, etNick;
    private CheckBox cbPwdEye;
    /**
     * Holds stepVerify (1) while the first panel shows and 3 on the nickname panel; goBack reads
     * it to decide between going back a panel and finishing.
     */
    private int step;// 注册的步骤
    private final int stepRegister = 0;// 注册按钮的步骤
    private final int stepVerify = 1;// 验证码的步骤
    private View viewReg1, viewReg3;
    private String phone, password, captcha, inviteCode, nickname;
    private Timer timer;
    private TimerTask task;
    /**
     * Milliseconds left on the code button, reset to interval by createCountdown and lowered by
     * 1000 per tick.
     */
    private long timeLeft;
    /**
     * Caps nickname input at 20 characters, the same limit validateNickname checks.
     */
    InputFilter lengthFilter = new InputFilter.LengthFilter(20);
    /**
     * Created on the main thread, so the worker threads and the Timer thread post numbered
     * messages here instead of touching views directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Shows the value before lowering it. From 60000 the ticks show 60, 59 and so
                    // on down to 0; after the tick that shows 0, timeLeft is -1000 and the button
                    // resets, about 60 seconds after the first tick.
                    btnTime.setText(timeLeft / 1000 + secondsUnit);
                    timeLeft -= 1000;
                    if (timeLeft < 0) {
                        btnTime.setEnabled(true);
                        btnTime.setText(sendCodeLabel);
                        // Stops the Timer so no further tick messages arrive.
                        cancelCountdown();
                    }
                    break;
                // The server accepted the SMS code, so the nickname panel is shown.
                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    showStepThree();
                    break;
                case 10:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(RegisterActivity.this, getString(R.string.code_error));
                    break;
                // Registration succeeded; the caller receives result 0 with the phone number as
                // the "phone" extra.
                case 6: // 注册成功
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(RegisterActivity.this, getString(R.string.register_success));
                    Intent intent = new Intent();
                    intent.putExtra("phone", phone);
                    setResult(0, intent);
                    finish();
                    break;
                // Generic failure, also posted when a check or registration reply is empty; the
                // screen closes with result 1.
                case 0:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(RegisterActivity.this, getString(R.string.register_fail));
                    setResult(1);
                    finish();
                    break;
                // The server reported the phone as taken at registration; the screen closes with
                // result 1.
                case 11:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(RegisterActivity.this, getString(R.string.phone_occupy));
                    setResult(1);
                    finish();
                    break;
                case 200:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // This local shadows the phone field; it holds the number sent with message
                    // 200.
                    String phone = (String) msg.obj;
                    showPhoneTakenDialog(phone);
                    break;
                case 201:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Must run before the setText below, because it resets timeLeft to 60000 and
                    // builds the Timer and task that schedule uses.
                    createCountdown();
                    btnTime.setText(timeLeft / 1000 + secondsUnit);
                    btnTime.setEnabled(false);
                    // Zero delay, so the first tick fires at once and shows 60 again; then one
                    // tick per second.
                    timer.schedule(task, 0, 1000);
                    // Uses the phone field set in onClick, not a local value.
                    requestVerifyCode(RegisterActivity.this.phone);
                    break;
                case 25:
                    // Sent only when the code request returns 25.
                    CommonUtils.showToast(RegisterActivity.this, getString(R.string.code_havesend));
                    break;
            }
        }
    };
    /**
     * Countdown length in milliseconds; 60 * 1000 gives 60000.
     */
    private long interval = 60 * 1000; // 倒计时时间60秒
    private String secondsUnit = "秒";
    private String sendCodeLabel = "验证码";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setCurrentActivity(this);
        // initViews must run first, because the next call attaches listeners to the views it
        // finds.
        initViews();
        resetAdminPwdFlags();
    }

    private void resetAdminPwdFlags() {
        // Attaches this activity as the click listener of the five clickable views and sets up the
        // password visibility toggle.
        btnNext1.setOnClickListener(this);
        btnTime.setOnClickListener(this);
        tvProtocol.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        btnNext3.setOnClickListener(this);
        // 密码眼睛监听
        cbPwdEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // 是选中的状态
                if (isChecked) {
                    cbPwdEye.setBackgroundResource(R.drawable.pwd_eye_open);
                    // Checked shows the password as plain text; unchecked masks it again.
                    HideReturnsTransformationMethod method = HideReturnsTransformationMethod.getInstance();
                    etPwd1.setTransformationMethod(method);
                } else {
                    cbPwdEye.setBackgroundResource(R.drawable.pwd_eye_close);
                    PasswordTransformationMethod method = PasswordTransformationMethod.getInstance();
                    etPwd1.setTransformationMethod(method);
                }

                // Puts the cursor back at the end of the text after the switch.
                etPwd1.setSelection(etPwd1.getText().length());
            }
        });
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnNext1 = (Button) findViewById(R.id.btnNext1);
        btnTime = (Button) findViewById(R.id.btnTime);
        tvProtocol = (TextView) findViewById(R.id.tvProtocol);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etPwd1 = (EditText) findViewById(R.id.etPwd1);
        etPwd1.setTypeface(Typeface.SANS_SERIF);
        etCaptcha = (EditText) findViewById(R.id.etCaptcha);
        cbPwdEye = (CheckBox) findViewById(R.id.cbPwdEye);
        etNick = (EditText) findViewById(R.id.etNick);
        btnNext3 = (Button) findViewById(R.id.btnNext3);

        viewReg1 = findViewById(R.id.viewReg1);
        viewReg3 = findViewById(R.id.viewReg3);

        // Nickname filters are added before showStepOne, so they apply from the first keystroke.
        appendInputFilters();
        showStepOne();
    }

    private void readInputs() {
        // Refreshes the fields from the first panel; validateStepOne and verifyCode read these
        // fields.
        phone = CommonUtils.getText(etPhone);
        password = CommonUtils.getText(etPwd1);
        captcha = CommonUtils.getText(etCaptcha);
    }

    private void appendInputFilters() {
        // Copies the existing filters and appends four, so filters set by the layout still apply.
        // With one existing filter the new array has length 5: index 0 keeps it and indexes 1 to 4
        // take the emoticon, symbol, emoji and length filters.
        InputFilter[] filters = etNick.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 4];
        for (int i = 0; i < filters.length; i++) {
            newFilters[i] = filters[i];
        }
        newFilters[newFilters.length - 4] = emoticonFilter;
        newFilters[newFilters.length - 3] = symbolFilter;
        newFilters[newFilters.length - 2] = emojiFilter;
        newFilters[newFilters.length - 1] = lengthFilter;
        etNick.setFilters(newFilters);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTime: // 发送验证码按钮
                // Every action that reaches the server first checks connectivity and, when
                // offline, stops with a toast.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonUtils.showToast(this, getString(R.string.check_network));
                    break;
                }

                // Read here because the handler's case 201 later requests the code for this field.
                phone = CommonUtils.getText(etPhone);
                if (CommonUtils.isEmpty(phone)) {
                    CommonUtils.showToast(this, getString(R.string.phone_null)); //提示用户输入手机号
                } else if (!PhoneValidator.isPhoneNumber(phone)) {
                    CommonUtils.showToast(this, getString(R.string.phone_error));
                } else {
                    hideCurrentKeyboard();
                    // 验证用户是否注册过
                    checkPhoneRegistered(phone);
                }
                break;
            case R.id.btnNext3: // 提交信息
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonUtils.showToast(this, getString(R.string.check_network));
                    break;
                }
                validateNickname();
                break;
            case R.id.btnNext1: // 下一步
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonUtils.showToast(this, getString(R.string.check_network));
                    break;
                }
                validateStepOne();
                break;
            case R.id.tvProtocol: // 查询查看智能锁注册协议
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonUtils.showToast(this, getString(R.string.check_network));
                    break;
                }
                openProtocol();
                break;
            case R.id.ivBack: // 返回
                goBack();
                break;
        }
    }

    /**
     * 注册
     */
    private void submitRegistration() {
        // Sends phone, password, invite code, captcha and nickname from the fields; the loading
        // dialog is dismissed by whichever handler case answers.
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                // Blocking network call, hence the worker thread.
                String regResult = serverApi.register(
                        phone, password, inviteCode, captcha, nickname, Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "regResult------" + regResult);
                if (!CommonUtils.isEmpty(regResult)) {
                    TypeToken<RegisterModel> result = new TypeToken<RegisterModel>() {
                    };
                    RegisterModel registerModel = (RegisterModel) gson.fromJson(regResult, (Type) result.getRawType());
                    int result_code = registerModel.data.result_code;
                    if (result_code == 6) { // 注册成功
                        String ucode = registerModel.data.ucode;
                        // The returned user code is stored under KEY_TOKEN and the phone under
                        // KEY_PHONE before the handler finishes the screen.
                        PreferenceUtils.putString(RegisterActivity.this, Constants.KEY_TOKEN, ucode);
                        PreferenceUtils.putString(RegisterActivity.this, Constants.KEY_PHONE, phone); // 电话号码
                        handler.sendEmptyMessage(6);
                    } else if (result_code == 11) { // 手机号被占用
                        handler.sendEmptyMessage(11);
                    } else if (result_code == 10) { // 获取验证码错误
                        handler.sendEmptyMessage(10);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 请求验证码
     *
     * @param phone 手机号码
     */
    private void requestVerifyCode(final String phone) {
        // No loading dialog here; only reply code 25 gives feedback, and any other or empty reply
        // posts nothing.
        new Thread() {
            @Override
            public void run() {
                String codeResult = serverApi.requestCode("16", phone, Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "codeResult------" + codeResult);
                if (!CommonUtils.isEmpty(codeResult)) {
                    TypeToken<SimpleModel> getRegisterResult = new TypeToken<SimpleModel>() {
                    };
                    SimpleModel codeResultModel = (SimpleModel) gson.fromJson(codeResult, (Type) getRegisterResult.getRawType());
                    int result_code = codeResultModel.data.result_code;
                    if (result_code == 25) {
                        handler.sendEmptyMessage(25);
                    }
                }
            }
        }.start();
    }

    /**
     * 打开协议
     */
    private void openProtocol() {
        // Opens the protocol screen through CommonUtils.
        CommonUtils.openActivity(H5ProtocolActivity.class, true);
    }

    /**
     * 验证手机号码与密码框的合法性
     */
    private void validateStepOne() {
        // Checks run in order and the first failure shows its toast. For example, password "abc12"
        // has 5 characters and gets pwd_short; the code must be exactly 6 characters, so "12345"
        // gets code_error.
        hideCurrentKeyboard();
        readInputs();

        if (TextUtils.isEmpty(phone)) {
            CommonUtils.showToast(this, getString(R.string.phone_null));
        } else if (!PhoneValidator.isPhoneNumber(phone)) {
            CommonUtils.showToast(this, getString(R.string.phone_error));
        } else if (TextUtils.isEmpty(password)) {
            CommonUtils.showToast(this, getString(R.string.pwd_null));
        } else if (password.length() < 6) {
            CommonUtils.showToast(this, getString(R.string.pwd_short));
        } else if (password.length() > 20) {
            CommonUtils.showToast(this, getString(R.string.pwd_long));
        } else if (TextUtils.isEmpty(captcha)) {
            CommonUtils.showToast(this, getString(R.string.code_null));
        } else if (captcha.length() != 6) {
            CommonUtils.showToast(this, getString(R.string.code_error));
        } else {
            verifyCode();
        }
    }

    /**
     * 验证验证码是否有效
     */
    private void verifyCode() {
        // Code 14 posts 14 and shows the nickname panel; any other code posts 10; an empty reply
        // posts nothing. No dialog is shown here, but both handler cases dismiss one if it is
        // showing.
        new Thread() {
            @Override
            public void run() {
                String msgCodeResult = serverApi.verifyCode(
                        "19", phone, captcha, Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "msgCodResult-------" + msgCodeResult);
                if (!CommonUtils.isEmpty(msgCodeResult)) {
                    TypeToken<SimpleModel> getCodeResult = new TypeToken<SimpleModel>() {
                    };
                    SimpleModel codeModel = (SimpleModel) gson.fromJson(msgCodeResult, (Type) getCodeResult.getRawType());
                    int code_result_code = codeModel.data.result_code;
                    if (code_result_code != 14) {
                        handler.sendEmptyMessage(10);
                    } else {
                        handler.sendEmptyMessage(14);
                    }
                }
            }
        }.start();
    }

    /**
     * 检查手机号是否已经注册过
     *
     * @param phone 手机号码
     */
    private void checkPhoneRegistered(final String phone) {
        // Code 15 posts 200 with the number, which leads to the phone-taken dialog; 14 posts 201,
        // which starts the countdown and requests the code; any other or empty reply posts 0,
        // which closes the screen.
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                String phoneResult = serverApi.checkPhone(
                        "49", phone, Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "phone result-------" + phoneResult);
                if (!CommonUtils.isEmpty(phoneResult)) {
                    TypeToken<SimpleModel> getPhoneStatus = new TypeToken<SimpleModel>() {
                    };
                    SimpleModel phoneModel = (SimpleModel) gson.fromJson(phoneResult, (Type) getPhoneStatus.getRawType());
                    int phone_result = phoneModel.data.result_code;
                    if (phone_result == 15) {
                        Message msg = new Message();
                        msg.what = 200;
                        msg.obj = phone;
                        handler.sendMessage(msg);
                    } else if (phone_result == 14) { // 验证可用，发短信
                        handler.sendEmptyMessage(201);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 验证用户昵称
     */
    private void validateNickname() {
        // Reads and checks the nickname; only a non-empty nickname of at most 20 characters
        // reaches submitRegistration.
        nickname = CommonUtils.getText(etNick);
        hideCurrentKeyboard();

        if (TextUtils.isEmpty(nickname)) {
            CommonUtils.showToast(this, getString(R.string.nickname_null));
        } else if (nickname.length() > 20) {
            CommonUtils.showToast(this, getString(R.string.nickname_longer));
        } else {
            submitRegistration();
        }
    }

    /**
     * 创建60秒倒计时的Timer与TimerTask，任务每次执行发一个事件
     */
    private void createCountdown() {
        // Builds a new Timer and TimerTask each time, because a cancelled Timer cannot schedule
        // again and a TimerTask cannot be scheduled twice. The task only posts message 1; the
        // handler does the counting.
        timeLeft = interval;
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                Log.e("dev", timeLeft / 1000 + "");
                handler.sendEmptyMessage(1);
            }
        };
    }

    /**
     * 取消倒计时
     */
    private void cancelCountdown() {
        // 终止任务调度
        if (task != null) {
            // Each part is null-checked and cleared, so calling this again, as onDestroy does
            // after a finished countdown, does nothing more.
            task.cancel();
            task = null;
        }

        // 终止此计时器，放弃所有当前已安排的任务
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the Timer thread if the screen closes mid-countdown, so it no
        // longer posts ticks to the handler.
        super.onDestroy();
        // 倒计时如果没有结束，取消掉
        cancelCountdown();
    }

    /**
     * 显示手机号已经被占用的对话框
     */
    public void showPhoneTakenDialog(final String phone) {
        // 创建ConfirmDialog实例对象
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        // 设置对话框标题/两个按钮的文字
        confirmDialog.setTexts(getString(R.string.dialog_phonered_content), getString(R.string.cancel), getString(R.string.login));
        // Cancel only closes the dialog and leaves the user on this screen.
        confirmDialog.setLeftClickListener(new View.OnClickListener() { // 取消按钮的点击事件
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setRightClickListener(new View.OnClickListener() { // 登录按钮的点击事件
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // launchIntent is a field of the base activity; it carries the phone under
                // KEY_PHONE with result 2 when this screen finishes.
                launchIntent.setClass(RegisterActivity.this, LoginActivity.class);
                launchIntent.putExtra(Constants.KEY_PHONE, phone);
                setResult(2, launchIntent);
                finish();
            }
        });
    }

    // 显示第一步
    private void showStepOne() {
        tvTitle.setText(R.string.register);
        // The first panel marks step as stepVerify, which goBack treats as the point to finish.
        step = stepVerify;
        viewReg1.setVisibility(View.VISIBLE);
        viewReg3.setVisibility(View.GONE);
    }

    /**
     * 显示第三步
     */
    private void showStepThree() {
        tvTitle.setText(R.string.nickname);
        // Step 3 tells goBack to return to the first panel instead of closing.
        step = 3;
        viewReg1.setVisibility(View.GONE);
        viewReg3.setVisibility(View.VISIBLE);
    }

    /**
     * 处理返回事件
     */
    private void goBack() {
        // From the nickname panel, back only swaps panels, so the first panel's inputs are kept;
        // from the first panel it closes the screen.
        if (step == 3) {
            showStepOne();
        } else if (step == stepVerify) {
            finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Umeng page tracking; onPageStart here pairs with onPageEnd in onPause under the same
        // page name.
        MobclickAgent.onPageStart("注册第页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("注册第页面");
        MobclickAgent.onPause(this);
    }
}
