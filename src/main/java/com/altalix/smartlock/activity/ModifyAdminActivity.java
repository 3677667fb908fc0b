/*
 * Sets a new admin password by one of two server calls, chosen by the "myPageTag" extra:
 * "adminmodify" sends the old password from the intent, while "adminforget" sends the stored phone
 * and an SMS code from the intent. onCreate reads the account, user id and phone from preferences
 * before building the views. validateAndSubmit checks both fields locally, and submitRequest then
 * calls serverApi on a background thread and turns the response's result_code into a message for
 * resultHandler. On the main thread, resultHandler dismisses the loading dialog and then shows a
 * toast and stays, finishes, or logs out. The same handler also runs the delayed keyboard and
 * finish runnables.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.models.SimpleModel;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ModifyAdminActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private ImageView backButton;
    private CheckBox pwdEye1Box;
    private CheckBox pwdEye2Box;
    private Button confirmButton;
    private EditText newPwd1Input;
    private EditText newPwd2Input;
    private String pageTag;
    private String smsCode;
    private String account;
    private String userPhone;
    private String oldAdminPwd;
    private String userId;
    private String newPwd;

    /**
     * Created on the main thread without an explicit Looper, so it is bound to the main looper and
     * may touch views. Codes 14 and 120 finish the screen, 9 logs out, and 0, 15 and 10 keep the
     * screen open so the user can retry.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 120:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(ModifyAdminActivity.this, getString(R.string.set_pwd_success));
                    finish();
                    break;
                case 0:
                case 15:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(ModifyAdminActivity.this, getString(R.string.operate_fail));
                    break;
                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(ModifyAdminActivity.this, getString(R.string.token_relogin));
                    logout();
                    break;
                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(ModifyAdminActivity.this, getString(R.string.modify_success));
                    finish();
                    break;
                case 10:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(ModifyAdminActivity.this, getString(R.string.code_error));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_modify_admin);
        setCurrentActivity(ModifyAdminActivity.this);
        // Any of these can be null if the preference was never saved.
        account = PreferenceUtils.getString2(ModifyAdminActivity.this, Constants.KEY_EID, null);
        userId = PreferenceUtils.getString2(ModifyAdminActivity.this, Constants.KEY_USER_ID, null);
        userPhone = PreferenceUtils.getString2(ModifyAdminActivity.this, Constants.KEY_PHONE, null);
        // Any value other than the two tags, including null, skips the server call; forgetResult
        // stays null and the user gets the failure toast.
        pageTag = getIntent().getStringExtra("myPageTag");
        oldAdminPwd = getIntent().getStringExtra("oldAdminPwd");
        smsCode = getIntent().getStringExtra(Constants.viKeyKey);
        initViews();
        setupListeners();
    }

    private void setupListeners() {
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        pwdEye1Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pwdEye1Box.setBackgroundResource(R.drawable.pwd_eye_open);
                    HideReturnsTransformationMethod showMethod = HideReturnsTransformationMethod.getInstance();
                    newPwd1Input.setTransformationMethod(showMethod);
                } else {
                    pwdEye1Box.setBackgroundResource(R.drawable.pwd_eye_close);
                    PasswordTransformationMethod hideMethod = PasswordTransformationMethod.getInstance();
                    newPwd1Input.setTransformationMethod(hideMethod);
                }
                // Changing the transformation method resets the cursor, so it is moved back to the
                // end of the typed text.
                newPwd1Input.setSelection(newPwd1Input.getText().length());
            }
        });

        pwdEye2Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pwdEye2Box.setBackgroundResource(R.drawable.pwd_eye_open);
                    HideReturnsTransformationMethod showMethod = HideReturnsTransformationMethod.getInstance();
                    newPwd2Input.setTransformationMethod(showMethod);
                } else {
                    pwdEye2Box.setBackgroundResource(R.drawable.pwd_eye_close);
                    PasswordTransformationMethod hideMethod = PasswordTransformationMethod.getInstance();
                    newPwd2Input.setTransformationMethod(hideMethod);
                }
                newPwd2Input.setSelection(newPwd2Input.getText().length());
            }
        });
    }

    private void focusPwdInput() {
        // The handler is reused as a timer; the keyboard is requested KEYBOARD_DELAY ms later
        // instead of during initViews.
        resultHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showKeyboardFor(newPwd1Input);
            }
        }, Constants.KEYBOARD_DELAY);
    }

    private void closeWithDelay() {
        // The keyboard is hidden first and the screen finishes FINISH_DELAY ms later.
        hideKeyboardFor(newPwd1Input);
        resultHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, Constants.FINISH_DELAY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 makes a held back key act only once, instead of queueing several
        // delayed finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closeWithDelay();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                closeWithDelay();
                break;
            case R.id.btnNewConfirm:
                hideKeyboardFor(newPwd1Input);
                validateAndSubmit();
                break;
        }
    }

    /**
     * The first field's length must be 6 to 11 characters inclusive: 5 is rejected as too short
     * and 12 as too long. The second field must repeat it.
     */
    private void validateAndSubmit() {
        newPwd = CommonUtils.getText(newPwd1Input);
        hideCurrentKeyboard();
        // The checks run in order and only the first failure is shown. For example, "abc" against
        // "abd" reports "too short", not a mismatch, because matching is checked only once the
        // length passes.
        if (CommonUtils.isEmpty(newPwd)) {
            CommonUtils.showToast(this, getString(R.string.pwd_null));
        } else if (newPwd.length() < 6) {
            CommonUtils.showToast(this, getString(R.string.pwd_short));
        } else if (newPwd.length() > 11) {
            CommonUtils.showToast(this, getString(R.string.pwd_long));
        } else if (!newPwd.equals(CommonUtils.getText(newPwd2Input))) {
            CommonUtils.showToast(this, "两次密码不一致，请检查后重新输入");
        } else {
            submitRequest();
        }
    }

    private void submitRequest() {
        // The dialog is shown on the main thread before the worker starts; each handled message
        // code dismisses it.
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                String forgetResult = null;
                // pageTag is captured by the worker thread; newPwd was set in validateAndSubmit
                // just before this call.
                if (!CommonUtils.isEmpty(pageTag)) {
                    if (pageTag.equals("adminmodify")) {
                        forgetResult = serverApi.modifyAdminPwd("12", userId, account, oldAdminPwd, newPwd, Constants.CLIENT_TYPE);
                    } else if (pageTag.equals("adminforget")) {
                        forgetResult = serverApi.resetAdminPwd("25", userId, account, newPwd, userPhone, smsCode, Constants.CLIENT_TYPE);
                    }
                }
                Log.i(Constants.TAG, "-----forgetResult--" + forgetResult);
                if (!CommonUtils.isEmpty(forgetResult)) {
                    // The response is parsed as SimpleModel and data.result_code is read. For
                    // example, 14 becomes message 14 (modify_success, then finish), while 3 is not
                    // listed and becomes message 0 (operate_fail).
                    int code = ((SimpleModel) gson.fromJson(forgetResult, (Type) new TypeToken<SimpleModel>() {
                    }.getRawType())).data.result_code;
                    if (code == 14) {
                        resultHandler.sendEmptyMessage(14);
                    } else if (code == 15) {
                        resultHandler.sendEmptyMessage(15);
                    } else if (code == 9) {
                        resultHandler.sendEmptyMessage(9);
                    } else if (code == 10) {
                        resultHandler.sendEmptyMessage(10);
                    } else {
                        resultHandler.sendEmptyMessage(0);
                    }
                } else {
                    // An empty or null response is treated the same as an unknown code.
                    resultHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.modify_adminpwd_title);
        backButton = (ImageView) findViewById(R.id.ivBack);
        newPwd1Input = (EditText) findViewById(R.id.etNewPwd1);
        newPwd2Input = (EditText) findViewById(R.id.etNewPwd2);
        confirmButton = (Button) findViewById(R.id.btnNewConfirm);
        pwdEye1Box = (CheckBox) findViewById(R.id.cbPwdEye1);
        pwdEye2Box = (CheckBox) findViewById(R.id.cbPwdEye2);
        // Called last, so newPwd1Input is already assigned when the delayed runnable runs.
        focusPwdInput();
    }

}
