/*
 * Shows NB lock opening history with one row per NBLockHisListModel. Each row has the record's
 * timestamp under a fixed "开门时间:" label and an opening method read from one character of the
 * record's parameter string. Rows are recycled through a view holder stored in each view's tag.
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

public class NBLockHistoryAdapter extends BaseAdapter {

    //填充数据的list
    private ArrayList<NBLockHisListModel> items;
    //上下文
    private Context context;
    //用来导入布局
    private LayoutInflater inflater = null;

    /**
     * Scratch reference that every getView call reassigns; it only means something while a row is
     * being bound.
     */
    HistoryViewHolder holder = null;

    public NBLockHistoryAdapter(Context context, ArrayList<NBLockHisListModel> items) {
        this.context = context;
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
        // On a row's first use, its text views are looked up once and stored in the tag for
        // recycling.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_nblock, null);
            holder = new HistoryViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.time);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.typeText = (TextView) convertView.findViewById(R.id.type);
            convertView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) convertView.getTag();
        }
        NBLockHisListModel model = items.get(position);
        holder.typeText.setText("开门时间:");
        holder.timeText.setText(model.timestamp);
        // The character at index 19 picks the method: "1" password, "5" fingerprint, "7" APP, and
        // anything else "其他方式". parameter must be at least 20 characters long or substring throws.
        String s = model.parameter.substring(19, 20);
        Log.e("TAG", "121112" + s);
        switch (s) {
            case "1":
                holder.nameText.setText("密码开门");
                break;
            case "5":
                holder.nameText.setText("指纹开门");
                break;
            case "7":
                holder.nameText.setText("APP开门");
                break;
            default:
                holder.nameText.setText("其他方式");
                break;

        }
        return convertView;
    }

    static class HistoryViewHolder {
        TextView timeText;
        TextView nameText;
        TextView typeText;
    }
}
