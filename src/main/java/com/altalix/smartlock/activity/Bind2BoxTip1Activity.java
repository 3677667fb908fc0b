/*
 * Guide screen shown before scanning for a box. On Next it makes sure the camera permission is
 * granted (requested at runtime from API 23), then opens MipcaActivityCapture with myPageTag 2 and
 * finishes. If the permission is denied, it shows a toast and stays on this screen.
 */
package com.altalix.smartlock.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util2.CommonUtils;

public class Bind2BoxTip1Activity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Marks the camera request so that onRequestPermissionsResult can match it; it is a final
	 * constant so it can serve as a case label.
	 */
	private final int permissionRequestCode = 1;
	private ImageView backImage;
	private TextView titleText;
	private TextView tipText;
	private Button nextButton;

        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind2_box_tip1);
		setCurrentActivity(this);
		
		resetAdminPwdFlags();
		setListeners();
		
	}


        /**
         * Despite its name, it binds the views and sets their texts; it must run before
         * setListeners.
         */
        private void resetAdminPwdFlags() {
		backImage = (ImageView) findViewById(R.id.ivBack);
		titleText = (TextView) findViewById(R.id.tvTitle);
                titleText.setText(R.string.title_guide);
                tipText = (TextView) findViewById(R.id.tvBins2Box);
		// The string resource holds HTML markup, which Html.fromHtml turns into styled text.
		tipText.setText(Html.fromHtml(getString(R.string.add_device_txt2)));
		nextButton = (Button) findViewById(R.id.btnNext);
	}
        
         
         private void setListeners() {
		backImage.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnNext:
                                // Runtime permissions start at API 23; older versions grant the
                                // camera at install, so the capture screen opens at once.
                                if (Build.VERSION.SDK_INT >= 23) {
					if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						// The request is asynchronous: this screen stays open, and the result
						// arrives in onRequestPermissionsResult.
						requestPermissions(new String[] { Manifest.permission.CAMERA }, permissionRequestCode);
					} else {
						launchIntent.setClass(Bind2BoxTip1Activity.this,
								MipcaActivityCapture.class);
                                                launchIntent.putExtra("myPageTag", 2);
						startActivity(launchIntent);
						finish();
					}
				} else {
						launchIntent.setClass(Bind2BoxTip1Activity.this,
								MipcaActivityCapture.class);
                                                launchIntent.putExtra("myPageTag", 2);
						startActivity(launchIntent);
						finish();
				}
				
				break;
			case R.id.ivBack:
				finish();
				break;
			default:
				break;
		}
	}
        
        
        @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case permissionRequestCode:
				// An empty grantResults, as when the dialog is interrupted, is treated like a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchIntent.setClass(Bind2BoxTip1Activity.this,
							MipcaActivityCapture.class);
                                        launchIntent.putExtra("myPageTag", 2);
					startActivity(launchIntent);
					finish(); 
				} else {
					// A literal message, not a string resource, asking the user to enable the
					// camera permission in settings.
					CommonUtils.showToast(this, "相机权限已被禁止,请在设置中打开");
				}
				break;
			default:
				break;
		}
	}

}
