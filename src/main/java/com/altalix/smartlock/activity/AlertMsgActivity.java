/*
 * Shows the server's alert message list page by page: a top pull reloads page 1 and a bottom pull
 * appends the next page. Each load sends the request on a new worker thread, parses the JSON with
 * gson and posts a result-coded message to the main-thread handler. The handler closes the loading
 * dialog and then shows a toast, logs out, or passes the entries to displayAlertList.
 * loadDirection, currentPage and totalPages are shared by the refresh listener, the worker thread
 * and the handler, and decide whether a page replaces displayList or extends it. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, triggers the same reload as a
 * top pull.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.altalix.smartlock.adapter.AlertMsgAdapter;
import com.altalix.smartlock.models.AlertMsgList;
import com.altalix.smartlock.models.AlertMsgModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AlertMsgActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set true in onResume and false in onPause, so it tells whether this screen is in the
	 * foreground; being static, one flag covers all instances.
	 */
	public static boolean isResumed = false;
	private TextView titleView;
	private ImageView backButton;

	private ListView listView;
	private SwipyRefreshLayout refreshLayout;
	private AlertMsgAdapter adapter;
	private LinearLayout historyLayout;
	private LinearLayout noHistoryLayout;

	/**
	 * fetchedList holds the last page delivered by the handler; displayList is what the adapter
	 * shows, and after a first load or a top-pull load both name the same list object.
	 */
	private ArrayList<AlertMsgList> fetchedList = new ArrayList<AlertMsgList>();
	private ArrayList<AlertMsgList> displayList = new ArrayList<AlertMsgList>();
	private String token;
	private int currentPage;
	private int totalPages;
	/**
	 * 1 means the next page replaces the list (top pull or broadcast) and 2 means it is appended
	 * (bottom pull); it starts at 0, and the first load is handled by displayList being empty.
	 */
	private int loadDirection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_msg);
		setCurrentActivity(AlertMsgActivity.this);
		token = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		initViews();
		loadData();
		setListeners();
		// Registers the broadcast receiver here in onCreate so that the unregister in onDestroy
		// always has a matching registration.
		resetAdminPwdFlags();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.menu_msg);
		backButton = (ImageView) findViewById(R.id.ivBack);
		listView = (ListView) findViewById(R.id.lvInfo);
		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
		historyLayout = (LinearLayout) findViewById(R.id.llhis);
		noHistoryLayout = (LinearLayout) findViewById(R.id.llnohis);
	}

	private void loadData() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.check_network));
		} else {
			currentPage = 1;//默认加载第一页的
			loadPage(currentPage);
		}
	}

	private void loadPage(final int page) {
		this.loadingDialog.show();
		// The request runs off the main thread, and its results reach the UI only through handler
		// messages.
		new Thread() {
			@Override
			public void run() {
				String result = serverApi.getAlertMsgList("34", token, page, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "result alert msg-------" + result);
				if (!CommonUtils.isEmpty(result)) {
					Type type = new TypeToken<AlertMsgModel>() {
					}.getRawType();
					AlertMsgModel resultModel = gson.fromJson(result, type);
					int resultCode = resultModel.data.result_code;
					// Result code 14 carries the page count and the entries; totalPages is written
					// here on the worker thread and read by the bottom-pull check.
					if (resultCode == 14) {
						totalPages = resultModel.data.pagecount;
						Message msg = new Message();
						msg.what = 14;
						msg.obj = resultModel.data.elist;
						handler.sendMessage(msg);
					} else if (resultCode == 15) {
						handler.sendEmptyMessage(15);
					} else if (resultCode == 9) {
						handler.sendEmptyMessage(9);
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();

	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views; message codes
	 * mirror the server result codes, with 0 for an empty response.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			case 15:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AlertMsgActivity.this,getString(R.string.operate_fail));
				break;
			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AlertMsgActivity.this,getString(R.string.token_relogin));
				logout();
				break;
			case 14:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				fetchedList = (ArrayList<AlertMsgList>) msg.obj;
				
				// A missing entry list ends handling after the dialog is closed and leaves the
				// screen as it was.
				if (fetchedList == null || displayList == null) {
					return;
				}
				// An empty page switches to the no-history layout only when nothing is shown yet;
				// an empty page after earlier ones leaves the list untouched.
				if (fetchedList.size() == 0) {
					if (displayList.size() == 0) {
						noHistoryLayout.setVisibility(View.VISIBLE);
						historyLayout.setVisibility(View.GONE);
					}
				} else {
					displayAlertList(fetchedList);
				}
				break;
			}
		};
	};

	private void displayAlertList(ArrayList<AlertMsgList> list) {
		noHistoryLayout.setVisibility(View.GONE);
		historyLayout.setVisibility(View.VISIBLE);
		
		// The first non-empty page adopts fetchedList itself and builds the adapter around it,
		// whatever loadDirection is.
		if (displayList.size() == 0) {
			Log.e(Constants.TAG, "----------11");
			displayList = fetchedList;
			adapter = new AlertMsgAdapter(this, displayList);
			listView.setAdapter(adapter);
		} else {
			Log.e(Constants.TAG, "----------22");
			if (loadDirection == 2) {
				for (int i = 0; i < fetchedList.size(); i++) {
					displayList.add(fetchedList.get(i));
				}
				adapter.notifyDataSetChanged();
				// Scrolls so the first appended row sits 60 px from the top: with 20 rows shown
				// and 10 fetched, the size is 30 and the row at index 20 is selected.
				listView.setSelectionFromTop(displayList.size()
						- fetchedList.size(), 60);
			} else if (loadDirection == 1) {
				// A fresh adapter is built because displayList now refers to a different list
				// object from the one the old adapter holds.
				displayList.clear();
				displayList = fetchedList;

				adapter = new AlertMsgAdapter(this, displayList);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(messageReceiver);
	}

	/**
	 * 注册系统消息广播接收器
	 */
	public void resetAdminPwdFlags() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altalix.smarlock.JPUSH_SYSTEMMSG_RECEIVEMSG");
		registerReceiver(messageReceiver, filter);
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		 refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh(SwipyRefreshLayoutDirection direction) {
	                if(direction == SwipyRefreshLayoutDirection.TOP) {
	                    loadDirection=1;//顶部刷新
	                    currentPage=1;
	                    loadPage(currentPage);
	                } else if(direction == SwipyRefreshLayoutDirection.BOTTOM){
	                	loadDirection=2;//底部刷新
	                	currentPage++;
	                	// Example: with totalPages 3, a bottom pull while on page 3 makes
	                	// currentPage 4, which fails this check and shows the no-more toast
	                	// instead of sending a request.
	                	if (currentPage<=totalPages) {
	                		 loadPage(currentPage);
						}else {
							CommonUtils.showToast(AlertMsgActivity.this, getString(R.string.list_no_more));
						}
	                }
	                // Stops the swipe spinner at once; progress is shown by the loading dialog
	                // that loadPage opens.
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

		default:
			break;
		}

	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("com.altalix.smarlock.JPUSH_SYSTEMMSG_RECEIVEMSG")) {
				 // Reloads page 1 and replaces the list, as a top refresh does.
				 loadDirection = 1;
				 currentPage = 1;
				 loadPage(currentPage);
			}
		}
	};

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		switch (arg0) {
		case 1:
			// Result code 2 is what AlertMsgAddReplayActivity sets after a reply succeeds; the
			// adapter is told to redraw its current data.
			if (arg1 == 2) {
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
		// The same page name is passed to onPageEnd in onPause, so start and end pair up for this
		// screen.
		MobclickAgent.onPageStart("系统消息页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
		MobclickAgent.onPageEnd("系统消息页面");
		MobclickAgent.onPause(this);
	}
}
