/*
 * Shows a confirmation screen for opening a lock and relays the user's choice and the outcome
 * through broadcasts. Tapping the icon broadcasts a confirmation and starts a waiting animation.
 * The close button, the back key, or a 6-second timeout without any user action broadcasts a
 * disconnect with state 6 and closes the screen. A registered receiver turns success or failure
 * broadcasts into an animated icon and finishes 800 ms later. userConfirmed and userCancelled are
 * shared by the click handlers, the back key and the timeout, so the timeout does nothing once the
 * user has acted.
 */
package com.altalix.smartlock.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.umeng.analytics.MobclickAgent;

public class OpenActivity extends Activity implements View.OnClickListener {
	private ImageView iconView, deleteButton;
	private TextView hintView;
	private Animation animation;
	private boolean userConfirmed, userCancelled;
	Handler handler = new Handler();
	BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("com.altalix.smartlock.open_lock_success")) {
				showSuccess();
			} else if (intent.getAction().equals(
					"com.altalix.smartlock.open_lock_fail")) {
				showFailure();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open);
		// The pending flag is cleared on creation. onDestroy later clears the active and
		// in-progress flags.
		Constants.openScreenPending = false;
		initViews();
		registerResultReceiver();
		setListeners();
	}

	private void setListeners() {
		iconView.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	private void initViews() {
		deleteButton = (ImageView) findViewById(R.id.ivDelete);
		hintView = (TextView) findViewById(R.id.tvConHint);
		iconView = (ImageView) findViewById(R.id.ivIcon);
		// The lock name replaces the {lockName} placeholder only when one is set. Otherwise the
		// hint keeps its layout text.
		if (!CommonUtils.isEmpty(Constants.lockName)) {
			String hint = getString(R.string.open_connect_lockname);
			hint = hint.replace("{lockName}", Constants.lockName);
			hintView.setText(hint);
		}
		iconView.setClickable(true);
		// If after 6000 ms the user has neither confirmed nor cancelled, this closes the screen
		// and broadcasts a disconnect.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!userConfirmed&& !userCancelled) {
					Log.e(Constants.TAG,"isUserConfirm666------ "+ userConfirmed);
					finish();
					overridePendingTransition(0, R.anim.top2b);
					sendLockState("com.altalix.smartlock.todisconnect", 6);
				}
			}
		}, 6000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivIcon:
			userConfirmed = true;
			sendBroadcastAction(this, "com.altalix.smartlock.bleutil.userconfirmed");
			// Disabled so a second tap cannot repeat the confirmation broadcast.
			iconView.setClickable(false);
			iconView.setImageResource(R.drawable.open_lock_wait);
			animation = AnimationUtils.loadAnimation(this, R.anim.open_wait);
			iconView.startAnimation(animation);
			break;
		case R.id.ivDelete:
			userCancelled = true;
			// Once the user has confirmed, closing skips the disconnect broadcast.
			if (!userConfirmed) {
				Log.e(Constants.TAG, "isUserConfirmddd------ "+ userConfirmed);
				sendLockState("com.altalix.smartlock.todisconnect", 6);
			}
			finish();
			// overridePendingTransition must follow finish. It sets no enter animation and uses
			// top2b as the exit animation.
			overridePendingTransition(0, R.anim.top2b);
			break;
		}
	}

	public void registerResultReceiver() {
		IntentFilter intentFilterr = new IntentFilter();
		intentFilterr.addAction("com.altalix.smartlock.open_lock_success");
		intentFilterr.addAction("com.altalix.smartlock.open_lock_fail");
		// Registered in onCreate and unregistered in onDestroy. The pair must stay matched,
		// because unregisterReceiver throws for a receiver that is not registered.
		registerReceiver(resultReceiver, intentFilterr);
	}

	public void sendBroadcastAction(Context context, String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcasts targetaction with an int extra named state. Every call in this class passes 6.
	 */
	public void sendLockState(String targetaction, int state) {
		Intent intent = new Intent(targetaction);
		intent.putExtra("state", state);
		sendBroadcast(intent);
	}

	private void showSuccess() {
		iconView.setImageResource(R.drawable.open_lock_ok);
		iconView.setClickable(false);
		animation = AnimationUtils.loadAnimation(this, R.anim.open_rotate);
		iconView.startAnimation(animation);
		finishDelayed();
	}

	private void showFailure() {
		iconView.setImageResource(R.drawable.open_lock_fail);
		iconView.setClickable(false);
		animation = AnimationUtils.loadAnimation(this, R.anim.open_shake_x);
		iconView.startAnimation(animation);
		finishDelayed();
	}

	/**
	 * Gives the result animation 800 ms to play before the screen closes.
	 */
	private void finishDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				overridePendingTransition(0, R.anim.top2b);
			}
		}, 800);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back event, not auto-repeats. It returns true so the default back
		// handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			userCancelled = true;
			Log.e(Constants.TAG, "isUserConfirmddd------ " + userConfirmed);
			if (!userConfirmed) {
				sendLockState("com.altalix.smartlock.todisconnect", 6);
			}
			finish();
			overridePendingTransition(0, R.anim.top2b);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(resultReceiver);
		MobclickAgent.onKillProcess(this);
		Constants.openScreenActive = false;
		Constants.openInProgress=false;
		Log.e(Constants.TAG, "-------open onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics page timing is reported under the name SplashScreen, paired with the start
		// call in onResume.
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}
}
