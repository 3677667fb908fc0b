/*
 * Shows one family member's details, passed in as a serialized intent extra, and lets the user
 * rename or delete that member. The view setup fills fields and views from the extra and from
 * stored preferences. Clicks open dialogs, and confirmed actions run server calls on worker
 * threads. Each worker posts a result code to the main-thread handler, which updates the nickname,
 * shows a toast, logs out, or finishes with result 2. For a registered member when the standalone
 * preference is nonzero, a server delete is followed by a BLE unbind command, and the screen
 * closes only when the matching broadcast reports success.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.InputDialog;
import com.altalix.smartlock.models.BTFamilyListModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.HexUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.view.CircleImageView;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;

// used to show details of user, delete user and rename user
public class EmpowerDetailActivity extends BaseActivity implements OnClickListener {

	private TextView titleView,nickView,phoneView,stateView;
	private ImageView backButton;
	private CircleImageView headView;
	private LinearLayout renameLayout;
	private Button deleteButton;
	private String accountId,token,nickname,familyId,lockId;
	private String phone,headUrl,userName,memberUid;
	/**
	 * standAlone is read once in onCreate and decides whether a successful delete of a registered
	 * member must also send the unbind command to the lock.
	 */
	private int status,registerType,standAlone;
	/**
	 * Set after a successful rename so that leaving by the back icon or back key returns result 2
	 * and the caller reloads its list.
	 */
	private boolean needRefresh;
	private BTFamilyListModel familyModel = new BTFamilyListModel();
	private InputDialog renameDialog;
	/**
	 * Holds the text sent to the server so the handler can display it once the server confirms the
	 * rename.
	 */
	private String newNick;
	ConfirmDialog confirmDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_empower_detail);
		setCurrentActivity(this);
		// A missing key reads as 0, which takes the path where a delete finishes right after the
		// server call.
		standAlone = PreferenceUtils.getInt2(this, Constants.standAloneKey, 0);
		Log.e(Constants.TAG, "standAlone---------------"+standAlone);
		// initViews must run before resetAdminPwdFlags, because that method writes into the views
		// it looks up.
		initViews();
		resetAdminPwdFlags();
		bindListeners();
		registerUnbindReceiver();

	}

	private void resetAdminPwdFlags() {
		token = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		accountId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		lockId = PreferenceUtils.getString2(this, Constants.pubKeyKey, null);
		Intent intent = getIntent();
		// The extra must be present; the field's initial empty model is replaced here, and a
		// missing extra makes the next line throw.
		familyModel = (BTFamilyListModel) intent.getSerializableExtra(Constants.EXTRA_FAMILY_MODEL);
		status = familyModel.status;
		memberUid = familyModel.uid;
		nickname = familyModel.unickname;
		familyId = familyModel.fid;
		userName = familyModel.uname;
		registerType = familyModel.register;
		headUrl = familyModel.headurl;
		phone = familyModel.phone;

		// The username is the fallback when no nickname is set.
		if(!CommonUtils.isEmpty(nickname)){
			nickView.setText(nickname);
		}else{
			nickView.setText(userName);
		}
		phoneView.setText(StringUtils.mask(phone, "*"));

		// Without a URL the head image keeps its layout default. RGB_565 stores 2 bytes per pixel
		// instead of 4 for ARGB_8888.
		if (!CommonUtils.isEmpty(headUrl)) {

			Picasso.with(this).load(headUrl).noFade().config(Bitmap.Config.RGB_565)
			.placeholder(R.drawable.head_default).error(R.drawable.head_default)
			.into(headView);
		}
		
		// Status text is set only for the two register types; any other status or type leaves the
		// layout's text.
		if (registerType == Constants.REGISTER_YES) {
			if (familyModel.status == Constants.BTKEY_STATUS_0) {
				stateView.setText(R.string.ot_confirmed);
			} else if (familyModel.status == Constants.STATUS_FROZEN) {
				stateView.setText(R.string.ot_freeze);
			} else if (familyModel.status == Constants.BTKEY_STATUS_1
					|| familyModel.status == Constants.BTKEY_STATUS_1) {
				stateView.setText(R.string.ot_inuse);
			} else if (familyModel.status == Constants.BTKEY_STATUS_1) {
				stateView.setText(R.string.ot_inuse);
			}
		} else if (registerType == Constants.REGISTER_NO) {
			stateView.setText(R.string.ot_unregister);
		}
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		renameLayout.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		
	}

	private void initViews() {
		
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.user_detail);
		backButton = (ImageView) findViewById(R.id.ivBack);
		nickView = (TextView) findViewById(R.id.tvNick);
		phoneView = (TextView) findViewById(R.id.tvPhone);
		stateView = (TextView) findViewById(R.id.tvState);
		headView = (CircleImageView) findViewById(R.id.cIvHead);
		renameLayout = (LinearLayout) findViewById(R.id.llRename);
		deleteButton = (Button) findViewById(R.id.btnDelete);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			// Result code 2 tells the caller to refresh; without a change the screen closes with
			// no result set.
			if(needRefresh){
				setResult(2);
			}
			finish();
			break;
		case R.id.btnDelete:
			// Deletion is offered only for a member with status BTKEY_STATUS_0 or one who is
			// unregistered; the network check runs before the dialog, so offline taps only show a
			// toast.
			if(status == Constants.BTKEY_STATUS_0 || registerType == Constants.REGISTER_NO){
				if(!NetworkUtils.isNetworkAvailable(this)){
					CommonUtils.showToast(this, getString(R.string.check_network));
					return;
				}
				String delete_warning = getString(R.string.dialog_delbtuser_content);
				showConfirmDialog(delete_warning,
						getString(R.string.delete),
						getString(R.string.cancel));
			}else{
				CommonUtils.showToast(this, getString(R.string.effectiving_notoperate));
			}
			break;
		case R.id.llRename:
			showRenameDialog();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(needRefresh){
				setResult(2);
			}
			finish();
			result = true;

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void showConfirmDialog(String title, String ok, String cancel) {
		confirmDialog = new ConfirmDialog(this);
		confirmDialog.setTexts(title, ok, cancel);
		// The left button confirms deletion and the right one only closes the dialog.
		confirmDialog.setLeftClickListener(new OnClickListener() {
			public void onClick(View view) {
				confirmDialog.dismiss();
				deleteUser();
			}
		});
		confirmDialog.setRightClickListener(new OnClickListener() {
			public void onClick(View view) {
				confirmDialog.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the shared flags are cleared so a pending
		// unbind wait does not outlive this screen.
		unregisterReceiver(unbindReceiver);
		Constants.waitingUnbind = false;
		Constants.waitingDeleteEmpower = false;

	}
	
	BroadcastReceiver unbindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A state of 1 means the lock accepted the delete. Any other value, including a
            // missing extra that reads as 0, shows a failure and keeps the screen open.
            if (intent.getAction().equals("com.altalix.smartlock.BLE_DOALONELOCK_RETDELEMPOWER")) {
				int state = intent.getIntExtra("state", 0);
            	if(state == 1){
            		EmpowerDetailActivity.this.setResult(2);
					Constants.waitingUnbind = false;
					Constants.waitingDeleteEmpower = false;
					finish();
            	}else{
            		CommonUtils.showToast(EmpowerDetailActivity.this, getString(R.string.operate_fail));
            	}
            }
        }
    };
	
	private void registerUnbindReceiver(){
    	IntentFilter filter=new IntentFilter();
    	filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETDELEMPOWER");
        registerReceiver(unbindReceiver, filter);
    }
	
	private void unbindLock() {
		Constants.waitingUnbind = false;
		// Marks a delete-empower as pending in the static flags; they are cleared on success in
		// the receiver or in onDestroy.
		Constants.waitingDeleteEmpower = true;
		// The command is built from the member uid and the lockId stored under pubKeyKey, then
		// converted from hex to bytes and sent over the service's BLE connection.
		String unbindCmd = encryptCommand(Constants.CMD_UNBIND, memberUid, lockId);
		Log.i(Constants.TAG, "----------unbindCmd--" + unbindCmd);
		BleUtils.sendMessage(StringUtils.hexToBytes(unbindCmd), this, BlueService.bleConnection);
	}

	private void deleteUser() {
		// The handler dismisses this dialog for codes 0, 9, 14 and 15.
		loadingDialog.show();
		new Thread() {

			public void run() {
				// The request runs on a worker thread; only the parsed result code goes back to
				// the main thread, as a handler message.
				String resultStr = serverApi.deleteMember(
						"10", accountId,token,familyId,Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "delResult------"+resultStr);

				if (!CommonUtils.isEmpty(resultStr)) {
					// getRawType here yields SimpleModel's class, which is enough for Gson because
					// the model is not generic.
					Type type = new TypeToken<SimpleModel>(){}.getRawType();
					int result_delete;
					try {
						SimpleModel model = gson.fromJson(resultStr, type);
						// Malformed JSON or a missing data object throws, and the catch treats
						// that like an empty response, as code 0.
						result_delete = model.data.result_code;
					} catch (RuntimeException e) {
						handler.sendEmptyMessage(0);
						return;
					}
					// Codes 14, 15 and 9 are forwarded unchanged; any other code sends no message.
					if (result_delete == 14) {
						
						handler.sendEmptyMessage(14);
						
					} else if (result_delete == 15) {
						handler.sendEmptyMessage(15);
					} else if (result_delete == 9) {
						handler.sendEmptyMessage(9);
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();  
	}
	
	private void updateNick(final String nick) {
		
		new Thread() {

			public void run() {
				String resultStr = serverApi.modifyMemberNick(
						"11", accountId,token,familyModel.fid,nick, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "delResult------"+resultStr);

				if (!CommonUtils.isEmpty(resultStr)) {
					Type type = new TypeToken<SimpleModel>(){}.getRawType();
					int result_delete;
					try {
						SimpleModel model = gson.fromJson(resultStr, type);
						result_delete = model.data.result_code;
					} catch (RuntimeException e) {
						handler.sendEmptyMessage(0);
						return;
					}
					// A rename success is reported as 120 rather than 14, so the handler updates
					// the nickname instead of running the delete-success path.
					if (result_delete == 14) {
						
						needRefresh = true;
						handler.sendEmptyMessage(120);
						
					} else if (result_delete == 15) {
						handler.sendEmptyMessage(15);
					} else if (result_delete == 9) {
						handler.sendEmptyMessage(9);
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
		
	}

	/**
	 * Created on the main thread, so every case can touch views. Code 120 is rename success, 14 is
	 * delete success, 15 and 0 are failures, and 9 means the token was rejected and the user is
	 * logged out.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 120:
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
					
				}
				nickView.setText(newNick);
				
				break;
			case 14:
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				if(registerType == Constants.REGISTER_NO){
					setResult(2);
					finish();
				}else if(registerType == Constants.REGISTER_YES){
					// With standAlone 0 the server delete is enough. Otherwise the unbind command
					// is sent, and the receiver finishes the screen when the lock replies.
					if(standAlone == 0){
						setResult(2);
						finish();
					}else{
						unbindLock();
					}
				}
				break;
			case 15:
			case 0:
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(EmpowerDetailActivity.this,
						getString(R.string.operate_fail));
				break;
			case 9:
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(EmpowerDetailActivity.this,
						getString(R.string.token_relogin));
				logout();
				break;
			default:
				break;
			}
		};
	};
	
	private void showRenameDialog(){
		renameDialog = new InputDialog(this);
		String newpwd = getString(R.string.newnick);
		renameDialog.show(newpwd, getString(R.string.save),
				getString(R.string.cancel));
		renameDialog.setRightClickListener(new OnClickListener() {
			public void onClick(View view) {
				renameDialog.dismiss();
			}
		});

		renameDialog.setLeftClickListener(new OnClickListener() {
			public void onClick(View view) {

				// The dialog stays open when offline so the typed name is kept.
				if (!NetworkUtils.isNetworkAvailable(EmpowerDetailActivity.this)) {
					CommonUtils.showToast(EmpowerDetailActivity.this,
							getString(R.string.check_network));
					return;
				}
				// Saved in the field before the request, because the handler reads it when code
				// 120 arrives.
				newNick = renameDialog.getInputText();
				if (!TextUtils.isEmpty(newNick)) {
					String name_hex = HexUtils.stringToHex(newNick);
					Log.e(Constants.TAG, "name_hex---------"+name_hex+","+name_hex.length());
					// The limit applies to the length of the hex-encoded string, not to the
					// character count; a longer name shows a toast and leaves the dialog open for
					// editing.
					if(name_hex.length() > 30){
						CommonUtils.showToast(EmpowerDetailActivity.this, getString(R.string.name_longer));
						return;
					}
					renameDialog.dismiss();
					updateNick(newNick);

				} else {
					CommonUtils.showToast(EmpowerDetailActivity.this,
							getString(R.string.input_null));
					return;
				}

			}
		});

		
	}
}
