/*
 * Adapts the same group-title list and position-keyed member map to an ExpandableListView. The
 * difference is that each member shows a local lock icon instead of a downloaded avatar. The icon
 * and the status label both come from the member's register and status values. Group and child
 * views are recycled through holders stored in the view tag. Each child bind also resets the
 * divider, the name and the masked phone.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.BTFamilyListModel;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.view.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

public class BtKeyMemberExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Looked up by boxed group position with no null check, so each index in groups needs a
     * matching key here.
     */
    private Map<Integer, ArrayList<BTFamilyListModel>> children;
    private ArrayList<String> groups;

    public BtKeyMemberExpandableAdapter(Context context, ArrayList<String> groups, Map<Integer, ArrayList<BTFamilyListModel>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexes first into the map by group position and then into that group's list.
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unique only inside one group, because the group position is not part of the id.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BtKeyMemberViewHolder holder = null;
        // New rows are inflated from item_btkey_child and their views cached in a holder set as
        // the tag. Recycled rows read that holder back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_btkey_child, null);
            holder = new BtKeyMemberViewHolder();
            holder.ivHead = (CircleImageView) convertView.findViewById(R.id.ivHead);
            holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
            holder.mline = convertView.findViewById(R.id.mline);
            holder.fline = convertView.findViewById(R.id.fline);
            convertView.setTag(holder);
        } else {
            holder = (BtKeyMemberViewHolder) convertView.getTag();
        }
        // Only the final child of the group switches to fline. For a group of 4, index 3 shows
        // fline and indices 0 to 2 show mline. Setting both views each time clears whatever the
        // recycled row had.
        if (childPosition == children.get(groupPosition).size() - 1) {
            holder.fline.setVisibility(View.VISIBLE);
            holder.mline.setVisibility(View.GONE);
        } else {
            holder.fline.setVisibility(View.GONE);
            holder.mline.setVisibility(View.VISIBLE);
        }
        BTFamilyListModel item = children.get(groupPosition).get(childPosition);
        // The phone goes through StringUtils.mask with "*", so the raw number is never set on the
        // view.
        holder.tvPhone.setText(StringUtils.mask(item.phone, "*"));
        // Falls back to uname when the nickname is empty by CommonUtils.isEmpty.
        if (!CommonUtils.isEmpty(item.unickname)) {
            holder.tvName.setText(item.unickname);
        } else {
            holder.tvName.setText(item.uname);
        }
        // An unregistered member gets the gray lock and the orange not-registered label, and its
        // status is not checked.
        if (item.register == Constants.REGISTER_NO) {
            holder.tvState.setText(R.string.not_register);
            holder.tvState.setTextColor(context.getResources().getColor(R.color.adorn_orange));
            holder.ivHead.setImageResource(R.drawable.head_lock_gray);
        } else if (item.register == Constants.REGISTER_YES) {
            // BTKEY_STATUS_0 is the only status that gets the green lock icon. Every other matched
            // status below uses the gray one.
            if (item.status == Constants.BTKEY_STATUS_0) {
                holder.ivHead.setImageResource(R.drawable.head_lock_green);
                holder.tvState.setText(R.string.btkey_statu0);
                holder.tvState.setTextColor(context.getResources().getColor(R.color.assist_text));
            } else if (item.status == Constants.BTKEY_STATUS_3) {
                holder.ivHead.setImageResource(R.drawable.head_lock_gray);
                holder.tvState.setText(R.string.btkey_statu3);
                holder.tvState.setTextColor(context.getResources().getColor(R.color.green));
            } else if (item.status == Constants.BTKEY_STATUS_1) {
                holder.ivHead.setImageResource(R.drawable.head_lock_gray);
                holder.tvState.setText(R.string.btkey_statu1);
                holder.tvState.setTextColor(context.getResources().getColor(R.color.adorn_orange));
            } else if (item.status == Constants.BTKEY_STATUS_4) {
                holder.ivHead.setImageResource(R.drawable.head_lock_gray);
                holder.tvState.setText(R.string.btkey_statu4);
                holder.tvState.setTextColor(context.getResources().getColor(R.color.adorn_orange));
            } else if (item.status == Constants.STATUS_FROZEN || item.status == Constants.BTKEY_STATUS_5_ALT) {
                holder.ivHead.setImageResource(R.drawable.head_lock_gray);
                holder.tvState.setText(R.string.btkey_statu5);
                holder.tvState.setTextColor(context.getResources().getColor(R.color.green));
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The size of the list stored under this group position.
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The header count comes from groups alone, so the map needs an entry for every one of
        // these indices.
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        BtKeyGroupViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_btkey_group, null);
            holder = new BtKeyGroupViewHolder();
            holder.tvBtKeyState = (TextView) convertView.findViewById(R.id.tvBtKeyState);
            convertView.setTag(holder);
        } else {
            holder = (BtKeyGroupViewHolder) convertView.getTag();
        }
        // The header shows the group string as given.
        holder.tvBtKeyState.setText(groups.get(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the views of one member row. mline and fline are the alternative dividers chosen by
     * position.
     */
    private class BtKeyMemberViewHolder {
        CircleImageView ivHead;
        TextView tvState;
        TextView tvName;
        TextView tvPhone;
        View mline;
        View fline;
    }

    private class BtKeyGroupViewHolder {
        TextView tvBtKeyState;
    }
}
