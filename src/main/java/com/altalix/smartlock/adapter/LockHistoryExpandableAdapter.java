/*
 * Shows lock history as an expandable list: each group is a date string, and its children are the
 * LockHisListModel records for that date. Children are found in childMap by the group's index, so
 * childMap needs a list under every index from 0 to groupList.size() - 1. Group headers compare
 * their date with today's date, captured once at construction, to add a tag. Child rows choose
 * their icon, name, type tag and code from the record's wtype and eqaction.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.LockHisListModel;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.DateUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.util2.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * History list adapter
 */
public class LockHistoryExpandableAdapter extends BaseExpandableListAdapter {
    private List<String> groupList;
    private Map<Integer, ArrayList<LockHisListModel>> childMap;
    /**
     * Taken once when the adapter is built, so the day tags come from this value and not from the
     * clock at draw time.
     */
    private String todayDate;
    private Context context;

    public LockHistoryExpandableAdapter(Context context, List<String> groupList, Map<Integer, ArrayList<LockHisListModel>> childMap) {
        this.context = context;
        this.groupList = groupList;
        this.childMap = childMap;
        this.todayDate = TimeUtils.getCurrentDate();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group index is also the map key, e.g. group 2 reads childMap.get(2).
        return childMap.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lockhis_child, null);
            holder = new ChildViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.ivLock);
            holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.llDetail);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            holder.codeText = (TextView) convertView.findViewById(R.id.tvCode);
            holder.typeText = (TextView) convertView.findViewById(R.id.tvType);
            holder.divider = convertView.findViewById(R.id.linef);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // The divider shows only under a group's last child, e.g. with 3 children only child 2
        // shows it. The else branch hides it again on recycled rows.
        if (childPosition == childMap.get(groupPosition).size() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        LockHisListModel model = childMap.get(groupPosition).get(childPosition);
        holder.timeText.setText(model.datehour);
        // wtype 0 records show the detail line with name, type and code; wtype 1 records show only
        // the time and the close icon.
        if (model.wtype == 0) {
            //开锁
            holder.detailLayout.setVisibility(View.VISIBLE);
            // For eqaction 1 the name is the record's uname, and the phone, when present, is
            // masked with StringUtils.mask. An empty phone clears any code text left from a
            // recycled row.
            if (model.eqaction == 1) {
                holder.lockIcon.setImageResource(R.drawable.his_bt_openlock);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.typeText.setVisibility(View.VISIBLE);
                holder.nameText.setText(model.uname);
                holder.typeText.setText("#" + context.getString(R.string.eqaction1) + "#");
                if (!CommonUtils.isEmpty(model.phone)) {
                    holder.codeText.setText("(" + StringUtils.mask(model.phone, "*") + ")");
                    holder.codeText.setTextColor(context.getResources().getColor(R.color.assist_text));
                } else {
                    holder.codeText.setText("");
                }
            } else if (model.eqaction == 0) {
                holder.lockIcon.setImageResource(R.drawable.his_open_lock);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.typeText.setVisibility(View.VISIBLE);
                holder.nameText.setText(context.getString(R.string.eqaction0_name));
                holder.typeText.setText("#" + context.getString(R.string.eqaction0) + "#");
                String eqactionname = model.eqactionname;
                // Cuts the text between the first "(" and the first ")", e.g. "abc(1234)" gives
                // "1234", shown as "(1234)". eqactionname must contain both, with ")" after "(",
                // or substring throws.
                String code = eqactionname.substring(eqactionname.indexOf("(") + 1, eqactionname.indexOf(")"));
                holder.codeText.setText("(" + code + ")");
            } else if (model.eqaction == 5) {
                holder.lockIcon.setImageResource(R.drawable.his_finger_openlock);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.typeText.setVisibility(View.VISIBLE);
                holder.nameText.setText(context.getString(R.string.eqaction5_name));
                holder.typeText.setText("#" + context.getString(R.string.eqaction5) + "#");
                String eqactionname = model.eqactionname;
                // Same parenthesised-code extraction as for eqaction 0.
                String code = eqactionname.substring(eqactionname.indexOf("(") + 1, eqactionname.indexOf(")"));
                holder.codeText.setText("(" + code + ")");
            } else if (model.eqaction == 4) {
                holder.lockIcon.setImageResource(R.drawable.his_ic_openlock);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.typeText.setVisibility(View.VISIBLE);
                holder.nameText.setText(context.getString(R.string.eqaction4_name));
                holder.typeText.setText("#" + context.getString(R.string.eqaction4) + "#");
                String eqactionname = model.eqactionname;
                // Same parenthesised-code extraction as for eqaction 0.
                String code = eqactionname.substring(eqactionname.indexOf("(") + 1, eqactionname.indexOf(")"));
                holder.codeText.setText("(" + code + ")");
            }
        } else if (model.wtype == 1) {
            //关锁
            holder.lockIcon.setImageResource(R.drawable.his_close_lock);
            // Hiding the detail layout removes the name, type and code for lock records.
            holder.detailLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childMap.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_hislist_group, null);
            holder = new GroupViewHolder();
            holder.dateTagText = (TextView) convertView.findViewById(R.id.tvDateTag);
            holder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        holder.dateText.setText(groupList.get(groupPosition));
        // Cleared first because a recycled header may still carry another date's tag.
        holder.dateTagText.setText("");
        // The group's string is compared with DateUtils.getDateBefore(todayDate, n) for n = 0, 1
        // and 2, setting the today, yesterday or yesterday2 tag on a match. Groups matching none
        // keep the empty tag.
        if (DateUtils.getDateBefore(todayDate, 0).equals(groupList.get(groupPosition))) {
            holder.dateTagText.setText(context.getString(R.string.today));
        }
        if (DateUtils.getDateBefore(todayDate, 1).equals(groupList.get(groupPosition))) {
            holder.dateTagText.setText(context.getString(R.string.yesterday));
        }
        if (DateUtils.getDateBefore(todayDate, 2).equals(groupList.get(groupPosition))) {
            holder.dateTagText.setText(context.getString(R.string.yesterday2));
        }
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

    private class GroupViewHolder {
        TextView dateTagText;
        TextView dateText;
    }

    private class ChildViewHolder {
        TextView timeText;
        ImageView lockIcon;
        LinearLayout detailLayout;
        TextView typeText;
        TextView nameText;
        TextView codeText;
        View divider;
    }
}
