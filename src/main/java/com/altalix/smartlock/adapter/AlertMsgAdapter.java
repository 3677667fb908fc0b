/*
 * Binds alert messages to list rows, choosing each row's label, colour, status block and unread
 * count from the message's wtype. It formats the time relative to a reference time captured when
 * the adapter is built. getView fills the shared holder field before calling updateStatus, which
 * writes the status text and icon through that same field, so updateStatus only acts on the right
 * row while getView is running. Tapping the info area of a wtype 3 or 4 row clears that message's
 * count and opens AlertMsgDetailActivity for a result.
 */
package com.altalix.smartlock.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AlertMsgDetailActivity;
import com.altalix.smartlock.models.AlertMsgList;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.DateUtils;
import com.altalix.smartlock.util2.TimeUtils;

import java.util.ArrayList;

public class AlertMsgAdapter extends BaseAdapter {
	private ArrayList<AlertMsgList> alertMsgList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Set once from TimeUtils.getCurrentTime() in the constructor, so every row's age is measured
	 * against the moment the adapter was created, not the moment the row is drawn.
	 */
	private String dateFormat;

	public AlertMsgAdapter(Context mContext,
			ArrayList<AlertMsgList> alertMsgList) {
		this.context = mContext;
		this.alertMsgList = alertMsgList;
		inflater = LayoutInflater.from(mContext);
		dateFormat = TimeUtils.getCurrentTime();
	}

	@Override
	public int getCount() {
		return alertMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return alertMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so an item's id changes whenever items before it are inserted or
		// removed.
		return position;
	}

	/**
	 * Points at the row currently being bound: getView reassigns it on each call and updateStatus
	 * reads it.
	 */
	ViewHolder holder = null;

