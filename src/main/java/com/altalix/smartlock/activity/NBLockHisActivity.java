/*
 * Shows a lock's history records, fetched from the server one page at a time. onCreate reads the
 * user and device values from preferences, binds the views and installs the listeners. onResume
 * then loads page 1 each time the activity comes back after a pause. Pull-to-refresh sets the page
 * counter and calls loadHistory, which fetches and parses JSON on a worker thread and posts a
 * result code to messageHandler. Only messageHandler, running on the main thread, updates the
 * views. The page and date fields are shared by the refresh listener, refreshHistory and onResume.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.NBLockHistoryAdapter;
import com.altalix.smartlock.models.NBLockHisListModel;
import com.altalix.smartlock.models.nbLockHisModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DateUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NBLockHisActivity extends BaseActivity {
	private ListView historyList;
	private LinearLayout historyLayout, noHistoryLayout;
	private NBLockHistoryAdapter adapter;
	/**
	 * Each successful response replaces historyItems, and a fresh adapter is built over it, so the
	 * list shows only the latest page received.
	 */
	private ArrayList<NBLockHisListModel> historyItems = new ArrayList<NBLockHisListModel>(),
			pendingItems = new ArrayList<NBLockHisListModel>();
	private ArrayList<String> keys = new ArrayList<String>();
	/**
	 * Only its size is read: when it is empty, an empty response switches the screen to the
	 * no-history layout.
	 */
	private Map<Integer, ArrayList<NBLockHisListModel>> groupedItems = new HashMap<Integer, ArrayList<NBLockHisListModel>>();
	/**
	 * Static, so all instances of this activity share it. It is cleared on destroy and when the
	 * handler receives code 14.
	 */
	public static ArrayList<String> cachedLockList = new ArrayList<String>();
	private SwipyRefreshLayout refreshLayout;
	private String date, userId, lockMac, userName,appKey, requestUrl;
	private int refreshMode, page;
	/**
	 * Starts true so the first onResume loads data. onPause sets it back to true, so every return
	 * to the foreground reloads page 1.
	 */
	Boolean needsRefresh = true;
	private ImageView backButton;
	private TextView titleView;
	private TextView nameView;

	/**
	 * Binds every view field. It must run before initListeners, which dereferences backButton and
	 * refreshLayout.
	 */
	private void resetAdminPwdFlags() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText("历史记录");
		backButton = (ImageView) findViewById(R.id.ivBack);
		historyLayout = (LinearLayout) findViewById(R.id.llhis);
		noHistoryLayout = (LinearLayout) findViewById(R.id.llnohis);
		nameView = (TextView) findViewById(R.id.tvName);
		historyList = (ListView) findViewById(R.id.exLvHis);
		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);

	}
	/**
	 * Values missing from preferences come back as null. The lock value comes from the launching
	 * intent. requestUrl holds the stored device id, and it is the value loadHistory sends to the
	 * server.
	 */
	private void initArguments() {
		userId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		userName = PreferenceUtils.getString2(this, Constants.KEY_USER_NAME, null);
		appKey = PreferenceUtils.getString2(this, Constants.KEY_APP_KEY, null);
		lockMac = getIntent().getStringExtra(Constants.EXTRA_LOCK_NAME);
		requestUrl = PreferenceUtils.getString2(this, Constants.KEY_DEVICE_ID, null);;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_his);
		// The handler's toasts use currentInstance as their context.
		currentInstance = this;
		setCurrentActivity(this);
		initArguments();
		resetAdminPwdFlags();
		initListeners();
	}

	private void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBLockHisActivity.this.finish();
			}
		});
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				date = TimeUtils.getCurrentDate();
				// Top-down refresh
				if (direction == SwipyRefreshLayoutDirection.TOP) {
					// Pulling down restarts from page 1.
					refreshMode = 1;
					page = 1;
					loadHistory(date, page);
				}
				// Bottom-up refresh
				else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
					// Pulling up advances one page. For example, after the first load page is 1,
					// so this requests page 2, and the server is sent 1.
					refreshMode = 2;
					page = page + 1;
					date = DateUtils.getDateBefore(date, 4);
					loadHistory(date, page);
				}
				// The spinner is hidden at once because the request runs asynchronously. The
				// loading dialog shown by loadHistory indicates progress instead.
				refreshLayout.setRefreshing(false);
			}
		});

	}

	/**
	 * Created on the main thread, so its messages are handled there, and it is where worker
	 * results reach the views. Code 200 carries the parsed list. Codes 0 and 15 show the failure
	 * toast. Code 9 shows the re-login toast and logs out. Code 14 clears cachedLockList and
	 * reloads page 1.
	 */
	Handler messageHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 200:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				ArrayList<NBLockHisListModel> locklists = (ArrayList<NBLockHisListModel>) msg.obj;
				Log.e("TAG", "locklists=   " + locklists);
				if (historyItems == null || groupedItems == null) {
					break;
				}
				// The field is replaced even when the list is empty. An empty result still keeps
				// the old adapter on screen, and it only switches to the no-history layout when
				// groupedItems is also empty.
				historyItems = locklists;
				if (historyItems.size() == 0) {
					if (groupedItems.size() == 0) {
						noHistoryLayout.setVisibility(View.VISIBLE);
						historyLayout.setVisibility(View.GONE);
					}
					break;
				}
				noHistoryLayout.setVisibility(View.GONE);
				historyLayout.setVisibility(View.VISIBLE);
				adapter = new NBLockHistoryAdapter(NBLockHisActivity.this, historyItems);
				historyList.setAdapter(adapter);
				break;
			case 0:
			case 15:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(currentInstance,	getString(R.string.operate_fail));
				break;
			case 9:
				// token过期
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(currentInstance,getString(R.string.token_relogin));
				logout();
				break;
			case 14:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (cachedLockList != null) {
					cachedLockList.clear();
				}
				refreshHistory();
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cachedLockList != null) {
			cachedLockList.clear();
		}
	}
	
	/**
	 * When offline, it shows a toast and does nothing else. Otherwise it shows the loading dialog
	 * on the calling thread and performs the request and parsing on a new thread. That thread
	 * reports back only through messageHandler messages.
	 */
	private void loadHistory(final String date, final int page) {
		if (!NetworkUtils.isNetworkAvailable(NBLockHisActivity.this)) {
			CommonUtils.showToast(NBLockHisActivity.this, getString(R.string.check_network));
		} else {
			loadingDialog.show();
			loadingDialog.setMessage(getString(R.string.download_data));
			new Thread() {
				@Override
				public void run() {
					// The server receives page minus one: page 1 sends 0, and page 3 sends 2.
					String hisResult = serverApi.fetchLockHistory(requestUrl, page - 1);
					// Strips every backslash-quote pair from the raw text before Gson parses it.
					hisResult = hisResult.replace("\\\"", "");
					Log.i(Constants.TAG, "hisResult------" + hisResult);
					// An empty response becomes message 0, which shows the failure toast.
					if (!CommonUtils.isEmpty(hisResult)) {
						Type type = new TypeToken<nbLockHisModel>() {
						}.getRawType();
						nbLockHisModel result = gson.fromJson(hisResult, type);
						ArrayList<NBLockHisListModel> items = result.data;
						int code = result.code;
						if (code == 200) {
							// Removes every backslash from each item's parameter string before the
							// list reaches the adapter.
							for (NBLockHisListModel item : items) {
								String parammeter = item.getParameter();
								parammeter = parammeter.replace("\\","");
								item.setParameter(parammeter);
							}
							if (!items.isEmpty()) {
								Log.e("TAG", "11111111111---------"+	items.get(0).getParameter());
							}
							Message msg = new Message();
							msg.what = 200;
							msg.obj = items;
							messageHandler.sendMessage(msg);
						}else if (code == 15) {
							messageHandler.sendEmptyMessage(0);
						} else if (code == 9) {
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
	}

	/**
	 * Resets to today's date and page 1, then reloads. The handler's code-14 branch uses this.
	 */
	private void refreshHistory() {
		date = TimeUtils.getCurrentDate();
		page = 1;
		loadHistory(date, page);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads page 1 once per resume and then clears the flag, so later refreshes happen only
		// through pull gestures until the next pause.
		if (needsRefresh) {
			date = TimeUtils.getCurrentDate();
			refreshMode = 1;
			page = 1;
			loadHistory(date, page);
			needsRefresh = false;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		needsRefresh = true;
	}
}
