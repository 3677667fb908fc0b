/*
 * Shows replies to an alert, one row per model. Tag 0 shows a no-message placeholder; tag 1 shows
 * the sender's name, message, avatar and a shortened time. The avatar is loaded from headurl with
 * Picasso when present. Otherwise it is drawn as the sender's first character on a green
 * background, or set to the default image when there is no name.
 */
package com.altalix.smartlock.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.ReplayDetaillistModel;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ReplayAdapter extends BaseAdapter {
	private ArrayList<ReplayDetaillistModel> replyList;
	private LayoutInflater inflater;
	private Context context;

	public ReplayAdapter(Context mContext,
			ArrayList<ReplayDetaillistModel> replyList) {
		this.context = mContext;
		this.replyList = replyList;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return replyList.size();
	}

	@Override
	public Object getItem(int position) {
		return replyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	ViewHolder holder = null;

	static class ViewHolder {
		TextView nameText;
		TextView timeText;
		TextView msgText;
		TextView headText;
		CircleImageView headImage;
		View divider;
		LinearLayout noMsgLayout;
		LinearLayout msgLayout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ReplayDetaillistModel model = replyList.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_alertmsg_replay, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
			holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
			holder.headImage = (CircleImageView) convertView
					.findViewById(R.id.cIvHead);
			holder.msgText = (TextView) convertView.findViewById(R.id.tvMsg);
			holder.headText = (TextView) convertView.findViewById(R.id.tvHead);
			holder.divider = convertView.findViewById(R.id.line);
			holder.noMsgLayout = (LinearLayout) convertView
					.findViewById(R.id.llNoMsg);
			holder.msgLayout = (LinearLayout) convertView
					.findViewById(R.id.llMsg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null model, or a tag other than 0 or 1, leaves the recycled row's views as they were.
		if (model != null) {
			if (model.tag == 0) {
				holder.noMsgLayout.setVisibility(View.VISIBLE);
				holder.msgLayout.setVisibility(View.GONE);
			} else if (model.tag == 1) {
				holder.noMsgLayout.setVisibility(View.GONE);
				holder.msgLayout.setVisibility(View.VISIBLE);

				holder.nameText.setText(model.senduname);
				holder.msgText.setText(model.msg);
				String headurl = model.headurl;
				if (!CommonUtils.isEmpty(headurl)) {
					holder.headText.setVisibility(View.GONE);
					holder.headImage.setVisibility(View.VISIBLE);
					// RGB_565 uses half the memory of ARGB_8888 but drops alpha; the default head
					// is shown while loading and on failure.
					Picasso.with(context)
							.load(headurl).noFade()
							.config(Bitmap.Config.RGB_565)
							.placeholder(R.drawable.head_default)
							.error(R.drawable.head_default).into(holder.headImage);
				} else {
					if (!CommonUtils.isEmpty(model.senduname)) {
						holder.headText.setVisibility(View.VISIBLE);
						holder.headImage.setVisibility(View.GONE);
						holder.headText
								.setBackgroundResource(R.drawable.head_green);
						holder.headText.setText(model.senduname
								.substring(0, 1));
					} else {
						holder.headText.setVisibility(View.GONE);
						holder.headImage.setVisibility(View.VISIBLE);
						// Cancelling any pending Picasso load for this recycled image view stops
						// an earlier row's avatar from replacing the default image set next.
						Picasso.with(context).cancelRequest(holder.headImage);
						holder.headImage.setImageResource(R.drawable.head_default);
					}
				}
				// Only a 19-character result is trimmed, keeping characters 5 to 15: in a
				// yyyy-MM-dd HH:mm:ss layout that is month, day, hour and minute. Other lengths
				// leave the recycled time text in place.
				String time = TimeUtils.toDateTimeString(model.createdate);
				if (time.length() == 19) {
					holder.timeText.setText(time.substring(5, 16));
				}
			}
		}

		return convertView;
	}

}
