/*
 * Renders lock history entries as rows showing a time, an icon and, for unlock events, who or what
 * opened the lock. getView picks the icon and labels from wtype and then from eqaction. Any phone
 * number is masked with StringUtils.mask before it is shown in parentheses.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.LockHisListModel;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.StringUtils;

import java.util.ArrayList;

public class LockHistoryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<LockHisListModel> lockHistories;
	private LayoutInflater inflater;
	LockHistoryViewHolder holder = null;

	public LockHistoryAdapter(Context context,
			ArrayList<LockHisListModel> lockHistories) {
		this.context = context;
		this.lockHistories = lockHistories;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return lockHistories.size();
	}

	@Override
	public Object getItem(int position) {
		return lockHistories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_lockhis_child, null);
			holder = new LockHistoryViewHolder();
			holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
			holder.lockIcon = (ImageView) convertView.findViewById(R.id.ivLock);
			holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.llDetail);
			holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
			holder.codeText = (TextView) convertView.findViewById(R.id.tvCode);
			holder.typeText = (TextView) convertView.findViewById(R.id.tvType);
			holder.divider = convertView.findViewById(R.id.linef);
			
				
			convertView.setTag(holder);
		}else{
			holder = (LockHistoryViewHolder) convertView.getTag();
		}
		
		LockHisListModel model = lockHistories.get(position);
		holder.timeText.setText(model.datehour);
		// codeText is cleared on every bind so a recycled row never keeps the phone number of an
		// earlier entry; it is filled again only when phone is non-empty.
		holder.codeText.setText("");
		// wtype 0 is an unlock and shows the detail area, while wtype 1 is a lock and hides it.
		// Any other value leaves the icon and detail area as the recycled row had them.
		if (model.wtype == 0) {// 0-开锁
			holder.detailLayout.setVisibility(View.VISIBLE);
			// eqaction 1 always shows uname as the name, while 0, 5 and 4 show ename and fall back
			// to a fixed label when ename is null or empty. Any other eqaction only makes the
			// detail area visible, so the icon, name and type keep what the recycled row showed.
			if (model.eqaction == 1) {
				holder.lockIcon.setImageResource(R.drawable.his_bt_openlock);
				holder.nameText.setVisibility(View.VISIBLE);
				holder.typeText.setVisibility(View.VISIBLE);
				holder.nameText.setText(model.uname);
				holder.typeText.setText(context
						.getString(R.string.eqaction1));
				// The phone, when present, is masked with "*", wrapped in parentheses and colored
				// assist_text, the same way for every unlock kind.
				if (!CommonUtils.isEmpty(model.phone)) {
					holder.codeText.setText("(" + StringUtils.mask(model.phone, "*") + ")");
					holder.codeText.setTextColor(context.getResources()
							.getColor(R.color.assist_text));
				}

			} else if (model.eqaction == 0) {
				holder.lockIcon.setImageResource(R.drawable.his_open_lock);
				holder.nameText.setVisibility(View.VISIBLE);
				holder.typeText.setVisibility(View.VISIBLE);
				if (model.ename != null && !model.ename.equals("")) {
					holder.nameText.setText(model.ename);
				} else {
					holder.nameText.setText(context
							.getString(R.string.eqaction0_name));
				}
				holder.typeText.setText(context
						.getString(R.string.eqaction0));
				if (!CommonUtils.isEmpty(model.phone)) {
					holder.codeText.setText("(" + StringUtils.mask(model.phone, "*") + ")");
					holder.codeText.setTextColor(context.getResources()
							.getColor(R.color.assist_text));
				}

			} else if (model.eqaction == 5) { // 指纹
				holder.lockIcon.setImageResource(R.drawable.his_finger_openlock);
				holder.nameText.setVisibility(View.VISIBLE);
				holder.typeText.setVisibility(View.VISIBLE);
				if (model.ename!=null && !model.ename.equals("")) {
					holder.nameText.setText(model.ename);
				} else {
					holder.nameText.setText(context
							.getString(R.string.fingerprint));
				}
				holder.typeText.setText(context
						.getString(R.string.eqaction5));
				
				if (!CommonUtils.isEmpty(model.phone)) {
					holder.codeText.setText("(" + StringUtils.mask(model.phone, "*") + ")");
					holder.codeText.setTextColor(context.getResources()
							.getColor(R.color.assist_text));
				}
			} else if (model.eqaction == 4) { // 卡
				holder.lockIcon.setImageResource(R.drawable.his_ic_openlock);
				holder.nameText.setVisibility(View.VISIBLE);
				holder.typeText.setVisibility(View.VISIBLE);
				if (model.ename!=null && !model.ename.equals("")) {
					holder.nameText.setText(model.ename);
				} else {
					// For card unlocks, the fallback name is a hard-coded literal rather than a
					// string resource, unlike the other branches.
					holder.nameText.setText("刷卡");
				}
				holder.typeText.setText(context
						.getString(R.string.eqaction4));
				
				if (!CommonUtils.isEmpty(model.phone)) {
					holder.codeText.setText("(" + StringUtils.mask(model.phone, "*") + ")");
					holder.codeText.setTextColor(context.getResources()
							.getColor(R.color.assist_text));
				}
			}

		} else if (model.wtype == 1) { // 关锁
			// Lock events hide the whole detail area, so the name, type and phone views are left
			// untouched and not shown.
			holder.lockIcon.setImageResource(R.drawable.his_close_lock);
			holder.detailLayout.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	static class LockHistoryViewHolder {
		 TextView timeText;
		 ImageView lockIcon;
		 LinearLayout detailLayout;
		 TextView nameText;
		 TextView typeText;
		 TextView codeText;
		 View divider;
	}
	
}
