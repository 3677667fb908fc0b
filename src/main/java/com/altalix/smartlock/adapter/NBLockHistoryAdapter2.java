/*
 * Lists lock alarm records from the caller's list, which it reads but does not change. getView
 * reuses row views through ViewHolder. It fills each row with the record's timestamp and an alarm
 * label chosen by one character of the record's parameter string.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.NBLockHisListModel;

import java.util.ArrayList;

public class NBLockHistoryAdapter2 extends BaseAdapter {
    private Context context;
    private ArrayList<NBLockHisListModel> models;
    private LayoutInflater inflater;
    /**
     * Holds the holder of the row bound last. getView reassigns it on every call, so it carries no
     * state from one row to the next.
     */
    ViewHolder holder = null;

    public NBLockHistoryAdapter2(Context ctx, ArrayList<NBLockHisListModel> data) {
        this.context = ctx;
        this.models = data;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return this.models.size();
    }

    @Override
    public Object getItem(int position) {
        return this.models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_nblock, null);
            holder = new ViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.type = (TextView) convertView.findViewById(R.id.type);
            holder.operation = (TextView) convertView.findViewById(R.id.Operation);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Hidden on every bind, new or reused, so rows show only time and type; the name is still
        // set below.
        holder.operation.setVisibility(View.GONE);
        holder.name.setVisibility(View.GONE);
        final NBLockHisListModel model = this.models.get(position);
        // the alarm type is the 8th character of the parameter string
        String substring = model.parameter.substring(7, 8);
        Log.e("TAG", "2312312312313123123="+substring);
        if (substring.equals("1")) {
            holder.type.setText("低电量");
        } else if (substring.equals("2")) {
            holder.type.setText("密码错误次数过多");
        } else if (substring.equals("3")) {
            holder.type.setText("防撬报警");
        } else if (substring.equals("4")) {
            holder.type.setText("劫持报警");
        } else if (substring.equals("5")) {
            holder.type.setText("清除锁信息");
        } else {
            holder.type.setText("");
        }
        holder.time.setText(model.timestamp);
        holder.name.setText(model.username);
        return convertView;
    }

    static class ViewHolder {
        TextView time;
        TextView name;
        TextView operation;
        TextView type;
    }
}
