/*
 * Shows at most the first five timeline posts of a profile as i_timeline rows. Each row has an
 * avatar, an optional attached picture, location and attachment markers, author, age text, body
 * and a liked-by line. The public scrollState, set by the caller, decides whether images load on
 * the calling thread while the list is idle or on a background task while it scrolls. Changes
 * notified by the observable data list refresh the view, and the first and last shown rows get
 * panel backgrounds that frame the group.
 */
package esse.emc2.mimo.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvano.mimovn.R;

import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.ImageDataManager;

import java.util.Observable;
import java.util.Observer;

public class ProfileTimeLineAdapter extends BaseAdapter implements Observer {
	/**
	 * Holds the list's scroll state; 0 (idle) makes getView read images on the calling thread.
	 */
	public int scrollState = 0;
	public ArrayListObservable<UserTimeline> data;

	private LayoutInflater layInf;

	private ImageDataManager idmTimeLine;
	private ImageDataManager idmUser;
	private String like;
	/**
	 * Selects days_ago when true and days_ago_en otherwise.
	 */
	private boolean isVietNam;

	public ProfileTimeLineAdapter(Activity context,
			ImageDataManager imageDataManager,
			ImageDataManager imageDataManager2, boolean isVietNam) {
		data = new ArrayListObservable<UserTimeline>();
		data.addObserver(this);
		layInf = LayoutInflater.from(context);
		idmTimeLine = imageDataManager2;
		idmUser = imageDataManager;

		like = context.getString(R.string.list_item_by);
		this.isVietNam = isVietNam;
	}

	@Override
	public int getCount() {
		// Caps the rows at five, e.g. eight posts show rows 0 to 4; getView relies on the same cap
		// when styling row 4 as the footer.
		return data == null ? 0 : Math.min(data.size(), 5);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TimeLineHolder holder;
		if (convertView == null) {
			convertView = layInf.inflate(R.layout.i_timeline, null);

			holder = new TimeLineHolder();
			holder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
			holder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
			holder.txtv03 = (TextView) convertView.findViewById(R.id.txtv03);
			holder.txtv04 = (TextView) convertView.findViewById(R.id.txtv04);
			holder.imgvAvatar = (ImageView) convertView
					.findViewById(R.id.imgvAvatar);
			holder.imgv = (ImageView) convertView.findViewById(R.id.imgv);
			holder.imgvPos = (ImageView) convertView.findViewById(R.id.imgvPos);
			holder.imgvAttach = (ImageView) convertView
					.findViewById(R.id.imgvAttach);

			convertView.setDrawingCacheEnabled(true);
			convertView.setTag(holder);
		} else
			holder = (TimeLineHolder) convertView.getTag();

		final UserTimeline timeline = data.get(position);

		// 0: list is idle, load images directly; otherwise load them in the background
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (idmUser.isImageExist(String.valueOf(timeline.user.id)))
				holder.imgvAvatar.setImageBitmap(idmUser.loadImage(String
						.valueOf(timeline.user.id)));
			else
				holder.imgvAvatar.setImageResource(R.drawable.ic_default);

			String imageName = idmTimeLine
					.getImageNamebyURL(timeline.FILE_ATTACHMENT);
			if (imageName != null && imageName.length() > 0
					&& idmTimeLine.isImageExist(imageName)) {
				holder.imgv.setImageBitmap(idmTimeLine.loadImage(imageName));
				holder.imgv.setVisibility(View.VISIBLE);
			} else {
				holder.imgv.setImageBitmap(null);
				holder.imgv.setVisibility(View.GONE);
			}
		} else {
			// Images are cleared first so a recycled row does not show the previous post's
			// pictures while the task runs.
			holder.imgvAvatar.setImageBitmap(null);
			holder.imgv.setImageBitmap(null);
			holder.imgv.setVisibility(View.GONE);

			new AsyncTask<TimeLineHolder, Void, Bitmap[]>() {
				private TimeLineHolder holder;

				@Override
				protected Bitmap[] doInBackground(TimeLineHolder... params) {
					holder = params[0];
					Bitmap[] arr = new Bitmap[2];
					if (idmUser.isImageExist(String.valueOf(timeline.user.id)))
						arr[0] = idmUser.loadImage(String
								.valueOf(timeline.user.id));
					// The attached picture is loaded here only when the post has no embedded
					// content; a failure while loading it is swallowed, leaving that slot null so
					// the picture stays hidden.
					if (timeline.content_embed == null)
						try {
							String imageName = idmTimeLine
									.getImageNamebyURL(timeline.FILE_ATTACHMENT);
							if (imageName != null && imageName.length() > 0
									&& idmTimeLine.isImageExist(imageName))
								arr[1] = idmTimeLine.loadImage(imageName);
						} catch (Exception e) {
						}
					return arr;
				}

				@Override
				protected void onPostExecute(Bitmap[] result) {
					// The task writes into the holder it was given; a missing avatar falls back to
					// the default icon and a missing picture hides the image view.
					if (result[0] == null)
						holder.imgvAvatar.setImageResource(R.drawable.ic_default);
					else
						holder.imgvAvatar.setImageBitmap(result[0]);

					if (result[1] == null)
						holder.imgv.setVisibility(View.GONE);
					else {
						holder.imgv.setImageBitmap(result[1]);
						holder.imgv.setVisibility(View.VISIBLE);
					}
				}
			}.execute(holder);
		}

		// The attachment marker shows for a post without embedded content whose attachment URL is
		// non-empty.
		if (timeline.content_embed == null && timeline.FILE_ATTACHMENT != null
				&& timeline.FILE_ATTACHMENT.length() != 0)
			holder.imgvAttach.setVisibility(View.VISIBLE);
		else
			holder.imgvAttach.setVisibility(View.GONE);

		if (timeline.latitude != null && timeline.longitude.length() > 0)
			holder.imgvPos.setVisibility(View.VISIBLE);
		else
			holder.imgvPos.setVisibility(View.GONE);

		holder.txtv01.setText(timeline.user.screen_name);
		if (isVietNam)
			holder.txtv02.setText(timeline.days_ago);
		else
			holder.txtv02.setText(timeline.days_ago_en);
		holder.txtv03.setText(timeline.text);

		// The liked-by line reads as the list_item_by label, a space, then the names, and is
		// hidden when there are none.
		if (timeline.liked_by != null && timeline.liked_by.length() != 0) {
			holder.txtv04.setVisibility(View.VISIBLE);
			holder.txtv04.setText(like + " " + timeline.liked_by);
		} else
			holder.txtv04.setVisibility(View.GONE);

		// Backgrounds by position with d posts: when d is 1, row 0 gets the no-divider footer;
		// otherwise row 0 gets the no-divider middle, the last row or row 4 gets the footer, and
		// others get the middle; e.g. d 3 puts the footer on row 2, d 8 on row 4.
		if (position == 0 && data.size() > 1)
			convertView
					.setBackgroundResource(R.drawable.bg_follow_panel_middle_nodiv_xml);
		else if (position == 0 && data.size() == 1)
			convertView
					.setBackgroundResource(R.drawable.bg_follow_panel_footer_nodiv_xml);
		else if (position == data.size() - 1 || position == 4)
			convertView
					.setBackgroundResource(R.drawable.btn_profile_footer_xml);
		else
			convertView
					.setBackgroundResource(R.drawable.bg_follow_panel_middle_xml);

		return convertView;
	}

	@Override
	public void update(Observable observable, Object data) {
		notifyDataSetChanged();
	}

}
