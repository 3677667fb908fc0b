/*
 * Shows whether binding a box succeeded, chosen by the int extra "myPageTag", which defaults to
 * BIND_OK. The back arrow is hidden, so the buttons are the way onward. Both "not bind" buttons
 * return to MainActivity at PAGE_MAIN. The bind-lock button broadcasts a device refresh and opens
 * the box list, and bind-again reopens MipcaActivityCapture with tag 2. Each button path finishes
 * this screen.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;

public class Bind2BoxResultActivity extends BaseActivity implements
		View.OnClickListener {

        private ImageView backImage;
        private TextView titleText;
        private LinearLayout bindOkLayout;
        private LinearLayout bindFailLayout;
        private Button notBindsButton;
        private Button bindLockButton;
        private Button notBindfButton;
        private Button bindAgainButton;
        /**
         * Set from the intent in resetAdminPwdFlags; a missing extra counts as success.
         */
        private int resultCode ;
        
        

	@Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_bind2_box_result);
                setCurrentActivity(this);
                
                initViews();
                // Must follow initViews, because it changes the layouts and title that initViews
                // looks up.
                resetAdminPwdFlags();
                setListeners();
                
        } 
        
        private void resetAdminPwdFlags() {
                resultCode = getIntent().getIntExtra("myPageTag", Constants.BIND_OK); 
                
		// A value other than BIND_OK or BIND_FAIL leaves both layouts as inflated and the title
		// unset.
		if (resultCode == Constants.BIND_OK) {
			bindOkLayout.setVisibility(View.VISIBLE);
			bindFailLayout.setVisibility(View.GONE);
                        titleText.setText(R.string.bind_ok);
		} else if(resultCode == Constants.BIND_FAIL) {
			bindOkLayout.setVisibility(View.GONE);
			bindFailLayout.setVisibility(View.VISIBLE);
                        titleText.setText(R.string.bind_fail);
		}
                
        }
        
        private void initViews() {
                backImage = (ImageView) findViewById(R.id.ivBack);
                titleText = (TextView) findViewById(R.id.tvTitle);
    		// Hidden, so the ivBack branch in onClick runs only if the arrow is shown again.
    		backImage.setVisibility(View.GONE);
    		bindOkLayout = (LinearLayout) findViewById(R.id.llBindBoxOK);
    		bindFailLayout = (LinearLayout) findViewById(R.id.llBindBoxFail);
                
    		notBindsButton = (Button) findViewById(R.id.btnNotBinds_box);
    		bindLockButton = (Button) findViewById(R.id.btnBindLock_box);
    		notBindfButton = (Button) findViewById(R.id.btnNotBindf_box);
    		bindAgainButton = (Button) findViewById(R.id.btnBindAgain_box);
                
        }
        
        
        private void setListeners() {
		backImage.setOnClickListener(this);
    		notBindsButton.setOnClickListener(this);
    		bindLockButton.setOnClickListener(this);
    		notBindfButton.setOnClickListener(this);
    		bindAgainButton.setOnClickListener(this);
        }
        
        @Override
	public void onClick(View v) {
		switch (v.getId()) {
		
                case R.id.ivBack:
			finish();
			break;
                case R.id.btnNotBinds_box:
                        // Reuses the shared launchIntent from the base class; finish() keeps this
                        // result screen off the back stack.
                        launchIntent.setClass(Bind2BoxResultActivity.this, MainActivity.class);
                        launchIntent.putExtra("myPageTag", Constants.PAGE_MAIN);
                        startActivity(launchIntent);
                        finish();
			
			break;
		
                case R.id.btnBindLock_box:
                        // Broadcasts the refresh action with state 0 before moving to the box
                        // list; any receivers are registered elsewhere.
                        sendBroadcastWithState(
					"com.altalix.smarlock.device_refresh_broadcast", 0);
                        CommonUtils.openActivity(Bind2BoxListActivity.class, true);
                        finish();
			
			break;

                case R.id.btnNotBindf_box:
                        launchIntent.setClass(Bind2BoxResultActivity.this, MainActivity.class);
                        launchIntent.putExtra("myPageTag", Constants.PAGE_MAIN);
                        startActivity(launchIntent);
                        finish();
			
			break;

                case R.id.btnBindAgain_box:
			launchIntent.setClass(Bind2BoxResultActivity.this, MipcaActivityCapture.class);
                        // Tag 2 selects the same scan mode that Bind2BoxTip1Activity uses for
                        // boxes; the box list uses tag 1.
                        launchIntent.putExtra("myPageTag", 2);
                        startActivity(launchIntent);
                        finish();
			break;
		}
	}
	
	
}
