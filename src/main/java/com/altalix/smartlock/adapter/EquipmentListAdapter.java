/*
 * Backs a list of BoxChildEqModel items, showing each item's ename in a row inflated from
 * item_conlist_detail. Rows are recycled with the view-holder pattern. A new view is inflated only
 * when the list passes no convertView, and its child views are cached in the view's tag.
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
import com.altalix.smartlock.models.BoxChildEqModel;

import java.util.ArrayList;

/**
 * 列表适配器
 */
public class EquipmentListAdapter extends BaseAdapter {

    // 填充数据的list
    private ArrayList<BoxChildEqModel> items;
    // 上下文
    private Context context;
    // 用来导入布局
    private LayoutInflater inflater = null;

    /**
     * Scratch reference that every getView call reassigns; it only means something while a row is
     * being bound.
     */
    EquipmentViewHolder holder = null;

    public EquipmentListAdapter(Context context, ArrayList<BoxChildEqModel> items) {
        this.context = context;
        // The caller's list is kept by reference, so changes the caller makes appear after
        // notifyDataSetChanged.
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // On a row's first use, its child views are looked up once and stored in the tag, so later
        // recycling skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_conlist_detail, null);
            holder = new EquipmentViewHolder();
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llEItem);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivEIcon);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvEName);
            convertView.setTag(holder);
        } else {
            holder = (EquipmentViewHolder) convertView.getTag();
        }
        // Only the name is bound; the icon and itemLayout are cached but keep what the layout
        // defines.
        holder.nameText.setText(items.get(position).ename);
        return convertView;
    }

    static class EquipmentViewHolder {
        LinearLayout itemLayout;
        ImageView icon;
        TextView nameText;
    }


}
