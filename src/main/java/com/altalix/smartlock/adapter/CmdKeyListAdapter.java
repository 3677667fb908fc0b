/*
 * Lists password keys as rows showing a masked form of each decrypted password, its type, a
 * colored status label and an optional delete button. getView decrypts the stored pwd with
 * AesUtils, strips Constants.AES_PADDING and masks the result. Tapping delete shows a toast for
 * status 1; otherwise it opens a ConfirmDialog whose confirm button calls deleteKey on the hosting
 * CMDKeyActivity, so the adapter's context must be that activity.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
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
import com.altalix.smartlock.activity.CMDKeyActivity;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.CmdKeyListModel;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;

import java.util.ArrayList;

public class CmdKeyListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CmdKeyListModel> keys;
	private LayoutInflater inflater;
	CmdKeyViewHolder holder = null;

	public CmdKeyListAdapter(Context context,
			ArrayList<CmdKeyListModel> keys) {
		this.context = context;
		this.keys = keys;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return keys.size();
	}

	@Override
	public Object getItem(int position) {
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressWarnings("unused")
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.item_cmdkeylist, null);
			holder = new CmdKeyViewHolder();
			holder.keyDetailLayout = (LinearLayout) convertView
					.findViewById(R.id.llKeyDetail);
			holder.deleteLayout = (RelativeLayout) convertView
					.findViewById(R.id.rlDelete);
			holder.deleteIcon = (ImageView) convertView
					.findViewById(R.id.ivDelIcon);
			holder.pwdText = (TextView) convertView.findViewById(R.id.tvPwd);
			holder.pwdStateText = (TextView) convertView
					.findViewById(R.id.tvPwdState);
			holder.userTypeText = (TextView) convertView
					.findViewById(R.id.tvUserType);
			holder.pwdTypeText = (TextView) convertView
					.findViewById(R.id.tvPwdType);
			convertView.setTag(holder);
		}else{
			holder = (CmdKeyViewHolder) convertView.getTag();
		}
		
		 // 解析密码
		 String dcdpwd = null;
		 // If decryption throws, the stack trace is printed and dcdpwd stays null, so sendPwd
		 // stays null and the row shows no password text.
		 String pwdEncyptStr = keys.get(position).pwd;
		 try { 
			 dcdpwd = AesUtils.decrypt("AES_KEY_16_CHARS",pwdEncyptStr);
		 } catch (Exception e) { 
			 e.printStackTrace();
		 }
		 
		 String sendPwd = null;
		 // After the padding is removed, the value needs at least two characters for the substring
		 // calls. For example, "123456" gives first "1" and last two "56", which produces
		 // "1***56".
		 if (!CommonUtils.isEmpty(dcdpwd)) {
			 sendPwd = dcdpwd.replace(Constants.AES_PADDING, ""); 
			 String last2 = sendPwd.substring(sendPwd.length() - 2, sendPwd.length());
			 String first = sendPwd.substring(0, 1);
			 sendPwd = first+"***"+last2;
		 }
		holder.pwdText.setText(sendPwd);

		// Only pwdtype 0 and 1 set a label; any other value keeps the text from a recycled row.
		if (keys.get(position).pwdtype == 0) {
			holder.pwdTypeText.setText(R.string.pwdtype0);
		} else if (keys.get(position).pwdtype == 1) {
			holder.pwdTypeText.setText(R.string.pwdtype1);
		}

		// Each status from 0 to 3 sets its own label and color; status 1 is also the case that
		// turns the delete icon gray and blocks deletion in the click listener below.
		if (keys.get(position).status == 1) { // 生效中
			holder.pwdStateText.setText(R.string.not_effective);
			holder.pwdStateText.setTextColor(context.getResources().getColor(
					R.color.green));
		} else if (keys.get(position).status == 0) {
			holder.pwdStateText.setText(R.string.effective);
			holder.pwdStateText.setTextColor(context.getResources().getColor(
					R.color.assist_text));
		} else if (keys.get(position).status == 2) {
			holder.pwdStateText.setText(R.string.no_effective);
			holder.pwdStateText.setTextColor(context.getResources().getColor(
					R.color.adorn_orange));
		} else if (keys.get(position).status == 3) { // 失效
			holder.pwdStateText.setText(R.string.fail);
			holder.pwdStateText.setTextColor(context.getResources().getColor(
					R.color.alert_red));
		}

		// editTag 1 reveals the delete area and -1 hides it. The icon is gray for status 1 and red
		// otherwise, which matches the check made when the area is tapped.
		if (keys.get(position).editTag == 1) {
			holder.deleteLayout.setVisibility(View.VISIBLE);
			if (keys.get(position).status == 1) {
				holder.deleteIcon.setImageResource(R.drawable.delete_gray);
			} else {
				holder.deleteIcon.setImageResource(R.drawable.delete_red);
			}
		} else if (keys.get(position).editTag == -1) {
			holder.deleteLayout.setVisibility(View.GONE);
		}
		// A new listener is attached on every bind, so it captures the current position rather
		// than the position of the row the view was recycled from.
		holder.deleteLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (keys.get(position).status == 1) {
					CommonUtils
							.showToast(context,
									context.getString(R.string.effectiving_notoperate));
				} else {
					showDeleteDialog(position);
				}
			}
		});
		return convertView;
	}

	/**
	 * The left button of this dialog is the confirming one: it asks the host activity to delete
	 * the key at position and then dismisses. The right button only dismisses.
	 */
	private void showDeleteDialog(final int position) {
		final ConfirmDialog confirmDialog = new ConfirmDialog(context);
		confirmDialog.setTexts(context.getString(R.string.delete_tip),
				context.getString(R.string.confirm), context.getString(R.string.cancel));
		confirmDialog.setLeftClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				( (CMDKeyActivity)context).deleteKey(position);
				confirmDialog.dismiss();
			}
			
		});
		confirmDialog.setRightClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
	}

	static class CmdKeyViewHolder {
		 LinearLayout keyDetailLayout;
		 RelativeLayout deleteLayout;
		 ImageView deleteIcon;
		 TextView pwdText;
		 TextView pwdStateText;
		 TextView userTypeText;
		 TextView pwdTypeText;
	}
}
