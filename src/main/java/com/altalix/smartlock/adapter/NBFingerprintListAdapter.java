/*
 * Lists an NB lock's fingerprints inside NBFingerprintActivity, showing each one's name (or its
 * number when unnamed), its number, and a valid or expired state from a hex expiry field. The
 * rename area opens AddNBFingerNameActivity for that fingerprint. The delete area, or a long press
 * on the rename area, asks for confirmation, then calls RequestBuilder.deletePass on a background
 * thread and removes the row at once. handler receives the thread's result, shows a toast and
 * calls resetAdminPwdFlags on the activity.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AddNBFingerNameActivity;
import com.altalix.smartlock.activity.NBFingerprintActivity;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.NBCmsKeyDataModel;
import com.altalix.smartlock.models.OpenNBLockModel;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DateUtils;
import com.lidroid.xutils.util.LogUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NBFingerprintListAdapter extends BaseAdapter {
    public NBFingerprintListAdapter self;
    //填充数据的list
    private ArrayList<NBCmsKeyDataModel> items;
    //上下文
    private Context context;
    private NBCmsKeyDataModel emptyModel = new NBCmsKeyDataModel();
    //用来导入布局
    private LayoutInflater inflater = null;
    public boolean deleting = false;
    /**
     * One Intent serves every rename click; each click overwrites the same NPID and myPageTag
     * extras.
     */
    public Intent intent = new Intent();
    public com.altalix.smartlock.api.RequestBuilder keyManager;

    FingerprintViewHolder holder = null;

    /**
     * Created on the thread that builds the adapter, normally the UI thread, so the delete
     * thread's result is shown there: 1 means deleted, 0 means failed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    CommonUtils.showToast(context, "删除成功");
                    activityRef.get().resetAdminPwdFlags();
                    break;
                case 0:
                    CommonUtils.showToast(context, context.getString(R.string.operate_fail));
                    activityRef.get().resetAdminPwdFlags();
                    break;
            }
        }

    };

    /**
     * Weak, so the adapter does not hold the activity in memory. The constructor casts context, so
     * context must be an NBFingerprintActivity or the cast throws.
     */
    WeakReference<NBFingerprintActivity> activityRef;

    public NBFingerprintListAdapter(Context context, ArrayList<NBCmsKeyDataModel> items) {
        activityRef = new WeakReference<NBFingerprintActivity>((NBFingerprintActivity) context);
        self = this;
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        keyManager = new com.altalix.smartlock.api.RequestBuilder(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_alone_fingerprintlist, null);
            holder = new FingerprintViewHolder();
            holder.deleteLayout = (RelativeLayout) convertView.findViewById(R.id.rlDelete);
            holder.numberText = (TextView) convertView.findViewById(R.id.tvFName);
            holder.lineTop = (ImageView) convertView.findViewById(R.id.line1);
            holder.lineBottom = (ImageView) convertView.findViewById(R.id.linef);
            holder.fingerNameText = (TextView) convertView.findViewById(R.id.listFingerName);
            holder.renameLayout = (LinearLayout) convertView.findViewById(R.id.renameFingerprint);
            holder.typeText = (TextView) convertView.findViewById(R.id.tvType);
            convertView.setTag(holder);
        } else {
            holder = (FingerprintViewHolder) convertView.getTag();
        }


        // Only the last row shows the bottom line and hides the top one; e.g. with 3 items, rows 0
        // and 1 show the top line and row 2 shows the bottom line.
        if (position == items.size() - 1) {
            holder.lineBottom.setVisibility(View.VISIBLE);
            holder.lineTop.setVisibility(View.GONE);
        } else {
            holder.lineTop.setVisibility(View.VISIBLE);
            holder.lineBottom.setVisibility(View.GONE);
        }

        String orderName = items.get(position).pname;
        String pwd = items.get(position).password;

        // A null or empty pname falls back to the password, so an unnamed fingerprint is labelled
        // by its number.
        if (orderName == null || "".equals(orderName)) {
            orderName = pwd;
        }

        holder.fingerNameText.setText(orderName);
        LogUtils.i("orderName=" + orderName);
        holder.numberText.setText("编号:" + pwd);
        // "00000000" counts as having no end time, so the fingerprint always shows as valid in
        // green.
        if (items.get(position).timeStr.equals("00000000")) {
            holder.typeText.setText("已生效");
            holder.typeText.setTextColor(Color.parseColor("#86e26e"));
        } else {
            // 有效截止时间
            long nextTime = DateUtils.toTimestamp("20" + String.valueOf(Long.parseLong(items.get(position).timeStr, 16)));
            final long currentTimeMillis = System.currentTimeMillis();
            Log.e("TAG", "传入时间：" + nextTime);
            Log.e("TAG", "当前时间：" + currentTimeMillis);
            // Only a time strictly later than now is valid; an equal or earlier time shows as
            // expired in red.
            if (nextTime > currentTimeMillis) {
                holder.typeText.setText("已生效");
                holder.typeText.setTextColor(Color.parseColor("#86e26e"));
            } else {
                holder.typeText.setText("已失效");
                holder.typeText.setTextColor(Color.parseColor("#ef3d39"));
            }
        }


        // Listeners are set on every bind, so the captured position always matches the row being
        // shown.
        holder.renameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intent.setClass(context, AddNBFingerNameActivity.class);
                intent.putExtra("NPID", items.get(position).npid);
                intent.putExtra("myPageTag","modifyCmdKey" );
                context.startActivity(intent);
            }
        });

        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDelete(position, items.get(position).nbid, items.get(position).npid);
            }
        });

        holder.renameLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                confirmDelete(position, items.get(position).nbid, items.get(position).npid);
                return true;
            }
        });

        return convertView;
    }


    /**
     * Unlike the key list, the right button confirms here (texts: title, cancel, delete), and
     * deletePass is called with type 2. The server result only decides which toast appears; a
     * reply counts as success only when it is non-empty JSON with code 200.
     */
    private void confirmDelete(final int position, final String nbid, final String npid) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setTexts(context.getString(R.string.dialog_deletefinger_title), context.getString(R.string.cancel), context.getString(R.string.delete));
        confirmDialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e(Constants.TAG, "----------del fname:" + items.get(position).password);

                new Thread() {
                    @Override
                    public void run() {
                        String idResult = keyManager.deletePass(nbid, npid, 2);
                        Log.i(Constants.TAG, "id result-------" + idResult);
                        boolean deleted = !CommonUtils.isEmpty(idResult)
                                && new Gson().fromJson(idResult, OpenNBLockModel.class).code == 200;
                        handler.sendEmptyMessage(deleted ? 1 : 0);
                    }
                }.start();
                // Removes by the position captured when the row was bound, not by npid, before the
                // server has answered.
                items.remove(position);
                notifyDataSetChanged();
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        LogUtils.i("notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    static class FingerprintViewHolder {
        RelativeLayout deleteLayout;
        TextView fingerNameText;
        TextView numberText;
        //分割线
        ImageView lineTop;
        ImageView lineBottom;
        //点击重新命名按钮
        LinearLayout renameLayout;
        //状态为“已生效”或“已失效”
        TextView typeText;
    }
}
