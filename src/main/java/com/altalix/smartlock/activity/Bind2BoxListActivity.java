/*
 * Lists the boxes returned by the server for the stored token and lets the user pick one to bind.
 * onCreate reads the token, binds the views, checks the network and starts a worker thread that
 * fetches the device list and keeps only type-1 entries. The thread reports through a main-thread
 * Handler keyed by server result code, which shows either the list or the empty layout, a failure
 * toast, or logs out on code 9. Tapping an entry with eonline 0 saves its eid and opens
 * MipcaActivityCapture for a result. The add buttons open Bind2BoxTip1Activity.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.BoxListAdapter;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.models.GetDevModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Bind2BoxListActivity extends BaseActivity implements
		View.OnClickListener {
	
	private ImageView backImage;
	private TextView titleText;
	private LinearLayout boxListLayout;
	private LinearLayout noBoxLayout;
	private LinearLayout addBoxLayout;
	private TextView boxCountText;
	private ListView boxListView;
	private Button addBoxButton;
	private BoxListAdapter adapter;
	private String token;
	/**
	 * The worker thread fills this list, and the Handler then assigns it back from the message,
	 * which holds the same reference. Item clicks index into it by position, so it must stay the
	 * list given to the adapter.
	 */
	private ArrayList<GetDevListModel> boxList = new ArrayList<GetDevListModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind2_box_list);
		setCurrentActivity(this);
		// May be null when no token is stored; it is passed unchanged to getDeviceList.
		token = PreferenceUtils.getString2(Bind2BoxListActivity.this,
				Constants.KEY_TOKEN, null);
		initViews();
		resetAdminPwdFlags();
		setListeners();
	}

        
        /**
         * Only guards the load. Without a network it shows a toast and leaves both layouts as
         * inflated; otherwise it starts loading.
         */
        private void resetAdminPwdFlags() {

		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(Bind2BoxListActivity.this,
					getString(R.string.check_network));
		} else {
			loadBoxList();
		}

	}
        
        private void loadBoxList() {
		// Shown on the main thread; each Handler branch (0, 9, 14, 15) dismisses it, so every path
		// below must send one of those codes.
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				// Blocking network call on this worker thread; the result is the raw JSON text, or
				// empty on failure.
				String result = serverApi.getDeviceList("5", token,
						Constants.CLIENT_TYPE);
				Log.i(Constants.TAG, "box Result------" + result);

				if (!CommonUtils.isEmpty(result)) {

					// Stays null if parsing throws, which falls into the code-0 failure path just
					// below.
					GetDevModel model = null;
					try {
						model = gson.fromJson(result,
								(Type) new TypeToken<GetDevModel>() {
								}.getRawType());
					} catch (JsonParseException e) {
						Log.e(Constants.TAG, "box Result parse failed", e);
					}
					if (model == null || model.data == null) {
						handler.sendEmptyMessage(0);
						return;
					}

					int code = model.data.result_code;

					// Only 14 carries data. 15 and unknown codes both end in the failure toast,
					// and 9 forces a relogin.
					if (code == 14) {
						
						ArrayList<GetDevListModel> datas = model.data.elist;
						
						// A null elist still sends code 14 with an empty list, so the screen shows
						// the no-box layout instead of a failure. For example, etypes [1, 2, 1]
						// add two boxes.
						if (datas != null) {
							// only devices of type 1 are boxes
							for (int i = 0; i < datas.size(); i++) {
								if (datas.get(i).etype == 1) {
									GetDevListModel d = new GetDevListModel();
									d = datas.get(i);
									boxList.add(d);
								}
							}
						}
						// The list crosses to the main thread in msg.obj; views may only be
						// touched there.
						Message msg = new Message();
						msg.what = 14;
						msg.obj = boxList;
						handler.sendMessage(msg);

					} else if (code == 15) {
						handler.sendEmptyMessage(15);
					} else if (code == 9) {
						handler.sendEmptyMessage(9);
					} else {
						handler.sendEmptyMessage(0);
					}
					
				} else {
					handler.sendEmptyMessage(0);
				}

			}
		}.start();

	}
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread and may update views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2BoxListActivity.this,
						getString(R.string.operate_fail));
				break;

			
			case 14:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				boxList = (ArrayList<GetDevListModel>) msg.obj;
				
				// Non-empty shows the list and its count; empty swaps in noBoxLayout.
				if (boxList != null) {
					if (boxList.size() > 0) {
						boxListLayout.setVisibility(View.VISIBLE);
						noBoxLayout.setVisibility(View.GONE);
						adapter = new BoxListAdapter(Bind2BoxListActivity.this, boxList);
						boxListView.setAdapter(adapter);
						// For example, three boxes display "(3)".
						boxCountText.setText("(" + boxList.size() + ")");					
					
					} else {
						boxListLayout.setVisibility(View.GONE);
						noBoxLayout.setVisibility(View.VISIBLE);
					}
				}
				
				break;
			case 15:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2BoxListActivity.this,
						getString(R.string.operate_fail));
				break;
			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(Bind2BoxListActivity.this,
						getString(R.string.token_relogin));
				// Code 9 means the token was rejected; the toast asks the user to log in again
				// before logout() runs.
				logout();			
				break;
			}
		}
	};
	
       
        /**
         * Must run before setListeners and before any Handler message, because both use these
         * fields.
         */
        private void initViews() {
		backImage = (ImageView) findViewById(R.id.ivBack);
		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(R.string.box_list);
                boxListLayout = (LinearLayout) findViewById(R.id.llBoxlist);
                noBoxLayout = (LinearLayout) findViewById(R.id.llNoBox);
                addBoxLayout = (LinearLayout) findViewById(R.id.llAddBox);
                boxCountText = (TextView) findViewById(R.id.tvBoxNum);
                boxListView = (ListView) findViewById(R.id.lvBox);
                addBoxButton = (Button) findViewById(R.id.btnNoBoxAdd);
	}

	
       private void setListeners() {
		backImage.setOnClickListener(this);
                addBoxLayout.setOnClickListener(this);
                addBoxButton.setOnClickListener(this);
                
                boxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				                        	// eonline 0 continues to scanning, eonline 1 shows the
				                        	// offline toast, and any other value does nothing. The
				                        	// eid goes both into preferences and into the intent
				                        	// extra, with myPageTag 1 and request code 1.
				                        	if (boxList.get(position).eonline == 0) {
                        		String eid = boxList.get(position).eid;
					PreferenceUtils.putString(Bind2BoxListActivity.this,
						Constants.KEY_EID, eid);
						launchIntent.setClass(Bind2BoxListActivity.this,
						MipcaActivityCapture.class);
                                                launchIntent.putExtra("myPageTag", 1);
						launchIntent.putExtra(Constants.KEY_EID, eid);
						startActivityForResult(launchIntent, 1);
					} else if (boxList.get(position).eonline == 1) {
						CommonUtils.showToast(Bind2BoxListActivity.this, getString(R.string.box_offline));
					}
			}
		});
                
	}


	@Override
	public void onClick(View v) {
		// Both add entries open the same guide screen with the flag set to true.
		switch (v.getId()) {
		
                    case R.id.llAddBox:
                    CommonUtils.openActivity(Bind2BoxTip1Activity.class, true);
                    break;
                    
                    case R.id.btnNoBoxAdd:
                    CommonUtils.openActivity(Bind2BoxTip1Activity.class, true);
                    break;
                    
                case R.id.ivBack:
                        finish();
                        break;
                        
                        default:
                        break;
		}
	}

}
