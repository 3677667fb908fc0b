/*
 * Shows each device in a list row with its name and, depending on its eonline flag, either a row
 * icon or an offline label. getView inflates item_box_list only when no recycled view is
 * available, caches the three child views in a BoxViewHolder stored as the view's tag, and then
 * rebinds the row from the model at the given position.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.GetDevListModel;

import java.util.ArrayList;

public class BoxListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<GetDevListModel> boxes;
	private LayoutInflater inflater;
	/**
	 * Reassigned on every getView call, so it only ever holds the holder of the row currently
	 * being bound.
	 */
	BoxViewHolder holder = null;

	public BoxListAdapter(Context context,
			ArrayList<GetDevListModel> boxes) {
		this.context = context;
		this.boxes = boxes;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return boxes.size();
	}

	@Override
	public Object getItem(int position) {
		return boxes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A null convertView means there is no recycled row, so the layout is inflated and its
		// views are looked up once; otherwise the cached holder is read back from the tag.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.item_box_list, null);
			holder = new BoxViewHolder();
			holder.boxNameText = (TextView) convertView
					.findViewById(R.id.tvBoxName);
			holder.statusText = (TextView) convertView
					.findViewById(R.id.tvBoxStatus);
			holder.rowIcon = (ImageView) convertView
					.findViewById(R.id.ivRow);
			
			convertView.setTag(holder);
		}else{
			holder = (BoxViewHolder) convertView.getTag();
		}
		holder.boxNameText.setText(boxes.get(position).ename);
		// An eonline of 0 shows the icon and hides the status text, and 1 does the reverse; any
		// other value leaves whatever visibility the recycled row already had.
		if (boxes.get(position).eonline == 0) { // 在线
			holder.rowIcon.setVisibility(View.VISIBLE);
			holder.statusText.setVisibility(View.GONE);
		} else if (boxes.get(position).eonline == 1) { // 离线
			holder.rowIcon.setVisibility(View.GONE);
			holder.statusText.setVisibility(View.VISIBLE);
			holder.statusText.setText(context.getString(R.string.offline));
		}

		return convertView;
	}

	static class BoxViewHolder {
		TextView boxNameText;
		TextView statusText;
		ImageView rowIcon;
	}
}
