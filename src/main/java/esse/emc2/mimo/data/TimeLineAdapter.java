/*
 * Binds a list of timeline entries to reusable row views in an Android list. The adapter owns an
 * observable list and observes it, so any change the list reports triggers notifyDataSetChanged
 * and the rows are requested again. Each row is filled from the entry at its position, with avatar
 * and attached picture read synchronously from two separate image stores.
 */
package esse.emc2.mimo.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvano.mimovn.R;

import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;

import java.util.Observable;
import java.util.Observer;

public class TimeLineAdapter extends BaseAdapter implements Observer {
	public int scrollState = 0;
	public ArrayListObservable<UserTimeline> data;
	private LayoutInflater layInf;
	private ImageDataManager idmTimeLine;
	private ImageDataManager idmUser;
	private String like;
	private boolean isVietNam;

	public TimeLineAdapter(Activity act, ImageDataManager idmTimeLine,
			ImageDataManager idmUser, Animation anim, boolean isVietNam) {
		super();
		data = new ArrayListObservable<UserTimeline>();
		// Registering here is what links list changes to update() below, so changes to data
		// refresh the list.
		data.addObserver(this);
		layInf = LayoutInflater.from(act);
		this.idmTimeLine = idmTimeLine;
		this.idmUser = idmUser;
		// Label placed before the liked-by names, fetched once from resources.
		like = act.getString(R.string.list_item_by);
		this.isVietNam = isVietNam;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position itself rather than the entry, so callers look the entry up in data.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		TimeLineHolder holder;

		// A recycled row already carries its holder in its tag, so id lookups happen only when a
		// row is first inflated.
		if (convertView == null) {
			convertView = layInf.inflate(R.layout.i_timeline, null);

			holder = new TimeLineHolder();

			holder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);// user
																				// name;
			holder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);// time;
			holder.txtv03 = (TextView) convertView.findViewById(R.id.txtv03);// content;
			holder.txtv04 = (TextView) convertView.findViewById(R.id.txtv04);// like_by;
			holder.imgvAvatar = (ImageView) convertView
					.findViewById(R.id.imgvAvatar);
			holder.imgv = (ImageView) convertView.findViewById(R.id.imgv);
			holder.imgvPos = (ImageView) convertView.findViewById(R.id.imgvPos);
			holder.imgvAttach = (ImageView) convertView
					.findViewById(R.id.imgvAttach);
			convertView.setTag(holder);
		} else {
			holder = (TimeLineHolder) convertView.getTag();
		}

		final UserTimeline userTimeline = data.get(position);

		// Clearing both images first keeps a recycled row from showing pictures left from its
		// previous entry.
		holder.imgvAvatar.setImageBitmap(null);
		holder.imgv.setImageBitmap(null);

		if (userTimeline.latitude != null && userTimeline.longitude.length() > 0)
			holder.imgvPos.setVisibility(View.VISIBLE);
		else
			holder.imgvPos.setVisibility(View.GONE);

		holder.txtv01.setText(userTimeline.user.screen_name);

		// isVietNam picks which of the two prepared time strings is shown.
		if (isVietNam)
			holder.txtv02.setText(userTimeline.days_ago);
		else
			holder.txtv02.setText(userTimeline.days_ago_en);
		holder.txtv03.setText(userTimeline.text);
		if (userTimeline.liked_by == null || userTimeline.liked_by.length() == 0)
			holder.txtv04.setVisibility(View.GONE);
		else {
			holder.txtv04.setVisibility(View.VISIBLE);
			holder.txtv04.setText(like + " " + userTimeline.liked_by);
		}

		// The first row gets the header background and later rows the middle one; both branches
		// set it because a recycled row may carry either.
		if (position != 0)
			convertView
					.setBackgroundResource(R.drawable.bg_follow_panel_middle_xml);
		else
			convertView.setBackgroundResource(R.drawable.btn_profile_header_xml);

		// The attachment marker shows only when embedded content is null or empty and
		// FILE_ATTACHMENT is non-empty; e.g. embed null with attachment "a.jpg" shows it, embed
		// "x" hides it.
		if ((userTimeline.content_embed != null && userTimeline.content_embed
				.length() > 0)
				|| (userTimeline.FILE_ATTACHMENT == null || userTimeline.FILE_ATTACHMENT
						.length() == 0))
			holder.imgvAttach.setVisibility(View.GONE);
		else
			holder.imgvAttach.setVisibility(View.VISIBLE);

		// file type 0 is a picture attachment
		if (userTimeline.content_embed != null
				|| userTimeline.fileType != FileType.TYPE_IMAGE)
			holder.imgv.setVisibility(View.GONE);
		else
			holder.imgv.setVisibility(View.VISIBLE);

		// Slot 0 holds the avatar, slot 1 the timeline picture; either stays null when nothing is
		// found.
		Bitmap[] result = new Bitmap[2];
		if (idmUser.isImageExist(userTimeline.user.id + "")) {
			result[0] = idmUser.loadImage(userTimeline.user.id + "");
			// A stored avatar that exists but loads as null is deleted, so later lookups report it
			// absent.
			if (result[0] == null)
				idmUser.deleteImage(userTimeline.user.id + "");
		}

		if (userTimeline.content_embed == null) {
			try {
				// The stored picture name comes from the attachment URL; any exception leaves slot
				// 1 null.
				String t = idmTimeLine
						.getImageNamebyURL(userTimeline.FILE_ATTACHMENT);
				if (t != null && t.length() > 0
						&& idmTimeLine.isImageExist(t))
					result[1] = idmTimeLine.loadImage(t);
			} catch (Exception e) {
			}
		}
		if (result[0] == null)
			holder.imgvAvatar
					.setImageResource(R.drawable.ic_default);
		else
			holder.imgvAvatar.setImageBitmap(result[0]);

		// A null picture leaves the image view empty.
		holder.imgv.setImageBitmap(result[1]);

		return convertView;
	}

	@Override
	public void update(Observable observable, Object data) {
		// The data parameter shadows the field and is not used.
		notifyDataSetChanged();
	}
}
