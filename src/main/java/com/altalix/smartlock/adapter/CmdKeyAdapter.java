/*
 * Lists lock keys, showing each key's name or number, a masked password, and whether it is
 * unlimited, still valid or past its timeout. Tapping a key opens a rename dialog. After network
 * and input checks, its save action sends the new name from a background thread; on result code 14
 * it updates the model and posts message 120 to the handler, which refreshes the list. The delete
 * control only works while connected is true: it hands the position to AloneCmdKeyActivity,
 * records the key's dplid and empties the list.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.ActionConstants;
import com.altalix.smartlock.activity.AloneCmdKeyActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.InputDialog;
import com.altalix.smartlock.models.CmdKeyListModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.TimeFormatUtils;
import com.altalix.smartlock.util2.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CmdKeyAdapter extends BaseAdapter {
	private ArrayList<CmdKeyListModel> cmdKeyList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * renamed records the outcome of the last rename that got a response; connected comes from the
	 * constructor and gates the delete dialog.
	 */
	public boolean renamed = false, connected;
	public Gson gson = new Gson();

	public CmdKeyAdapter(Context mContext,
			ArrayList<CmdKeyListModel> cmdKeyList, boolean connected) {
		this.context = mContext;
		this.cmdKeyList = cmdKeyList;
		this.connected = connected;
		inflater = LayoutInflater.from(mContext);
		// api is declared further down but assigned here, before any rename can run.
		api = new RequestBuilder(mContext);
	}

	@Override
	public int getCount() {
		return cmdKeyList.size();
	}

	@Override
	public Object getItem(int position) {
		return cmdKeyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	ViewHolder holder = null;

	static class ViewHolder {
		LinearLayout keyLayout;
		LinearLayout keyDetailLayout;
		RelativeLayout deleteLayout;
		ImageView deleteIcon;
		TextView nameText;
		TextView numberText, pwdText;
		TextView pwdTypeText, pwdStateText;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// It also inflates when a recycled view has no tag, so the else branch only casts a tag
		// that this method set.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.item_alone_cmdkeylist, null);
			holder = new ViewHolder();
			holder.keyDetailLayout = (LinearLayout) convertView
					.findViewById(R.id.llKeyDetail);
			holder.deleteLayout = (RelativeLayout) convertView
					.findViewById(R.id.rlDelete);
			holder.deleteIcon = (ImageView) convertView
					.findViewById(R.id.ivDelIcon);
			holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
			holder.numberText = (TextView) convertView
					.findViewById(R.id.tvNumber);
			holder.pwdText = (TextView) convertView.findViewById(R.id.tvPwd);
			holder.pwdStateText = (TextView) convertView
					.findViewById(R.id.tvPwdState);
			holder.pwdTypeText = (TextView) convertView
					.findViewById(R.id.tvPwdType);
			holder.keyLayout = (LinearLayout) convertView
					.findViewById(R.id.llkey);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String pwd = null;
		// The stored pwd is used first, falling back to standalonePwd when pwd is null or empty. A
		// non-empty result is masked to its first character, three stars and its last two
		// characters, so "123456" becomes "1***56"; masking needs at least two characters.
		if (cmdKeyList.size() != 0) {
			pwd = "111111";
			try {
				pwd = cmdKeyList.get(position).pwd;

			} catch (Exception e) {
			}
			String standalonePwd = cmdKeyList.get(position).standalonePwd;
			if (pwd == null || "".equals(pwd)) {
				pwd = standalonePwd;
			}
			if (!CommonUtils.isEmpty(pwd)) {
				pwd = pwd.substring(0, 1)
						+ "***"
						+ pwd.substring(pwd.length() - 2,
								pwd.length());
			}
		}

		String name = cmdKeyList.get(position).pname;
		String number = cmdKeyList.get(position).orderNumber;
		String title = "";
		// The title is pname when it is non-empty, and otherwise the order number.
		if (name != null && !"".equals(name))
			title = name;
		else
			title = number;
		holder.pwdText.setText(pwd);
		holder.nameText.setText(title);
		holder.numberText.setText("编号:" + number);
		holder.pwdTypeText.setVisibility(View.VISIBLE);
		// timeType "0" shows the pwdtype0 label in green and the effective state. Otherwise
		// timeOut must parse as a long: it is formatted as the expiry and compared with
		// System.currentTimeMillis(). Once that time has passed, the row shows not effective in
		// red and hides the expiry line.
		if (cmdKeyList.get(position).timeType.equals("0")) {
			holder.pwdTypeText.setText(R.string.pwdtype0);
			holder.pwdTypeText.setTextColor(context.getResources().getColor(
					R.color.green));
			holder.pwdStateText.setText(R.string.effective);
			holder.pwdStateText.setTextColor(context.getResources().getColor(
					R.color.assist_text));
		} else {
			holder.pwdTypeText.setText("到期时间:"
					+ TimeFormatUtils.format(
							Long.valueOf(cmdKeyList.get(position).timeOut),
							"yyyy-MM-dd HH:mm:ss"));
			holder.pwdTypeText.setTextColor(context.getResources().getColor(
					R.color.adorn_orange));
			if (System.currentTimeMillis() > Long.valueOf(cmdKeyList
					.get(position).timeOut)) {
				holder.pwdStateText.setText(R.string.no_effective);
				holder.pwdStateText.setTextColor(context.getResources()
						.getColor(R.color.red));
				holder.pwdTypeText.setVisibility(View.GONE);
			} else {
				holder.pwdStateText.setText(R.string.effective);
				holder.pwdStateText.setTextColor(context.getResources()
						.getColor(R.color.assist_text));
			}
		}
		// editTag 1 shows the red delete control and -1 hides it; any other value keeps what the
		// recycled row showed.
		if (cmdKeyList.get(position).editTag == 1) {
			holder.deleteLayout.setVisibility(View.VISIBLE);
			holder.deleteIcon.setImageResource(R.drawable.delete_red);
		} else if (cmdKeyList.get(position).editTag == -1) {
			holder.deleteLayout.setVisibility(View.GONE);
		}
		// Both listeners capture position, so they are replaced on every bind to point at the row
		// now shown.
		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connected) {
					showDeleteDialog(position);

				} else {
					ToastUtils.showToast("请先连接蓝牙~");
				}
			}
		});

		holder.keyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("TAG", "list.get(position).orderNumber"
						+ cmdKeyList.get(position).orderNumber);
				showRenameDialog(position, cmdKeyList.get(position).orderNumber);
			}
		});

		return convertView;
	}

	/**
	 * Holds the latest rename dialog; each showRenameDialog call replaces it, and a successful
	 * rename dismisses whichever dialog is here when the response arrives.
	 */
	InputDialog renameDialog;
	private String newName;

	private void showRenameDialog(final int position, final String orderNumber) {
		renameDialog = new InputDialog(context);
		renameDialog.show(context.getString(R.string.rename),
				context.getString(R.string.save),
				context.getString(R.string.cancel));
		renameDialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renameDialog.dismiss();
			}
		});
		// The save action checks the network first and then rejects empty input with a toast; in
		// both cases the dialog stays open, and only a successful rename in renameCmdKey dismisses
		// it.
		renameDialog.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					CommonUtils.showToast(
							context,
							context.getString(R.string.check_network));
				} else {
					newName = renameDialog.getInputText();
					if (!TextUtils.isEmpty(newName)) {
						renameCmdKey(position, newName, orderNumber);
					} else {
						CommonUtils.showToast(
								context,
								context.getString(R.string.input_null));
					}
				}
			}
		});

	}

	public RequestBuilder api;

	private void showDeleteDialog(final int position) {
		final ConfirmDialog confirmDialog = new ConfirmDialog(context);
		confirmDialog.setTexts(context.getString(R.string.delete_tip),
				context.getString(R.string.confirm),
				context.getString(R.string.cancel));
		confirmDialog.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AloneCmdKeyActivity) context).deleteKey(position);
				// The context must be an AloneCmdKeyActivity for the deleteKey call above. dplid
				// has to be read before clear(), which empties the shared list, so after
				// notifyDataSetChanged the view shows no rows.
				ActionConstants.deletedDplid = cmdKeyList.get(position).dplid;
				cmdKeyList.clear();
				notifyDataSetChanged();
				confirmDialog.dismiss();
			}
		});
		confirmDialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}

		});
	}

	/**
	 * 重命名 钥匙。
	 * 
	 * @param position
	 * @param name
	 * @param orderNumber
	 */
	private void renameCmdKey(final int position, final String name,
			String orderNumber) {
		// The request runs on a new thread with the token read from preferences. An empty response
		// does nothing and leaves renamed as it was. result_code 14 counts as success: it updates
		// the model's pname and sends message 120 so the handler refreshes the list. Any other
		// code sets renamed to false.
		new Thread() {
			@Override
			public void run() {
				String encryptData = api.changeLockName(PreferenceUtils
						.getString2(context, Constants.KEY_TOKEN, null),
						cmdKeyList.get(position).dplid, name);
				Log.i(Constants.TAG, "renameCmdKey------" + encryptData);
				if (!CommonUtils.isEmpty(encryptData)) {
					// getRawType yields SimpleModel's class, so gson parses into a plain
					// SimpleModel.
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel model = gson.fromJson(encryptData, type);
					if (model.data.result_code == 14) {
						renamed = true;
						cmdKeyList.get(position).pname = name;
						handler.sendEmptyMessage(120);
						renameDialog.dismiss();
						ToastUtils.showToast("修改成功");
					} else {
						renamed = false;
						ToastUtils.showToast("修改失败");
					}
				}
			}
		}.start();
	}

	/**
	 * Self-reference for use inside the handler, where this would mean the Handler.
	 */
	public CmdKeyAdapter adapter = this;
	/**
	 * Built without a looper argument, so it delivers on the thread that constructed the adapter.
	 * It handles only message 120, refreshing the list there after a background rename.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 120:
				adapter.notifyDataSetChanged();
				break;

			}
		}

	};
}
