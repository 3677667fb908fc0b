/*
 * Shows a flat list of administrators in the member row layout. Each row has the masked phone,
 * uname, a role label chosen from type, and an avatar loaded with Picasso. Rows are recycled
 * through a holder kept in the view tag, and every field is rebound on each call.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.NBAdminDataModel;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NBAdminListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so getCount, getItem and getView reflect in-place changes to the caller's
     * list.
     */
    private ArrayList<NBAdminDataModel> data;

    public NBAdminListAdapter(Context context, ArrayList<NBAdminDataModel> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NBAdminViewHolder holder;
        if (convertView == null) {
            // Reuses the item_btkey_child member layout and its view ids, including both divider
            // views.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_btkey_child, null);
            holder = new NBAdminViewHolder();
            holder.ivHead = (CircleImageView) convertView.findViewById(R.id.ivHead);
            holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
            holder.mline = convertView.findViewById(R.id.mline);
            holder.fline = convertView.findViewById(R.id.fline);
            convertView.setTag(holder);
        } else {
            holder = (NBAdminViewHolder) convertView.getTag();
        }
        NBAdminDataModel item = data.get(position);
        // The phone is masked with "*" by StringUtils.mask before it is shown.
        holder.tvPhone.setText(StringUtils.mask(item.phone, "*"));
        holder.tvName.setText(item.uname);
        // type 0 shows the primary-admin label; any other value shows the sub-admin label.
        if (item.type == 0) {
            holder.tvState.setText("主管理员");
        } else {
            holder.tvState.setText("子管理员");
        }
        if (!CommonUtils.isEmpty(item.headurl)) {
            String headurl = item.headurl;
            // Uses RGB_565 decoding and shows the default head while loading and if the load
            // fails.
            Picasso.with(context).load(headurl).noFade().config(Bitmap.Config.RGB_565).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(holder.ivHead);
        } else {
            // Cancels a load still pending for this recycled view so it cannot later replace the
            // default head.
            Picasso.with(context).cancelRequest(holder.ivHead);
            holder.ivHead.setImageResource(R.drawable.head_default);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position in data.
        return position;
    }

    private class NBAdminViewHolder {
        CircleImageView ivHead;
        TextView tvState;
        TextView tvName;
        TextView tvPhone;
        View mline;
        View fline;
    }
}
