/*
 * Lists an NB lock's password keys inside NBCmdKeyActivity, masking the middle of each password
 * and working out a valid or expired state from a hex expiry field. Tapping a row opens
 * NBCmdKeyDetailActivity for that key. A long press asks for confirmation, then deletes the key
 * with RequestBuilder.deletePass on a background thread and removes it from the list at once. The
 * thread reports through handler, which shows a toast and calls resetAdminPwdFlags on the
 * activity. Binding a row also adds its password to the shared comma-separated
 * Constants.cmdKeyList.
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
import com.altalix.smartlock.activity.NBCmdKeyActivity;
import com.altalix.smartlock.activity.NBCmdKeyDetailActivity;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.NBCmsKeyDataModel;
import com.altalix.smartlock.models.OpenNBLockModel;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DateUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NBCmdKeyListAdapter extends BaseAdapter {
    public NBCmdKeyListAdapter self;
    //填充数据的list
    private ArrayList<NBCmsKeyDataModel> items;
    //上下文
    private Context context;
    //用来导入布局
    private LayoutInflater inflater = null;
    public boolean deleting = false;
    /**
     * One Intent serves every row click; each click overwrites the same NPID and myPageTag extras
     * before starting the activity.
     */
    public Intent intent = new Intent();
    public com.altalix.smartlock.api.RequestBuilder keyManager;

    KeyViewHolder holder = null;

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
     * context must be an NBCmdKeyActivity or the cast throws.
     */
    WeakReference<NBCmdKeyActivity> activityRef;

    public NBCmdKeyListAdapter(Context context, ArrayList<NBCmsKeyDataModel> items) {
        activityRef = new WeakReference<NBCmdKeyActivity>((NBCmdKeyActivity) context);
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
            convertView = inflater.inflate(R.layout.item_nb_cmdkeylist, null);
            holder = new KeyViewHolder();
            holder.keyDetailLayout = (LinearLayout) convertView.findViewById(R.id.llKeyDetail);
            holder.deleteLayout = (RelativeLayout) convertView.findViewById(R.id.rlDelete);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.ivDelIcon);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            holder.numberText = (TextView) convertView.findViewById(R.id.tvNumber);
            holder.pwdText = (TextView) convertView.findViewById(R.id.tvPwd);
            holder.pwdStateText = (TextView) convertView.findViewById(R.id.tvPwdState);
            holder.pwdTypeText = (TextView) convertView.findViewById(R.id.tvPwdType);
            holder.keyLayout = (LinearLayout) convertView.findViewById(R.id.llkey);
            holder.typeText = (TextView) convertView.findViewById(R.id.type);
            convertView.setTag(holder);
        } else {
            holder = (KeyViewHolder) convertView.getTag();
        }
        holder.pwdStateText.setText(items.get(position).pname);
        // Masks characters 1 to 4 by replacing that substring wherever it occurs, e.g. "123456"
        // gives "1****6". The password must be at least 5 characters long.
        String substring = items.get(position).password.substring(1, 5);
        String s = items.get(position).password.replace(substring, "****");
        Log.d("输出截取替换的结果", s);
        holder.pwdTypeText.setText(s);
        // "00000000" counts as having no end time, so the key always shows as valid in green.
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
        // Both the list and the password are wrapped in commas so that only a whole entry matches,
        // e.g. ",11,123456," contains ",123456," but not ",1234,". A password already present is
        // not added again.
        for (int i = 0; i <= position; i++) {
            String password = items.get(position).password;
            if (!("," + Constants.cmdKeyList + ",").contains("," + password + ",")) {
                Constants.cmdKeyList += "," + password;
            }
        }

        // Listeners are set on every bind, replacing those of a recycled row, so position always
        // refers to the row being shown.
        holder.keyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intent.setClass(context, NBCmdKeyDetailActivity.class);
                intent.putExtra("NPID", items.get(position).npid);
                intent.putExtra("myPageTag", "modifyCmdKey");
                context.startActivity(intent);
            }
        });

        holder.keyLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                confirmDelete(items.get(position).nbid, items.get(position).npid);
                return true;
            }
        });

        return convertView;
    }


    /**
     * The left button confirms. The server call runs off the UI thread and counts as done only if
     * it returns non-empty JSON whose code is 200. Meanwhile the row with this npid is removed
     * from items and the list refreshes straight away, without waiting for that result.
     */
    private void confirmDelete(final String nbid, final String npid) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setTexts(context.getString(R.string.delete_tip), context.getString(R.string.confirm), context.getString(R.string.cancel));
        confirmDialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        String idResult = keyManager.deletePass(nbid, npid, 1);
                        Log.i(Constants.TAG, "id result-------" + idResult);
                        boolean deleted = !CommonUtils.isEmpty(idResult)
                                && new Gson().fromJson(idResult, OpenNBLockModel.class).code == 200;
                        handler.sendEmptyMessage(deleted ? 1 : 0);
                    }
                }.start();
                // Removes only the first item whose npid matches.
                for (int i = 0; i < items.size(); i++) {
                    if (npid.equals(items.get(i).npid)) {
                        items.remove(i);
                        break;
                    }
                }
                NBCmdKeyListAdapter.this.notifyDataSetChanged();
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

    }

    static class KeyViewHolder {
        LinearLayout keyDetailLayout;
        RelativeLayout deleteLayout;
        ImageView deleteIcon;
        TextView nameText;
        TextView numberText;
        TextView pwdText;
        TextView pwdStateText;
        TextView pwdTypeText;
        LinearLayout keyLayout;
        //状态为“已生效”或“已失效”
        TextView typeText;
    }
}