	static class ViewHolder {
		TextView typeText;
		TextView timeText;
		TextView detailText;
		TextView msgNumText;
		ImageView msgStatusIcon, redPointIcon;
		TextView msgStatusText;
		TextView communityText;
		LinearLayout msgStatusLayout;
		LinearLayout infoLayout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AlertMsgList msg = alertMsgList.get(position);
		// A row is inflated only when there is no view to recycle; otherwise the holder kept in
		// the view's tag is reused and keeps the previous row's view state.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_alertmsg_list, null);
			holder = new ViewHolder();
			holder.typeText = (TextView) convertView.findViewById(R.id.tvType);
			holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
			holder.detailText = (TextView) convertView
					.findViewById(R.id.tvDetail);
			holder.communityText = (TextView) convertView
					.findViewById(R.id.tvCommunity);
			holder.msgNumText = (TextView) convertView
					.findViewById(R.id.tvMsgNum);
			holder.msgStatusIcon = (ImageView) convertView
					.findViewById(R.id.ivMsgstate);
			holder.msgStatusText = (TextView) convertView
					.findViewById(R.id.tvMsgstate);
			holder.msgStatusLayout = (LinearLayout) convertView
					.findViewById(R.id.llMsgStatus);
			holder.infoLayout = (LinearLayout) convertView
					.findViewById(R.id.llInfo);
			holder.redPointIcon = (ImageView) convertView
					.findViewById(R.id.ivRedPointM);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Only wtype 3 and 4 make infoLayout clickable and call updateStatus. A wtype outside 0 to
		// 8 changes none of these views apart from showing typeText and infoLayout, so the rest of
		// the row keeps what the recycled view last showed.
		holder.typeText.setVisibility(View.VISIBLE);
		holder.infoLayout.setVisibility(View.VISIBLE);
		if (msg.wtype == 2) {
			holder.typeText.setText(R.string.alert_wtype2);
			holder.typeText.setTextColor(context.getResources().getColor(
					R.color.main_text));
			holder.msgStatusLayout.setVisibility(View.GONE);
			holder.infoLayout.setClickable(false);
		} else if (msg.wtype == 3) {
			holder.typeText.setText(R.string.alert_wtype3);
			holder.typeText.setTextColor(context.getResources().getColor(
					R.color.alert_red));
			holder.infoLayout.setClickable(true);
			holder.msgStatusLayout.setVisibility(View.VISIBLE);
			// A zero count hides both the number and the red dot; a count of 5 is shown as "(5)"
			// beside the dot.
			if (msg.msgcount == 0) {
				holder.msgNumText.setVisibility(View.GONE);
				holder.redPointIcon.setVisibility(View.GONE);
			} else {
				holder.msgNumText.setVisibility(View.VISIBLE);
				holder.redPointIcon.setVisibility(View.VISIBLE);
				holder.msgNumText.setText("(" + msg.msgcount + ")");
			}
			// Only wtype 3 makes msgStatusLayout visible, so this is the only case where the
			// status written here can be seen.
			updateStatus(msg.taskstatus);
		} else if (msg.wtype == 4) {
			holder.typeText.setText(R.string.alert_wtype4);
			holder.typeText.setTextColor(context.getResources().getColor(
					R.color.alert_red));
			// The label is set and then hidden, and the whole info area is hidden too, so a wtype
			// 4 row shows neither; the count text is stored, but both count views stay hidden.
			holder.typeText.setVisibility(View.GONE);
			holder.infoLayout.setClickable(true);
			holder.infoLayout.setVisibility(View.GONE);
			holder.msgStatusLayout.setVisibility(View.GONE);
			if (msg.msgcount == 0) {
				holder.msgNumText.setVisibility(View.GONE);
				holder.redPointIcon.setVisibility(View.GONE);
			} else {
				holder.msgNumText.setVisibility(View.GONE);
				holder.redPointIcon.setVisibility(View.GONE);
				holder.msgNumText.setText("(" + msg.msgcount + ")");
			}
			updateStatus(msg.taskstatus);
		} else if (msg.wtype == 1) {
			holder.typeText.setText(R.string.alert_wtype1);
			holder.typeText.setTextColor(context.getResources().getColor(
					R.color.main_text));
			holder.msgStatusLayout.setVisibility(View.GONE);
			holder.infoLayout.setClickable(false);
		} else if (msg.wtype == 0) {
			holder.typeText.setText(R.string.alert_wtype0);
			holder.typeText.setTextColor(context.getResources().getColor(
					R.color.main_text));
			holder.msgStatusLayout.setVisibility(View.GONE);
			holder.infoLayout.setClickable(false);
		} else if (msg.wtype == 5) {
			holder.typeText.setText(R.string.alert_wtype5);
			holder.typeText.setTextColor(context.getResources().getColor(
					R.color.main_text));
			holder.msgStatusLayout.setVisibility(View.GONE);
			holder.infoLayout.setClickable(false);
		} else if (msg.wtype == 6) {
			holder.typeText.setText(R.string.alert_wtype6);
			holder.typeText.setTextColor(context.getResources().getColor(
					R.color.main_text));
			holder.msgStatusLayout.setVisibility(View.GONE);
			holder.infoLayout.setClickable(false);
		} else if (msg.wtype == 7) {
			holder.typeText.setText(R.string.alert_wtype7);
			holder.typeText.setTextColor(context.getResources().getColor(
					R.color.main_text));
			holder.msgStatusLayout.setVisibility(View.GONE);
			holder.infoLayout.setClickable(false);
		} else if (msg.wtype == 8) {
			holder.typeText.setText(R.string.alert_wtype8);
			holder.typeText.setTextColor(context.getResources().getColor(
					R.color.main_text));
			holder.msgStatusLayout.setVisibility(View.GONE);
			holder.infoLayout.setClickable(false);
		}
		holder.detailText.setText(msg.eqactionname);
		// etype 1 hides the community line. etype 2, or any wtype 8 message, shows it with the
		// apartment number replacing {content} in the template, or shows a fallback string when
		// the number is empty. Any other etype leaves the view as the recycled row had it.
		if (msg.etype == 1) {
			holder.communityText.setVisibility(View.GONE);
		} else if (msg.etype == 2 || msg.wtype == 8) {
			holder.communityText.setVisibility(View.VISIBLE);
			String apartmentnumber = msg.apartmentnumber;
			if (!CommonUtils.isEmpty(apartmentnumber)) {
				String communityMsg = context
						.getString(R.string.alertmsg_community).replace(
								"{content}", apartmentnumber);
				holder.communityText.setText(communityMsg);
			} else {
				holder.communityText.setText(R.string.alertmsg_community_null);
			}
		}
		// 处理时间
		int[] dates = DateUtils.getTimeDiff(msg.dateyear + " "
				+ msg.datehour + ":00", dateFormat);
		// The message time is built from dateyear, a space, and datehour with ":00" appended, then
		// compared with dateFormat. If the first and second entries are both 0, the row shows the
		// third entry followed by the minutes-ago string. A first entry of 0 with a non-zero
		// second entry shows only datehour. Values 1 and 2 put the yesterday strings before
		// datehour. Anything else shows the full date and hour.
		if (dates[0] == 0) {
			if (dates[1] == 0) {
				holder.timeText.setText(dates[2]
						+ context.getString(R.string.minute_before));
			} else {
				holder.timeText.setText(msg.datehour);
			}
		} else if (dates[0] == 1) {
			holder.timeText
					.setText(context.getString(R.string.yesterday)
							+ msg.datehour);
		} else if (dates[0] == 2) {
			holder.timeText
					.setText(context.getString(R.string.yesterday2)
							+ msg.datehour);
		} else {
			holder.timeText.setText(msg.dateyear
					+ " " + msg.datehour);
		}

		// A listener is set on every bind because recycled views keep the old one, and it acts
		// only for wtype 3 and 4. Setting msgcount to zero on the shared model removes the count
		// the next time the list redraws. The cast requires the context to be an Activity, and the
		// message is passed under ALERTMSGDETAIL with request code 1.
		holder.infoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (msg.wtype == 3 || msg.wtype == 4) {
					msg.msgcount = 0;
					Intent intent = new Intent(context,
							AlertMsgDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("ALERTMSGDETAIL", msg);
					intent.putExtras(bundle);
					((Activity) context).startActivityForResult(intent, 1);
				}
			}
		});

		return convertView;
	}

	/**
	 * Maps taskstatus 0, 1 and 2 to their text and icon on the row in holder; 0 and 1 share an
	 * icon. Any other value changes nothing, so the recycled row's status stays.
	 */
	private void updateStatus(int status) {
		switch (status) {
		case 0:
			holder.msgStatusText.setText(R.string.alertmsg_dealing);
			holder.msgStatusIcon.setImageResource(R.drawable.alertmsg_dealing);
			break;
		case 1:
			holder.msgStatusText.setText(R.string.alertmsg_isdealing);
			holder.msgStatusIcon.setImageResource(R.drawable.alertmsg_dealing);
			break;
		case 2:
			holder.msgStatusText.setText(R.string.alertmsg_dealed);
			holder.msgStatusIcon.setImageResource(R.drawable.alertmsg_dealed);
			break;
		}
	}
}
