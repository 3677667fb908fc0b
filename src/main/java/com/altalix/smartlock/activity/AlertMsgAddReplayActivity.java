/*
 * Collects reply text for one alert, identified by the "WID" intent extra, and sends it to the
 * server. The send runs on a worker thread that posts a result-coded message to the main-thread
 * handler. On code 14 the screen sets result 2 and finishes, on 9 it forces a logout, and every
 * other outcome shows a failure toast. The same handler also delays showing the keyboard on open,
 * and delays finishing after the keyboard is hidden.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AlertMsgAddReplayActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView titleView;
	private ImageView backButton;

	private EditText contentEdit;
	private Button replayButton;
	private String token;
	private String alertId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_msg_add_replay);
		setCurrentActivity(AlertMsgAddReplayActivity.this);
		token = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		// Passed unchanged as the alert identifier in the reply request; a missing extra leaves it
		// null.
		alertId = getIntent().getStringExtra("WID");
		initViews();
		// Sets the click listeners; it has to follow initViews, which assigns the views it uses.
		resetAdminPwdFlags();
	}

	/**
	 * 回复
	 * 
	 * @param replay
	 */
	private void sendReplay(final String replay) {
		this.loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				// Runs on the worker thread with the token read in onCreate and the alert id from
				// the intent.
				String result = serverApi.addReplay("59", token, alertId, replay, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "result  addreplay---------------" + result);
				if (!CommonUtils.isEmpty(result)) {
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel resultModel = gson.fromJson(result, type);
					int resultCode = resultModel.data.result_code;
					if (resultCode == 14) {
						Message msg = new Message();
						msg.what = 14;
						// Success is signalled by an empty message with code 14; any result code
						// other than 14, 15 or 9 is reported as code 0.
						handler.sendEmptyMessage(14);
					} else if (resultCode == 15) {
						handler.sendEmptyMessage(15);
					} else if (resultCode == 9) {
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

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			case 15:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AlertMsgAddReplayActivity.this,
						getString(R.string.operate_fail));
				break;
			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AlertMsgAddReplayActivity.this,
						getString(R.string.token_relogin));
				logout();
				break;
			case 14:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Result code 2 tells the calling screen that the reply was accepted before this
				// one closes.
				setResult(2);
				finish();
				break;
			}
		};
	};

	/**
	 * 设置点击监听
	 */
	private void resetAdminPwdFlags() {
		backButton.setOnClickListener(this);
		replayButton.setOnClickListener(this);

	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.addreplay_title);
		backButton = (ImageView) findViewById(R.id.ivBack);
		contentEdit = (EditText) findViewById(R.id.etContent);

		replayButton = (Button) findViewById(R.id.btnReplay);

		limitInputLength();// 限制输入
		showKeyboardDelayed();
	}

	private void showKeyboardDelayed() {
		// The Handler runs posted Runnables itself and does not pass them to handleMessage, so
		// these delays never mix with the result codes.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboardFor(contentEdit);
			}
		}, Constants.KEYBOARD_DELAY);
	}

	private void closeActivity() {
		// The keyboard is hidden first and finish waits FINISH_DELAY, so the hide request is made
		// while the window is still showing.
		hideKeyboardFor(contentEdit);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, Constants.FINISH_DELAY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is taken over; held-key repeats, which have a count above
		// 0, go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			closeActivity();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			closeActivity();
			break;
		case R.id.btnReplay:
			hideKeyboardFor(contentEdit);
			String remark = CommonUtils.getText(contentEdit);
			if (CommonUtils.isEmpty(remark)) {
				CommonUtils.showToast(this, getString(R.string.input_replay));
			} else if (remark.length() > 500) {
				CommonUtils
						.showToast(this, getString(R.string.input_replay_longer));
			} else {
				sendReplay(remark);
			}
			break;
		}
	}

	private void limitInputLength() {
		InputFilter oldFilters[] = contentEdit.getFilters();
		// The two extra slots keep every existing filter at its index; with one old filter the
		// array becomes [old, emojiFilter, emoticonFilter].
		InputFilter newFilters[] = new InputFilter[oldFilters.length + 2];
		for (int i = 0; i < oldFilters.length; i++) {
			newFilters[i] = oldFilters[i];
		}
		newFilters[newFilters.length - 1] = emoticonFilter;
		newFilters[newFilters.length - 2] = emojiFilter;
		contentEdit.setFilters(newFilters);
	}
}
