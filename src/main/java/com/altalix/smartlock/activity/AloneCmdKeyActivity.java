/*
 * Lists the standalone passwords kept for one stored eid and deletes them over BLE. The list comes
 * from the server on a worker thread, or one entry per broadcast from the BLE service after
 * decryption with the stored pubKey. Entries go into cmdKeys, which the adapter reads. A delete
 * sends a hex command over the BLE connection. Its confirmation arrives as a broadcast, which
 * makes the activity report the deletion to the server and reload the list on success. The
 * onCreate calls run in a set order: views first, then data, then listeners, then the broadcast
 * receiver.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.CmdKeyAdapter;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.models.CmdKeyListModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.util.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AloneCmdKeyActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backView;// 返回键
	private TextView titleView;// 标题
	private Button addKeyButton;// 添加密钥键
	private ListView listView;// 列表
	private TextView editView;// 编辑键
	private CmdKeyAdapter adapter;
	/**
	 * This is the same list object handed to the adapter in initData, so it is only ever changed
	 * in place (clear, add, addAll) and shown after notifyDataSetChanged.
	 */
	private ArrayList<CmdKeyListModel> cmdKeys = new ArrayList<CmdKeyListModel>(); // /单机密码列表信息
	private LinearLayout historyLayout; //有单机密码信息的布局
	private LinearLayout noKeyLayout; //没有单机密码信息的布局
	private Button modifyButton; //修改键
	private String userId;
	private String token;
	private String eid;
	private String pubKey;
	private Context appContext;
	/**
	 * Set to -1 in initData and when the detail screen returns code 2, and set to 1 when the lock
	 * confirms a delete.
	 */
	public int operationState;
	private SwipyRefreshLayout refreshLayout; // /刷新布局-SwipyRefreshLayout
	/**
	 * Holds the last list parsed from the server response; emptyViewUpdater reads its size.
	 */
	private List keyList;
	private int cmdType;
	/**
	 * Starts true so the first onResume loads the list; onPause sets it again, so each return to
	 * the foreground reloads.
	 */
	Boolean needRefresh = true;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alone_cmd_key);
		appContext = this;
		setCurrentActivity(this);
		// initViews must come first because initData attaches the adapter to listView and
		// initListeners uses the buttons.
		initViews();
		initData();
		initListeners();
		resetAdminPwdFlags();
	}

	private void resetAdminPwdFlags() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYLIST");
		iFilter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYDELETE");
		// From API 33 the receiver is registered as not exported; below it, a permission that only
		// this app holds does the same. Either way only broadcasts from this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(resultReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(resultReceiver, iFilter, Constants.RECEIVER_PERMISSION, null);
		}
	}

	/**
	 * A missing "state" extra reads as 0, which for the list action is treated as end of transfer
	 * and for the delete action does nothing.
	 */
	BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.i("口令：" + intent.getStringExtra("RESULT"));
			if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYLIST")) {
				int state = intent.getIntExtra("state", 0);
				Log.e(Constants.TAG, "state----------:" + state);
				if (state == -1) {
					CommonUtils.showToast(AloneCmdKeyActivity.this, getString(R.string.ble_operate_fail));
				} else if (state == 0) {
					LogUtils.i("传输结束");
				} else if (state == 1) {
					// Each state-1 broadcast carries a single encrypted entry, so each one appends
					// one item to cmdKeys.
					historyLayout.setVisibility(View.VISIBLE);
					noKeyLayout.setVisibility(View.GONE);
					// 解析口令数据
					String result = intent.getStringExtra("RESULT");
					LogUtils.i("口令==" + result);
					parseKeyList(result);
					adapter.notifyDataSetChanged();
				}
			}else if (action.equals("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYDELETE")) {
				// /删除密钥返回
				int state = intent.getIntExtra("state", 0);
				Log.e(Constants.TAG, "state----------:" + state);
				if (state == 1) {
					operationState = 1;
					// 提交到服务器
					sendDeleteKey();
				} else if (state == -1) {
					CommonUtils.showToast(AloneCmdKeyActivity.this , getString(R.string.ble_operate_fail));
				}
			}
		}
	};
	
	/**
	 * Runs the server call off the UI thread. Result code 14 starts a list reload, 15 or an empty
	 * response sends message 0, and 9 sends message 9. Any other code sends nothing.
	 */
	private void sendDeleteKey() {
		loadingDialog.show();
		loadingDialog.setMessage(getString(R.string.download_data));
		new Thread(){
			public void run() {
				String delSuccess = serverApi.deleteLockPass(token ,	ActionConstants.deletedDplid);
				Log.i(Constants.TAG, "delSuccess------" + delSuccess);
				
				if (!CommonUtils.isEmpty(delSuccess)) {
					TypeToken<SimpleModel> simple = new TypeToken<SimpleModel>(){};
					// getRawType on this token is SimpleModel.class, so Gson fills a plain
					// SimpleModel.
					SimpleModel model = (SimpleModel) gson.fromJson(delSuccess, (Type) simple.getRawType());
					int result_code = model.data.result_code;
					if (result_code == 14) {
						reloadKeys();
					}else if (result_code == 15) {
						mainHandler.sendEmptyMessage(0);
					}else if (result_code == 9) {
						mainHandler.sendEmptyMessage(9);
					}
				}else {
					// /接口调用失败
					mainHandler.sendEmptyMessage(0);
				}
			};
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreate through resetAdminPwdFlags.
		unregisterReceiver(resultReceiver);
	}

	/**
	 * @param result 解析口令列表信息
	 */
	private void parseKeyList(String result) {
		// The first two hex chars are read as a number, so "05" gives cmdType 5. The rest is
		// ciphertext, and only the first 12 chars of its decrypted text are used. If decryption
		// throws, the method returns without adding an entry.
		String cmdKey = result.substring(0, 2);
		cmdType = Integer.parseInt(cmdKey, 16);
		String cmdKey2 = result.substring(2, result.length());
		String cmdKey2Result;
		result = "";
		try {
			cmdKey2Result = AesUtils.decrypt(pubKey,cmdKey2);
			result = cmdKey2Result.substring(0, 12);
			Log.e(Constants.TAG, "result cmdlist111-----------");
			Log.e(Constants.TAG, "result cmdlist-----------");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		CmdKeyListModel cmdKeyListModel = new CmdKeyListModel();	
		// Within the kept text, chars 0–5 are the password, 6–7 a hex type and 8–9 a hex order.
		// For example, "123456030A" gives password "123456", type 3 and order text "0A".
		String cmd1 = result.substring(0, 10);
		String pwdStr = cmd1.substring(0, 6);
		String cmdTypeStr = cmd1.substring(6, 8);
		int cmdTypeNum = Integer.parseInt(cmdTypeStr, 16);	
		if (cmdTypeNum == 3) {
			// For type 3 the order chars are copied raw, so "0A" becomes "00A" with no hex
			// conversion.
			String orderNumStr = "0" + result.substring(8, 10);
			cmdKeyListModel.status = 0;
			cmdKeyListModel.uid = PreferenceUtils.getString2(this,Constants.KEY_USER_ID, null);
			cmdKeyListModel.orderNumber = orderNumStr;
			cmdKeyListModel.eid = Integer.valueOf(PreferenceUtils.getString2(this, Constants.KEY_EID, null));
			cmdKeyListModel.epid = 0;
			cmdKeyListModel.enddate = 0l;
			cmdKeyListModel.pwdtype = 0;
			cmdKeyListModel.standalonePwd = pwdStr;
			cmdKeyListModel.stardate = 0l;
			cmdKeys.add(cmdKeyListModel);	
		}else {
			// Holds the same value as cmdTypeNum. It is also stored as status, and any nonzero
			// value gives timeType "1".
			int timeKeyType = Integer.parseInt(cmd1.substring(6, 8), 16);
			// Here the order is converted from hex and zero-padded to three digits, so "0A"
			// becomes 10 and then "010".
			String orderStr = String.format("%03d",Integer.parseInt(result.substring(8, 10), 16));
			if (timeKeyType == 0) {
				cmdKeyListModel.timeType = "0";
			}else {
				cmdKeyListModel.timeType = "1";
				cmdKeyListModel.timeOut = "153907325700";
			}
			cmdKeyListModel.status = timeKeyType;
			cmdKeyListModel.uid = PreferenceUtils.getString2(this,Constants.KEY_USER_ID, null);
			cmdKeyListModel.orderNumber = orderStr;
			cmdKeyListModel.eid = Integer.valueOf(PreferenceUtils.getString2(this, Constants.KEY_EID, null));
			cmdKeyListModel.epid = 0;
			cmdKeyListModel.enddate = 0l;
			cmdKeyListModel.pwdtype = cmdTypeNum;
			cmdKeyListModel.standalonePwd = pwdStr;
			cmdKeyListModel.stardate = 0l;
			cmdKeys.add(cmdKeyListModel);
		}
	}

	/**
	 * Reads the stored user, token, eid and pubKey. The adapter is built once, with the
	 * "isConnected" extra defaulting to false.
	 */
	private void initData() {
		userId = PreferenceUtils.getString2(this,Constants.KEY_USER_ID, null);
		token = PreferenceUtils.getString2(this,Constants.KEY_TOKEN, null);
		eid = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		LogUtils.i("eid===" + eid);
		pubKey = PreferenceUtils.getString2(this, Constants.pubKeyKey,null);
		operationState = -1;
		boolean isConnected = getIntent().getBooleanExtra("isConnected", false);
			
		if (adapter == null) {
			adapter = new CmdKeyAdapter(appContext, cmdKeys, isConnected);
			listView.setAdapter(adapter);
		}
	}

	// 重新加载密钥
	private void reloadKeys() {
		fetchKeyList();
	}

	// 重新填入密钥
	private void fetchKeyList() {
		new Thread() {
			public void run() {
				String token = PreferenceUtils.getString2(appContext,Constants.KEY_TOKEN, null);
				String lockList = serverApi.getPasswordListByType(token, eid,"0");
				Log.i(Constants.TAG, "getLockList result------" + lockList);
				if (!CommonUtils.isEmpty(lockList)) {
					try {
						JSONObject obj = new JSONObject(lockList);
						String data = obj.optString("data");	
						String elistStr = new JSONObject(data).optString("elist");
						Gson gson = new Gson();
						List dataList;
						Type type = new TypeToken<List<CmdKeyListModel>>(){}.getType();  
						dataList = gson.fromJson(elistStr, type);  
						int resultCode = new JSONObject(data).optInt("result_code", -1);
						// Branches on the result_code field of the data object: 14, 15 or 9.
						if (resultCode == 14) {
							// /返回列表
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							// keyList is set on the worker thread before emptyViewUpdater is
							// posted, so the updater sees the new list.
							keyList = dataList;
							// cmdKeys is refilled on the UI thread, where the adapter is
							// notified as well.
							final List newKeys = dataList;
							// cmdKeys is refilled on the UI thread because the adapter reads it
							// there.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									cmdKeys.clear();
									cmdKeys.addAll(newKeys);
									adapter.notifyDataSetChanged();
									adapter.notifyDataSetInvalidated();
								}
							});
							mainHandler.post(emptyViewUpdater);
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
					// 代表接口调用失败
					mainHandler.sendEmptyMessage(0);
				}

			}

		}.start();

	}

	/**
	 * For a delete, the command is type + padRight(user + num, 32, "F"), sent unencrypted. For a
	 * set, the body is "0" + num + the user id in hex left-padded to 10 chars, padded to 32 with
	 * "F", then encrypted with pubKey and appended. If encryption throws, the command is only the
	 * type string.
	 */
	private String buildCommand(String type, String user, String num) {
		String cmd = type;
		String zeroStr = "";

		String preFinalCmd = "";
		if (type.equals(Constants.CMD_DELETE_KEY)) {
			// /删除密钥
			zeroStr = user + num;
			preFinalCmd = StringUtils.padRight(zeroStr, 32, "F");
			cmd += preFinalCmd;
		} else {
			if (type.equals(Constants.CMD_SET_KEY)) {
				String timeOutStr = "0";
				// Example: user "255" becomes "ff" and then "00000000ff". With num "01", the body
				// is "0" + "01" + "00000000ff", which is 13 chars, plus 19 "F".
				String timeBodyStr = timeOutStr + num + StringUtils.padLeft(Integer.toHexString(Integer.parseInt(user)), 10, "0");
				preFinalCmd = StringUtils.padRight(timeBodyStr, 32, "F");
			}
			Log.i(Constants.TAG, "---------- cmdBody--" + preFinalCmd);
			try {
				cmd += AesUtils.encrypt(pubKey, preFinalCmd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cmd;
	}

	/**
	 * Sets the shared wait flags so that, of those shown, only waitingKeyDelete is true before the
	 * command goes out. The lock's reply comes back as the RETKEYDELETE broadcast. position must
	 * be a valid index into cmdKeys.
	 */
	public void deleteKey(final int position) {
		Constants.openRequested = false;
		Constants.waitingKeyEdit = false;
		Constants.waitingKeyEdit = false;
		Constants.waitingKeyDelete = true;
		Constants.waitingKeyList = false;
		String user = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		String uidHex = Integer.toHexString(Integer.parseInt(user));
		// Left-pads the hex user id with zeros to 10 chars, so user 255 gives "00000000ff".
		uidHex = String.format("%10s", uidHex).replaceAll(" ", "0");
		// An entry with order "010" sends "0010". That makes user plus order 14 chars, which
		// buildCommand pads with 18 "F" to reach 32.
		String order = "0" + cmdKeys.get(position).orderNumber;	
		String cmd = buildCommand(Constants.CMD_DELETE_KEY, uidHex, order);
		Log.i(Constants.TAG, "----------delKeyCmdaes--" + cmd+ "===" + position+cmdKeys.get(position).orderName );
		BleUtils.sendMessage(StringUtils.hexToBytes(cmd), this,
				BlueService.bleConnection);
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.pwd_key);
		backView = (ImageView) findViewById(R.id.ivBack);
		historyLayout = (LinearLayout) findViewById(R.id.llhis);
		noKeyLayout = (LinearLayout) findViewById(R.id.llnoCmdKey);
		modifyButton = (Button) findViewById(R.id.btnModify);
		addKeyButton = (Button) findViewById(R.id.btnAddKey);
		editView =  (TextView) findViewById(R.id.tvEdit);
		listView = (ListView) findViewById(R.id.lvKeys);
		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);// 初始化下拉刷新布局-SwipyRefreshLayout
		// The edit toggle is shown on this screen whether or not there are entries.
		editView.setVisibility(View.VISIBLE);
	}

	private void initListeners() {
		addKeyButton.setOnClickListener(this);
		backView.setOnClickListener(this);
		editView.setOnClickListener(this);
		// /为下拉刷新布局设置刷新监听器-OnRefreshListener
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				if (direction == SwipyRefreshLayoutDirection.TOP) {
					// /下拉刷新
					cmdKeys.clear();
					reloadKeys();
				}
				// /刷新结束后—隐藏刷新提示
				refreshLayout.setRefreshing(false);// 关闭刷新
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvEdit:
			// The mode is chosen by comparing the label with the edit string. Edit mode sets
			// editTag 1 on every entry, and finishing sets -1.
			if (editView.getText().toString().trim().equalsIgnoreCase(getString(R.string.edit))) {
				editView.setText(R.string.finish);
				for (int i = 0; i < cmdKeys.size(); i++) {
					cmdKeys.get(i).editTag = 1;
				}
				adapter.notifyDataSetChanged();
			} else {
				editView.setText(R.string.edit);
				for (int i = 0; i < cmdKeys.size(); i++) {
					cmdKeys.get(i).editTag = -1;
				}
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.btnAddKey:
			launchIntent.setClass(this, AloneCmdKeyDetailActivity.class);
			launchIntent.putExtra("myPageTag", "creatCmdKey");
			startActivityForResult(launchIntent, 1);
			// The list is cleared after the detail screen is launched; onResume reloads it on
			// return because onPause set needRefresh.
			cmdKeys.clear();
			break;

		case R.id.ivBack:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(Constants.TAG,"requestCode--------" + requestCode + "resultCode:" + resultCode);
		switch (requestCode) {
		case 1:
			// Code 2 resets operationState and reloads. Code 3 shows the loading dialog first,
			// which fetchKeyList dismisses when it gets code 14. Other result codes are ignored.
			if (resultCode == 2) {
				operationState = -1;
				reloadKeys();
			}else if (resultCode == 3) {
				loadingDialog.show();
				reloadKeys();
			}

			break;
		}
	}
	
	Runnable emptyViewUpdater = new Runnable() {
		@Override
		public void run() {
			// An empty server list hides the refresh layout, which holds the list, and shows the
			// no-password layout instead.
			if(keyList.size() == 0){
				noKeyLayout.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.GONE);
			}else{
				noKeyLayout.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	public void onResume() {	
		super.onResume();
		if (needRefresh) { // 判断是否需要刷新
			cmdKeys.clear();
			// needRefresh is cleared only after the reload starts, so the next onResume skips
			// reloading unless onPause ran in between.
			reloadKeys();
			needRefresh = false;
			Log.e("TAG", "自动刷新页面");
		}
	}
	
	/*
	 * Activity不可见，或者切换到其他activity
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Marks the list as stale whenever the activity leaves the foreground, so the next
		// onResume fetches it again.
		needRefresh = true;
	}

}
