/*
 * Lets the user change either their nickname or their phone number on one screen, picking the mode
 * from the "myPageTag" intent extra and showing only the matching input layout. Confirm validates
 * the input, then a worker thread calls serverApi and turns the server's result_code into a
 * message for messageHandler, which runs on the main thread, dismisses loadingDialog and reacts.
 * On success the handler writes the new value into the login record that deviceDao keeps under the
 * stored token, and the phone mode also rewrites the KEY_PHONE preference. pageTag, token,
 * newPhone and newUsername are shared by the click path, the worker thread and the handler.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.MessageDialog;
import com.altalix.smartlock.models.LoginDataModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PhoneValidator;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UpdUserInfoActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private EditText nameInput, phoneInput;
    private Button confirmButton;
    private LinearLayout nameLayout, phoneLayout;
    private ImageView backImage;
    /**
     * newUsername and newPhone are set by the validate methods before the worker thread starts,
     * and messageHandler reads them again after the reply, so both sides work with the same value.
     */
    private String pageTag, storedPhone, verifiedId, token, newUsername,
            newPhone;
    /**
     * Kept as a field because the confirm listener built in showRegisteredDialog refers back to it
     * to dismiss it.
     */
    MessageDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upd_userinfo);
        setCurrentActivity(this);

        // Both values default to null when absent; token is sent with every request and is also
        // the key for the deviceDao login record.
        token = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
        storedPhone = PreferenceUtils.getString2(this, Constants.KEY_PHONE,
                null);
        // The verified id arrives with the intent and is only used by the phone update request.
        verifiedId = this.getIntent().getStringExtra(Constants.viKeyKey);

        // initViews has to run first because the next call sets listeners on the views it binds.
        initViews();
        resetAdminPwdFlags();
    }

    private void resetAdminPwdFlags() {
        // Both views route to onClick, which dispatches on the view id.
        backImage.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        backImage = (ImageView) findViewById(R.id.ivBack);
        nameLayout = (LinearLayout) findViewById(R.id.llName);
        phoneLayout = (LinearLayout) findViewById(R.id.llPhone);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        nameInput = (EditText) findViewById(R.id.etNick);
        phoneInput = (EditText) findViewById(R.id.etPhone);

        // The tag must be present because equals is called on it directly, here and in
        // confirmUpdate; a tag matching neither value leaves both layouts as the layout file
        // defines them and makes Confirm do nothing.
        pageTag = this.getIntent().getStringExtra("myPageTag");
        if (pageTag.equals("updUserPhonePage")) {
            titleView.setText(R.string.upd_phone);
            showPhoneLayout();
        } else if (pageTag.equals("updUserNamePage")) {
            titleView.setText(R.string.upd_name);
            // Only nickname mode opens the keyboard after Constants.KEYBOARD_DELAY and installs
            // the input filters; phone mode does neither.
            showKeyboardDelayed();
            showNameLayout();
            addNameFilters();
        }
    }

    private void showNameLayout() {
        nameLayout.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.GONE);
    }

    private void showPhoneLayout() {
        nameLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.VISIBLE);
    }

    private void showKeyboardDelayed() {
        // The Runnable is posted through messageHandler so it runs on the main thread after the
        // delay; posted Runnables run directly and never reach handleMessage.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboardFor(nameInput);
            }
        }, Constants.KEYBOARD_DELAY);
    }

    private void finishWithDelay() {
        // The keyboard is hidden first, then finish runs after Constants.FINISH_DELAY; both the
        // back arrow and the hardware back key take this path.
        hideKeyboardFor(nameInput);
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, Constants.FINISH_DELAY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 对更新页面按手机物理返回键的响应
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Only the first event of a back press, with repeat count 0, is consumed here; repeats
            // from holding the key fall through to the default handling.
            finishWithDelay();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                // The keyboard is hidden through nameInput in both modes before validation starts.
                hideKeyboardFor(nameInput);
                confirmUpdate();
                break;
            case R.id.ivBack:
                finishWithDelay();
                break;
            default:
                break;
        }
    }

    /**
     * 提交修改好的用户资料，包括用户名和手机
     */
    private void confirmUpdate() {
        // Routes on the same pageTag that initViews used, so each mode validates only its own
        // field.
        if (pageTag.equals("updUserPhonePage")) {
            validatePhone();
        } else if (pageTag.equals("updUserNamePage")) {
            validateName();
        }
    }

    // 手机号码验证后提交更新请求
    private void validatePhone() {
        newPhone = CommonUtils.getText(phoneInput);
        // An empty value shows phone_null and stops; a non-empty value that PhoneValidator rejects
        // shows phone_error; only a value passing both checks reaches the request.
        if (TextUtils.isEmpty(newPhone)) {
            CommonUtils.showToast(this, getString(R.string.phone_null));
            return;
        }

        if (!PhoneValidator.isPhoneNumber(newPhone)) {
            CommonUtils.showToast(this, getString(R.string.phone_error));
            return;
        }

        requestPhoneUpdate();
    }

    /**
     * 提交手机更换请求
     */
    private void requestPhoneUpdate() {
        // The loading dialog is shown on the main thread before the worker starts; each case in
        // messageHandler dismisses it if it is showing.
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                // The network call runs off the main thread and sends the token, the old stored
                // phone, the verified id and the new phone; the raw reply is logged.
                String jsonString = serverApi.updatePhone(
                        "45", token,
                        storedPhone, verifiedId, newPhone,
                        Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "result updPhone------" + jsonString);
                if (!CommonUtils.isEmpty(jsonString)) {
                    Type type = new TypeToken<SimpleModel>() {
                    }.getRawType();
                    SimpleModel simpleModel = gson.fromJson(
                            jsonString, type);
                    // The codes map as 9 to 9 (token expired), 10 to 10 (code error), 14 to 120
                    // (success) and 15 to 121 (number already registered); success and 15 are
                    // posted as 120 and 121 because 14 and 15 already mean name success and name
                    // failure in messageHandler. An empty reply posts 0.
                    int resultCode = simpleModel.data.result_code;
                    // 9、token过期
                    if (resultCode == 9) {
                        messageHandler.sendEmptyMessage(9);
                    } else if (resultCode == 10) {
                        messageHandler.sendEmptyMessage(10);
                    }else if (resultCode == 14) {
                        messageHandler.sendEmptyMessage(120);
                    } else if (resultCode == 15) {
                        messageHandler.sendEmptyMessage(121);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    // 检查用户名是否为空
    private void validateName() {
        newUsername = CommonUtils.getText(nameInput);
        // Any non-empty nickname is accepted here; length and character limits come from the
        // filters added in addNameFilters.
        if (CommonUtils.isEmpty(newUsername)) {
            CommonUtils.showToast(this, getString(R.string.input_null));
            return;
        }
        requestNameUpdate();
    }

    /**
     * 提交更换的用户名
     */
    private void requestNameUpdate() {
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                // The name request sends only the token and the new name.
                String jsonString = serverApi.updateUserName(
                        "33", token, newUsername,
                        Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "result upduname------" + jsonString);
                if (!CommonUtils.isEmpty(jsonString)) {
                    Type type = new TypeToken<SimpleModel>() {
                    }.getRawType();
                    SimpleModel simpleModel = gson.fromJson(
                            jsonString, type);
                    int resultCode = simpleModel.data.result_code;
                    // Name codes pass through unchanged: 14 success, 15 failure and 9 token
                    // expired; an empty reply posts 0.
                    if (resultCode == 14) {
                        messageHandler.sendEmptyMessage(14);
                    } else if (resultCode == 15) {
                        messageHandler.sendEmptyMessage(15);
                    }
                    // 9、token过期
                    else if (resultCode == 9) {
                        messageHandler.sendEmptyMessage(9);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 统一处理, 更新修改成功后同步更新手机端的用户数据
     */
    Handler messageHandler = new Handler() {
        // Created as a field initializer while the activity is built on the main thread, this
        // handler binds to the main looper, so every case may touch views and dialogs.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 120:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // On phone success the stored login record gets the new phone, then the result
                    // screen opens, and KEY_PHONE is rewritten so UserInfoActivity.onResume shows
                    // the new number when the user returns there.
                    LoginDataModel userModel = deviceDao.getLoginData(token);
                    userModel.phone = newPhone;
                    deviceDao.saveLoginData(userModel, token);
                    CommonUtils.openActivity(
                            UpdPhoneResultActivity.class, true);
                    PreferenceUtils.putString(UpdUserInfoActivity.this,
                            Constants.KEY_PHONE, newPhone);
                    finish();
                    break;
                // 更新失败返回的提示
                case 0:
                // An empty reply (0) and a server failure (15) share the same operate_fail toast.
                case 15:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(UpdUserInfoActivity.this, getString(R.string.operate_fail));
                    break;
                case 121:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The registered-number dialog reuses newPhone, which still holds the value
                    // that was sent.
                    showRegisteredDialog(newPhone);
                    break;
                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(UpdUserInfoActivity.this, getString(R.string.token_relogin));
                    // An expired token shows the relogin toast and then calls logout.
                    logout();
                    break;
                case 10:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(UpdUserInfoActivity.this, getString(R.string.code_error));
                    break;
                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(UpdUserInfoActivity.this,
                            getString(R.string.modify_success));
                    // On name success the stored login record gets the new username;
                    // setResult(RESULT_OK) lets UserInfoActivity, which started this screen with
                    // request code 4, reload the nickname.
                    LoginDataModel loginModel1 = deviceDao
                            .getLoginData(token);
                    loginModel1.username = newUsername;
                    deviceDao.saveLoginData(loginModel1, token);
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }

    };

    /**
     * 提示该手机号码已被注册
     */
    private void showRegisteredDialog(String phone) {
        dialog = new MessageDialog(this);
        // The {phone} placeholder in phone_have_reg is replaced with the number; the single
        // confirm button only dismisses the dialog.
        String msg = getString(R.string.phone_have_reg).replace("{phone}", phone);
        dialog.setContent(msg, getString(R.string.confirm));
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Caps the nickname at 15 characters; longer input is cut off as it is typed.
     */
    InputFilter lengthFilter = new InputFilter.LengthFilter(15);

    private void addNameFilters() {
        // setFilters replaces the whole array, so the filters already on the field are copied
        // first and the four new ones are appended; with one existing filter the array has 5
        // slots: index 0 keeps it, 1 emoticonFilter, 2 symbolFilter, 3 emojiFilter, 4
        // lengthFilter.
        InputFilter[] oldFilters = nameInput.getFilters();
        InputFilter[] newFilters = new InputFilter[oldFilters.length + 4];
        for (int i = 0; i < oldFilters.length; i++) {
            newFilters[i] = oldFilters[i];
        }
        newFilters[newFilters.length - 4] = emoticonFilter;
        newFilters[newFilters.length - 3] = symbolFilter;
        newFilters[newFilters.length - 2] = emojiFilter;
        newFilters[newFilters.length - 1] = lengthFilter;
        nameInput.setFilters(newFilters);
    }

}
