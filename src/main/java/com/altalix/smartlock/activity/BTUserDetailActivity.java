/*
 * Shows one family member's details from a BTFamilyListModel passed in the launching intent, and
 * lets the user rename or delete that member on the server. onCreate looks up the views, fills
 * them from the model, then wires the clicks. Rename and delete each send their request on a new
 * thread, parse the JSON reply into a SimpleModel and post a message code to handler, which
 * updates the screen on the main thread. Result code 2 goes back to the caller after a successful
 * delete, or on leaving after a successful rename.
 */
package com.altalix.smartlock.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.InputDialog;
import com.altalix.smartlock.models.BTFamilyListModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.HexUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.view.CircleImageView;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;

public class BTUserDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout renameLayout;
	private ImageView backView;
	private TextView titleView, nickView, stateView, phoneView;
	private Button deleteButton;
	private String accessToken, loginUserId, userName, headUrl, phoneNumber,
			newNickname;
	private String familyId, nickname;
	private int registerState;
	private CircleImageView headView;
	/**
	 * Set by the rename worker thread on result 14 and read when leaving, to decide whether to
	 * return result 2.
	 */
	private boolean hasRenamed;

	private InputDialog renameDialog;
	ConfirmDialog deleteDialog;
	/**
	 * Replaced in initData by the model taken from the intent extra.
	 */
	private BTFamilyListModel familyModel = new BTFamilyListModel();
	/**
	 * Created on the main thread, so handleMessage runs there. Worker threads post these codes: 0
	 * and 15 mean failure, 14 means the delete succeeded, 9 means the session was refused, 120
	 * means the rename succeeded. Each case first hides the loadingDialog that the request method
	 * showed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			case 15:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(BTUserDetailActivity.this,
						getString(R.string.operate_fail));
				break;

			case 14:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				setResult(2);
				finish();
				break;

			case 9:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(BTUserDetailActivity.this,
						getString(R.string.token_relogin));
				// Clears the stored login and cached tables, then returns to LoginActivity, as
				// defined in BaseActivity.
				logout();
				break;

			case 120:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// newNickname was stored by the dialog before the request started, so the view
				// shows the value sent to the server.
				nickView.setText(newNickname);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_btuser_detail);
		setCurrentActivity(BTUserDetailActivity.this);
		// initViews must run first, because initData writes into the views it looks up.
		initViews();
		initData();
		bindListeners();
	}

	private void initData() {
		accessToken = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
		loginUserId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
		// The extra must be present, since every following read dereferences familyModel.
		familyModel = (BTFamilyListModel) getIntent().getSerializableExtra(
				Constants.EXTRA_FAMILY_MODEL);
		nickname = familyModel.unickname;
		familyId = familyModel.fid;
		userName = familyModel.uname;
		registerState = familyModel.register;
		headUrl = familyModel.headurl;
		phoneNumber = familyModel.phone;

		// An empty member nickname falls back to the account name.
		if (!CommonUtils.isEmpty(nickname)) {
			nickView.setText(nickname);
		} else {
			nickView.setText(userName);
		}
		phoneView.setText(StringUtils.mask(phoneNumber, "*"));

		// Without a head URL the layout's default image stays. RGB_565 uses two bytes per pixel
		// instead of four.
		if (!CommonUtils.isEmpty(headUrl)) {
			String url = headUrl;
			Picasso.with(BTUserDetailActivity.this).load(url).noFade()
					.config(Bitmap.Config.RGB_565).placeholder(R.drawable.head_default)
					.error(R.drawable.head_default).into(headView);
		}

		// Registered members get a status text and unregistered ones get ot_unregister. Any other
		// register value leaves stateView as laid out.
		if (registerState == Constants.REGISTER_YES) {
			if (familyModel.status == Constants.BTKEY_STATUS_0) {
				stateView.setText(R.string.ot_confirmed);
			} else if (familyModel.status == Constants.STATUS_FROZEN) {
				stateView.setText(R.string.ot_freeze);
			} else if (familyModel.status == Constants.BTKEY_STATUS_1
					|| familyModel.status == Constants.BTKEY_STATUS_1) {
				stateView.setText(R.string.ot_inuse);
			} else if (familyModel.status == Constants.BTKEY_STATUS_1) {
				stateView.setText(R.string.ot_inuse);
			}
		} else if (registerState == Constants.REGISTER_NO) {
			stateView.setText(R.string.ot_unregister);
		}

	}

	private void bindListeners() {
		backView.setOnClickListener(this);
		renameLayout.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.user_detail);
		backView = (ImageView) findViewById(R.id.ivBack);
		nickView = (TextView) findViewById(R.id.tvNick);
		phoneView = (TextView) findViewById(R.id.tvPhone);
		stateView = (TextView) findViewById(R.id.tvState);
		headView = (CircleImageView) findViewById(R.id.cIvHead);
		renameLayout = (LinearLayout) findViewById(R.id.llRename);
		deleteButton = (Button) findViewById(R.id.btnDelete);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.llRename:
			showRenameDialog();
			break;

		case R.id.btnDelete:
			// The network is checked before the confirmation dialog, so no delete request starts
			// while offline.
			if (NetworkUtils.isNetworkAvailable(this)) {
				showDeleteDialog(getString(R.string.dialog_delbtuser_content),
						getString(R.string.delete), getString(R.string.cancel));
			} else {
				CommonUtils.showToast(this, getString(R.string.check_network));
			}

			break;

		case R.id.ivBack:
			// Result 2 tells the caller to refresh only when a rename went through.
			if (hasRenamed) {
				setResult(2);
			}
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of zero makes the first back-key event finish the screen; repeated events
		// from a held key fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (hasRenamed) {
				setResult(2);
			}
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	private void showDeleteDialog(String content, String okText,
			String cancelText) {
		deleteDialog = new ConfirmDialog(this);
		deleteDialog.setTexts(content, okText, cancelText);
		// The left button confirms: the dialog closes before deleteUser shows the loading dialog.
		deleteDialog.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
				deleteUser();
			}
		});
		deleteDialog.setRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});

	}

	private void deleteUser() {
		loadingDialog.show();
		// The request runs off the main thread, and its outcome reaches the UI only through
		// handler messages.
		new Thread() {
			public void run() {

				String delResult = serverApi.deleteMember(
						"10", loginUserId, accessToken,
						familyId, Constants.CLIENT_TYPE);

				Log.i(Constants.TAG, "delResult------"
						+ delResult);

				// An empty response counts as failure (code 0). A non-empty one is parsed and its
				// result_code forwarded; unknown codes also become 0.
				if (!CommonUtils.isEmpty(delResult)) {
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel delModel = gson.fromJson(
							delResult, type);
					int result = delModel.data.result_code;
					if (result == 14) {
						handler.sendEmptyMessage(14);
					} else if (result == 15) {
						handler.sendEmptyMessage(15);
					} else if (result == 9) {
						handler.sendEmptyMessage(9);
					} else {
						handler.sendEmptyMessage(0);
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			};
		}.start();
	}

	private void updateNickname(final String nickname) {
		loadingDialog.show();
		new Thread() {
			public void run() {

				String modResult = serverApi.modifyMemberNick(
						"11", loginUserId, accessToken,
						familyModel.fid, nickname, Constants.CLIENT_TYPE);

				Log.i(Constants.TAG, "delResult------"
						+ modResult);

				if (!CommonUtils.isEmpty(modResult)) {
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel delModel = gson.fromJson(
							modResult, type);
					int result = delModel.data.result_code;
					// Success here maps to 120 rather than 14, so the screen stays open and only
					// the nickname view changes. hasRenamed is set before the message is sent, so
					// the back handling already sees it.
					if (result == 14) {
						hasRenamed = true;
						handler.sendEmptyMessage(120);
					} else if (result == 15) {
						handler.sendEmptyMessage(15);
					} else if (result == 9) {
						handler.sendEmptyMessage(9);
					} else {
						handler.sendEmptyMessage(0);
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			};
		}.start();
	}

	private void showRenameDialog() {
		renameDialog = new InputDialog(this);
		renameDialog.show(getString(R.string.newnick),
				getString(R.string.save), getString(R.string.cancel));
		renameDialog.setRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				renameDialog.dismiss();
			}
		});

		renameDialog.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (NetworkUtils.isNetworkAvailable(BTUserDetailActivity.this)) {

					// Kept in the field so the success case in handler can display it.
					newNickname = renameDialog.getInputText();

					if (!TextUtils.isEmpty(newNickname)) {
						// the nickname is limited by the length of its hex form
						String str = HexUtils.stringToHex(newNickname);
						Log.e(Constants.TAG, "name_hex---------" + str + ","
								+ str.length());
						// A name whose HexUtils hex form is longer than 30 characters is refused,
						// and the dialog stays open for another try.
						if (str.length() > 30) {
							CommonUtils.showToast(
									BTUserDetailActivity.this,
									getString(R.string.name_longer));
						} else {
							renameDialog.dismiss();
							updateNickname(newNickname);
						}
					} else {
						CommonUtils.showToast(BTUserDetailActivity.this,
								getString(R.string.input_null));
					}
				} else {
					CommonUtils.showToast(BTUserDetailActivity.this,
							getString(R.string.check_network));
				}
			}
		});

	}

}
