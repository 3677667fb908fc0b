/*
 * Shows the user's command keys in a list loaded from the server, lets rows be switched into edit
 * mode, deletes keys, and opens the detail screen to create or modify a key. fetchKeyList and
 * deleteKey run their server calls on worker threads, parse the JSON with Gson and post a result
 * code to messageHandler. On the main thread, messageHandler updates keyList, the adapter and the
 * empty or non-empty layouts. keyList and editTag are shared by the handler, the edit checkbox and
 * the item click listener, and editTag is copied into every loaded model to pick the row mode. A
 * top pull-to-refresh, or the detail screen returning result code 2, reloads the list.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.CmdKeyListAdapter;
import com.altalix.smartlock.models.CmdKeyListModel;
import com.altalix.smartlock.models.CmdKeyModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CMDKeyActivity extends BaseActivity implements OnClickListener {
	private TextView titleView;
	private ImageView backButton;
	private CheckBox editCheckBox;
	private LinearLayout historyLayout,noHistoryLayout;
	private ListView keyListView;
	private Button addKeyButton;
	private Button modifyButton;
	private String userId,token;
	private CmdKeyListAdapter keyAdapter;
	/**
	 * Row mode: the checkbox sets 1 while editing and -1 otherwise. The delete-success path sets
	 * it to 1, and every reload path resets it to -1 before fetching.
	 */
	private int editTag;
	private SwipyRefreshLayout refreshLayout;
	/**
	 * Starts empty, so the checkbox loop and item clicks have nothing to touch before the first
	 * load. A code-14 message replaces the whole object.
	 */
	private ArrayList<CmdKeyListModel> keyList = new ArrayList<CmdKeyListModel>();
	
	/**
	 * Created as a field on the main thread, so handleMessage runs there. Codes are 120 for delete
	 * ok, 14 for list loaded, 9 for token expired, and 15 or 0 for failure. Every branch dismisses
	 * the loading dialog first.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 120: // 删除成功
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				editTag = 1;
				// arg1 carries the index the delete thread was started with. The adapter shares
				// this list object, so removing the row and then notifying is enough.
				int pos = msg.arg1;
				keyList.remove(pos);
				CommonUtils.showToast(CMDKeyActivity.this, getString(R.string.del_ok));
				keyAdapter.notifyDataSetChanged();
				break;
				
			case 14: // 密码列表获取成功
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (msg.obj != null) {
					// A new adapter is built only for a non-empty list, so it wraps this new
					// object. Each model gets the current editTag, for example -1 after a reload,
					// so the rows show normal mode.
					keyList = (ArrayList<CmdKeyListModel>) msg.obj;
					if (keyList.size() == 0) {
						noHistoryLayout.setVisibility(View.VISIBLE);
						historyLayout.setVisibility(View.GONE);
					} else {
						noHistoryLayout.setVisibility(View.GONE);
						historyLayout.setVisibility(View.VISIBLE);
						for (int i = 0; i < keyList.size(); i++) {
							keyList.get(i).editTag = editTag;
						}
						keyAdapter = new CmdKeyListAdapter(CMDKeyActivity.this,keyList);
						keyListView.setAdapter(keyAdapter);
					}
				}
				break;
				
			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(CMDKeyActivity.this,getString(R.string.token_relogin));
				// An expired token sends the user through BaseActivity's logout after the toast.
				logout();
				break;
				
			case 15:// 操作失败
			case 0:// 服务器无返回
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(CMDKeyActivity.this,getString(R.string.operate_fail));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cmdkey);
		setCurrentActivity(this);
		initViews();
		resetAdminPwdFlags();
		setListeners();
	}

	/**
	 * Without a network connection only a toast appears and the list stays empty. Otherwise the
	 * dialog is shown here and dismissed by whichever message the fetch posts.
	 */
	private void resetAdminPwdFlags() {

		// 有网络时才请求密码列表
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.check_network));
		} else {
			loadingDialog.show();
			editTag = -1;
			fetchKeyList();
		}
	}

	/**
	 * 客户端向服务器请求密码列表
	 */
	private void fetchKeyList() {
		// Read on the calling thread before the worker starts. deleteKey reuses these same fields.
		userId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		token = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		
		new Thread() {
			@Override
			public void run() {
				// This is a blocking network call, so it runs on its own thread. Only result codes
				// 14, 15 and 9 are forwarded; any other code sends 0.
				String cmdResult = serverApi.getCmdKeyList("17", userId,token, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "cmdResult------" + cmdResult);
				if (!CommonUtils.isEmpty(cmdResult)) {
					Type type = new TypeToken<CmdKeyModel>() {
					}.getRawType();
					CmdKeyModel cmdKeyModel = gson.fromJson(cmdResult, type);
					int result_code = cmdKeyModel.data.result_code;
					if (result_code == 14) {
						Message ms = new Message();
						ms.what = 14;
						ms.obj = cmdKeyModel.data.elist;
						messageHandler.sendMessage(ms);
					} else if (result_code == 15) {
						messageHandler.sendEmptyMessage(15);
					} else if (result_code == 9) {
						messageHandler.sendEmptyMessage(9);
					} else {
						messageHandler.sendEmptyMessage(0);
					}
				} else {
					messageHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	// 删除
	public void deleteKey(final int position) {
		// Every outcome of the worker posts a message whose handler branch dismisses this dialog.
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				// userId and token are the values read by the last fetchKeyList call. position
				// indexes keyList as it stands when this thread runs.
				String delResult = serverApi.deleteCmdKey("23", userId, token,
						String.valueOf(keyList.get(position).epid),	Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "delResult------" + delResult);
				if (!CommonUtils.isEmpty(delResult)) {
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel delModel = gson.fromJson(delResult, type);
					int result_code = delModel.data.result_code;
					// A delete reports success with the same code 14 the list fetch uses. It is
					// mapped to 120 so the handler can tell the two apart.
					if (result_code == 14) { // 删除密码成功
						Message msg = new Message();
						msg.what = 120;
						msg.arg1 = position;
						messageHandler.sendMessage(msg);
					} else if (result_code == 15) {
						messageHandler.sendEmptyMessage(15);
					} else if (result_code == 9) {
						messageHandler.sendEmptyMessage(9);
					} else {
						messageHandler.sendEmptyMessage(0);
					}
				} else {
					messageHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * 完成组件的初始化
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.pwd_key);
		backButton = (ImageView) findViewById(R.id.ivBack);
		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
		historyLayout = (LinearLayout) findViewById(R.id.llhis);
		noHistoryLayout = (LinearLayout) findViewById(R.id.llnohis);
		modifyButton = (Button) findViewById(R.id.btnModify);
		addKeyButton = (Button) findViewById(R.id.btnAddKey);
		editCheckBox = (CheckBox) findViewById(R.id.cbEdit);
		keyListView = (ListView) findViewById(R.id.lvKeys);
	}

	/**
	 * 完成组件的监听
	 */
	private void setListeners() {
		addKeyButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		modifyButton.setOnClickListener(this);

		// Toggling rewrites editTag on every model (1 when checked, -1 when unchecked) and
		// refreshes the adapter. The null check covers the case where no non-empty list has loaded
		// yet.
		editCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							editCheckBox.setText(R.string.finish);
							for (int i = 0; i < keyList.size(); i++) {
								keyList.get(i).editTag = 1;
							}
							if (keyAdapter != null) {
								keyAdapter.notifyDataSetChanged();
							}
						} else {
							editCheckBox.setText(R.string.edit);
							for (int i = 0; i < keyList.size(); i++) {
								keyList.get(i).editTag = -1;
							}
							if (keyAdapter != null) {
								keyAdapter.notifyDataSetChanged();
							}
						}
					}
				});
		keyListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Rows with status 1 cannot be opened. Any other row passes its model as a
				// Serializable extra with page tag "modifyCmdKey" and request code 1.
				if (keyList.get(pos).status == 1) {
					CommonUtils.showToast(CMDKeyActivity.this,
							getString(R.string.effectiving_notoperate));
				} else {
					launchIntent.setClass(CMDKeyActivity.this,
							CMDDetailActivity.class);
					Bundle mbundle = new Bundle();
					mbundle.putSerializable(Constants.cmdKeyListModelKey, keyList.get(pos));
					launchIntent.putExtras(mbundle);
					launchIntent.putExtra("myPageTag", "modifyCmdKey");
					startActivityForResult(launchIntent, 1);
				}
			}
		});

		// 下拉刷新
		refreshLayout
				.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh(SwipyRefreshLayoutDirection direction) {
						// Only a pull from the top reloads, and it does so without the loading
						// dialog. The spinner is cleared at once rather than when the fetch
						// finishes.
						if (direction == SwipyRefreshLayoutDirection.TOP) {
							editTag = -1;
							fetchKeyList();
						}
						refreshLayout.setRefreshing(false);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;

		case R.id.btnAddKey:
			// Uses page tag "creatCmdKey" with the same request code 1 as modify, so
			// onActivityResult handles both cases alike.
			launchIntent.setClass(this, CMDDetailActivity.class);
			launchIntent.putExtra("myPageTag", "creatCmdKey");
			startActivityForResult( launchIntent, 1);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Result code 2 from the detail screen triggers a reload. editTag is reset to -1 so
			// the new rows come back in normal mode.
			if (resultCode == 2) {
				editTag = -1;
				fetchKeyList();
			}
			break;
		default:
			break;
		}
	}
}
