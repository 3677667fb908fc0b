/*
 * Waits for the lock to report the outcome of creating a door card, then passes that outcome to
 * AddCardResultActivity. onCreate starts a lamp animation, registers resultReceiver for one
 * broadcast action and starts a 30-second Timer. A broadcast state of 1, -1 or 13, or the timer
 * firing, calls openResultPage. That cancels the timer and opens the result page with a RESULT of
 * 1, -1 or -2. Back does not leave the page; it shows a notice dialog instead. onDestroy
 * unregisters the receiver, cancels the timer and stops the animation.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.MessageDialog;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class AddCardCodeActivity extends BaseActivity {

    private TextView titleView;

    private ImageView backView;

    private TextView hintView;

    /**
     * Shared by onCreate, openResultPage and onDestroy. Cancelling it in openResultPage keeps a
     * late timeout from opening a second result page.
     */
    private Timer timer;

    MessageDialog dialog;

    private ImageView sensorView;

    private ImageView rightView;

    private ImageView lampView;

    private AnimationDrawable lampAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcard_code);
        this.setCurrentActivity(this);
        initViews();
        bindBackListener();
        resetAdminPwdFlags();

        // give up after 30 seconds without a result
        timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread, not the UI thread; a timeout is reported as
                // failure, RESULT -1.
                openResultPage(-1);

            }
        };
        timer.schedule(task, 1000 * 30);

    }

    private void resetAdminPwdFlags() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE");
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(resultReceiver, filter);
    }

    BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE")) {
                // A missing state reads as 0, which matches no branch and is ignored. States 13, 1
                // and -1 end the page, and 14 shows the retry hint. States 15, 16 and 17 only show
                // a toast and keep waiting for the timer or a later broadcast.
                int state = intent.getIntExtra("state", 0);
                Log.e(Constants.TAG, "state----------:" + state);
                if (state == 13) {
                    CommonUtils.showToast(AddCardCodeActivity.this,
                            "此卡已存在，请换卡重新绑定");

                    // Result -2 is the failure case that AddCardResultActivity shows with its own
                    // hint text.
                    openResultPage(-2);

                } else if (state == 14) {
                    showRetryHint();

                } else if (state == 15) {
                    CommonUtils.showToast(AddCardCodeActivity.this,
                            getString(R.string.fingercode_save_fail));

                } else if (state == 16) {
                    CommonUtils.showToast(AddCardCodeActivity.this,
                            getString(R.string.fingercode_merge_fail));
                } else if (state == 17) {
                    CommonUtils.showToast(AddCardCodeActivity.this,
                            getString(R.string.fingercode_save_fail));
                } else if (state == 1) {
                    openResultPage(1);
                } else if (state == -1) {
                    openResultPage(-1);
                }


            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(resultReceiver);
        timer.cancel();
        // lampAnimation is assigned in initViews, so this relies on onCreate having completed.
        lampAnimation.stop();
        lampAnimation = null;
    }

    private void openResultPage(int result) {
        timer.cancel();
        // Reuses launchIntent, so any extras already in it are passed along. RESULT is the extra
        // that AddCardResultActivity.handleResult reads.
        Intent intent = this.launchIntent;
        intent.setClass(this, AddCardResultActivity.class);
        intent.putExtra("RESULT", result);
        startActivity(intent);
        finish();
    }

    private void initViews() {
        titleView = (TextView) this.findViewById(R.id.tvTitle);
        titleView.setText("创建门卡");
        backView = (ImageView) findViewById(R.id.ivBack);
        sensorView = (ImageView) findViewById(R.id.ivSensor);
        rightView = (ImageView) findViewById(R.id.ivRight);
        hintView = (TextView) findViewById(R.id.tvHintTxt);
        lampView = (ImageView) this.findViewById(R.id.ivLamp);
        // The lamp image's drawable must be an AnimationDrawable, or this cast throws.
        lampAnimation = (AnimationDrawable) lampView.getDrawable();
        lampAnimation.start();
        hideRightIcon();
    }

    private void hideRightIcon() {
        rightView.setVisibility(View.GONE);
    }

    private void showRetryHint() {
        rightView.setVisibility(View.VISIBLE);
        hintView.setText("换一个门卡放在门卡感应器上");
    }

    private void bindBackListener() {
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCancelDialog();

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            showCancelDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a new MessageDialog on each call. Its confirm button only dismisses it, leaving the
     * timer and receiver running.
     */
    private void showCancelDialog() {
        dialog = new MessageDialog(this);
        dialog.setContent("门卡创建中，若30秒内无操作，会自动失败",
                getString(R.string.confirm));

        dialog.setOnConfirmListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
