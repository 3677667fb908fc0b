/*
 * Shows a spinning scan icon while the Bluetooth service searches for a lock, and closes itself
 * once a GATT-connected broadcast arrives. Each start sets the shared Constants scan flags, starts
 * BlueService (or asks to turn Bluetooth on) and arms a 30-second timeout on one Timer. When that
 * timeout fires with no lock found, it stops the service and posts to the main-thread handler,
 * which shows a rescan dialog only if the activity is still in the matching state. Confirming that
 * dialog starts another round. Leaving by the back key or the back arrow clears the flags and
 * broadcasts the lock action with state 1 before finishing.
 */
package com.altalix.smartlock.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.dialog.MessageDialog;
import com.altalix.smartlock.util2.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class AloneReqDetailScanActivity extends BaseActivity implements View.OnClickListener{
	private ImageView backButton;
	private ImageView scanIcon;
	private TextView titleView;
	private Animation rotateAnim;
	
	private MessageDialog rescanDialog;
	private MessageDialog turnOnDialog;
	private boolean resumed = false;
	private boolean rescanRequested = false;
	
	/**
	 * Single timer thread that runs every timeout task; onDestroy cancels it, which discards any
	 * timeout still waiting.
	 */
	Timer scanTimer = new Timer();
	/**
	 * Seconds before an attempt counts as failed; it is multiplied by 1000 when scheduling, so 30
	 * gives a 30000 ms delay.
	 */
	int scanTimeoutSeconds = 30;
	/**
	 * The timeout task still pending, if any; a new scan attempt cancels it before scheduling its own.
	 */
	TimerTask scanTimeoutTask;
	
	//蓝牙连接成功后关闭扫描页面
	BroadcastReceiver gattReceiver = new BroadcastReceiver() {
 	    @Override
 		public void onReceive(Context context, Intent intent) {
 			final String action = intent.getAction();
                    // The receiver is registered for four actions but acts only on this one; the
                    // others, including the lock broadcast that exitScan sends, pass through
                    // without effect.
                    if (action.equals("com.altalix.smartlock.ACTION_GATT_CONNECTED")) {
                            AloneReqDetailScanActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            AloneReqDetailScanActivity.this.finish();
                    }
 		}
 	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alone_req_detail_scan);
		setCurrentActivity(this);
		initViews();
		// onResume calls this again, so each call starts the service and replaces the pending
		// timeout task on the same timer.
		resetScanState();
		resetAdminPwdFlags();
		registerScanReceiver();
	}

	private void resetAdminPwdFlags() {
		// Only hooks the back arrow up to onClick.
		backButton.setOnClickListener(this);		
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.ivBack);
		titleView = (TextView)findViewById(R.id.tvTitle);
		titleView.setText(R.string.scan_title);
		scanIcon =(ImageView)findViewById(R.id.ivScan);
		rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_center);
		
		// The rotation starts 400 ms after the views are found, posted through the same
		// main-thread handler that later shows the timeout dialogs.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				//开始动画
	 			LinearInterpolator lin = new LinearInterpolator();
	 			rotateAnim.setInterpolator(lin);
	 			scanIcon.startAnimation(rotateAnim);
			}
		}, 400);
	}
	
	private void resetScanState() {
		// Sets the shared flags for a running, unfinished alone scan, then starts a new attempt
		// and its timeout.
		Constants.aloneScanning=true;
		Constants.isAloneLockDone=false;
		startScanTimer(); 		
	}
	
    @Override
    public void onClick(View v) {    	
        switch (v.getId()) {
            case R.id.ivBack:
                    exitScan();
                    break;          
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // A back press with repeat count 0 exits and is consumed (true); repeats from a held
            // back key and every other key go to the default handling.
            boolean isHandled=true;
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                    // android os back key
            	exitScan();
            }
            else
            {
        	isHandled=super.onKeyDown(keyCode, event);
            }
            return isHandled;
    }
    /**
     * Cancels the spin, clears all four shared alone-scan flags and broadcasts the lock action
     * with state 1, then closes.
     */
    private void exitScan(){
		rotateAnim.cancel();
		Constants.aloneScanning=false;
		Constants.isAloneLockDone=false;
		Constants.isAloneLockRequested = false;
		Constants.isAloneDetailRequested = false;
		Log.e("TAG","3333333333333333333333333333333");
		sendBroadcastWithState( "com.altalix.smartlock.BLE_DOALONELOCK", 1);

		finish();
    } 

    @Override
    protected void onPause()
    {
    	super.onPause();
    	// With both flags cleared while paused, a timeout that fires in the background posts a
    	// message the handler ignores, so no dialog appears over another screen.
    	resumed =false;
        rescanRequested= false;
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	unregisterReceiver(gattReceiver);
    	scanTimer.cancel();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();  
        resumed = true;
        // Back in the foreground, only a first-round timeout (message 1) can show the dialog until
        // a rescan is confirmed again.
        rescanRequested= false;
        resetScanState();
    }
    
	private void registerScanReceiver() {
		// Registered once in onCreate and unregistered in onDestroy, so it listens for the whole
		// life of the activity, paused or not.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK");
		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETDETAIL");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("com.altalix.smartlock.ACTION_GATT_CONNECTED");
		registerReceiver(gattReceiver, filter);
	}
    
    /**
     * If Bluetooth is off this only shows the enable prompt, yet the timeout is still armed; when
     * it fires with Bluetooth still off, it stops the service but posts no message.
     */
    private void startScanTimer(){    	
        if (bleManager.isBluetoothEnabled() == false) {
                showEnableBluetoothDialog();
        } 
        else {
            Intent intent = new Intent(this, BlueService.class);
            startService(intent);           				
        }
		// Without this cancel, the onCreate and onResume calls would each leave a task that fires
		// 30 s later.
		if (scanTimeoutTask != null) {
			scanTimeoutTask.cancel();
		}
		scanTimer.schedule(scanTimeoutTask = new TimerTask()
        {
        	 @Override
     	     public void run()
	         {
                 // This runs on the timer thread, so it touches no views and leaves the dialog to
                 // the handler; message 1 marks a first-round timeout.
                 if(Constants.isLockFound==false){
                		stopBleService();
                		if (bleManager.isBluetoothEnabled())
                        {
                                handler.sendEmptyMessage(1);    
                        }
                }
	    	 }
        }, scanTimeoutSeconds*1000);         
    } 
    
	private void checkRescanDialog()
	{
		// Shows a new dialog unless the last one is still on screen, so repeated timeouts do not
		// stack dialogs.
		if(rescanDialog!= null)
		{
			if(rescanDialog.isShowing() == false)
			{
				showRescanDialog();
			}
		}
		else
		{
			showRescanDialog();
		}
	}
    
    private void showRescanDialog() {
    	rescanDialog = new MessageDialog(this);
    	rescanDialog.show();
    	rescanDialog.setContent(getString(R.string.rescanbt_title), getString(R.string.rescanbt_button));
    	rescanDialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rescanDialog.dismiss();
				Intent intent = new Intent(AloneReqDetailScanActivity.this, BlueService.class);
				startService(intent);
				// Turning resumed off and rescanRequested on routes this round's timeout through
				// message 2, which the handler honours only until the activity pauses.
				resumed = false;
				rescanRequested	= true;
				if (scanTimeoutTask != null) {
					scanTimeoutTask.cancel();
				}
				scanTimer.schedule(scanTimeoutTask = new TimerTask() {
					@Override
					public void run() {
						if (Constants.isLockFound == false)
						{
							stopBleService();
							if (bleManager.isBluetoothEnabled()) {
								handler.sendEmptyMessage(2);
							}
						}
					}
				}, scanTimeoutSeconds * 1000);
			}
		});
    }
    
    private void showEnableBluetoothDialog(){
    	// Returns early while a prompt is already up, since startScanTimer runs again on every
    	// resume.
    	if (turnOnDialog != null && turnOnDialog.isShowing()) {
    		return;
    	}
    	turnOnDialog = new MessageDialog(this);
    	turnOnDialog.show();    	
    	turnOnDialog.setContent(getString(R.string.turnbt_title), getString(R.string.turnbt_button));
    	turnOnDialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnOnDialog.dismiss();
				openBluetoothSettings();
			}
		});   	
    }
    
    Handler handler = new Handler()
    {
    	@Override
        public void handleMessage(Message msg)
        {
            // The handler is built on the main thread with the activity, so it can show dialogs
            // for timer callbacks.
            switch (msg.what)
            {
               	case 1:  //request detail, rescanbt dialog
               		if(resumed)
               		{
               			checkRescanDialog();
               		}
               	 break;
               	case 2:  //request detail, reconfirm rescanbt dialog
               		if(rescanRequested)
            		{
                		checkRescanDialog();        			
            		}
                break;
              }
        }
    };
}
