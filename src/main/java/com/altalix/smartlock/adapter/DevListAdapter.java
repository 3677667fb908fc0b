/*
 * Renders one row per device. Each row shows day and open counters, the device name, a "new" badge
 * chosen from per-device flags, and an invitation prompt with an accept button. Each bind attaches
 * click listeners for that row. The open button sets shared flags in Constants and starts an
 * activity through CommonUtils.openActivity. The two accept buttons check the network and then
 * hand the row's eid or qrcode to one of three public NoOpCallback fields that the owning screen
 * assigns. Only the two-argument constructor sets the context, inflater and list that getCount and
 * getView read.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AloneReqDetailScanActivity;
import com.altalix.smartlock.activity.OpenActivity;
import com.altalix.smartlock.callback.NoOpCallback;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;

import java.util.ArrayList;

public class DevListAdapter extends BaseAdapter {
    /**
     * The holder of the row being bound. getView reassigns it on every call before reading it.
     */
    DevListViewHolder holder = null;
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<GetDevListModel> devList;
    /**
     * Assigned from outside. Every click handler checks its callback for null, so an unset
     * callback makes that button do nothing past the network check.
     */
    public NoOpCallback onQrListener;
    public NoOpCallback onRecAdminListener;
    public NoOpCallback onRecListener;

    public DevListAdapter() {
    }

    public DevListAdapter(Context context, ArrayList<GetDevListModel> devList) {
        this.context = context;
        this.devList = devList;
        // Created once from the context and reused for every row that has to be inflated.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return devList.size();
    }

    @Override
    public Object getItem(int position) {
        return devList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position in devList.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // New rows cache all their child views in a holder set as the view tag. Recycled rows read
        // it back instead of searching again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_devlist, null);
            holder = new DevListViewHolder();
            holder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rlItem);
            holder.ivDevIcon = (ImageView) convertView.findViewById(R.id.ivDevIcon);
            holder.tvDevName = (TextView) convertView.findViewById(R.id.tvDevName);
            holder.tvRecHint = (TextView) convertView.findViewById(R.id.tvRecHint);
            holder.tvDevState = (TextView) convertView.findViewById(R.id.tvDevState);
            holder.llStatus = (LinearLayout) convertView.findViewById(R.id.llStatus);
            holder.btnRec = (Button) convertView.findViewById(R.id.btnRec);
            holder.btnRecAdmin = (Button) convertView.findViewById(R.id.btnRecAdmin);
            holder.tvNew = (TextView) convertView.findViewById(R.id.tvNew);
            holder.tvDataCount = (TextView) convertView.findViewById(R.id.data_count);
            holder.btnOpen = (ImageView) convertView.findViewById(R.id.btnOpen);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvOpenCount = (TextView) convertView.findViewById(R.id.openCount);
            convertView.setTag(holder);
        } else {
            holder = (DevListViewHolder) convertView.getTag();
        }

        // Null counts are replaced by "0" so the labels read as zero; for example, a null dayCount
        // gives the day-count text with 0 in it.
        String dayCount = devList.get(position).dayCount;
        String openCount = devList.get(position).openCount;
        if (dayCount == null) {
            dayCount = "0";
        }
        if (openCount == null) {
            openCount = "0";
        }
        holder.tvDataCount.setText("已为您守护" + dayCount + "天");
        holder.tvOpenCount.setText("开关" + openCount + "次");
        // etype 1 shows the open button and hides the hint and the badge. etype 2 decides the
        // badge by role below. Other etype values leave these views as the row had them.
        if (devList.get(position).etype == 1) {
            holder.btnOpen.setVisibility(View.VISIBLE);
            holder.tvDevName.setText(devList.get(position).ename);
            holder.tvRecHint.setVisibility(View.GONE);
            holder.tvNew.setVisibility(View.GONE);
        } else if (devList.get(position).etype == 2) {
            // isadmin is compared by calling equals on it, so it must be non-null for etype 2
            // rows.
            if (devList.get(position).isadmin.equals(Constants.ROLE_ADMIN)) {
                // Non-standalone devices (standalone 0) watch the list, btkey, cmdkey and empower
                // flags. Standalone ones watch cmdkey, empower and finger. In either case a flag
                // equal to 1 shows the badge only when fstatus is also STATUS_UNREAD. For example,
                // standalone 1 with new_finger 1 and an unread fstatus shows it, but the same
                // flags with any other fstatus hide it.
                if (devList.get(position).standalone == 0) {
                    int new_list = devList.get(position).new_list;
                    int new_btkey = devList.get(position).new_btkey;
                    int new_cmdkey = devList.get(position).new_cmdkey;
                    int new_empower = devList.get(position).new_empower;

                    if (new_list == 1 || new_btkey == 1 || new_cmdkey == 1 || new_empower == 1) {
                        if (devList.get(position).fstatus == Constants.STATUS_UNREAD) {
                            holder.tvNew.setVisibility(View.VISIBLE);
                        } else {
                            holder.tvNew.setVisibility(View.GONE);
                        }
                    } else {
                        holder.tvNew.setVisibility(View.GONE);
                    }
                } else {
                    int new_cmdkey = devList.get(position).new_cmdkey;
                    int new_empower = devList.get(position).new_empower;
                    int new_finger = devList.get(position).new_finger;

                    if (new_cmdkey == 1 || new_empower == 1 || new_finger == 1) {
                        if (devList.get(position).fstatus == Constants.STATUS_UNREAD) {
                            holder.tvNew.setVisibility(View.VISIBLE);
                        } else {
                            holder.tvNew.setVisibility(View.GONE);
                        }
                    } else {
                        holder.tvNew.setVisibility(View.GONE);
                    }
                }

            } else if (devList.get(position).isadmin.equals(Constants.ROLE_BTKEY)) {
                // Rows for the btkey role never show the badge.
                holder.tvNew.setVisibility(View.GONE);
            }
        }

        // The name, hint and both accept buttons are reset on every bind. A recycled row therefore
        // starts plain, and only an invitation below changes them.
        holder.tvDevName.setText(devList.get(position).ename);
        holder.tvRecHint.setVisibility(View.GONE);
        holder.btnRec.setVisibility(View.GONE);
        holder.btnRecAdmin.setVisibility(View.GONE);
        // For an invitation, the admin role gets the quoted name plus the com_empower suffix, its
        // hint and the admin accept button. The btkey role gets the com_btkey suffix, its hint and
        // btnRec. The other fstatus branches change nothing, so those rows keep the reset state.
        if (devList.get(position).fstatus == Constants.FSTATUS_INVITED) {
            if (devList.get(position).isadmin.equals(Constants.ROLE_ADMIN)) {
                holder.tvDevName.setText("“" + devList.get(position).ename + "”" + context.getString(R.string.com_empower));
                holder.tvRecHint.setVisibility(View.VISIBLE);
                holder.tvRecHint.setText(R.string.com_empower_hint);
                holder.btnRecAdmin.setVisibility(View.VISIBLE);
            } else if (devList.get(position).isadmin.equals(Constants.ROLE_BTKEY)) {
                holder.tvDevName.setText("“" + devList.get(position).ename + "”" + context.getString(R.string.com_btkey));
                holder.tvRecHint.setVisibility(View.VISIBLE);
                holder.tvRecHint.setText(R.string.com_btkey_hint);
                holder.btnRec.setVisibility(View.VISIBLE);
            }
        } else if (devList.get(position).fstatus == Constants.BTKEY_STATUS_1 ||
                devList.get(position).fstatus == Constants.STATUS_UNREAD ||
                devList.get(position).fstatus == Constants.STATUS_IDLE ||
                devList.get(position).fstatus == Constants.STATUS_OFFLINE) {
            // no changes for these states
        } else if (devList.get(position).fstatus == Constants.STATUS_LOCKED) {
            // no changes for this state
        }
        holder.tvTime.setVisibility(View.VISIBLE);
        // The timeout string is shown as given, and the view is made visible on every bind.
        holder.tvTime.setText(devList.get(position).timeout);
        // New listeners are set on every bind, so each click uses the position of the row
        // currently shown, captured through the final parameter.
        holder.btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shared Constants flags before starting the activity. Constants.isBtMode
                // picks OpenActivity when true and AloneReqDetailScanActivity otherwise.
                Constants.openRequested = true;
                Constants.aloneLockSetting = false;
                if (Constants.isBtMode) {
                    CommonUtils.openActivity(OpenActivity.class, true);
                } else {
                    CommonUtils.openActivity(AloneReqDetailScanActivity.class, true);
                }
            }
        });
        holder.btnRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection the row shows the check_network toast and the
                // callback is not called. With a connection, onProgress receives the row's eid,
                // the value 1 and null.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    if (onRecListener != null) {
                        onRecListener.onProgress(devList.get(position).eid, 1, null);
                    }
                } else {
                    CommonUtils.showToast(context, context.getString(R.string.check_network));
                }
            }
        });

        holder.btnRecAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // The row's eid is saved under KEY_EID before either callback runs, for both
                    // standalone values.
                    PreferenceUtils.putString(context, Constants.KEY_EID, devList.get(position).eid);
                    // standalone 0 calls onRecAdminListener.onComplete. Any other value passes the
                    // row's qrcode to onQrListener.onSuccess.
                    if (devList.get(position).standalone == 0) {
                        if (onRecAdminListener != null) {
                            onRecAdminListener.onComplete();
                        }
                    } else {
                        if (onQrListener != null) {
                            onQrListener.onSuccess(devList.get(position).qrcode);
                        }
                    }
                } else {
                    CommonUtils.showToast(context, context.getString(R.string.check_network));
                }
            }
        });
        return convertView;
    }

    /**
     * Static, so it holds only the row's views and no reference to the adapter.
     */
    static class DevListViewHolder {
        LinearLayout llStatus;
        Button btnRec;
        Button btnRecAdmin;
        RelativeLayout rlItem;
        ImageView ivDevIcon;
        TextView tvDevName;
        TextView tvRecHint;
        TextView tvDevState;
        TextView tvNew;
        TextView tvDataCount;
        ImageView btnOpen;
        TextView tvTime;
        TextView tvOpenCount;
    }
}
