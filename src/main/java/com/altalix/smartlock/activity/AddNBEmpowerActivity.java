/*
 * Grants admin access on an NB lock to another phone number, typed in or picked from
 * ContactsActivity. onCreate reads the eid, token and flow mode from preferences; on the add
 * button the input is stripped of spaces and validated, then addUser sends it with the token on a
 * background thread. The response code is mapped to a message on messageHandler, which closes the
 * loading dialog and shows a toast. On success, flow mode 0 returns result 2 and finishes, while
 * any other mode builds a ConfirmDialog to either keep the connection or disconnect, both of which
 * reset the global connection flags through clearFlags.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PhoneValidator;
import com.altalix.smartlock.models.OpenNBLockModel;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * NB增加授权管理员的界面
 */
public class AddNBEmpowerActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleText;
    private ImageView backImage;
    private EditText phoneInput;
    private Button directoryButton, addButton;
    /**
     * token is sent with every add request; phoneNumber keeps the last non-empty input with its
     * spaces removed.
     */
    private String lockId, token, phoneNumber;
    /**
     * Read from KEY_FLOW_MODE with a default of 0; it decides whether a successful add finishes
     * the screen or goes on to the disconnect dialog.
     */
    private int flowMode;
    /**
     * Created on the UI thread, so handleMessage runs there and may touch views; the worker thread
     * in addUser talks to the UI only through this handler.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 14:// 添加授权管理员成功
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Flow mode 0 returns result code 2 to the caller; any other mode stays on the
                    // screen and offers the disconnect dialog.
                    if (flowMode == 0) {
                        CommonUtils.showToast(
                                AddNBEmpowerActivity.this,
                                getString(R.string.empower_add_ok));
                        setResult(2);
                        finish();
                    } else {
                        CommonUtils.showToast(AddNBEmpowerActivity.this, getString(R.string.empower_add_ok));
                        showDisconnectDialog();
                    }
                    break;
                case 0:// 添加授权管理员失败
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(AddNBEmpowerActivity.this,
                            getString(R.string.operate_fail));
                    break;
                case 500:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Code 500 expects the error text in msg.obj as a String; a message with no
                    // obj passes null to the toast.
                    String ErrorInfo = (String) msg.obj;
                    CommonUtils.showToast(AddNBEmpowerActivity.this, ErrorInfo);
                    break;
                case 15:// 该授权管理员已经存在
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(AddNBEmpowerActivity.this,
                            getString(R.string.empoweruser_exist));
                    break;
                case 9:// 超时或token失效
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(AddNBEmpowerActivity.this,
                            getString(R.string.token_relogin));
                    // An expired token ends the session after the toast.
                    logout();
                    break;
                // Codes 201 to 206 are the server's own code values passed through unchanged;
                // addUser closes the loading dialog before sending them, so these cases do not.
                case 201:
                    CommonUtils.showToast(AddNBEmpowerActivity.this, "操作失败");
                    break;
                case 202:
                    CommonUtils.showToast(AddNBEmpowerActivity.this, "操作失败，设备号不存在");
                    break;
                case 203:
                    CommonUtils.showToast(AddNBEmpowerActivity.this, "操作失败，该用户不存在");
                    break;
                case 204:
                    CommonUtils.showToast(AddNBEmpowerActivity.this, "操作失败，该锁已被绑定");
                    break;
                case 205:
                    CommonUtils.showToast(AddNBEmpowerActivity.this, "操作失败，没有此权限");
                    break;
                case 206:
                    CommonUtils.showToast(AddNBEmpowerActivity.this, "操作失败，不能添加自己");
                    break;
                default:
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empower);
        setCurrentActivity(AddNBEmpowerActivity.this);
        lockId = PreferenceUtils.getString2(AddNBEmpowerActivity.this, Constants.KEY_EID, null);
        token = PreferenceUtils.getString2(AddNBEmpowerActivity.this, Constants.KEY_TOKEN, null);
        flowMode = PreferenceUtils.getInt2(AddNBEmpowerActivity.this, Constants.KEY_FLOW_MODE, 0);
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        backImage.setOnClickListener(this);
        addButton.setOnClickListener(this);
        directoryButton.setOnClickListener(this);
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(R.string.empower_title);
        backImage = (ImageView) findViewById(R.id.ivBack);
        phoneInput = (EditText) findViewById(R.id.etPhone);
        directoryButton = (Button) findViewById(R.id.btnDir);
        addButton = (Button) findViewById(R.id.btnAdd);
        showKeyboardDelayed();
    }

    private void showKeyboardDelayed() {
        // Opens the keyboard on the phone field after Constants.KEYBOARD_DELAY, posted on
        // messageHandler.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboardFor(phoneInput);
            }
        }, Constants.KEYBOARD_DELAY);
    }

    private void exitPage() {
        // The keyboard is hidden first and finish is posted after Constants.FINISH_DELAY, so both
        // the back key and the back icon close the screen the same way.
        hideKeyboardFor(phoneInput);
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, Constants.FINISH_DELAY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press is handled here; repeats from a held key fall
        // through to the default handling.
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDir:
                hideKeyboardFor(phoneInput);
                // Request code 1 is the one onActivityResult checks for the picked contact.
                launchIntent.setClass(AddNBEmpowerActivity.this, ContactsActivity.class);
                launchIntent.putExtra("myPageTag", "myBtPage");
                startActivityForResult(launchIntent, 1);
                break;
            case R.id.btnAdd:
                hideKeyboardFor(phoneInput);
                if (!NetworkUtils.isNetworkAvailable(
                        AddNBEmpowerActivity.this)) {
                    CommonUtils.showToast(AddNBEmpowerActivity.this,
                            getString(R.string.check_network));
                    return;
                }
                // Spaces are removed, so "138 0013 8000" becomes "13800138000"; the empty check
                // uses the raw text, so empty input returns before phoneNumber is read by the
                // validator.
                String phoneStr = CommonUtils.getText(phoneInput);
                if (!CommonUtils.isEmpty(phoneStr)) {
                    phoneNumber = phoneStr.replace(" ", "");
                }
                if (CommonUtils.isEmpty(phoneStr)) {
                    CommonUtils.showToast(AddNBEmpowerActivity.this,
                            getString(R.string.user_phone_null));
                    return;
                }
                // Validation runs on the stripped number, so spaced input from the contact picker
                // still passes.
                if (!PhoneValidator.isPhoneNumber(phoneNumber)) {
                    CommonUtils.showToast(AddNBEmpowerActivity.this,
                            getString(R.string.phone_error));
                    return;
                }
                addUser(phoneNumber);
                break;
            case R.id.ivBack:
                exitPage();
                break;
            default:
                break;
        }
    }

    private void addUser(final String phone) {
        // The loading dialog opens before the thread starts and is closed by whichever path
        // reports the outcome.
        loadingDialog.show();
        new Thread() {
            public void run() {
                // The lock id sent is the global Constants.nbLockId, not the eid read from
                // preferences.
                String result = serverApi.addEmpowerUser(phone, token, Constants.nbLockId);
                Log.i(Constants.TAG, "addBTUserResult-------" + result);
                if (!CommonUtils.isEmpty(result)) {
                    Type type = new TypeToken<OpenNBLockModel>() {
                    }.getRawType();
                    // Stays null when parsing throws JsonParseException, and that case is reported
                    // as message 0 just like an empty response.
                    OpenNBLockModel openModel = null;
                    try {
                        openModel = gson
                                .fromJson(result, type);
                    } catch (JsonParseException e) {
                        Log.e(Constants.TAG, "addBTUserResult parse failed", e);
                    }
                    if (openModel == null) {
                        messageHandler.sendEmptyMessage(0);
                        return;
                    }
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Code 200 becomes message 14, codes 201 to 206 are forwarded unchanged, and
                    // any other code sends no message at all.
                    if (openModel.code == 200) {
                        messageHandler.sendEmptyMessage(14);
                    } else if (openModel.code == 201) {
                        messageHandler.sendEmptyMessage(201);
                    } else if (openModel.code == 202) {
                        messageHandler.sendEmptyMessage(202);
                    } else if (openModel.code == 203) {
                        messageHandler.sendEmptyMessage(203);
                    } else if (openModel.code == 204) {
                        messageHandler.sendEmptyMessage(204);
                    } else if (openModel.code == 205) {
                        messageHandler.sendEmptyMessage(205);
                    } else if (openModel.code == 206) {
                        messageHandler.sendEmptyMessage(206);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }

            ;
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // ContactsActivity signals a picked number with result 2 and the "contactPhone"
                // extra; the number goes into the field as returned, and spaces are stripped later
                // when adding.
                if (2 == resultCode) {
                    if (data != null) {
                        String phoneNumber = data
                                .getStringExtra("contactPhone");
                        phoneInput.setText(phoneNumber);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void showDisconnectDialog() {
        // The left button keeps the connection and returns result 2 to the caller; the right
        // button disconnects and opens MainActivity with the "ALONEEMPOWERDISTAG" flag set to
        // true.
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setTexts(getString(R.string.sdialog_content),
                getString(R.string.cancel), getString(R.string.disconnect));
        confirmDialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // -1 only resets the global flags, so the lock stays connected.
                clearFlags(-1);
                setResult(2);
                finish();
            }
        });
        confirmDialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // 断开连接
                clearFlags(1);
                // The shared launchIntent is reused, so any extras put on it earlier, such as
                // "myPageTag" from the contacts button, are still present.
                launchIntent.setClass(AddNBEmpowerActivity.this, MainActivity.class);
                launchIntent.putExtra(
                        "ALONEEMPOWERDISTAG", true);
                startActivity(launchIntent);
                finish();
            }
        });
    }

    /**
     * Every call sets the five global connection flags to false; only reactionType 1 also sends
     * alone-lock command 0 and stops the BLE service, and any other value does nothing more.
     */
    private void clearFlags(int reactionType) {
        Constants.bleConnected = false;
        Constants.aloneEmpowerMode = false;
        Constants.aloneLockConnected = false;
        Constants.aloneLockOpening = false;
        Constants.lockConnecting = false;
        if (reactionType == 1) {
            // The command is sent before the service is stopped, so the lock still gets it over
            // the open link.
            sendAloneLockCommand(0);
            stopBleService();
        }
    }
}
