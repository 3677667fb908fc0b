/*
 * Shows the lock's authorised members in an expandable list grouped by key status, with the
 * signed-in user's avatar and masked phone in the header. onCreate binds views, fills the header
 * and, when the network is up, starts requestFamilyList, whose worker thread posts a result code
 * to messageHandler. On code 14 the handler turns the member list into status labels, then
 * numbered groups, then group titles, and passes groups and titles to a new adapter. groupedData
 * is shared with the child-click listener, which reads members by group and child position. Both
 * child screens are opened with request code 1, and a result of 2 reloads the list.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.altalix.smartlock.adapter.BtKeyMemberAvatarExpandableAdapter;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.models.BTFamilyListModel;
import com.altalix.smartlock.models.BTLockModel;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.altalix.smartlock.view.CircleImageView;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 授权管理
 */

public class EmpowerMangerActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView titleView, stateView, nameView, phoneView;
	private ImageView backView;
	private CircleImageView headView;
	private Button addUserButton;
	private SwipyRefreshLayout refreshLayout;
	private ExpandableListView empowerListView;
	private BtKeyMemberAvatarExpandableAdapter adapter;

	private ArrayList<BTFamilyListModel> familyList = new ArrayList<BTFamilyListModel>();
	/**
	 * One label per member, duplicates kept; it is used only for the membership checks in
	 * groupByStatus.
	 */
	private ArrayList<String> statusNames = new ArrayList<String>();
	private ArrayList<String> groupTitles = new ArrayList<String>();
	/**
	 * Keys run from 0 in display order, so a group position from the list view is also the map
	 * key. The whole map is replaced on each successful load.
	 */
	private Map<Integer, ArrayList<BTFamilyListModel>> groupedData = new HashMap<Integer, ArrayList<BTFamilyListModel>>();
	private String userCode, lockId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_empower_manager);
		setCurrentActivity(this);
		// The user code and lock id must be read before loadHeadAndPhone, which uses both for the
		// avatar lookup and the request.
		userCode = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		lockId = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		resetAdminPwdFlags();
		loadHeadAndPhone();
		bindListeners();
	}

	/**
	 * Only looks up views and sets the title. It must run before loadHeadAndPhone and
	 * bindListeners, which both use these fields.
	 */
	private void resetAdminPwdFlags() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.power_list);

		backView = (ImageView) findViewById(R.id.ivBack);
		headView = (CircleImageView) findViewById(R.id.ivmHead);
		addUserButton = (Button) findViewById(R.id.btnAddUser);
		stateView = (TextView) findViewById(R.id.tvmState);
		nameView = (TextView) findViewById(R.id.tvmName);
		phoneView = (TextView) findViewById(R.id.tvmPhone);
		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
		empowerListView = (ExpandableListView) findViewById(R.id.exLvEmpower);
	}

	private void loadHeadAndPhone() {
		// A null or empty headurl falls through to the default drawable.
		String headurl = deviceDao.getLoginData(userCode).headurl;
		if (!CommonUtils.isEmpty(headurl)) {
			// RGB_565 uses half the memory per pixel of ARGB_8888. The default head shows while
			// loading and on failure.
			Picasso.with(this).load(headurl).noFade()
					.config(Bitmap.Config.RGB_565)
					.placeholder(R.drawable.head_default).error(R.drawable.head_default)
					.into(headView);
		} else {
			headView.setImageResource(R.drawable.head_default);
		}

		String phone = PreferenceUtils.getString2(this, Constants.KEY_PHONE, null);
		// 手机号中间四位隐藏
		String newNoBing = phone.substring(0, 3) + "****"
				+ phone.substring(phone.length() - 4, phone.length());
		phoneView.setText(newNoBing);
		// When offline, the list is not requested and stays empty until a pull-to-refresh or a
		// returned result of 2.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.check_network));
		} else {
			requestFamilyList();
		}
	}

	/**
	 * The request runs off the main thread, and the results reach the UI only through
	 * messageHandler. Result 14 carries the member list in obj. 15 and an empty reply both report
	 * failure, and 9 means the token expired. Any other result code is reported as a failure.
	 */
	private void requestFamilyList() {
		// Shown here and dismissed by messageHandler for every code the thread can send, so each
		// path ends the dialog.
		loadingDialog.show();
		new Thread() {
			public void run() {
				// This call blocks on the network, which is why it runs on this worker thread.
				String usersResult = serverApi.requestData("47", userCode, lockId, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "admin usersResult------" + usersResult);
				if (!CommonUtils.isEmpty(usersResult)) {
					// getRawType yields the plain BTLockModel class, and gson parses the reply
					// into it.
					Type type = new TypeToken<BTLockModel>() {
					}.getRawType();
					BTLockModel lockModel = gson.fromJson(usersResult, type);
					int result_code = lockModel.data.result_code;
					if (result_code == 14) {
						Message message = new Message();
						message.what = 14;
						message.obj = lockModel.data.myfamily;
						messageHandler.sendMessage(message);
					} else if (result_code == 15) {
						messageHandler
								.sendEmptyMessage(15);
					} else if (result_code == 9) {
						messageHandler
								.sendEmptyMessage(9);
					} else {
						messageHandler
								.sendEmptyMessage(0);
					}
				} else {
					messageHandler
							.sendEmptyMessage(0);
				}
			};
		}.start();
	}

	private void bindListeners() {
		backView.setOnClickListener(this);
		addUserButton.setOnClickListener(this);
		empowerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The group position is used directly as the groupedData key. This holds because
				// groupByStatus numbers groups from 0 in display order.
				BTFamilyListModel familyMember = groupedData.get(groupPosition).get(childPosition);
				// Members in BTKEY_STATUS_3 cannot be opened. The click is consumed and a notice
				// is shown instead.
				if (familyMember.status == Constants.BTKEY_STATUS_3) {
					CommonUtils.showToast(EmpowerMangerActivity.this, getString(R.string.bt_not_del));
					return true;
				}
				// Reuses the shared launchIntent. Request code 1 lets onActivityResult reload the
				// list when the detail screen returns 2.
				launchIntent.setClass(EmpowerMangerActivity.this, EmpowerDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(Constants.EXTRA_FAMILY_MODEL, familyMember);
				launchIntent.putExtras(bundle);
				startActivityForResult(launchIntent, 1);
				return true;
			}
		});

		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// Only a pull from the top reloads. The swipe indicator is cleared at once either
				// way, leaving the loading dialog to show progress.
				if (direction == SwipyRefreshLayoutDirection.TOP) {
					requestFamilyList();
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
				// Uses the same request code as the detail screen, so an added member also
				// triggers a reload through onActivityResult.
				launchIntent.setClass(this, AddEmpowerActivity.class);
				startActivityForResult(launchIntent, 1);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				// Only result 2 reloads. Cancelling or any other result keeps the current list.
				if (resultCode == 2) {
					requestFamilyList();
				}
				break;
		}
	}

	/**
	 * Unregistered members get not_register whatever their status. Registered members with an
	 * unlisted status, or a register value matching neither constant, get an empty string.
	 * STATUS_FROZEN and BTKEY_STATUS_5_ALT share one label, so they end up in one group.
	 */
	private String getStatusText(int jihuo, int status) {
		String statuText = "";
		if (jihuo == Constants.REGISTER_YES) {
			if (status == Constants.BTKEY_STATUS_0) {
				statuText = getString(R.string.btkey_statu0);
			} else if (status == Constants.BTKEY_STATUS_1) {
				statuText = getString(R.string.btkey_statu1);
			} else if (status == Constants.STATUS_FROZEN
					|| status == Constants.BTKEY_STATUS_5_ALT) {
				statuText = getString(R.string.btkey_statu5);
			} else if (status == Constants.BTKEY_STATUS_3) {
				statuText = getString(R.string.btkey_statu3);
			} else if (status == Constants.BTKEY_STATUS_4) {
				statuText = getString(R.string.btkey_statu4);
			}
		} else if (jihuo == Constants.REGISTER_NO) {
			statuText = getString(R.string.not_register);
		}
		return statuText;
	}

	/**
	 * Produces one label per member in list order, duplicates included. Registered members with an
	 * unlisted status add nothing. Unregistered members pass 0 because getStatusText ignores
	 * status for them.
	 */
	private ArrayList<String> buildStatusNames(ArrayList<BTFamilyListModel> dataList) {
		ArrayList<String> validStatus = new ArrayList<String>();
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).register == Constants.REGISTER_YES) {
				if (dataList.get(i).status == Constants.BTKEY_STATUS_0) {
					validStatus.add(this.getStatusText(dataList.get(i).register,Constants.BTKEY_STATUS_0));
				} else if (dataList.get(i).status == Constants.STATUS_FROZEN) {
					validStatus.add(this.getStatusText(dataList.get(i).register,Constants.STATUS_FROZEN));
				} else if (dataList.get(i).status == Constants.BTKEY_STATUS_3) {
					validStatus.add(this.getStatusText(dataList.get(i).register,Constants.BTKEY_STATUS_3));
				} else if (dataList.get(i).status == Constants.BTKEY_STATUS_1) {
					validStatus.add(this.getStatusText(dataList.get(i).register,Constants.BTKEY_STATUS_1));
				} else if (dataList.get(i).status == Constants.BTKEY_STATUS_4) {
					validStatus.add(this.getStatusText(dataList.get(i).register,Constants.BTKEY_STATUS_4));
				} else if (dataList.get(i).status == Constants.BTKEY_STATUS_5_ALT) {
					validStatus.add(this.getStatusText(dataList.get(i).register,Constants.BTKEY_STATUS_5_ALT));
				}
			} else if (dataList.get(i).register == Constants.REGISTER_NO) {
				validStatus.add(this.getStatusText(dataList.get(i).register, 0));
			}
		}
		return validStatus;
	}

	/**
	 * Builds groups in a fixed order: statu0, statu5, statu3, statu4, statu1, then not registered.
	 * A group is added only when its label is in validStatus, so keys stay consecutive from 0 and
	 * no group is empty. Members are matched by label text, not by status code, and members with
	 * an empty label join no group. For example, registered statuses [1, 0, 1] give labels
	 * [statu1, statu0, statu1]. Group 0 then holds the status-0 member and group 1 the two
	 * status-1 members.
	 */
	private Map<Integer, ArrayList<BTFamilyListModel>> groupByStatus(
			ArrayList<String> validStatus, ArrayList<BTFamilyListModel> dataList) {
		Map<Integer, ArrayList<BTFamilyListModel>> groupData = new HashMap<Integer, ArrayList<BTFamilyListModel>>();
		// j is the next free key. It advances only when a group is added.
		int j = 0;
		if (validStatus.contains(getString(R.string.btkey_statu0))) {
			ArrayList<BTFamilyListModel> myList = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < dataList.size(); i++) {
				if (this.getStatusText(dataList.get(i).register,dataList.get(i).status).equals(getString(R.string.btkey_statu0))) {
					myList.add(dataList.get(i));
				}
			}
			groupData.put(j, myList);
			j++;
			Log.i(Constants.TAG, "childData------" + groupData.size() + "--myList1-----" + myList.size());
		}
		if (validStatus.contains(getString(R.string.btkey_statu5))) {
			ArrayList<BTFamilyListModel> myList = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < dataList.size(); i++) {
				if (this.getStatusText(dataList.get(i).register,dataList.get(i).status).equals(getString(R.string.btkey_statu5))) {
					myList.add(dataList.get(i));
				}
			}
			groupData.put(j, myList);
			j++;
			Log.i(Constants.TAG, "childData------" + groupData.size() + "--myList2-----" + myList.size());
		}
		if (validStatus.contains(getString(R.string.btkey_statu3))) {
			ArrayList<BTFamilyListModel> myList = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < dataList.size(); i++) {
				if (this.getStatusText(dataList.get(i).register,dataList.get(i).status).equals(getString(R.string.btkey_statu3))) {
					myList.add(dataList.get(i));
				}
			}
			groupData.put(j, myList);
			j++;
			Log.i(Constants.TAG, "childData------" + groupData.size() + "--myList4-----" + myList.size());
		}
		if (validStatus.contains(getString(R.string.btkey_statu4))) {
			ArrayList<BTFamilyListModel> myList = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < dataList.size(); i++) {
				if (this.getStatusText(dataList.get(i).register,dataList.get(i).status).equals(getString(R.string.btkey_statu4))) {
					myList.add(dataList.get(i));
				}
			}
			groupData.put(j, myList);
			j++;
			Log.i(Constants.TAG, "childData------" + groupData.size() + "--myList5-----" + myList.size());
		}
		if (validStatus.contains(getString(R.string.btkey_statu1))) {
			ArrayList<BTFamilyListModel> myList = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < dataList.size(); i++) {
				if (this.getStatusText(dataList.get(i).register,dataList.get(i).status).equals(getString(R.string.btkey_statu1))) {
					myList.add(dataList.get(i));
				}
			}
			groupData.put(j, myList);
			j++;
			Log.i(Constants.TAG, "childData------" + groupData.size() + "--myList6-----" + myList.size());
		}
		if (validStatus.contains(getString(R.string.not_register))) {
			ArrayList<BTFamilyListModel> myList = new ArrayList<BTFamilyListModel>();
			for (int i = 0; i < dataList.size(); i++) {
				if (this.getStatusText(dataList.get(i).register,dataList.get(i).status).equals(getString(R.string.not_register))) {
					myList.add(dataList.get(i));
				}
			}
			groupData.put(j, myList);
			j++;
		}
		return groupData;
	}

	/**
	 * Takes each title from the first member of its group. This relies on keys 0..size-1 and
	 * non-empty groups, both of which groupByStatus guarantees, so titles line up index for index
	 * with groups.
	 */
	private ArrayList<String> buildGroupTitles(final Map<Integer, ArrayList<BTFamilyListModel>> grouped) {
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<BTFamilyListModel> temArrayList = new ArrayList<BTFamilyListModel>();
		for (int i = 0; i < grouped.size(); i++) {
			temArrayList = grouped.get(i);
			int status = temArrayList.get(0).status;
			titles.add(getStatusText(temArrayList.get(0).register, status)); // 需要传入注册状态和绑定状态
		}
		return titles;
	}

	/** 消息处理 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 15:
				case 0: // 请求无返回
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					CommonUtils.showToast(EmpowerMangerActivity.this, getString(R.string.operate_fail));
					break;
				case 9: // token过期
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					CommonUtils.showToast(EmpowerMangerActivity.this,
							getString(R.string.token_relogin));
					// logout comes from BaseActivity. The dialog is already closed before it runs.
					logout();
					break;
				case 14:
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					// A null list leaves the previous adapter and groups in place.
					familyList = (ArrayList<BTFamilyListModel>) msg.obj;
					if (familyList != null) {
						// The order matters: grouping needs the labels, and titles need the
						// numbered groups.
						statusNames = buildStatusNames(familyList);
						groupedData = groupByStatus(statusNames, familyList);
						groupTitles = buildGroupTitles(groupedData);
						adapter = new BtKeyMemberAvatarExpandableAdapter(
								EmpowerMangerActivity.this, groupTitles,
								groupedData);
						empowerListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						// Every group is expanded, so all members are visible without tapping the
						// headers.
						for (int i = 0; i < adapter.getGroupCount(); i++) {
							empowerListView.expandGroup(i);
						}
					}
					break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are paired by the same page name in onResume and onPause.
		MobclickAgent.onPageStart("授权管理页面");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("授权管理页面");
		MobclickAgent.onPause(this);
	}
}
