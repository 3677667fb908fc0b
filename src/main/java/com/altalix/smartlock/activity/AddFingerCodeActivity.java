/*
 * Shown while a fingerprint is being enrolled on the lock in standalone mode. It reacts to the
 * FCODE broadcast, whose "state" extra drives the screen. State 14 switches the hint to step two,
 * states 13, 15, 16 and 17 show error toasts, and states 1 and -1 end the screen through
 * finishWithResult, which opens AddFingerResultActivity. A 30-second timer ends the screen with -1
 * if no final state arrives. The lamp animation runs for the screen's whole life, and the
 * receiver, timer and animation are released in onDestroy.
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
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.MessageDialog;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 单独模式指纹管理
 */
public class AddFingerCodeActivity extends BaseActivity {

    private ImageView ivBack, ivSensor, ivLeft, ivRight, ivLamp;
    private TextView tvTitle, tvHintTxt;
    private AnimationDrawable rocketAnimation;
    MessageDialog exitDialog;
    /**
     * It is cancelled in both finishWithResult and onDestroy, so the timeout cannot start a second
     * result screen after a final state.
     */
    private Timer setTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfinger_code);
        setCurrentActivity(this);

        initViews();
        bindBackClick();
        laodData();

        // 30000 ms is 30 s. The TimerTask runs on the Timer's own background thread, not the main
        // thread.
        setTimer = new Timer();
        TimerTask setTimerTask = new TimerTask() {
            @Override
            public void run() {
                finishWithResult(-1);
            }
        };
        setTimer.schedule(setTimerTask, 30000L);
    }

    private void laodData() {
        // 广播
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE");
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        registerReceiver(stateReceiver, myFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stateReceiver);
        setTimer.cancel();
        rocketAnimation.stop();
        rocketAnimation = null;
    }

    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE")) {
                // A missing extra gives 0, which matches no branch and is ignored.
                int fingerState = intent.getIntExtra("state", 0);
                Log.e(Constants.TAG, "state----------:" + fingerState);
                if(fingerState==13){
                    CommonUtils.showToast(AddFingerCodeActivity.this, getString(R.string.fingercode_exist));
                }else if(fingerState==14) {//第一次录入成功，显示第二步提示
                    showStep2();
                }else if(fingerState==15){//指纹录入出错
                    CommonUtils.showToast(AddFingerCodeActivity.this, getString(R.string.fingercode_save_fail));
                }else if(fingerState==16){//指纹录入出错
                    CommonUtils.showToast(AddFingerCodeActivity.this, getString(R.string.fingercode_merge_fail));
                }else if(fingerState==17){//指纹录入出错
                    CommonUtils.showToast(AddFingerCodeActivity.this, getString(R.string.fingercode_save_fail));
                }else if(fingerState==1){//指纹设置成功
                    finishWithResult(1);
                }else if(fingerState==-1){
                    finishWithResult(-1);
                }
            }
        }
    };

    /**
     * The timeout is cancelled first so it cannot fire afterwards. RESULT is 1 on success and -1
     * on failure or timeout.
     */
    private void finishWithResult(int result){
        setTimer.cancel();
        launchIntent.setClass(AddFingerCodeActivity.this, AddFingerResultActivity.class);
        launchIntent.putExtra("RESULT", result);
        startActivity(launchIntent);
        finish();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.addfinger_code_title));
        ivBack = (ImageView) findViewById(R.id.ivBack);

        ivSensor=(ImageView) findViewById(R.id.ivSensor);

        ivLeft=(ImageView) findViewById(R.id.ivLeft);
        ivRight=(ImageView) findViewById(R.id.ivRight);
        tvHintTxt=(TextView) findViewById(R.id.tvHintTxt);

        ivLamp = (ImageView) findViewById(R.id.ivLamp);
        // The cast requires the ivLamp drawable in the layout to be an AnimationDrawable.
        rocketAnimation = (AnimationDrawable) ivLamp.getDrawable();
        rocketAnimation.start();

        // Enrollment starts on step one: the left image and the first hint are shown.
        showStep1();
    }

    private void showStep1(){
        ivLeft.setVisibility(View.VISIBLE);
        ivRight.setVisibility(View.GONE);
        tvHintTxt.setText(getString(R.string.addfinger_code1_hint));
    }

    private void showStep2(){
        ivLeft.setVisibility(View.GONE);
        ivRight.setVisibility(View.VISIBLE);
        tvHintTxt.setText(getString(R.string.addfinger_code2_hint));
    }

    private void bindBackClick() {
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both the back key and ivBack go to showExitDialog instead of finishing, so back alone
        // never leaves the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The only button dismisses the dialog, and the activity stays open.
     */
    private void showExitDialog() {
        exitDialog = new MessageDialog(this);
        exitDialog.setContent(getString(R.string.dialog_notgiveupaddfinger_title), getString(R.string.confirm));
        exitDialog.setOnConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
    }

}
