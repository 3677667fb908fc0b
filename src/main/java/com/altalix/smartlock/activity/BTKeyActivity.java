/*
 * Shows the current user's Bluetooth-key family members in an expandable list grouped by status.
 * onCreate binds the views, masks the stored phone number in the header and, when a network is
 * available, starts loadFamilyList, whose worker thread queries the server and posts a result code
 * to the UI-thread handler. On success the handler turns the member list into status texts, status
 * groups keyed 0..n-1 and matching titles, then installs a new adapter and expands every group.
 * Pull-down refresh and a result code 2 from either child screen repeat the load, and tapping a
 * member opens its detail screen.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.BtKeyMemberExpandableAdapter;
import com.altalix.smartlock.models.BTFamilyListModel;
import com.altalix.smartlock.models.BTLockModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.view.CircleImageView;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Back and add-user clicks go through onClick, while the list and refresh layout use anonymous
 * listeners.
 */
@SuppressWarnings("unchecked")
public class BTKeyActivity extends BaseActivity implements View.OnClickListener{


	private TextView titleView;
	private ImageView backImage;
	private CircleImageView headImage;
	private TextView stateView;
	private TextView nameView;
	private TextView phoneView;
	private Button addUserButton;
	private SwipyRefreshLayout refreshLayout;
	private ExpandableListView keyListView;
	
