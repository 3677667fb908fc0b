/*
 * Lists fingerprint or card entries as rows showing a display name, an order number, a validity
 * label and edit controls, and handles renaming and deleting them. Deleting sends a command
 * through the host activity, chosen by Constants.isCardMode, and then clears the list. Renaming
 * calls RequestBuilder.changeLockName on a background thread. On success it updates the model and
 * posts message 120 to the handler, which refreshes the list. The connected flag passed in at
 * construction decides whether delete is allowed.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.ActionConstants;
import com.altalix.smartlock.activity.AloneCardActivity;
import com.altalix.smartlock.activity.AloneFingerprintActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.dialog.InputDialog;
import com.altalix.smartlock.models.FingerprintlistModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.util2.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.util.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FingerprintListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<FingerprintlistModel> fingerprints;
	private FingerprintlistModel placeholderModel = new FingerprintlistModel();
	private LayoutInflater inflater;
	/**
	 * Set by renameFingerprint to record whether the last server rename reported success.
	 */
	public boolean renamed = false;
	public Gson gson = new Gson();
	FingerprintViewHolder holder = null;
	InputDialog renameDialog;
	public boolean connected; 
	/**
	 * Created without a looper argument, so it runs on the looper of the thread that builds the
	 * adapter. The rename thread posts message 120 here so that notifyDataSetChanged runs on that
	 * thread rather than on the worker.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case  120: //刷新列表
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};
	public RequestBuilder apiClient;
	private String newName;
	/**
	 * A reference to this adapter for use inside the handler's anonymous class, where "this" would
	 * refer to the handler.
	 */
	public FingerprintListAdapter adapter = this;

	public FingerprintListAdapter(Context context,
			ArrayList<FingerprintlistModel> fingerprints,boolean connected) {
		this.context = context;
		this.fingerprints = fingerprints;
		this.connected = connected;
		this.inflater = LayoutInflater.from(context);
		apiClient = new RequestBuilder(context);
	}

	@Override
	public int getCount() {
		return fingerprints.size();
	}

	@Override
	public Object getItem(int position) {
		return fingerprints.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.item_alone_fingerprintlist, null);
			holder = new FingerprintViewHolder();
			holder.deleteLayout = (RelativeLayout) convertView
					.findViewById(R.id.rlDelete);
			holder.numberText = (TextView) convertView.findViewById(R.id.tvFName);
			holder.topLine = (ImageView) convertView.findViewById(R.id.line1);
			holder.bottomLine = (ImageView) convertView.findViewById(R.id.linef);
			holder.nameText = (TextView) convertView.findViewById(R.id.listFingerName);
			holder.renameLayout = (LinearLayout) convertView.findViewById(R.id.renameFingerprint);
			holder.typeText = (TextView) convertView.findViewById(R.id.tvType);
			
			convertView.setTag(holder);
		} else {
			holder = (FingerprintViewHolder) convertView.getTag();
		}
		
		// Any exception in this block, such as a non-numeric timeOut, is caught and ignored so the
		// rest of the row still binds.
		try {
			// A null timeType is written back into the model as "0", so that entry is treated as
			// permanent from then on.
			if (fingerprints.get(position).timeType == null) {
				fingerprints.get(position).timeType = "0";
			}
			if (fingerprints.get(position).timeType.equals("0")) {
				holder.typeText.setText("永久");
				holder.typeText.setTextColor(context.getResources().getColor(
						R.color.green));
			} else {
				// timeOut holds epoch milliseconds as a string. A time in the past shows the
				// expired label; otherwise the row shows the expiry date from
				// TimeUtils.toDateTimeString. A null timeOut leaves the label unchanged.
				if (fingerprints.get(position).timeOut != null) {
					if (System.currentTimeMillis() > Long.valueOf((fingerprints
							.get(position).timeOut))) {
						holder.typeText.setText("已过期");
						holder.typeText.setTextColor(context.getResources().getColor(
								R.color.red));
					} else {
						holder.typeText.setText("到期时间:"
	                 			+ TimeUtils.toDateTimeString(Long.valueOf((fingerprints
	                 					.get(position).timeOut))));
						holder.typeText.setTextColor(context.getResources().getColor(
								R.color.orange));
					}
				}
			}
		} catch (Exception e) {
		}
		
		// Only the last row shows the bottom line; every other row shows the top line instead.
		if (position == fingerprints.size() -1) {
			holder.bottomLine.setVisibility(View.VISIBLE);
			holder.topLine.setVisibility(View.GONE);
		}else {
			holder.topLine.setVisibility(View.VISIBLE);
			holder.bottomLine.setVisibility(View.GONE);
		}

		
		
		
		// 设置名称
		String fingerName = fingerprints.get(position).fingerName;
		String pname = fingerprints.get(position).pname;

		
		String orderNumber = fingerprints.get(position).orderNumber;
		// The server-side name pname wins when set. With pname null or empty and orderNumber "3",
		// the row shows "3" as its name and the same number again in numberText.
		String orderName = (pname==null||"".equals(pname))?orderNumber:pname;
		holder.nameText.setText(orderName);
		LogUtils.i("orderName="+orderName);
		holder.numberText.setText("编号:"+orderNumber);
     	
     	// editTag 1 shows the delete area and -1 hides it; other values keep the recycled row's
     	// visibility.
     	if (fingerprints.get(position).editTag == 1) {
			holder.deleteLayout.setVisibility(View.VISIBLE);
		} else if (fingerprints.get(position).editTag == -1) {
			holder.deleteLayout.setVisibility(View.GONE);
		}
		holder.renameLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("TAG", "list.get(position).orderNumber"+fingerprints.get(position).orderNumber);
				showRenameDialog(position,fingerprints.get(position).orderNumber);
			}
		});
		holder.deleteLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// connected is fixed at construction, so deletion is possible only if the adapter
				// was built while Bluetooth was connected; otherwise a toast asks the user to
				// connect first.
				if (connected) {
					showDeleteDialog(position);
				}else {
					ToastUtils.showToast("请先连接蓝牙~");
				}
				
			}
		});
		return convertView;
	}


	private void showDeleteDialog(final int position) {
		final ConfirmDialog confirmDialog = new ConfirmDialog(context);
		confirmDialog.setTexts(
				context.getString(R.string.dialog_deletefinger_title), context.getString(R.string.cancel),
				context.getString(R.string.delete));
		// The texts are passed as title, cancel and delete, so the right button deletes and the
		// left button only dismisses.
		confirmDialog.setRightClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host context must be an AloneCardActivity in card mode and an
				// AloneFingerprintActivity otherwise, or the cast fails.
				if (Constants.isCardMode) {
					((AloneCardActivity)context).sendDeleteCommand(fingerprints.get(position).orderNumber,fingerprints.get(position).uid);
				} else {
					((AloneFingerprintActivity)context).sendDeleteCommand(fingerprints.get(position).orderNumber,fingerprints.get(position).uid);
				}
				// 赋值，删除列表数据后，删除原来数据
				ActionConstants.deletedDplid = fingerprints.get(position).dplid;
				// This clears the list passed to the constructor, not a copy, and
				// notifyDataSetChanged then redraws it with no rows. The dplid saved just above is
				// what remains of the deleted entry.
				fingerprints.clear();
				notifyDataSetChanged();
				confirmDialog.dismiss();
			}
		});
		confirmDialog.setLeftClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
	}


	@Override
	public void notifyDataSetChanged() {
		LogUtils.i("notifyDataSetChanged");
		super.notifyDataSetChanged();
	}
	
	private void showRenameDialog(final int position,final String orderNumber) {
		renameDialog = new InputDialog(context);
		renameDialog.show(context.getString(R.string.rename),
				context.getString(R.string.save), context.getString(R.string.cancel));
		// The right button (cancel) only dismisses. The left button (save) checks the network
		// first, then rejects empty input with a toast, and otherwise starts the rename; the
		// dialog stays open until a rename succeeds.
		renameDialog.setRightClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				renameDialog.dismiss();
			}
		});
		renameDialog.setLeftClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					CommonUtils.showToast(context,
							context.getString(R.string.check_network));
					return;
				}
				newName = renameDialog.getInputText();
				if (!TextUtils.isEmpty(newName)) {
					renameFingerprint(position, newName,orderNumber);
				} else {
					CommonUtils.showToast(context,
							context.getString(R.string.input_null));
				}
			}
		});

	}
	
	/**
	 * 修改指纹名称
	 * 
	 * @param position
	 * @param newName
	 */
	private void renameFingerprint(final int position, final String newName,final String orderNumber) {
		// Runs off the UI thread because changeLockName returns the server response directly as a
		// string; an empty response does nothing.
		new Thread() {
			public void run() {
				String token = PreferenceUtils.getString2(context, Constants.KEY_TOKEN, null);
				String res = apiClient.changeLockName(token, fingerprints.get(position).dplid, newName);
				Log.i(Constants.TAG, "rename------" + res);
				if (!CommonUtils.isEmpty(res)) {
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					SimpleModel result = gson.fromJson(res, type);
					// Only a result_code of 14 counts as success. In that case the new name is
					// stored in pname, which getView prefers over orderNumber, and message 120
					// triggers the refresh.
					if (result.data.result_code == 14) {
						renamed = true;
						fingerprints.get(position).pname = newName;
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
	
	
	
	static class FingerprintViewHolder {
		 RelativeLayout deleteLayout;
		 TextView numberText;
		 TextView nameText;
		 TextView typeText;
		 ImageView bottomLine;
		 ImageView topLine;
		 LinearLayout renameLayout;
	}
}
