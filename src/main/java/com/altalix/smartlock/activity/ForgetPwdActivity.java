/*
 * Runs the forgotten-password flow: the user requests an SMS code for a phone number, enters the
 * six-digit code, and sets a new password of 6 to 11 characters. Each server call runs on its own
 * thread and reports back to the handler field by message number, so every view change happens on
 * the UI thread. Tapping Next verifies the code first. Only a verified code (message 99) goes on
 * to check the password and submit the reset, and the reset result decides whether the page closes
 * or stays. The get-code button is locked by a Timer-driven countdown whose ticks also go through
 * the handler, and the phone, code and password are stored into fields at their own taps for the
 * later calls.
 */
package com.altalix.smartlock.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.ResetPwdModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PhoneValidator;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码页面
 */

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read by handleBack to choose what back does: 1 closes the page, 2 returns to phone entry, 3
     * asks first. resetStep sets it to 1.
     */
    private int step;
    private EditText phoneEdit, captchaEdit, passwordEdit;
    private TextView titleText;
    private ImageView backImage;
    private Button nextButton, getCodeButton;
    private CheckBox pwdEyeCheckBox, pwdEyeCheckBox2;
    /**
     * Comes from the intent extra "myPageTag"; the value "modifyLoginPwdPage" switches the title
     * to the reset wording.
     */
    private String pageTag;
    /**
     * Rebuilt on every showBackDialog call.
     */
    ConfirmDialog backDialog;

    /**
     * Set to countdownDuration when a countdown starts and lowered by 1000 in handler case 1 on
     * the UI thread; the timer thread only reads it for logging.
     */
    private long remainingMs;// 记录剩余的毫秒数
    /**
     * 60,000 ms. Ticks come once a second and each takes 1000 ms off, so the button returns after
     * 61 ticks, about one minute. Each seconds value is shown for one tick: 60, 59, 58, 57, 56
     * …
     */
    private long countdownDuration = 1 * 60 * 1000;// 设定的倒计时总时间
    /**
     * Both are created fresh by startCountdown and cleared by stopCountdown. A TimerTask cannot be
     * scheduled twice, so each countdown needs a new pair.
     */
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Stored only when the get-code tap passes validation. verifyCode and submitReset send this
     * value, not whatever the phone field holds later.
     */
    private String phoneNumber;// 记录电话号码
    /**
     * Set by checkCodeInput and sent to both the verify and the reset request.
     */
    private String smsCode;// 记录验证码
    private String newPassword;// 记录密码
    /**
     * Appended to the seconds count, giving labels such as "60秒".
     */
    private String secondsUnit="秒";//获取验证码旁边的计时
    /**
     * Put back on the button when the countdown runs out.
     */
    private String getCodeLabel="验证码";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        setCurrentActivity(this);
        pageTag = getIntent().getStringExtra("myPageTag");
        // initViews must run first: it assigns the views that resetAdminPwdFlags attaches
        // listeners to, and it calls resetStep, which writes the title and focuses the phone
        // field.
        initViews();
        resetAdminPwdFlags();
    }

    /**
     * Attaches click listeners for Next, back and get-code, plus the show/hide toggle on the first
     * eye checkbox.
     */
    private void resetAdminPwdFlags() {
        nextButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        pwdEyeCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checked shows the password in plain text through
                        // HideReturnsTransformationMethod; unchecked masks it again with
                        // PasswordTransformationMethod.
                        if (isChecked) {
                            pwdEyeCheckBox
                                    .setBackgroundResource(R.drawable.pwd_eye_open);
                            HideReturnsTransformationMethod instance = HideReturnsTransformationMethod
                                    .getInstance();
                            passwordEdit.setTransformationMethod(instance);
                        } else {
                            pwdEyeCheckBox
                                    .setBackgroundResource(R.drawable.pwd_eye_close);
                            PasswordTransformationMethod instance = PasswordTransformationMethod
                                    .getInstance();
                            passwordEdit.setTransformationMethod(instance);
                        }
                        // Swapping the transformation moves the cursor, so it is put back at the
                        // end of the text.
                        passwordEdit
                                .setSelection(passwordEdit.getText().length());
                    }
                });
    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.ivBack);
        titleText = (TextView) findViewById(R.id.tvTitle);

        nextButton = (Button) findViewById(R.id.btnNext3);
        getCodeButton = (Button) findViewById(R.id.btnTime);
        phoneEdit = (EditText) findViewById(R.id.etPhone);
        captchaEdit = (EditText) findViewById(R.id.etCaptcha);
        passwordEdit = (EditText) findViewById(R.id.etPwd1);
        // Password inputs get a monospace face by default; this keeps the field and its hint in
        // sans-serif.
        passwordEdit.setTypeface(Typeface.SANS_SERIF);

        pwdEyeCheckBox = (CheckBox) findViewById(R.id.cbPwdEye);
        pwdEyeCheckBox2 = (CheckBox) findViewById(R.id.cbPwdEye2);

        resetStep();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Checks run in order: empty phone, then the PhoneValidator format check. Only a
            // number that passes both is stored in phoneNumber.
            case R.id.btnTime:
                phoneNumber = CommonUtils.getText(phoneEdit);
                if (TextUtils.isEmpty(phoneNumber)) {
                    CommonUtils.showToast(this, getString(R.string.phone_null));
                } else if (!PhoneValidator.isPhoneNumber(phoneNumber)) {
                    CommonUtils.showToast(this, getString(R.string.phone_error));
                } else {
                    String btnText = getCodeButton.getText().toString().trim();
                    Log.e(Constants.TAG, "----------------btnText-"
                            + btnText);
                    // A new request starts only while the trimmed label equals R.string.get_code.
                    // During the countdown the label is a seconds value, so a tap only keeps the
                    // button disabled.
                    if (btnText.equals(getString(R.string.get_code))) {
                        if (!NetworkUtils.isNetworkAvailable(this)) {
                            CommonUtils.showToast(this,
                                    getString(R.string.check_network));
                            return;
                        }
                        // startCountdown must come before schedule, because it creates the timer
                        // and task that schedule uses. The label shows 60000 / 1000 = "60秒" before
                        // the first tick arrives.
                        startCountdown();
                        getCodeButton.setText(remainingMs/1000L+secondsUnit);
                        getCodeButton.setEnabled(false);
                        countdownTimer.schedule(countdownTask, 0, 1000);
                        // The SMS request starts after the countdown. Its response is only logged,
                        // so even a failed send leaves the button locked for the full countdown.
                        requestSmsCode(phoneNumber);
                    } else {
                        getCodeButton.setEnabled(false);
                    }
                }
                break;
            case R.id.btnNext3:
                checkCodeInput();
                break;
            case R.id.ivBack:
                handleBack();
                break;
            default:
                break;
        }
    }

    /**
     * Hides the keyboard for the given field, then finishes through the handler after
     * Constants.FINISH_DELAY, so the keyboard is asked to close before the page goes.
     */
    private void finishDelayed(final EditText editText) {
        hideKeyboardFor(editText);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, Constants.FINISH_DELAY);
    }

    /**
     * Shared by the back arrow and the hardware back key. Step 2 returns to phone entry and
     * cancels any running countdown, step 3 asks for confirmation, and any other value does
     * nothing.
     */
    private void handleBack() {
        if (step == 1) {
            finishDelayed(phoneEdit);
        } else if (step == 2) {
            resetStep();
            stopCountdown();
        } else if (step == 3) {
            showBackDialog();
        }
    }

    /**
     * 请求短信验证码操作
     *
     * @param userPhone
     */
    private void requestSmsCode(final String userPhone) {
        new Thread() {
            @Override
            public void run() {
                // "16" and Constants.CLIENT_TYPE are passed through as given. The result is
                // logged, not parsed, so this call never posts a handler message.
                String codeResult = serverApi.requestCode("16",
                        userPhone, Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "codeResult------" + codeResult);
            }
        }.start();
    }

    /**
     * 校验验证码是否输入
     */
    private void checkCodeInput() {
        // The code must be non-empty and exactly six characters; for example, "12345" gets the
        // code_error toast and no network call is made.
        smsCode = CommonUtils.getText(captchaEdit);
        if (TextUtils.isEmpty(smsCode)) {
            CommonUtils.showToast(this, getString(R.string.code_null));
        } else if (smsCode.length() != 6) {
            CommonUtils.showToast(this, getString(R.string.code_error));
        } else {
            verifyCode();
        }
    }

    /**
     * 校验密码是否输入
     */
    private void checkPasswordInput() {
        // Length must be 6 to 11 inclusive: 6 characters pass, 5 give pwd_short, 12 give pwd_long.
        // Only a passing password reaches submitReset.
        newPassword = CommonUtils.getText(passwordEdit);
        if (CommonUtils.isEmpty(newPassword)) {
            CommonUtils.showToast(this, getString(R.string.pwd_null));
        } else if (newPassword.length() < 6) {
            CommonUtils.showToast(this, getString(R.string.pwd_short));
        } else if (newPassword.length() > 11) {
            CommonUtils.showToast(this, getString(R.string.pwd_long));
        } else {
            submitReset();
        }
    }

    /**
     * 提交重置密码数据操作
     */
    private void submitReset() {
        // Shown on the UI thread before the request; each handler case for a reset result
        // dismisses it.
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                String forgetResult = serverApi.resetPassword(
                        "18", phoneNumber, newPassword,
                        smsCode, Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "forgetResult------" + forgetResult);

                if (!CommonUtils.isEmpty(forgetResult)) {
                    Type type = new TypeToken<ResetPwdModel>() {
                    }.getRawType();
                    ResetPwdModel resetPwdModel = gson.fromJson(forgetResult,
                            type);

                    // Needs data in the parsed model. Only result codes 14, 21, 15 and 10 post a
                    // message, and an empty response posts 0.
                    int result_code = resetPwdModel.data.result_code;
                    if (result_code == 14) {
                        handler.sendEmptyMessage(14);
                    } else if (result_code == 21) {
                        handler.sendEmptyMessage(21);
                    } else if (result_code == 15) {
                        handler.sendEmptyMessage(15);
                    } else if (result_code == 10) {
                        handler.sendEmptyMessage(10);
                    }
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 开启倒计时操作
     */
    private void startCountdown() {
        // Resets the remaining time and creates a fresh Timer and TimerTask without scheduling
        // them; both callers set the label and schedule right after.
        remainingMs = countdownDuration;
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so it only posts message 1 and leaves the
                // arithmetic and the label to the UI thread.
                Log.e("countdown",""+remainingMs/1000);
                handler.sendEmptyMessage(1);
            }
        };
    }

    /**
     * 停止倒计时操作
     */
    private void stopCountdown() {
        // Cancels the task and the timer and clears both fields, so a repeat call does nothing and
        // a later startCountdown begins from new objects.
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no tick messages arrive after the page is gone.
        stopCountdown();
    }

    /**
     * Returns the page to phone entry: step 1, the forget or reset title chosen by pageTag, and
     * focus on the phone field.
     */
    private void resetStep() {
        titleText.setText(R.string.forget_pwd0);
        step = 1;
        if (!CommonUtils.isEmpty(pageTag)
                && pageTag.equals("modifyLoginPwdPage")) {
            titleText.setText(R.string.reset_pwd0);
        }

        phoneEdit.requestFocus();
        // The keyboard toggle runs 300 ms later through the handler, after the focus request.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleKeyboard();
            }
        }, 300);
    }

    /**
     * 校验短信验证码操作
     */
    private void verifyCode() {
        // Only result 14 counts as verified and posts 99, which goes straight on to the password
        // check and the reset. An empty response posts nothing.
        new Thread() {
            @Override
            public void run() {
                String msgCodResult = serverApi.verifyCode(
                        "19", phoneNumber, smsCode,
                        Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "msgCodResult-------" + msgCodResult);

                if (!CommonUtils.isEmpty(msgCodResult)) {
                    Type type = new TypeToken<SimpleModel>() {
                    }.getRawType();
                    SimpleModel verificationModel = gson.fromJson(msgCodResult,
                            type);

                    // Any result code other than 14 posts 10, which shows the code_error toast.
                    if (verificationModel.data.result_code != 14) {// 校验码错误
                        handler.sendEmptyMessage(10);
                    } else {
                        handler.sendEmptyMessage(99);
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) is handled and consumed. Repeats while back
        // is held, and every other key, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            handleBack();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                        // The label shows the value before this tick's 1000 ms is taken off. Once
                        // the value drops below zero, the button is re-enabled with getCodeLabel
                        // and the timer is stopped.
                        getCodeButton.setText(remainingMs/1000L+secondsUnit);
                    remainingMs -= 1000;//用于每次减少1秒刷新界面
                    if(remainingMs<0){
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText(getCodeLabel);
                        stopCountdown();
                    }
                    break;
                case 10:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(ForgetPwdActivity.this,
                            getString(R.string.code_error));
                    break;
                case 99:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // A verified code checks the network again before the password check, so when
                    // offline the password is neither validated nor submitted.
                    if (!NetworkUtils.isNetworkAvailable(ForgetPwdActivity.this)) {
                        CommonUtils.showToast(ForgetPwdActivity.this,
                                getString(R.string.check_network));
                        return;
                    }
                    // If the password then fails its check, only a toast appears. Tapping Next
                    // again runs the code verification again before the password is rechecked.
                    toggleKeyboard();
                    checkPasswordInput();
                    break;
                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(ForgetPwdActivity.this,
                            getString(R.string.restet_ok));
                    // The reset was accepted, so the page closes.
                    finish();
                    break;
                case 21:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(ForgetPwdActivity.this,
                            getString(R.string.sameas_before));
                    // After the sameas_before toast only the password field is cleared;
                    // phoneNumber and smsCode stay for the next attempt.
                    passwordEdit.setText("");
                    break;
                case 15:
                case 0:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(ForgetPwdActivity.this,
                            getString(R.string.restet_fail));
                    // Both 15 and 0 close the page after the restet_fail toast.
                    finish();
                    break;
                case 201:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(ForgetPwdActivity.this,
                            getString(R.string.phone_notreg));
                    break;
                // Message 200 runs the same countdown start and SMS request as a valid get-code
                // tap.
                case 200:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    startCountdown();
                    getCodeButton.setText(remainingMs/1000L+secondsUnit);
                    getCodeButton.setEnabled(false);
                    countdownTimer.schedule(countdownTask, 0, 1000);
                    requestSmsCode(phoneNumber);
                    break;
            }
        }
    };

    /**
     * Builds a new confirm dialog on each call. The left button dismisses it and keeps the user on
     * the page; the right one hides the password field's keyboard and closes the page after the
     * delay.
     */
    private void showBackDialog() {
            backDialog = new ConfirmDialog(ForgetPwdActivity.this); // 自定义的Dialog
            backDialog.setTexts(getString(R.string.confirm_back),
                    getString(R.string.wait), getString(R.string.back));
            backDialog.setLeftClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    backDialog.dismiss();
                }
            });
            backDialog.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishDelayed(passwordEdit);
                }
            });
    }
}
