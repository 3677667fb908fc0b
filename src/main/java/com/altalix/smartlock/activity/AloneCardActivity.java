/*
 * Shows the lock-card records for the stored user and lock. It loads them from the server as type
 * "4" on a background thread, and also parses fixed-width hex records that the lock returns over
 * Bluetooth. onCreate reads the user id, token, lock id and AES key from preferences, then builds
 * the views, the adapter and the listeners, and registers a receiver for three BLE broadcast
 * actions. All results land in fingerprintList, the list shared with the adapter: server loads
 * replace its contents on the UI thread, while BLE and activity results append parsed records.
 * sendDeleteCommand sends an encrypted delete to the lock; when the lock's reply broadcast reports
 * state 1, deleteFingerprint removes the record on the server and reloads.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.FingerprintListAdapter;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DateUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.models.FingerprintlistModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.util.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AloneCardActivity extends BaseActivity implements View.OnClickListener{
	private TextView titleView;
	private ImageView backButton;
	private ListView fingerprintListView;
	private Button addFingerprintButton;
	private LinearLayout listLayout,emptyLayout;
	private CheckBox editCheckBox;
	/**
	 * The adapter is built around this list, so it is changed in place (clear, addAll, add) and
	 * the adapter is then notified or reattached rather than given a new list.
	 */
	private ArrayList<FingerprintlistModel> fingerprintList = new ArrayList<FingerprintlistModel>();

	private Context appContext;
	private FingerprintListAdapter fingerprintAdapter;
	/**
	 * -1 means normal mode and 1 means edit mode; initAdapter maps the field default 0 to -1. The
	 * value is copied into each model's editTag.
	 */
	public int editState;
	private String userId;
	private String accessToken;
	private String eid;
	public int maxCount = 6;
	private String aesKey;
	/**
	 * Assigned only when the server answers with result code 14, just before updateEmptyViewTask
	 * is posted, which reads its size.
	 */
	private List<FingerprintlistModel> cardList;

	private com.altalix.smartlock.refleshlayout.SwipyRefreshLayout refreshLayout;

	/**
	 * Starts true and is set back to true on every pause, so each onResume reloads the list from
	 * the server.
	 */
	Boolean needRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alone_card);
		this.setCurrentActivity(this);

		// Each preference defaults to null when absent; aesKey is the key sendDeleteCommand uses
		// to encrypt the delete body.
		userId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		accessToken = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);

		eid = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		aesKey = PreferenceUtils.getString2(this, Constants.pubKeyKey, null);

		appContext = this;

		// Views must be looked up first, because initAdapter and bindListeners dereference them.
		initViews();
		
		initAdapter();
		bindListeners();

		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity lifetime.
		registerBleReceiver();

	}

	private void initViews() {
		this.titleView = (TextView) this.findViewById(R.id.tvTitle);
		this.titleView.setText("智能门卡");
		this.backButton = (ImageView) this.findViewById(R.id.ivBack);
		this.listLayout = (LinearLayout) this.findViewById(R.id.lllist);
		this.emptyLayout = (LinearLayout) this.findViewById(R.id.llnolist);
		this.editCheckBox = (CheckBox) this.findViewById(R.id.cbEdit);
		this.fingerprintListView = (ListView) this.findViewById(R.id.lvFingerprints);
		this.addFingerprintButton = (Button) this.findViewById(R.id.btnAddFingerprint);
		this.refreshLayout = (SwipyRefreshLayout)this.findViewById(R.id.swipyrefreshlayout);
	}


	@Override
	public void onResume(){
		super.onResume();
		// The first resume also loads, so on creation the server is queried twice. That gives no
		// duplicates, because loadCardList clears the list before addAll on the UI thread.
		if (needRefresh){
			fingerprintList.clear();
			refreshFingerprints();
			needRefresh = false;
			Log.e("TAG","自动刷新页面");
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		needRefresh = true;
	}

	private void initAdapter(){
		if (editState == 0) {
			editState = -1;
		}
		
		refreshFingerprints();


		// The "isConnected" extra defaults to false and is only passed through to the adapter.
		boolean isContained = getIntent().getBooleanExtra("isConnected", false);
		// On the path from onCreate the adapter is still null, so this branch creates it and
		// attaches it to the ListView.
		if (fingerprintAdapter == null) {
			fingerprintAdapter = new FingerprintListAdapter(appContext,fingerprintList,isContained);
			fingerprintListView.setAdapter(fingerprintAdapter);
		} else {
			fingerprintAdapter = new FingerprintListAdapter(this,fingerprintList,isContained);
			LogUtils.i("list=" + fingerprintList);
		}
	}

	private void registerBleReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTLIST");
		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTDELETE");

		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERLIST_DELETE");
		this.registerReceiver(bleReceiver, filter);
	}

	/** 监听蓝牙回传结果  */
	BroadcastReceiver bleReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.i("口令：" + intent.getStringExtra("RESULT"));
			// State 0 asks for a reload from the server. State 1 means RESULT carries a hex string
			// of card records, and the list layout is shown first.
			if(action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTLIST")){
				int GetPwdListState = intent.getIntExtra("state", 0);
				if (GetPwdListState == 0){
					refreshFingerprints();
				}else if (GetPwdListState == 1){
					showList();
					String decode = intent.getStringExtra("RESULT");
					LogUtils.i("指纹口令==" + decode);

					// Record width depends on the lock version: 30 hex chars for "14" and 10 for
					// "15". Any other version parses nothing.
					if (Constants.lockVersion.equals("14")) {

						parseFingerprintList(decode, 30, editState);
					} else if (Constants.lockVersion.equals("15")) {
						parseFingerprintList(decode, 10, editState);
					}
					LogUtils.i("指纹传输开始");
				}
			}else if(action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTDELETE")){
				int GetPwdListState = intent.getIntExtra("state", 0);
				// State 1 is the lock confirming the delete, after which the server copy is
				// removed; -1 only shows a failure toast.
				if (GetPwdListState == 1){
					editState = 1;
					deleteFingerprint();
				}else if (GetPwdListState == -1){
					CommonUtils.showToast(AloneCardActivity.this, getString(R.string.ble_operate_fail));
				}
			} else if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERLIST_DELETE")) {
				refreshFingerprints();
			}
			
		}
	};
	
	private void deleteFingerprint() {
		// Dismissing before showing resets a dialog that may still be open from sendDeleteCommand.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog.show();
		loadingDialog.setMessage(getString(R.string.download_data));
		
		new Thread(){
			public void run() {
				// Runs off the UI thread because it makes a network call; the record id sent is
				// the static ActionConstants.deletedDplid.
				String delSuccess = serverApi.deleteLockPass(accessToken, ActionConstants.deletedDplid);
				Log.i(Constants.TAG, "delSuccess------" + delSuccess );

				if (!CommonUtils.isEmpty(delSuccess)){
					Type type = new TypeToken<SimpleModel>(){}.getRawType();
					SimpleModel model = gson.fromJson(delSuccess,type);
					int result_code = model.data.result_code;
					// Code 14 reloads the list, 15 and an empty response post message 0, and 9
					// posts message 9. Any other code posts nothing and leaves the dialog as it
					// is.
					if (result_code == 14) {
						refreshFingerprints();
					}else if (result_code == 15){
						mainHandler.sendEmptyMessage(0);
					} else if (result_code == 9) {
						mainHandler.sendEmptyMessage(9);
					}
				} else {
					mainHandler.sendEmptyMessage(0);
				}
			};
		}.start();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared static BLE state, so the buffered list and the waiting flags do not
		// carry over after this screen closes.
		Constants.fingerprintList = "";
		Constants.waitingFingerprintList = false;
		Constants.waitingFingerprintDelete = false;
		Constants.waitingFingerprintCreate = false;

		unregisterReceiver(bleReceiver);
	}

	/**
	 * Splits result into result.length()/length records and drops any trailing partial one: 65
	 * chars at width 30 gives 2 records and ignores 5 chars. Records are appended without
	 * clearing, and the adapter is reattached at the end to redraw.
	 */
	private void parseFingerprintList(String result, int length, int editState) {
		//每条记录长度固定，按长度逐条截取
		if (Constants.lockVersion.equals("14")){
			for (int i = 0; i < result.length()/length; i++) {
				Log.e("TAG", "resule" + result);
				String itemStr = result.substring(length*i, length*(i+1));
				// Version 14 layout: the first byte gives the name length in bytes, doubled to hex
				// chars ("05" reads 10 chars from index 2 to 12). Chars 28 to 30 hold the card
				// number, shown as three digits ("0A" becomes "010").
				int orderNameLength = Integer.parseInt(itemStr.substring(0, 2), 16) * 2 ;
				String orderName = itemStr.substring(2, 2 + orderNameLength);
				String fingerName = String.format("%03d",Integer.parseInt(itemStr.substring(28, 30), 16));

				FingerprintlistModel model = new FingerprintlistModel();
				model.editTag = editState;
				model.fingerName = fingerName;
				model.uid =  PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
				model.orderNumber = fingerName;
				// Integer.valueOf throws NumberFormatException if the stored lock id is missing or
				// not numeric.
				model.eid = Integer.valueOf(PreferenceUtils.getString2(this, Constants.KEY_EID, null)) ;
				model.standalonePwd = null;
				model.orderName = orderName;
				Log.e(Constants.TAG, " fingerName----------:" + model.fingerName);
				fingerprintList.add(model);
			}
		}else if (Constants.lockVersion.equals("15")){
			for (int i = 0; i < result.length()/length; i++) {
				Log.e("TAG", "resule" + result);
				String itemStr = result.substring(length*i, length*(i+1));

				// Version 15 layout: the first byte is the card number as three digits ("1F"
				// becomes "031"), and chars 2 to 10 hold the expiry.
				String orderName = String.format("%03d",Integer.parseInt(itemStr.substring(0, 2), 16));

				String timeStr = itemStr.substring(2, 10);

				FingerprintlistModel model = new FingerprintlistModel();
				model.editTag = editState;
				// An all-zero expiry gives timeType "0". Otherwise the hex value is read as an int
				// and its decimal digits get a "20" prefix for DateUtils.toTimestamp: "00000064"
				// is 100, which gives "20100".
				if (timeStr.equals("00000000")) {
					model.timeType = "0";
				} else {
					model.timeType = "1";
					int outOfDateTime = Integer.parseInt(timeStr, 16);
					model.timeOut = String.valueOf(DateUtils.toTimestamp("20"+ String.valueOf(outOfDateTime)));
					Log.e("TAG","过期时间==="+ outOfDateTime);
					Log.e("TAG","过期时间戳==="+ DateUtils.toTimestamp("20"+ String.valueOf(outOfDateTime)));
					}

				model.fingerName = orderName;
				model.uid =  PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
				model.orderNumber = orderName;
				model.eid = Integer.valueOf(PreferenceUtils.getString2(this, Constants.KEY_EID, null)) ;
				model.standalonePwd = null;
				model.orderName = orderName;
				Log.e(Constants.TAG, " fingerName----------:" + model.fingerName);
				fingerprintList.add(model);
			}
		}
		// Setting the adapter again makes the ListView redraw with the appended records.
		fingerprintListView.setAdapter(fingerprintAdapter);
	}
	
	/**
	 * Fetches password records of type "4" and parses data.elist into models with Gson. It reports
	 * through mainHandler and updates the list on the UI thread.
	 */
	private void loadCardList(){
		new Thread() {
			public void run() {
				String accessToken = PreferenceUtils.getString2(appContext, Constants.KEY_TOKEN, null);
				String cardListResult = serverApi.getPasswordListByType(accessToken, eid, "4");
				Log.i(Constants.TAG, "getCardList result------" + cardListResult );
				if (CommonUtils.isEmpty(cardListResult)) {
					mainHandler.sendEmptyMessage(0);
				}else {
					try {
						JSONObject json = new JSONObject(cardListResult);
						String data = json.optString("data");
						Log.e("TAG", "data====" + data);
						String elist = new JSONObject(data).optString("elist");
						int resultCode = new JSONObject(data).optInt("result_code");
						Log.e("TAG", "elist====" + elist);
						Gson gson = new Gson();
						// elist is parsed before result_code is checked, so a malformed list fails
						// through the JSONException path or Gson regardless of the code.
						final ArrayList<FingerprintlistModel> tempList = gson.fromJson(elist, new TypeToken<List<FingerprintlistModel>>() {}.getType());

						// The adapter's list is only touched inside runOnUiThread. cardList is set
						// before updateEmptyViewTask is posted, so the task sees the new size.
						// Code 15 and code 9 forward their numbers to mainHandler; other codes are
						// ignored.
						if (resultCode == 14){
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							
							cardList = tempList;
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fingerprintList.clear();
									fingerprintList.addAll(tempList);
									fingerprintAdapter.notifyDataSetChanged();
									fingerprintAdapter.notifyDataSetInvalidated();
								}
							});

							mainHandler.post(updateEmptyViewTask);
						}else if (resultCode == 15){
							mainHandler.sendEmptyMessage(15);
						}else if (resultCode == 9) {
							mainHandler.sendEmptyMessage(9);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// Unparseable JSON shows the operation-failed message instead of changing
						// the list.
						showOperateFailOnUiThread();
					}
				}
			};
		}.start();
	}
	
	/**
	 * An empty server list shows the empty layout and hides the pull-to-refresh container;
	 * otherwise the reverse.
	 */
	Runnable updateEmptyViewTask = new Runnable() {
		@Override
		public void run() {
			if (cardList.size() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.GONE);
			}else {
				emptyLayout.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	private void bindListeners() {
		backButton.setOnClickListener(this);
		addFingerprintButton.setOnClickListener(this);
		editCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking enters edit mode and unchecking leaves it; every loaded model's editTag
				// follows, so the adapter can redraw each row in the matching mode.
				if (isChecked) {
					editCheckBox.setText(R.string.finish);
					editState = 1;
					
					for (int i = 0; i < fingerprintList.size(); i++) {
						FingerprintlistModel model = fingerprintList.get(i);
						model.editTag = 1;
						
					}
					fingerprintAdapter.notifyDataSetChanged();
				}else {
					editCheckBox.setText(R.string.edit);
					editState = -1;
					
					for (int i = 0; i < fingerprintList.size(); i++) {
						FingerprintlistModel model = fingerprintList.get(i);
						model.editTag = -1;
						
					}
					fingerprintAdapter.notifyDataSetChanged();
				}
			}
		});

		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {

				// Only a pull from the top reloads. The spinner is stopped at once because the
				// load finishes asynchronously.
				if(direction == SwipyRefreshLayoutDirection.TOP) {
					fingerprintList.clear();
					refreshFingerprints();
				}
				refreshLayout.setRefreshing(false);

			}
		});
	}
	private void showList(){
		listLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.btnAddFingerprint:
			// Clears the list and the static buffered list, clears the pending-create flag, and
			// then opens the add screen.
			fingerprintList.clear();
			Constants.fingerprintList = "";
			if (fingerprintList != null) {
					Constants.waitingFingerprintCreate = false;
					CommonUtils.openActivity(AloneAddCardActivity.class, true);
			}else {
				Constants.waitingFingerprintCreate = false;
				CommonUtils.openActivity(AloneAddCardActivity.class, true);
			}
			break;
		}
		
	}

	/**
	 * Builds the plain body from the uid in hex padded to 10 chars plus the card number in hex
	 * padded to 2. It right-pads that with "F" to 32 chars, AES-encrypts it, prefixes
	 * CMD_DELETE_CARD and sends the bytes over BLE. Example: uid "1234" and card "010" give
	 * "00000004d2" + "0a", followed by 20 F's.
	 */
	public void sendDeleteCommand(String fingerName, String uid){
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog.show();

		// Marks delete as the only pending BLE operation, clearing the list and create flags.
		Constants.waitingFingerprintCreate = false;
		Constants.waitingFingerprintList = false;
		Constants.waitingFingerprintDelete = true;

		String hexCardNumber = Integer.toHexString(Integer.parseInt(fingerName));

		// With a null uid, the stored user id is used; either value must parse as a decimal int.
		String temp2 = uid == null ?
						Integer.toHexString(Integer.parseInt(PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null)))
						:Integer.toHexString(Integer.parseInt(uid));

		//用户id补零到10位，卡号补零到2位
		String temp1 = java.lang.String.format("%10s",temp2).replaceAll(" ", "0")
				+java.lang.String.format("%2s",hexCardNumber).replaceAll(" ", "0");
		String temp = StringUtils.padRight(temp1,  32, "F") ;
		Log.i(Constants.TAG, "----------body--" + temp);
		
		String encryptBody = null;
		
		// If encryption fails, the pending-delete flag is cleared and the dialog closed, so
		// nothing is left waiting for a reply.
		try {
			encryptBody = AesUtils.encrypt(aesKey, temp);
		} catch (Exception e) {
			e.printStackTrace();
			Constants.waitingFingerprintDelete = false;
			loadingDialog.dismiss();
			CommonUtils.showToast(this, getString(R.string.ble_operate_fail));
			return;
		}
		
		Log.i(Constants.TAG, "----------cmdBodyAes--" + encryptBody );
		
		String cmdSendFinger = Constants.CMD_DELETE_CARD+encryptBody;
		Log.i(Constants.TAG, "----------delFingerCmd--" + cmdSendFinger );
		
		BleUtils.sendMessage(StringUtils.hexToBytes(cmdSendFinger), this, BlueService.bleConnection);
	}

	
	/**
	 * Every refresh goes to the server; BLE list results come in only through the receiver.
	 */
	private void refreshFingerprints() {
		loadCardList();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(Constants.TAG,"requestCode--------" + requestCode + "resultCode:" + resultCode);
		switch (requestCode) {
			// For request 1, result 2 appends the RESULT records in normal mode, at width 10 for
			// version "15" and 30 otherwise; result 3 reloads from the server.
			case 1: {
				if (resultCode ==  2) {
					String result = data.getStringExtra("RESULT");
					editState = -1;
					parseFingerprintList(result, Constants.lockVersion.equals("15") ? 10 : 30, editState);
				}else if (resultCode == 3){
					refreshFingerprints();
				}
				break;
			}
		}
	}


}
