/*
 * Shows the fingerprints enrolled on a standalone smart lock and lets the user delete them. The
 * list comes from a server query run on background threads, or is parsed from hex records the lock
 * returns over BLE, which arrive as broadcasts handled by bleReceiver. Deleting sends an
 * AES-encrypted command to the lock; once the lock confirms, the server is asked to delete the
 * entry and the list is fetched again. Static flags in Constants mark which lock reply is awaited,
 * and onDestroy clears them. editMode is copied into each row's editTag so the adapter can switch
 * rows between normal and edit display.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DateUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.util2.CommonUtils;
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

public class AloneFingerprintActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleText;
	private ImageView backImage;
	private LinearLayout listContainer;
	private LinearLayout emptyContainer;
	private CheckBox editCheckBox;
	private ListView fingerprintList;
	private Button addFingerprintButton;

	private String uid;
	private String accountId;
	private Context context;
	private String eid;

	private FingerprintListAdapter adapter;
	private ArrayList<FingerprintlistModel> fingerprintModels = new ArrayList<FingerprintlistModel>();
	private SwipyRefreshLayout refreshLayout;
	private List fingerprints;

	/**
	 * -1 means normal display and 1 means edit display; initAdapter turns the default 0 into -1
	 * before any row is built.
	 */
	public int editMode; 

	private String aesKey;
	/**
	 * Starts true so the first onResume fetches; onPause sets it again, so each return to the
	 * screen fetches the list anew.
	 */
	Boolean needsRefresh = true; 

	Handler handler = new Handler();

	/**
	 * Dispatches lock replies. A list reply with state 1 is parsed as 30-character records for
	 * lock version "14" or 10-character records for "15", and other versions are ignored. A delete
	 * reply with state 1 goes on to the server-side delete, and state -1 shows a failure toast.
	 * The third action only refetches from the server.
	 */
	BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			LogUtils.i("口令：" + intent.getStringExtra("RESULT"));
			if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTLIST")) {
				int state = intent.getIntExtra("state", 0);
				if (state != 0) {
					if (state == 1) {
						showList();
						String result = intent.getStringExtra("RESULT");
						LogUtils.i("指纹口令==" + result);
						if (Constants.lockVersion.equals("14")) {
							parseFingerprintList(result, 30, editMode);
						} else if (Constants.lockVersion.equals("15")) {
							parseFingerprintList(result, 10, editMode);
						}
						LogUtils.i("指纹传输开始");
					}
				}
			} else if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTDELETE")) {
				int state = intent.getIntExtra("state", 0);
				if (state != 0) {
					if (state == 1) {

						editMode = 1;
						deleteFingerprint();
					} else if (state == -1) {
						CommonUtils.showToast(AloneFingerprintActivity.this, getString(R.string.ble_operate_fail));
					}
				}
			} else if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERLIST_DELETE")) {
				refreshList();
			}
		}

	};

	/**
	 * Switches between the empty placeholder and the list based on the size of the last list the
	 * server returned; it is posted only after fetchFingerprintList has assigned fingerprints.
	 */
	Runnable emptyStateUpdater = new Runnable() {
		@Override
		public void run() {

			if (fingerprints.size() == 0) {
				emptyContainer.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.GONE);
			} else {
				emptyContainer.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	public int maxCount = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alone_fingerprint);
		setCurrentActivity(this);
		uid = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		accountId = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		eid = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		aesKey = PreferenceUtils.getString2(this, Constants.pubKeyKey, null);

		context = this;

		// Order matters: the views must be looked up before initAdapter attaches the adapter to
		// fingerprintList and before bindListeners attaches listeners to them.
		resetAdminPwdFlags();
		initAdapter();
		bindListeners();
		registerReceivers();
	}

	/**
	 * Looks up the views used by the rest of the class and sets the screen title.
	 */
	private void resetAdminPwdFlags() {
		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(getString(R.string.fingerprint_user));
		backImage = (ImageView) findViewById(R.id.ivBack);
		listContainer = (LinearLayout) findViewById(R.id.lllist);
		emptyContainer = (LinearLayout) findViewById(R.id.llnolist);
		editCheckBox = (CheckBox) findViewById(R.id.cbEdit);
		fingerprintList = (ListView) findViewById(R.id.lvFingerprints);
		addFingerprintButton = (Button) findViewById(R.id.btnAddFingerprint);
		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsRefresh) {
			fingerprintModels.clear();
			refreshList();
			needsRefresh = false;
			Log.e("TAG", "自动刷新页面");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		needsRefresh = true;
	}

	private void initAdapter() {
		if (editMode == 0) {
			editMode = -1;
		}
		// Passed to the adapter so the rows can reflect whether the lock was connected when this
		// screen was opened.
		boolean isConnected = getIntent().getBooleanExtra("isConnected", false);
		if (adapter == null) {
			adapter = new FingerprintListAdapter(context, fingerprintModels, isConnected);
			fingerprintList.setAdapter(adapter);
		} else {
			adapter = new FingerprintListAdapter(this, fingerprintModels, isConnected);
			fingerprintList.setAdapter(adapter);
			LogUtils.i("list=" + fingerprintModels);
		}
	}

	private void registerReceivers() {
		refreshList();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTLIST");
		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTDELETE");
		filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERLIST_DELETE");
		this.registerReceiver(bleReceiver, filter);
	}

	/**
	 * Runs the server delete of the entry in ActionConstants.deletedDplid on a new thread.
	 * result_code 14 refetches the list, 15 and an empty response both send message 0, and 9 sends
	 * message 9. Any other code sends nothing.
	 */
	private void deleteFingerprint() {
		loadingDialog.show();
		loadingDialog.setMessage(getString(R.string.download_data));
		new Thread() {
			@Override
			public void run() {
				String delSuccess = serverApi.deleteLockPass(accountId, ActionConstants.deletedDplid);
				Log.i(Constants.TAG, "delSuccess------" + delSuccess);
				if (!CommonUtils.isEmpty(delSuccess)) {
					// getRawType yields the plain SimpleModel class, which is all gson needs here
					// because the type has no generic parameters.
					Type simpleType = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel simpleModel = (SimpleModel) gson.fromJson(delSuccess, simpleType);
					int result_code = simpleModel.data.result_code;
					if (result_code == 14) {
						refreshList();
					} else if (result_code == 15) {
						mainHandler.sendEmptyMessage(0);
					}else if(result_code == 9){
						mainHandler.sendEmptyMessage(9);
					}
				} else {
					mainHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared reply buffer and wait flags so that no later screen acts on a lock
		// reply meant for this one.
		Constants.fingerprintList = "";
		Constants.waitingFingerprintList = false;
		Constants.waitingFingerprintDelete = false;
		Constants.waitingFingerprintCreate = false;
		this.unregisterReceiver(bleReceiver);
	}

	// Splits the lock's hex reply into fixed-length records, one per fingerprint.
	private void parseFingerprintList(String result, int length, int editmode) {
		// Version 14 record: the first hex byte is the name's byte count, so "03" takes 6 hex
		// characters of name starting at index 2. Characters 28–29 hold the slot number, so "0A"
		// becomes "010". A 60-character reply gives two records, and a trailing partial record is
		// dropped by the integer division. Records are appended, so callers must clear
		// fingerprintModels first if they want a fresh list.
		if (Constants.lockVersion.equals("14")) {
			for (int j = 0; j < result.length() / length; j++) {
				Log.e("TAG", "resule" + result);
				String item = result.substring(j * length, (j + 1) * length);
				int len = Integer.parseInt(item.substring(0, 2), 16) * 2;
				String name = item.substring(2, 2 + len);
				String password = String.format("%03d", Integer.parseInt(item.substring(28, 30), 16));
				FingerprintlistModel flm = new FingerprintlistModel();
				flm.editTag = editmode;
				flm.fingerName = password;
				flm.uid = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
				flm.orderNumber = password;
				flm.eid = Integer.valueOf(PreferenceUtils.getString2(this, Constants.KEY_EID, null));
				flm.standalonePwd = null;
				flm.orderName = name;

				Log.e(Constants.TAG, " fingerName----------:" + flm.fingerName);
				fingerprintModels.add(flm);
			}
		} else if (Constants.lockVersion.equals("15")) {
			// Version 15 record: characters 0–1 are the slot number and 2–9 the expiry. "00000000"
			// means no expiry (timeType "0"). Any other value is read as hex and its decimal
			// digits are prefixed with "20", e.g. "12345678" gives "20305419896", which is passed
			// to DateUtils.toTimestamp.
			for (int j = 0; j < result.length() / length; j++) {
				Log.e("TAG", "resule" + result);
				String item = result.substring(j * length, (j + 1) * length);
				String password = String.format("%03d", Integer.parseInt(item.substring(0, 2), 16));
				String openTime = item.substring(2, 10);

				FingerprintlistModel flm = new FingerprintlistModel();
				flm.editTag = editmode;

				if (openTime.equals("00000000")) {
					flm.timeType = "0";
				} else {
					flm.timeType = "1";
					String time = "20" + String.valueOf(Integer.parseInt(openTime, 16));
					flm.timeOut = String.valueOf(DateUtils.toTimestamp(time));
					Log.e("TAG", "过期时间===" + Integer.parseInt(openTime, 16));
					Log.e("TAG", "过期时间戳===" + DateUtils.toTimestamp(time));
				}
				flm.fingerName = password;
				flm.uid = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
				flm.orderNumber = password;
				flm.eid = Integer.valueOf(PreferenceUtils.getString2(this, Constants.KEY_EID, null));
				flm.standalonePwd = null;
				flm.orderName = password;

				Log.e(Constants.TAG, " fingerName----------:" + flm.fingerName);
				fingerprintModels.add(flm);
			}
		}
		// Re-setting the same adapter forces the ListView to redraw with the rows just appended.
		fingerprintList.setAdapter(adapter);
	}

	/**
	 * Two levels of threads: refreshList starts a thread that calls this method, which starts its
	 * own. The server's data.elist array is read straight into models. Result 14 swaps both lists
	 * on the UI thread and then posts emptyStateUpdater. Results 15 and 9 become handler messages,
	 * a JSON error shows the failure message, and an empty response sends message 0.
	 */
	private void fetchFingerprintList() {
		Log.e("TAG", "获取指纹列表");
		new Thread() {
			@Override
			public void run() {
				String gatewayAccountId = PreferenceUtils.getString2(context, Constants.KEY_TOKEN, null);

				String response = serverApi.getPasswordListByType(gatewayAccountId, eid, "5");
				Log.i(Constants.TAG, "getFingerList result------" + response);
				if (!CommonUtils.isEmpty(response)) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						String data = jsonObject.optString("data");
						JSONObject dataObject = new JSONObject(data);
						String elist = dataObject.optString("elist");
						Gson gson = new Gson();
						final ArrayList<FingerprintlistModel> data1 = gson.fromJson(elist,
								new TypeToken<List<FingerprintlistModel>>() {
								}.getType());

						int resultCode = dataObject.optInt("result_code");
						if (resultCode == 14) {
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							runOnUiThread(new Runnable() { 
										@Override
										public void run() {
											fingerprints = data1;
											fingerprintModels.clear();
											fingerprintModels.addAll(data1);
											adapter.notifyDataSetChanged();
											adapter.notifyDataSetInvalidated();
										}
									});
							mainHandler.post(emptyStateUpdater);
						} else if (resultCode == 15) {
							mainHandler.sendEmptyMessage(15);
						} else if (resultCode == 9) {
							mainHandler.sendEmptyMessage(9);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showOperateFailOnUiThread();
					}
				} else {
					mainHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	private void bindListeners() {
		backImage.setOnClickListener(this);
		addFingerprintButton.setOnClickListener(this);
		// Rewrites editMode and every row's editTag together, so rows parsed later from a lock
		// reply get the same mode as the rows already shown.
		editCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editCheckBox.setText(R.string.finish);
					editMode = 1;
					for (int i = 0; i < fingerprintModels.size(); i++) {
						fingerprintModels.get(i).editTag = 1;
					}
					adapter.notifyDataSetChanged();
				} else {
					editCheckBox.setText(R.string.edit);
					editMode = -1;
					for (int i = 0; i < fingerprintModels.size(); i++) {
						fingerprintModels.get(i).editTag = -1;
					}
					adapter.notifyDataSetChanged();
				}
			}
		});

		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection diretion) {
				// Only a pull from the top refetches; the spinner is stopped straight away in
				// either direction because the fetch runs asynchronously.
				if (diretion == SwipyRefreshLayoutDirection.TOP) {
					fingerprintModels.clear();
					refreshList();
				}
				refreshLayout.setRefreshing(false);
			}
		});
	}

	private void showList() {
		listContainer.setVisibility(View.VISIBLE);
		emptyContainer.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAddFingerprint:
			// Clears the local list, the shared reply buffer and the create-wait flag before
			// opening AddFingerNameActivity; onResume refetches when the user returns.
			fingerprintModels.clear();
			Constants.fingerprintList = "";
			if (fingerprintModels != null) {
				Constants.waitingFingerprintCreate = false;
				CommonUtils.openActivity(AddFingerNameActivity.class, true);
			} else {
				Constants.waitingFingerprintCreate = false;
				CommonUtils.openActivity(AddFingerNameActivity.class, true);
			}
			break;
		case R.id.ivBack:
			finish();
			break;
		}
	}

	/**
	 * Builds the lock's delete command. The decimal slot is turned into hex and zero-padded to 2
	 * characters, and the user id into hex zero-padded to 10. These are joined, padded on the
	 * right with F to 32 characters, AES-encrypted with the stored key, prefixed with
	 * Constants.deleteFingerPrefix and sent as bytes over BLE. Example: slot "10" and user "255"
	 * give "00000000ff" + "0a" followed by 20 F characters.
	 */
	public void sendDeleteCommand(String fingerName, String userId) {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog.show();
		Constants.waitingFingerprintCreate = false;
		Constants.waitingFingerprintList = false;
		// Only the delete flag is left set, so the lock's reply is treated as a delete
		// confirmation and not as list or create data.
		Constants.waitingFingerprintDelete = true;
		String result = null;
		fingerName = Integer.toHexString(Integer.parseInt(fingerName));

		if (userId == null) {
			// A null userId falls back to the logged-in user id stored in preferences.
			userId = Integer.toHexString(Integer.parseInt(PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null)));
		} else {
			userId = Integer.toHexString(Integer.parseInt(userId));
		}

		String user_id = String.format("%10s", userId).replaceAll(" ", "0");
		fingerName = String.format("%2s", fingerName).replaceAll(" ", "0");
		String body = user_id + fingerName;
		body = StringUtils.padRight(body, 32, "F");

		Log.i(Constants.TAG, "----------body--" + body);
		try {
			result = AesUtils.encrypt(aesKey, body);
		} catch (Exception e) {
			e.printStackTrace();
			// On encryption failure the wait flag and dialog are reset here, because no lock reply
			// will arrive to clear them.
			Constants.waitingFingerprintDelete = false;
			loadingDialog.dismiss();
			CommonUtils.showToast(this, getString(R.string.ble_operate_fail));
			return;
		}
		Log.i(Constants.TAG, "----------cmdBodyAes--" + result);
		result = Constants.deleteFingerPrefix + result;
		Log.i(Constants.TAG, "----------delFingerCmd--" + result);
		BleUtils.sendMessage(StringUtils.hexToBytes(result), this, BlueService.bleConnection);
	}

	/**
	 * Can be called from any thread, including the background thread in deleteFingerprint, because
	 * all network work happens on the new thread.
	 */
	private void refreshList() {
		new Thread() {
			@Override
			public void run() {
				fetchFingerprintList();
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(Constants.TAG, "requestCode--------" + requestCode + "resultCode:" + resultCode);

		switch (requestCode) {
		case 1:
			// Result code 2 parses the RESULT extra of launchIntent, not of data, using
			// 10-character records for version "15" and 30 for any other version, with rows in
			// normal mode. Result code 3 refetches the list from the server instead.
			if (resultCode == 2) {
				String result = launchIntent.getStringExtra("RESULT");
				editMode = -1;
				parseFingerprintList(result, Constants.lockVersion.equals("15") ? 10 : 30, editMode);
			} else if (resultCode == 3) {
				fetchFingerprintList();
			}
			break;
		}
	}

}
