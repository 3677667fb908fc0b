/*
 * Shows whether binding a lock succeeded, chosen by the int extra "myPageTag", which defaults to
 * BIND_OK. It switches between the OK and fail layouts and sets the matching title. The back arrow
 * is hidden, and both buttons simply finish the screen.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util2.Constants;

public class Bind2LockResultActivity extends BaseActivity implements View.OnClickListener {
        private ImageView backImage;
        private TextView titleText;
        private LinearLayout okLayout;
        private LinearLayout failLayout;
        private Button okButton;
        private Button failButton;
        /**
         * Set from the intent in resetAdminPwdFlags; a missing extra counts as success.
         */
        private int resultCode ;
        
        

	@Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_bind2_lock_result);
                setCurrentActivity(this);
                
                initViews();
                // Must follow initViews, because it changes the layouts and title found there.
                resetAdminPwdFlags();
                setListeners();
                
        } 
        
        private void resetAdminPwdFlags() {
                resultCode = getIntent().getIntExtra("myPageTag", Constants.BIND_OK); 
                
		// A value other than BIND_OK or BIND_FAIL leaves both layouts as inflated and the title
		// unset.
		if (resultCode == Constants.BIND_OK) {
			okLayout.setVisibility(View.VISIBLE);
			failLayout.setVisibility(View.GONE);
                        titleText.setText(R.string.bind_ok);
		} else if(resultCode == Constants.BIND_FAIL) {
			okLayout.setVisibility(View.GONE);
			failLayout.setVisibility(View.VISIBLE);
                        titleText.setText(R.string.bind_fail);
		}
                
        }
        
        private void initViews() {
                backImage = (ImageView) findViewById(R.id.ivBack);
                titleText = (TextView) findViewById(R.id.tvTitle);
    
    		// Hidden, so the ivBack case is reached only if the arrow is shown again.
    		backImage.setVisibility(View.GONE);
    		
    		okLayout = (LinearLayout) findViewById(R.id.llBindLockOK);
    		failLayout = (LinearLayout) findViewById(R.id.llBindLockFail);
                
                
    		okButton = (Button) findViewById(R.id.btnOK_lock);
    		failButton = (Button) findViewById(R.id.btnFail_lock);
                
        }
        
        private void setListeners() {
		backImage.setOnClickListener(this);
                okButton.setOnClickListener(this);
                failButton.setOnClickListener(this);
                failLayout.setOnClickListener(this);
        }
        
        @Override
	public void onClick(View v) {
		// Every handled button just closes the screen and returns to whatever started it.
		switch (v.getId()) {
                case R.id.btnFail_lock:
                    finish();
		    break;
                case R.id.btnOK_lock:
                    finish();    
		    break;
                case R.id.ivBack:
        		finish();
                        break;
		}
		
	}
}
