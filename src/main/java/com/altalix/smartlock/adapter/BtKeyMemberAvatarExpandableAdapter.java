/*
 * Feeds an ExpandableListView with one header row per group title and, under each header, member
 * rows taken from the map entry whose Integer key equals the group position. The group list and
 * the child map are held by reference, so every group index must exist as a key in the map, and
 * the caller changes them in place and then refreshes the list. Child rows are recycled through a
 * holder kept in the view tag. Each bind resets the divider, name, masked phone, the avatar loaded
 * by Picasso, and a registration or key-status label with its color.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

public class BtKeyMemberAvatarExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Keyed by group position. getChild, getChildrenCount and getChildView call get on it with no
     * null check, so a group index that has no entry fails as soon as the list asks for that
     * group.
     */
    private Map<Integer, ArrayList<BTFamilyListModel>> children;
    private ArrayList<String> groups;

    public BtKeyMemberAvatarExpandableAdapter(Context context, ArrayList<String> groups, Map<Integer, ArrayList<BTFamilyListModel>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Autoboxes the group position to look up that group's list, then indexes into it, so both
        // positions must be in range.
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the index inside the group, so ids repeat across groups; child 0 of group 0 and
        // child 0 of group 1 both return 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BtKeyMemberAvatarViewHolder holder = null;
        if (convertView == null) {
            // Built only when there is no recycled view; the holder below keeps the lookups so
            // later binds skip findViewById.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_btkey_child, null);
            holder = new BtKeyMemberAvatarViewHolder();
            holder.ivHead = (CircleImageView) convertView.findViewById(R.id.ivHead);
            holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
            holder.mline = convertView.findViewById(R.id.mline);
            holder.fline = convertView.findViewById(R.id.fline);
            convertView.setTag(holder);
        } else {
            holder = (BtKeyMemberAvatarViewHolder) convertView.getTag();
        }
        // The last child of a group shows fline and hides mline, and every other child does the
        // reverse. With 3 children, index 2 gets fline and indices 0 and 1 get mline. Both
        // branches set both views, so a recycled row does not keep the divider of the row it
        // showed before.
        if (childPosition == children.get(groupPosition).size() - 1) {
            holder.fline.setVisibility(View.VISIBLE);
            holder.mline.setVisibility(View.GONE);
        } else {
            holder.fline.setVisibility(View.GONE);
            holder.mline.setVisibility(View.VISIBLE);
        }
        BTFamilyListModel item = children.get(groupPosition).get(childPosition);
        // The phone is shown only through StringUtils.mask with "*" as the mask character.
        holder.tvPhone.setText(StringUtils.mask(item.phone, "*"));
        // Prefers the nickname and falls back to uname when CommonUtils.isEmpty reports the
        // nickname as empty.
        if (!CommonUtils.isEmpty(item.unickname)) {
            holder.tvName.setText(item.unickname);
        } else {
            holder.tvName.setText(item.uname);
        }
        if (!CommonUtils.isEmpty(item.headurl)) {
            String headurl = item.headurl;
            // Decodes with RGB_565 and uses the default head as both the placeholder and the error
            // image. noFade shows the result without Picasso's fade-in.
            Picasso.with(context).load(headurl).noFade().config(Bitmap.Config.RGB_565).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(holder.ivHead);
        } else {
            // Cancels any load still pending for this reused ImageView first, so a request started
            // for an earlier row cannot finish later and replace the default head.
            Picasso.with(context).cancelRequest(holder.ivHead);
            holder.ivHead.setImageResource(R.drawable.head_default);
        }
        // An unregistered member gets the orange not-registered label whatever its status is. Only
        // REGISTER_YES rows go on to the key-status checks.
        if (item.register == Constants.REGISTER_NO) {
            holder.tvState.setText(R.string.not_register);
            holder.tvState.setTextColor(context.getResources().getColor(R.color.adorn_orange));
        } else if (item.register == Constants.REGISTER_YES) {
            if (item.status == Constants.BTKEY_STATUS_0) {
                holder.tvState.setText(R.string.btkey_statu0);
                holder.tvState.setTextColor(context.getResources().getColor(R.color.assist_text));
            } else if (item.status == Constants.BTKEY_STATUS_3) {
                holder.tvState.setText(R.string.btkey_statu3);
                holder.tvState.setTextColor(context.getResources().getColor(R.color.green));
            } else if (item.status == Constants.BTKEY_STATUS_1) {
                holder.tvState.setText(R.string.btkey_statu1);
                holder.tvState.setTextColor(context.getResources().getColor(R.color.adorn_orange));
            } else if (item.status == Constants.BTKEY_STATUS_4) {
                holder.tvState.setText(R.string.btkey_statu4);
                holder.tvState.setTextColor(context.getResources().getColor(R.color.adorn_orange));
            } else if (item.status == Constants.STATUS_FROZEN || item.status == Constants.BTKEY_STATUS_5_ALT) {
                holder.tvState.setText(R.string.btkey_statu5);
                holder.tvState.setTextColor(context.getResources().getColor(R.color.green));
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same map lookup as getChild, so the count is the size of that group's list.
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        BtKeyAvatarGroupViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_btkey_group, null);
            holder = new BtKeyAvatarGroupViewHolder();
            holder.tvBtKeyState = (TextView) convertView.findViewById(R.id.tvBtKeyState);
            convertView.setTag(holder);
        } else {
            holder = (BtKeyAvatarGroupViewHolder) convertView.getTag();
        }
        // The header text is the group string itself, taken from groups at the same index.
        holder.tvBtKeyState.setText(groups.get(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row reports itself selectable, so child clicks reach the list's listener.
        return true;
    }

    /**
     * Caches the child row's views. mline and fline are the two divider variants that getChildView
     * switches by position.
     */
    private class BtKeyMemberAvatarViewHolder {
        CircleImageView ivHead;
        TextView tvState;
        TextView tvName;
        TextView tvPhone;
        View mline;
        View fline;
    }

    private class BtKeyAvatarGroupViewHolder {
        TextView tvBtKeyState;
    }
}
