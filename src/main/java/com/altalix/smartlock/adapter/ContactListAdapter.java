/*
 * Binds three parallel lists of contact names, phone numbers and avatar bitmaps into rows of
 * item_contacts, using a ContactViewHolder cached in each view's tag to avoid repeated view
 * lookups. The row count and getItem both come from the phone list, so names and bitmaps must hold
 * at least as many entries, or getView fails with an index error.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Bitmap> bitmaps;
	private ArrayList<String> names;
	private ArrayList<String> phones;
	ContactViewHolder holder = null;
	private Context context;
	public ContactListAdapter(Context context,ArrayList<String> names,
			ArrayList<String> phones,ArrayList<Bitmap> bitmaps) {
		this.context=context;
		this.names  = names;
		this.phones = phones;
		this.bitmaps = bitmaps;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return phones.size();
	}

	@Override
	public Object getItem(int position) {
		return phones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contacts, null);
			holder = new ContactViewHolder();
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llItem);
			holder.headImage = (ImageView) convertView.findViewById(R.id.ivHead);
			holder.phoneText = (TextView) convertView.findViewById(R.id.tvPhone);
			holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}
		
		// The same position indexes all three lists, so they must stay in the same order; for
		// position 2 the row shows bitmaps[2], names[2] and phones[2].
		holder.headImage.setImageBitmap(bitmaps.get(position));
		holder.nameText.setText(names.get(position));
		holder.phoneText.setText(phones.get(position));
		
		return convertView;
	}

	static class ContactViewHolder {
		 LinearLayout itemLayout;
		 TextView phoneText;
		 TextView nameText;
		 ImageView headImage;
	}
}