	/**
	 * Read once in onCreate from preferences and passed to each server query.
	 */
	private String userId8,accessToken;
	private ArrayList<BTFamilyListModel> familyList =  new ArrayList<BTFamilyListModel>();
	private ArrayList<String> itemStatusTexts =  new ArrayList<String>();
	private ArrayList<String> groupTitles =  new ArrayList<String>();
	private BtKeyMemberExpandableAdapter keyAdapter;
	/**
	 * Maps a group index to its members. Each successful load replaces it and the child-click
	 * listener reads it, so its positions match the adapter built from the same map.
	 */
	private Map<Integer, ArrayList<BTFamilyListModel>> groups = new HashMap<Integer, ArrayList<BTFamilyListModel>>(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_btkey);
		setCurrentActivity(this);
		userId8 = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		accessToken = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		// Views must be bound first, since initHeader and bindListeners dereference them.
		resetAdminPwdFlags();
		initHeader();
		bindListeners();
	}
	
	/**
	 * 初始化控件
	 */
	private void resetAdminPwdFlags() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.lock_bt);
		backImage = (ImageView) findViewById(R.id.ivBack);
		headImage = (CircleImageView) findViewById(R.id.ivmHead);
		addUserButton = (Button) findViewById(R.id.btnAddUser);
		stateView = (TextView) findViewById(R.id.tvmState);
		nameView = (TextView) findViewById(R.id.tvmName);
		phoneView = (TextView) findViewById(R.id.tvmPhone);
		refreshLayout = (SwipyRefreshLayout)findViewById(R.id.swipyrefreshlayout);
		keyListView = (ExpandableListView) findViewById(R.id.exLvBtKey);
	}
	
	private void initHeader(){
		//初始化头部信息
		deviceDao.queryDevices(userId8);
		headImage.setImageResource(R.drawable.head_lock_yellow);
		String localPhone = PreferenceUtils.getString2(BTKeyActivity.this, Constants.KEY_PHONE, null);
		// Keeps the first three and last four characters, e.g. "12345678901" becomes
		// "123****8901". It needs a stored phone of at least four characters.
		String currentPhone = localPhone.substring(0,3)+"****"+localPhone.substring(localPhone.length()-4, localPhone.length());
		phoneView.setText(currentPhone);
		// Without a network only a toast appears, and the list stays empty until a refresh.
		if(!NetworkUtils.isNetworkAvailable(this)){
			CommonUtils.showToast(this, getString(R.string.check_network));
		}else{
			loadFamilyList();
		}
		
		
	}
	/**
	 * 加载数据
	 */
	private void loadFamilyList() {
		loadingDialog.show();
		// The network call runs off the UI thread, and results reach the views only through
		// handler messages.
		new Thread(){
			@Override
			public void run() {
				String usersResult = serverApi.queryFamilyMembers("8", userId8, accessToken, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "usersResult------"+usersResult);
				if(!CommonUtils.isEmpty(usersResult)){
					Type type = new TypeToken<BTLockModel>(){}.getRawType();
					BTLockModel btLockModel = gson.fromJson(usersResult, type);
					// Code 14 carries the member list, 15 and an empty response both end in a
					// failure toast, and 9 means the token expired and leads to logout. Any other
					// code posts no message.
					int resultCode = btLockModel.data.result_code;
					
					if(resultCode == 14){
						Message msg = new Message();
						msg.what = 14;
						msg.obj = btLockModel.data.myfamily;
						handler.sendMessage(msg);
					}else if(resultCode == 15){
						handler.sendEmptyMessage(15);
					}else if(resultCode == 9){//token过期
						handler.sendEmptyMessage(9);
					}
				}else{
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}
	
	private void bindListeners() {
		backImage.setOnClickListener(this);
		addUserButton.setOnClickListener(this);
		keyListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// Group positions equal map keys because groupByStatus numbers its groups
				// consecutively from 0.
				BTFamilyListModel btFamilyListModel = groups.get(groupPosition).get(childPosition);
				int itemStatus = btFamilyListModel.status;
				// Members in BTKEY_STATUS_3 are not opened, and a toast says they cannot be
				// deleted.
				if(itemStatus == Constants.BTKEY_STATUS_3){
					CommonUtils.showToast(BTKeyActivity.this, getString(R.string.bt_not_del));
				}else{
					launchIntent.setClass(BTKeyActivity.this, BTUserDetailActivity.class);
					Bundle arg =  new Bundle();
					arg.putSerializable(Constants.EXTRA_FAMILY_MODEL, btFamilyListModel);
					launchIntent.putExtras(arg);
					// Request code 1 is shared with the add-user screen, so onActivityResult
					// reloads after either one.
					startActivityForResult(launchIntent,1);
				}
				
				return true;
			}
		});
		//刷新布局
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// Only a pull from the top reloads. The spinner is cleared at once, and the
				// loading dialog shows progress instead.
				if(direction == SwipyRefreshLayoutDirection.TOP){
					loadFamilyList();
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
		case R.id.btnAddUser:
			launchIntent.setClass(this, AddBTUserActivity.class);
			startActivityForResult(launchIntent,1);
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
			// Result 2 from a child screen signals a change, so the whole list is fetched again.
			if(resultCode == 2){
				loadFamilyList();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 获取用户在列表中的状态
	 * @param register
	 * @param status
	 * @return
	 */
	private String getStatusText(int register,int status){
		// Stays empty when register is neither REGISTER_YES nor REGISTER_NO, or when a registered
		// status matches no branch. STATUS_FROZEN and BTKEY_STATUS_5_ALT share one text, so they
		// land in one group.
		String statusText = "";
		if(register == Constants.REGISTER_YES){
			if(status == Constants.BTKEY_STATUS_0){
				statusText = getString(R.string.btkey_statu0);
			}else if(status == Constants.BTKEY_STATUS_1){
				statusText = getString(R.string.btkey_statu1);
			}else if(status == Constants.STATUS_FROZEN || status == Constants.BTKEY_STATUS_5_ALT){
				statusText = getString(R.string.btkey_statu5);
			}else if(status == Constants.BTKEY_STATUS_3){
				statusText = getString(R.string.btkey_statu3);
			}else if(status == Constants.BTKEY_STATUS_4){
				statusText = getString(R.string.btkey_statu4);
			}
		}else if(register == Constants.REGISTER_NO){
			statusText = getString(R.string.not_register);
		}
		return statusText;
	}
	/**
	 * 按列表顺序生成每个用户对应的状态文字
	 * @param myList
	 * @return
	 */
	private ArrayList<String> buildStatusTexts(ArrayList<BTFamilyListModel> myList){
		// Holds one text per member whose status is recognised. Other members are skipped, so the
		// result can be shorter than myList and is not index-aligned with it. Unregistered members
		// pass status 0 because getStatusText ignores the status for them.
		ArrayList<String> statusTexts =new ArrayList<String>();
		for (int i = 0; i < myList.size(); i++) {
			if(myList.get(i).register == Constants.REGISTER_YES){
				if(myList.get(i).status == Constants.BTKEY_STATUS_0){
					statusTexts.add(getStatusText(myList.get(i).register, Constants.BTKEY_STATUS_0));
				}else if(myList.get(i).status == Constants.STATUS_FROZEN || myList.get(i).status == Constants.BTKEY_STATUS_3){
					statusTexts.add(getStatusText(myList.get(i).register, myList.get(i).status));
				}else if(myList.get(i).status == Constants.BTKEY_STATUS_1){
					statusTexts.add(getStatusText(myList.get(i).register, Constants.BTKEY_STATUS_1));
				}else if(myList.get(i).status == Constants.BTKEY_STATUS_4){
					statusTexts.add(getStatusText(myList.get(i).register, Constants.BTKEY_STATUS_4));
				}else if(myList.get(i).status == Constants.BTKEY_STATUS_5_ALT){
					statusTexts.add(getStatusText(myList.get(i).register, Constants.BTKEY_STATUS_5_ALT));
				}
			}else if(myList.get(i).register == Constants.REGISTER_NO){
				statusTexts.add(getStatusText(myList.get(i).register, 0));
			}
		}
		return statusTexts;
	}
	/**
	 * 给状态相同的用户放在一组
	 * @param statusTexts
	 * @param myList
	 * @return
	 */
	private Map<Integer, ArrayList<BTFamilyListModel>> groupByStatus(ArrayList<String> statusTexts,ArrayList<BTFamilyListModel> myList){
		// This local map shadows the field, and the caller assigns the result to it.
		Map<Integer, ArrayList<BTFamilyListModel>> groups = new HashMap<Integer, ArrayList<BTFamilyListModel>>(); 
		// Next free key. Each status that is present adds one group in a fixed order: statu0,
		// statu5, statu3, statu4, statu1, then not registered. E.g. members with statu1, statu0
		// and one unregistered give 0=statu0, 1=statu1, 2=not registered.
		int pos = 0;
		
		// A group is created only when some member produced this text, so no group is empty.
		// Members are matched by comparing their recomputed text, not their raw status.
		if(statusTexts.contains(getString(R.string.btkey_statu0))){
			ArrayList<BTFamilyListModel> myList1 = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < myList.size(); i++) {
				if(getStatusText(myList.get(i).register, myList.get(i).status).equals(getString(R.string.btkey_statu0))){
					myList1.add(myList.get(i));
				}
			}
			groups.put(pos, myList1);
			pos++;
			Log.i(Constants.TAG, "childData------"+groups.size()+"--myList1-----"+myList1.size());
		}
		
		if(statusTexts.contains(getString(R.string.btkey_statu5))){
			ArrayList<BTFamilyListModel> myList2 = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < myList.size(); i++) {
				if(getStatusText(myList.get(i).register, myList.get(i).status).equals(getString(R.string.btkey_statu5))){
					myList2.add(myList.get(i));
				}
			}
			groups.put(pos, myList2);
			pos++;
			Log.i(Constants.TAG, "childData------"+groups.size()+"--myList2-----"+myList2.size());
		}
		if(statusTexts.contains(getString(R.string.btkey_statu3))){
			ArrayList<BTFamilyListModel> myList4 = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < myList.size(); i++) {
				if(getStatusText(myList.get(i).register, myList.get(i).status).equals(getString(R.string.btkey_statu3))){
					myList4.add(myList.get(i));
				}
			}
			groups.put(pos, myList4);
			pos++;
			Log.i(Constants.TAG, "childData------"+groups.size()+"--myList4-----"+myList4.size());
		}
		if(statusTexts.contains(getString(R.string.btkey_statu4))){
			ArrayList<BTFamilyListModel> myList5 = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < myList.size(); i++) {
				if(getStatusText(myList.get(i).register, myList.get(i).status).equals(getString(R.string.btkey_statu4))){
					myList5.add(myList.get(i));
				}
			}
			groups.put(pos, myList5);
			pos++;
			Log.i(Constants.TAG, "childData------"+groups.size()+"--myList5-----"+myList5.size());
		}
		if(statusTexts.contains(getString(R.string.btkey_statu1))){
			ArrayList<BTFamilyListModel> myList6 = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < myList.size(); i++) {
				if(getStatusText(myList.get(i).register, myList.get(i).status).equals(getString(R.string.btkey_statu1))){
					myList6.add(myList.get(i));
				}
			}
			groups.put(pos, myList6);
			pos++;
			Log.i(Constants.TAG, "childData------"+groups.size()+"--myList6-----"+myList6.size());
		}
		if(statusTexts.contains(getString(R.string.not_register))){//未注册
			ArrayList<BTFamilyListModel> myList3 = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < myList.size(); i++) {
				if(getStatusText(myList.get(i).register, myList.get(i).status).equals(getString(R.string.not_register))){
					myList3.add(myList.get(i));
				}
			}
			groups.put(pos, myList3);
			pos++;
		}
		
		return groups;
	}

	/**
	 * 每组的标题
	 * @param g
	 * @return
	 */
	private ArrayList<String> buildGroupTitles(Map<Integer, ArrayList<BTFamilyListModel>> g){
		ArrayList<String> groupTitles = new ArrayList<String>();
		ArrayList<BTFamilyListModel> data = null;
		for (int i = 0; i < g.size(); i++) {
			data = new ArrayList<BTFamilyListModel>();
			data =g.get(i);
			// The title comes from the first member. Every member of a group shares the same text
			// and no group is empty, so get(0) succeeds.
			int status = data.get(0).status;
			groupTitles.add(getStatusText(data.get(0).register,status));
		}
		return groupTitles;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking, ended with the same page name in onPause.
		MobclickAgent.onPageStart("蓝牙钥匙页面");
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("蓝牙钥匙页面");
		MobclickAgent.onPause(this);
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may touch views and the dialog.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9://token过期
				// Each branch dismisses the loading dialog before acting, so it does not stay over
				// the screen.
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(BTKeyActivity.this, getString(R.string.token_relogin));
				logout();
				break;
			case 0:
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					CommonUtils.showToast(BTKeyActivity.this, getString(R.string.operate_fail));
					break;
			case 15:
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(BTKeyActivity.this, getString(R.string.operate_fail));
				break;
			case 14:
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				// If this is null, the adapter and groups from the previous load stay in place.
				familyList = (ArrayList<BTFamilyListModel>) msg.obj;
				if(familyList != null){
					itemStatusTexts = buildStatusTexts(familyList);
					groups = groupByStatus(itemStatusTexts, familyList);
					groupTitles =  buildGroupTitles(groups);
					// A fresh adapter is built on each load, and title i matches group key i.
					keyAdapter = new BtKeyMemberExpandableAdapter(BTKeyActivity.this, groupTitles, groups);
					keyListView.setAdapter(keyAdapter);
					keyAdapter.notifyDataSetChanged();
					// Expands every group so all members are visible without tapping the headers.
					for (int i = 0; i < keyAdapter.getGroupCount(); i++) {   
						keyListView.expandGroup(i);   
					}

				}
				break;
			default:
				break;
			}
		};
	};
	
	
}
