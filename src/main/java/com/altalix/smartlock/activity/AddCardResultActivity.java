/*
 * Shows whether a door card was created, based on the RESULT extra from AddCardCodeActivity, and
 * offers the next step. On success (code 1) it also sends the card's name, id and end time to the
 * server on a worker thread, and reports failures through mainHandler. handleResult picks the
 * title and the success or failure layout. bindListeners then routes the buttons, which set
 * Constants.continueAddCard and then close the page, some after opening AloneAddCardActivity or
 * AloneCardActivity.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AddCardResultActivity extends BaseActivity implements
        View.OnClickListener {

    private TextView titleView;

    private ImageView backView;

    private Button okButton;

    private Button failOkButton;

    private Button resetButton;

    private LinearLayout successLayout;

    private LinearLayout failLayout;

    /**
     * Holds the RESULT extra: 1 for success, -1 and -2 for failure (-2 with its own hint), and 0
     * when the extra is absent.
     */
    private int resultCode;

    private TextView hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcard_result);
        this.setCurrentActivity(this);
        initViews();
        handleResult();
        bindListeners();
    }

    /**
     * Despite its name, this uploads the new card's settings. If Constants.addCardEndTime is
     * "111", it sends flag "0" with a null value. Any other string s is sent as flag "1" with
     * value s.
     */
    private void resetAdminPwdFlags() {
        String log;
        String lat;
        if (Constants.addCardEndTime.equals("111")) {
            log = "0";
            lat = null;
        } else {
            log = "1";
            lat = Constants.addCardEndTime;
        }
        // Copied into final locals so the anonymous thread can read them.
        final String flag = log;
        final String value = lat;


        new Thread() {

            @Override
            public void run() {
                // Preferences are read on the worker thread; a missing user id or token is passed
                // on as null.
                String userId2 = PreferenceUtils
                        .getString2(
                                AddCardResultActivity.this,
                                Constants.KEY_USER_ID, null);
                String token = PreferenceUtils
                        .getString2(
                                AddCardResultActivity.this,
                                Constants.KEY_EID, null);

                // Sends the shared Constants.addCardName and Constants.createdId; the empty string
                // and "4" are fixed arguments of this call.
                String updateResult = serverApi.updateLockInfo(userId2,
                        token, Constants.addCardName, "", Constants.createdId,
                        flag, value, "4");
                Log.i(Constants.TAG, "result update------"
                        + updateResult);
                if (!CommonUtils.isEmpty(updateResult)) {
                    TypeToken<SimpleModel> token2 = new TypeToken<SimpleModel>() {
                    };
                    int updateCode;
                    // A response that Gson cannot parse, or that has no data, throws a
                    // RuntimeException. It is caught here and posts 0, just like an empty
                    // response.
                    try {
                        updateCode = ((SimpleModel) gson.fromJson(updateResult,
                                (Type) token2.getRawType())).data.result_code;
                    } catch (RuntimeException e) {
                        Log.e(Constants.TAG, "result update unreadable", e);
                        mainHandler.sendEmptyMessage(0);
                        return;
                    }
                    // Code 14 posts nothing. Only 15 and 9 post a message, and an empty or
                    // unreadable response posts 0.
                    if (updateCode != 14) {
                        if (updateCode == 15) {
                            mainHandler
                                    .sendEmptyMessage(15);
                        } else if (updateCode == 9) {
                            mainHandler.sendEmptyMessage(9);
                        }
                    }
                } else {
                    mainHandler.sendEmptyMessage(0);
                }

            };
        }.start();
    }

    private void initViews() {
        titleView = (TextView) this.findViewById(R.id.tvTitle);
        hintView = (TextView) this.findViewById(R.id.tvTxt);
        backView = (ImageView) findViewById(R.id.ivBack);
        successLayout = (LinearLayout) this.findViewById(R.id.llAddFingerOk);
        failLayout = (LinearLayout) this.findViewById(R.id.llAddFingerFail);
        okButton = (Button) findViewById(R.id.btnOK);
        failOkButton = (Button) findViewById(R.id.btnFailOK);
        resetButton = (Button) findViewById(R.id.btnReset);
    }

    private void handleResult() {
        // Any value other than 1, -1 or -2, including the default 0, sets no title and changes
        // neither layout.
        resultCode = this.getIntent().getIntExtra("RESULT", 0);
        if (resultCode == 1) {
            titleView.setText("门卡创建成功");
            // Only success triggers the upload. It runs in the background while showSuccess shows
            // the layout at once.
            resetAdminPwdFlags();
            showSuccess();
        } else if (resultCode == -1) {
            titleView.setText("门卡创建失败");
            showFailure();
        } else if (resultCode == -2) {
            titleView.setText("门卡创建失败");
            hintView.setText("门卡创建失败，此门卡已存在，请换门卡重新绑定");
            showFailure();
        }
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        okButton.setOnClickListener(this);
        failOkButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and OK end the add flow by clearing continueAddCard. Only Reset sets it to
            // true, before reopening AloneAddCardActivity.
            case R.id.ivBack:
                Constants.continueAddCard = false;
                finish();
                break;
            case R.id.btnOK:
                Constants.continueAddCard = false;
                finish();
                break;
            case R.id.btnReset:
                Constants.continueAddCard = true;
                CommonUtils
                        .openActivity(AloneAddCardActivity.class, true);
                finish();

                break;
            // The failure OK button opens AloneCardActivity and then closes this page.
            case R.id.btnFailOK:
                Constants.continueAddCard = false;
                CommonUtils
                        .openActivity(AloneCardActivity.class, true);
                finish();

                break;
        }
    }

    private void showSuccess() {
        successLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
    }

    private void showFailure() {
        successLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.VISIBLE);
    }

}
