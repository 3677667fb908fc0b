/*
 * Shows the outcome of adding a fingerprint, chosen by the int extra "RESULT": 1 shows the success
 * layout and starts a background update of the lock's info on the server, -1 shows the failure
 * layout, and any other value changes neither layout nor the title. onCreate must call initViews
 * before showResult, because showResult writes to the title and layouts that initViews looks up.
 * Each button updates the global Constants.reAddFinger, then finishes, possibly after opening
 * another screen.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.models.SimpleModel;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 添加指纹成功或失败的界面
 */
public class AddFingerResultActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView titleText;
    private ImageView backImage;
    private LinearLayout successLayout, failLayout;
    private Button okButton, failOkButton;
    private Button resetButton;
    /**
     * Holds the "RESULT" extra; 0 when the starting intent carries no such extra.
     */
    private int resultCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfinger_result);
        setCurrentActivity(AddFingerResultActivity.this);
        initViews();
        showResult();
        bindListeners();
    }

    /**
     * 更新标志
     */
    private void resetAdminPwdFlags() {
        // When the current finger end time equals "111", the flag is "0" and no password value is
        // sent; any other end time gives flag "1" with the end time itself as the value.
        final String rootPwdFlag, rootPwd;
        if (Constants.currentFingerEndTime.equals("111")) {
            rootPwdFlag = "0";
            rootPwd = null;
        } else {
            rootPwdFlag = "1";
            rootPwd = Constants.currentFingerEndTime;
        }
        // The server call blocks, so it runs on its own thread; outcomes reach the UI only as
        // empty messages on mainHandler.
        new Thread() {
            @Override
            public void run() {
                // Sends the lock eid stored in preferences, the finger name, an empty string,
                // Constants.createdId, the flag pair computed above and the fixed type "5".
                String res = serverApi.updateLockInfo(userId,
                        PreferenceUtils.getString2(AddFingerResultActivity.this,
                                Constants.KEY_EID, null), Constants.currentFingerName, "",
                        Constants.createdId, rootPwdFlag, rootPwd, "5");
                Log.i(Constants.TAG, "result update------" + res);
                if (!CommonUtils.isEmpty(res)) {
                    Type type = new TypeToken<SimpleModel>() {
                    }.getRawType();
                    int resultCode;
                    try {
                        // Any RuntimeException from parsing or from reading data.result_code is
                        // handled like an empty response, by sending message 0.
                        resultCode = ((SimpleModel) gson.fromJson(res, type)).data.result_code;
                    } catch (RuntimeException e) {
                        Log.e(Constants.TAG, "result update unreadable", e);
                        mainHandler.sendEmptyMessage(0);
                        return;
                    }
                    // Code 14 sends nothing, 15 and 9 are forwarded with the same number, and any
                    // other code is dropped silently.
                    switch (resultCode) {
                        case 14:
                            break;
                        case 15:
                            mainHandler.sendEmptyMessage(15);
                            break;
                        case 9:
                            mainHandler.sendEmptyMessage(9);
                            break;
                    }
                } else {
                    mainHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        titleText=(TextView) findViewById(R.id.tvTitle) ;
        backImage = (ImageView) findViewById(R.id.ivBack);
        successLayout = (LinearLayout) findViewById(R.id.llAddFingerOk);
        failLayout = (LinearLayout) findViewById(R.id.llAddFingerFail);
        okButton = (Button) findViewById(R.id.btnOK);
        failOkButton = (Button) findViewById(R.id.btnFailOK);
        resetButton = (Button) findViewById(R.id.btnReset);

    }

    /**
     * 控件监听器绑定
     */
    private void bindListeners() {
        backImage.setOnClickListener(this);
        okButton.setOnClickListener(this);
        failOkButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    /**
     * 根据添加指纹的结果显示相应的界面
     */
    private void showResult() {
        Intent intent = getIntent();
        resultCode = intent.getIntExtra("RESULT", 0);
        if (resultCode == 1) {
        	titleText.setText(R.string.add_fingerprint_ok);
            // The server update runs only on success; a failed add leaves the stored lock info
            // untouched.
            resetAdminPwdFlags();
            showSuccessView();
        } else if (resultCode == -1) {
        	titleText.setText(R.string.add_fingerprint_fail);
            showFailView();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnReset:
                // Only the retry path sets reAddFinger to true before reopening the naming screen;
                // every other exit clears it.
                Constants.reAddFinger = true;
                CommonUtils.openActivity(AddFingerNameActivity.class, true);
                finish();
                break;
            case R.id.btnFailOK:
                Constants.reAddFinger = false;
                CommonUtils.openActivity(AloneFingerprintActivity.class, true);
                finish();
                break;
            case R.id.btnOK:
                Constants.reAddFinger = false;
                finish();
                break;
            case R.id.ivBack:
            	Constants.reAddFinger = false;
            	finish();
            	break;
            default:
                break;
        }

    }

    private void showSuccessView() {
        successLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
    }

    private void showFailView() {
        successLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.VISIBLE);
    }


}
