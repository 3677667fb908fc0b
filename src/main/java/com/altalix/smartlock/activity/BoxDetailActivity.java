/*
 * Shows one gateway box's details and lets the user refresh, rename or unbind it. initViews reads
 * the box id and user token from preferences, and onCreate then fetches the details if the network
 * is up. Each server call runs on its own background thread, maps the JSON reply's result_code to
 * a message code and posts it to the shared handler. The handler hides the loading dialog and
 * updates views on the main thread. The changed flag and setResult tell the calling screen whether
 * its list must reload.
 */
package com.altalix.smartlock.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.EquipmentListAdapter;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.InputDialog;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.HexUtils;
import com.altalix.smartlock.models.BoxChildEqModel;
import com.altalix.smartlock.models.BoxDataModel;
import com.altalix.smartlock.models.BoxEqModel;
import com.altalix.smartlock.models.BoxModel;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.view.HorizontalListView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/*
 * description：设备详情页
 */
public class BoxDetailActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout titleBar;// 标题栏
	private TextView titleText;
	private ImageView moreButton, backButton,refreshButton;// 返回和更多按钮

	
	private LinearLayout renameLayout;//重命名
	private String userToken = null;
	/**
	 * Replaced by the equipment object from each successful detail reply, so the initial empty
	 * model is only a placeholder until then.
	 */
	private BoxEqModel equipment = new BoxEqModel();
	private BoxDataModel boxData;
	/**
	 * Holds the child locks from the latest detail reply, and may become null if the reply has no
	 * child list.
	 */
	private ArrayList<BoxChildEqModel> childEquipments = new ArrayList<BoxChildEqModel>();
	private EquipmentListAdapter equipmentAdapter;
	private Animation refreshAnimation;//刷新动画
	

	private TextView nameText,numberText,emptyText;
	private String boxId;
	private HorizontalListView lockList;
	/**
	 * Set only by the refresh button, so the "refresh ok" toast and stopping the spin happen for
	 * manual refreshes and not for the first load.
	 */
	private boolean refreshing = false;
	private boolean changed = false;//列表是否需要刷新
	/**
	 * Copied from equipment.eonline on each successful reply. It is 0 until then, so the more menu
	 * opens even before data arrives.
	 */
	private int onlineState;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control_detail);
		setCurrentActivity(this);

		initViews();

		// Without a network the screen stays empty, but the listeners are still attached so
		// refresh can be tried later.
		if (NetworkUtils.isNetworkAvailable(this)) {
			loadingDialog.show();
			loadBoxData();
		} else {
			CommonUtils.showToast(this, getString(R.string.check_network));
		}
		setListeners();

	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		renameLayout.setOnClickListener(this);
	}

	private void initViews() {
		titleBar = (RelativeLayout) findViewById(R.id.rlBar);
		titleBar.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(R.string.control_detail);
		moreButton = (ImageView) findViewById(R.id.ivMore);
		backButton = (ImageView) findViewById(R.id.ivBack);
		moreButton.setVisibility(View.VISIBLE);

		// The box id is stored in preferences by whoever opens this screen. Every request here
		// sends it back to the server.
		boxId = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		userToken = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
		renameLayout = (LinearLayout)findViewById(R.id.llRename);

		nameText =(TextView) findViewById(R.id.tvCName);
		numberText =(TextView) findViewById(R.id.tvCNum);
		lockList =(HorizontalListView) findViewById(R.id.hLvLock);
		refreshButton =(ImageView) findViewById(R.id.ivRefresh);
		emptyText =(TextView) findViewById(R.id.tvNoLock);
		
	}

	private void loadBoxData() {
		requestBoxDetail();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the stored box id so a later screen cannot pick up this box by mistake.
		PreferenceUtils.putString(BoxDetailActivity.this, Constants.KEY_EID, "");
	}

	/**
	 * 查看网关详情
	 */
	private void requestBoxDetail() {
		new Thread() {
			@Override
			public void run() {
				// Blocking network call, which is why it runs off the main thread. Its reply is
				// only handed to the UI through handler messages.
				String boxResult = serverApi.requestBoxInfo("4",
						userToken, boxId, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "boxResult-------" + boxResult);
				if (CommonUtils.isEmpty(boxResult)) {
					handler.sendEmptyMessage(0);
					return;
				}
				// getRawType on a non-generic token is just the BoxModel class, which gson uses to
				// parse the reply.
				Type type = new TypeToken<BoxModel>() {
				}.getRawType();
				BoxModel boxModel = gson.fromJson(boxResult, type);
				// Code 14 means success and passes the data object along, 15 is reported as a
				// failed operation, and 9 forces a re-login.
				int resultCode = boxModel.data.result_code;
				if (resultCode == 14) {
					Message msg = new Message();
					msg.what = 14;
					msg.obj = boxModel.data;
					handler.sendMessage(msg);
				} else if (resultCode == 15) {
					handler.sendEmptyMessage(15);
				} else if (resultCode == 9) {
					// Any result code other than 14, 15 or 9 posts 0.
					handler.sendEmptyMessage(9);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Kept in a field because the rename reply arrives later on the handler, and case 120 shows
	 * this name only then.
	 */
	private String pendingName;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llRename:
			showRenameDialog();
			break;
		case R.id.ivRefresh:
			// Set before the request so that handler case 14 knows to stop the spin and show the
			// refresh toast.
			refreshing =true;
			startRefreshAnimation();
			requestBoxDetail();
			break;
		case R.id.llUnBindPop:
			// The unbind item lives inside the popup, so the popup is closed before the confirm
			// dialog appears.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			showUnbindDialog();
			break;
		case R.id.ivBack:
			if (changed) {
				setResult(RESULT_OK);
			}
			finish();
			break;
		case R.id.ivMore:
			// Values other than 0 and 1 leave the click with no effect.
			if (onlineState == 0) {
				showMorePopup();
			} else if (onlineState == 1) {
				CommonUtils
						.showToast(BoxDetailActivity.this, getString(R.string.lock_offline));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled, so a held key does not finish twice. The result is
		// set the same way as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (changed) {
				setResult(RESULT_OK);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private LinearLayout unbindButton;
	View popupView;
	PopupWindow popupWindow;

	/**
	 * A reply of 14 posts 121, and the handler then returns RESULT_OK and closes the screen, since
	 * the box is no longer bound.
	 */
	private void unbindBox() {
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				
				String result = serverApi.unbindLock(userToken,boxId);
				Log.i(Constants.TAG, "result unbind box------" + result);
				if (CommonUtils.isEmpty(result)) {
					handler.sendEmptyMessage(0);
					return;
				}
				
				Type type = new TypeToken<SimpleModel>() {
				}.getRawType();
				SimpleModel data = gson.fromJson(result, type);
				int resultCode = data.data.result_code;
				if (resultCode == 14) {
					handler.sendEmptyMessage(121);
				} else if (resultCode == 15) {
					handler.sendEmptyMessage(15);
				} else if (resultCode == 9) {
					handler.sendEmptyMessage(9);
				} else {
					handler.sendEmptyMessage(0);
				}

			}
		}.start();
	}

	private ConfirmDialog unbindDialog;

	private void showUnbindDialog() {
		unbindDialog = new ConfirmDialog(BoxDetailActivity.this);
		unbindDialog.setTexts(getString(R.string.unbind_box_dialogcontent),
				getString(R.string.cancel), getString(R.string.confirm));

		// Unbinding happens only from the right-hand confirm button, and only after checking the
		// network.
		unbindDialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				unbindDialog.dismiss();
				if (NetworkUtils.isNetworkAvailable(BoxDetailActivity.this)) {
					unbindBox();
				} else {
					CommonUtils.showToast(BoxDetailActivity.this,
							getString(R.string.check_network));
				}

			}
		});
		unbindDialog.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				unbindDialog.dismiss();
			}
		});
	}

	private void showMorePopup() {
		popupView = LayoutInflater.from(BoxDetailActivity.this).inflate(
				R.layout.layout_pop_boxdetail, null);
		popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// 需要背景才能响应返回按键搜索
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 点击方框外面可以关闭popupWindow
		popupWindow.setOutsideTouchable(true);

		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(moreButton);
		}
		// Closes the popup on a touch outside it and consumes that event; all other touches pass
		// through to the popup's own views.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		unbindButton = (LinearLayout) popupView
				.findViewById(R.id.llUnBindPop);

		// The unbind item uses the activity's onClick, which handles it under the llUnBindPop
		// case.
		unbindButton.setOnClickListener(this);

	}

	private InputDialog renameDialog;

	/**
	 * 重命名dialog
	 */
	private void showRenameDialog() {
		renameDialog = new InputDialog(BoxDetailActivity.this);
		renameDialog.show(getString(R.string.rename),
				getString(R.string.save), getString(R.string.cancel));
		renameDialog.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog stays open on each early return, so the user can fix the name and
				// press save again.
				if (!NetworkUtils.isNetworkAvailable(BoxDetailActivity.this)) {
					CommonUtils.showToast(BoxDetailActivity.this,
							getString(R.string.check_network));
					return;
				}else{
					pendingName =renameDialog.getInputText();
					if (CommonUtils.isEmpty(pendingName)) {
						CommonUtils.showToast(BoxDetailActivity.this,
								getString(R.string.input_null));
						return;
					}
					// The length limit is checked on the hex form from HexUtils.stringToHex. For
					// example, a name whose hex form has 32 characters is rejected, while one with
					// 30 passes.
					String lockName_hex = HexUtils.stringToHex(pendingName);
					Log.e(Constants.TAG, "lockName_hex---------" + lockName_hex
							+ "," + lockName_hex.length());
					if (lockName_hex.length() > 30) {
						CommonUtils.showToast(BoxDetailActivity.this,
								getString(R.string.name_longer));
						return;
					}
					renameDialog.dismiss();
					renameBox(pendingName);
				}
				
			}
		});

		renameDialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				renameDialog.dismiss();
			}

		});

	}

	protected void renameBox(final String name) {
		new Thread() {
			@Override
			public void run() {
				// The name is sent as typed; the hex form is used only for the length check above.
				String renameboxResult = serverApi.requestRename(
						"30", boxId, userToken, name, Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "-----rename box Result--" + renameboxResult);
				if (CommonUtils.isEmpty(renameboxResult)) {
					handler.sendEmptyMessage(0);
					return;
				}
				Type type = new TypeToken<SimpleModel>() {
				}.getRawType();
				SimpleModel data = gson.fromJson(renameboxResult, type);
				int resultCode = data.data.result_code;
				if (resultCode == 14) {
					// On success the handler shows the new name. The local device record is also
					// updated with it, so lists built from deviceDao see the new name.
					handler.sendEmptyMessage(120);
					GetDevListModel deviceb =deviceDao.getDevice(boxId);
					deviceb.ename = name;
					deviceDao.updateDevice(deviceb);
					
				} else if (resultCode == 15) {
					handler.sendEmptyMessage(15);
				} else if (resultCode == 9) {
					handler.sendEmptyMessage(9);
				}

			}
		}.start();
	}

	/**
	 * Created on the main thread with the activity, so every handleMessage call runs there and may
	 * touch views. Background threads talk to the UI only through these codes.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			// 0 covers empty replies and unknown result codes, and 15 is a server-side failure;
			// both show the same failure toast.
			case 0:
			case 15:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(BoxDetailActivity.this,
						getString(R.string.operate_fail));
				break;
			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(BoxDetailActivity.this,
						getString(R.string.token_relogin));
				// Code 9 means the token is no longer accepted, so the user is sent to log in
				// again.
				logout();
				break;
			case 14:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				boxData = (BoxDataModel) msg.obj;
				equipment =boxData.equipment;
				childEquipments =boxData.childeq;
				nameText.setText(equipment.ename);
				numberText.setText(equipment.enumber);
				onlineState =equipment.eonline;
				if (refreshing) {
					refreshing =false;
					stopRefreshAnimation();
					CommonUtils.showToast(BoxDetailActivity.this, getString(R.string.refresh_ok));
				}
				// A null child list leaves the lock list and empty text as they were. An empty
				// list shows the "no lock" text, and otherwise a new adapter is built for each
				// reply.
				if (childEquipments!=null) {
					if (childEquipments.size()==0) {
						lockList.setVisibility(View.GONE);
						emptyText.setVisibility(View.VISIBLE);
						
					}else{
						lockList.setVisibility(View.VISIBLE);
						emptyText.setVisibility(View.GONE);
						equipmentAdapter =new EquipmentListAdapter(
								BoxDetailActivity.this, childEquipments);
						lockList.setAdapter(equipmentAdapter);
					}
				}
				
				break;
			case 120:
				// Marks that the caller's list holds an old name, so the back handling will return
				// RESULT_OK.
				changed =true;
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}				
				nameText.setText(pendingName);
				break;
			case 121:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}				
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}

	};

	private void startRefreshAnimation() {
		// Spins the refresh icon around its own centre, one full turn every 1800 ms, repeating
		// until stopRefreshAnimation is called.
		refreshAnimation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		refreshAnimation.setRepeatCount(Animation.INFINITE);
		refreshAnimation.setDuration(1800);
		refreshButton.startAnimation(refreshAnimation);
		
	}
	
	private void stopRefreshAnimation(){
		// Depends on startRefreshAnimation having run first. Handler case 14 calls this only while
		// refreshing is true, which guarantees that order.
		refreshAnimation.cancel();
	}


}
