/*
 * Confirms binding a box whose id arrives in the string extra "result". On Next, a worker thread
 * calls bindBox with the stored token and that id, then maps the server's result_code to private
 * message codes for the main-thread Handler. Code 14 opens Bind2BoxResultActivity with BIND_OK, 15
 * opens it with BIND_FAIL, and 9 logs out. The other known codes show a toast and keep this screen
 * open for another try.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class Bind2BoxWatitActivity extends BaseActivity implements View.OnClickListener {
    
        private ImageView backImage;
	private TextView titleText;
	private TextView waitText;
	private Button nextButton;
	/**
	 * The box id from the intent, or null when the extra is missing; it is passed unchanged to the
	 * server.
	 */
	private String resultExtra;
        private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind2_box_watit);
		setCurrentActivity(this);
                token = PreferenceUtils.getString2(Bind2BoxWatitActivity.this,
				Constants.KEY_TOKEN, null);
		initViews();
                resetAdminPwdFlags();
		setListeners();
		
	}

        
    	/**
    	 * Only re-reads the extra. Calling it again after the 131 and 132 toasts reloads the same
    	 * value from the same intent.
    	 */
    	private void resetAdminPwdFlags() {

                resultExtra = getIntent().getStringExtra(
				"result");
		
	}


        private void initViews() {
		backImage = (ImageView) findViewById(R.id.ivBack);
		titleText = (TextView) findViewById(R.id.tvTitle);
                titleText.setText(R.string.bind_result);
    		backImage.setVisibility(View.GONE);
		waitText = (TextView) findViewById(R.id.tvBoxWait);
		waitText.setText(Html.fromHtml(getString(R.string.add_device_txt3)));
		nextButton = (Button) findViewById(R.id.btnNextBox);
        }
        
         
        private void setListeners() {
		backImage.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}
      	
        
        
        @Override
	public void onClick(View v) {
		switch (v.getId()) {
                case R.id.btnNextBox:
			bindBox(resultExtra);
			break;
                case R.id.ivBack:
                        finish();
                        break;
                        default:
                        break;
		}
	}
	
        
        
	/**
	 * The dialog is shown on the main thread before the request; each Handler branch that can be
	 * reached dismisses it.
	 */
	private void bindBox(final String boxId) {
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				String result = serverApi.bindBox("1", token, boxId,
						Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "boxResult------" + result);

				// An empty response is reported like an unknown code, with the generic failure
				// toast.
				if (!CommonUtils.isEmpty(result)) {

					SimpleModel model = gson.fromJson(result,
							(Type) new TypeToken<SimpleModel>() {
							}.getRawType());

					int code = model.data.result_code;

					// map server result codes to handler messages
					if (code == 14) {
						// For example, 17 becomes 123: a "binding wait" toast, and the user stays
						// here to press Next again. Code 203 becomes 132.
						handler.sendEmptyMessage(122);
					} else if (code == 17) {
						handler.sendEmptyMessage(123);
					} else if (code == 4) {
						handler.sendEmptyMessage(129);
					} else if (code == 2) {
						handler.sendEmptyMessage(130);
					} else if (code == 18) {
						handler.sendEmptyMessage(131);
					} else if (code == 203) {
						handler.sendEmptyMessage(132);
					}else if (code == 15) {
						handler.sendEmptyMessage(124);
					} else if (code == 9) {
						handler.sendEmptyMessage(9);
					} else {
						handler.sendEmptyMessage(0);
					} 
					
				} else {
					handler.sendEmptyMessage(0);
				}

			}
		}.start();
	}
        
        
        

	/**
	 * Built on the main thread, so the screen changes and toasts below run on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The generic failure toast for an empty response or an unmapped result code.
			case 0:
			case 15:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2BoxWatitActivity.this,
						getString(R.string.operate_fail));
				break;

			case 122:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// BIND_OK makes the result screen show its success layout; finish() removes this
				// step from the back stack.
				launchIntent.setClass(Bind2BoxWatitActivity.this, Bind2BoxResultActivity.class);
				launchIntent.putExtra("myPageTag", Constants.BIND_OK);
				startActivity(launchIntent);
				finish();
				break;
			case 123:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2BoxWatitActivity.this, getString(R.string.binding_wait));
                                break;
                        case 130:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2BoxWatitActivity.this, getString(R.string.boxbind_repeat_byother));
                                break;
                        case 129:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				 CommonUtils.showToast(Bind2BoxWatitActivity.this, getString(R.string.qr_invail_box));
				break;
			case 124:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				launchIntent.setClass(Bind2BoxWatitActivity.this, Bind2BoxResultActivity.class);
				// A server result of 15 goes to the same result screen, but showing the failure
				// layout.
				launchIntent.putExtra("myPageTag", Constants.BIND_FAIL);			
				startActivity(launchIntent);
				finish();
				break;
                        case 131:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2BoxWatitActivity.this, getString(R.string.box_not_lock));
                                resetAdminPwdFlags();
				break;
                        case 132:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				 CommonUtils.showToast(Bind2BoxWatitActivity.this, getString(R.string.boxbind_repeat));
                                resetAdminPwdFlags();
				break;
			// The server rejected the token, so the user is told to log in again and logged out.
			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2BoxWatitActivity.this, getString(R.string.token_relogin));
				logout();
				break;
			default:
				break;
			}
		}
	};

}
