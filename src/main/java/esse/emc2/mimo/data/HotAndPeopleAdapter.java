/*
 * Builds one list of up to five trending timeline posts and up to five suggested users, each group
 * starting with a header row when it has any entries. getCount works out the two capped counts and
 * stores them in hotNewsCount and peopleCount. getView, setHeader, setUser and setHotOnMimo map
 * list positions through those fields, so they are correct only after getCount has run for the
 * current data. getView picks a row type from the position and reuses a recycled row only if its
 * tag holds the matching holder type, then passes the row to the matching bind method.
 */
package esse.emc2.mimo.data;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvano.mimovn.R;

import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;

public class HotAndPeopleAdapter extends BaseAdapter {
	private LayoutInflater layInf;
	private ImageDataManager idmTimeLine;
	private ImageDataManager idmUser;
	private String like;
	private boolean isVietNam;
	private Drawable dPlus;
	private Drawable dVerified;
	private MimoServiceConnection service;
	private String txt_male, txt_female;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	
	public int scrollState = 0;
	
	/**
	 * Backing lists; only the first five entries of each are ever shown, because getCount caps
	 * each group at five.
	 */
	public ArrayListObservable<UserTimeline> hotnews = new ArrayListObservable<UserTimeline>();
	public ArrayListObservable<UserDetailItem> peoples = new ArrayListObservable<UserDetailItem>();
	
	/**
	 * Capped sizes written by getCount and read by the positioning logic in getView and the bind
	 * methods; if the lists change, they stay stale until getCount runs again.
	 */
	public int peopleCount, hotNewsCount;
	
	public HotAndPeopleAdapter(Activity context, ImageDataManager idmTimeLine, ImageDataManager idmUser, boolean isVietNam, MimoServiceConnection service, AdapterView.OnItemClickListener mOnItemClickListener) {
		layInf = LayoutInflater.from(context);
		this.idmTimeLine = idmTimeLine;
		this.idmUser = idmUser;
		this.like = context.getString(R.string.list_item_by);
		this.isVietNam = isVietNam;
		Resources res = context.getResources();
		this.dPlus = res.getDrawable(R.drawable.ic_plus);
		this.dVerified = res.getDrawable(R.drawable.ic_veryfied);
		this.service = service;
		
		this.txt_male = context.getString(R.string.txt_male);
		this.txt_female = context.getString(R.string.txt_female);
		
		this.mOnItemClickListener = mOnItemClickListener;
	}
	
	@Override
	public int getCount() {
		// Example: 7 hot posts and 3 users give 5 + 3 rows plus two headers, 10 rows in total;
		// with no users it is 5 + 1 = 6.
		hotNewsCount = Math.min(hotnews.size(), 5);
		peopleCount = Math.min(peoples.size(), 5);
		int count = hotNewsCount + peopleCount;
		if (hotnews.size() > 0)
			count ++;
		if (peoples.size() > 0)
			count ++;
		return count;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		TimeLineHolder timelineHolder = null;
		UserHolder userHolder = null;
		TextView headerHolder = null;
		// Position 0 is always a header, and the second header sits just after the hot rows, e.g.
		// at position 6 when hotNewsCount is 5; with no hot news, position 0 is the people header
		// and there is no second header.
		if (position == 0 || (position == hotNewsCount + 1 && hotNewsCount > 0)) {
			// A recycled row is reused only if its tag is the holder for this row type; otherwise
			// a fresh layout is inflated, because the three row layouts differ.
			if (convertView != null && convertView.getTag() instanceof TextView) {
				headerHolder = (TextView) convertView.getTag();
			} else {
				convertView = layInf.inflate(R.layout.h_header_search, null);
				headerHolder = (TextView) convertView.findViewById(R.id.txtv);
				convertView.setTag(headerHolder);
			}
		} else if (position > 0 && position <= hotNewsCount) {
			if (convertView != null && convertView.getTag() instanceof TimeLineHolder) {
				timelineHolder = (TimeLineHolder) convertView.getTag();
			} else {
				TimeLineHolder tempHolder = new TimeLineHolder();
				convertView = layInf.inflate(R.layout.i_timeline, null);
				timelineHolder = new TimeLineHolder();
				timelineHolder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
				timelineHolder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
				timelineHolder.txtv03 = (TextView) convertView.findViewById(R.id.txtv03);
				timelineHolder.txtv04 = (TextView) convertView.findViewById(R.id.txtv04);
				timelineHolder.imgvAvatar = (ImageView) convertView.findViewById(R.id.imgvAvatar);
				timelineHolder.imgv = (ImageView) convertView.findViewById(R.id.imgv);
				timelineHolder.imgvPos = (ImageView) convertView.findViewById(R.id.imgvPos);
				timelineHolder.imgvAttach = (ImageView) convertView.findViewById(R.id.imgvAttach);
				convertView.setTag(timelineHolder);
			}
		} else {
			if (convertView != null && convertView.getTag() instanceof UserHolder) {
				userHolder = (UserHolder) convertView.getTag();
			} else {
				userHolder = new UserHolder();
				convertView = layInf.inflate(R.layout.i_user, null);
				userHolder.btn = (Button) convertView.findViewById(R.id.btn);
				userHolder.imgvAvatar = (ImageView) convertView.findViewById(R.id.imgvAvatar);
				userHolder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
				userHolder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
				userHolder.txtv03 = (TextView) convertView.findViewById(R.id.txtv03);
				convertView.setTag(userHolder);
			}
		}
		// Exactly one holder is non-null at this point, and it selects the bind step.
		if (headerHolder != null) {
			setHeader(headerHolder, position);
		} else if (userHolder != null) {
			setUser(convertView, userHolder, position);
		} else if (timelineHolder != null) {
			setHotOnMimo(convertView, timelineHolder, position);
		}
		return convertView;
	}
	
	private void setHeader(TextView txtv, int pos) {
		// Position 0 becomes the people header when there is no hot news, since the list then
		// starts with users.
		if (pos == 0 && hotNewsCount > 0)
			txtv.setText(R.string.search_hot);
		else
			txtv.setText(R.string.people_to_follow);
	}

	private void setUser(View convertView, UserHolder holder, int position) {
		int pos;
		// Converts a list position to an index into peoples by skipping the hot header, the hot
		// rows and the people header: with 5 hot rows, position 7 maps to 0; with none, position 1
		// maps to 0.
		if (hotNewsCount > 0)
			pos = position - hotNewsCount - 2;
		else
			pos = position - 1;
		holder.pos = pos;
		final UserDetailItem peopleItem = peoples.get(pos);
		// The default avatar is set first so a recycled row never keeps another user's picture
		// when no cached image exists.
		holder.imgvAvatar.setImageResource(R.drawable.ic_default);
		if (idmUser.isImageExist(peopleItem.id + ""))
			holder.imgvAvatar.setImageBitmap(idmUser.loadImage(peopleItem.id + ""));
		holder.txtv01.setText(peopleItem.name);
		holder.txtv02.setText("@" + peopleItem.screen_name);
		
		String sex = "";
		if (peopleItem.gender == UserDetailItem.MALE)
			sex = txt_male;
		else if (peopleItem.gender == UserDetailItem.FEMALE)
			sex = txt_female;
		
		
		// The gender label and the location are joined into one line, separated by a comma, and
		// the result is parsed as HTML.
		if(peopleItem.location != null && peopleItem.location.length() > 0)
				sex += ", " + peopleItem.location;
		holder.txtv03.setText(Html.fromHtml(sex));
		if (peopleItem.verified)
			holder.txtv01.setCompoundDrawablesWithIntrinsicBounds(null, null, dVerified, null);
		else
			holder.txtv01.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		
		// The backgrounds make the group look like one panel: the first row has no divider, the
		// last row gets a footer, and a group with a single row gets a footer-style background
		// without a divider.
		if (pos == 0 && peopleCount > 1) {
			convertView.setBackgroundResource(R.drawable.bg_follow_panel_middle_nodiv_xml);
		} else if (pos == 0 && peopleCount == 1) {
			convertView.setBackgroundResource(R.drawable.bg_follow_panel_footer_nodiv_xml);
		} else if (pos == peopleCount - 1) {
			convertView.setBackgroundResource(R.drawable.btn_profile_footer_xml);
			convertView.setPadding(
					convertView.getPaddingLeft(), 
					convertView.getPaddingBottom(), 
					convertView.getPaddingRight(), 
					convertView.getPaddingBottom());
		} else {
			convertView.setBackgroundResource(R.drawable.bg_follow_panel_middle_xml);
			convertView.setPadding(
					convertView.getPaddingLeft(), 
					convertView.getPaddingBottom(), 
					convertView.getPaddingRight(), 
					convertView.getPaddingBottom());
		}
		
		// The button state comes from the item's own flags so that recycled rows show the right
		// state: a user already followed disables the button, and isSenting keeps it disabled
		// while a follow request is pending.
		if (peopleItem.following) {
			holder.btn.setEnabled(false);
			holder.btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			holder.btn.setBackgroundResource(R.drawable.btn_follow);
			holder.btn.setText(R.string.txt_following);
		} else {
			if (peopleItem.isSenting) {
				holder.btn.setEnabled(false);
				holder.btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				holder.btn.setText(R.string.txt_sending);
			} else {
				holder.btn.setEnabled(true);
				holder.btn.setCompoundDrawablesWithIntrinsicBounds(dPlus, null, null, null);
				holder.btn.setBackgroundResource(R.drawable.btn_invite_blue_xml);
				holder.btn.setText(R.string.btn_follow);
			}
			final int index = pos;
			// The click sets isSenting on the item before calling the service, so if the row
			// scrolls away and is rebound it still shows the sending state; index is the position
			// in peoples, not in the list.
			holder.btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Button btn = (Button) v;
					peopleItem.isSenting = true;
					btn.setEnabled(false);
					btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					btn.setText(R.string.txt_sending);
					service.followFriend(peopleItem.id, "1", index);
				}
			});
		}
		final int index = pos;
		// The whole row forwards clicks with a null parent and a null view, passing the index into
		// peoples as both position and id, so the listener must work from that index alone.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnItemClickListener.onItemClick(null, null, index, index);
			}
		});
	}
	
	private void setHotOnMimo(View view, TimeLineHolder holder, int position) {
		// Hot rows start right after header 0, so position 1 maps to hotnews index 0.
		int index = position - 1;
		holder.pos = index;
		UserTimeline timeline = hotnews.get(index);
		// Both images are cleared first so a recycled row does not show the previous post's
		// pictures.
		holder.imgvAvatar.setImageBitmap(null);
		holder.imgv.setImageBitmap(null);
		if (timeline.latitude != null && timeline.longitude.length() > 0) {
			holder.imgvPos.setVisibility(View.VISIBLE);
		} else {
			holder.imgvPos.setVisibility(View.GONE);
		}
		holder.txtv01.setText(timeline.user.screen_name);
		if (isVietNam) holder.txtv02.setText(timeline.days_ago);
		else holder.txtv02.setText(timeline.days_ago_en);
		holder.txtv03.setText(timeline.text);
		if (timeline.liked_by == null || timeline.liked_by.length() == 0){
			holder.txtv04.setVisibility(View.GONE);
		}
		else{
			holder.txtv04.setVisibility(View.VISIBLE);
			holder.txtv04.setText(like + " " + timeline.liked_by);	
		}
		
		// Uses the same panel backgrounds as the user rows, based on hotNewsCount, but leaves the
		// padding unchanged.
		if (index == 0 && hotNewsCount > 1) {
			view.setBackgroundResource(R.drawable.bg_follow_panel_middle_nodiv_xml);
		} else if (index == 0 && hotNewsCount == 1) {
			view.setBackgroundResource(R.drawable.bg_follow_panel_footer_nodiv_xml);
		} else if (index == hotNewsCount - 1) {
			view.setBackgroundResource(R.drawable.btn_profile_footer_xml);
		} else {
			view.setBackgroundResource(R.drawable.bg_follow_panel_middle_xml);
		}
		
		// The attachment icon shows only for posts that have no embedded content and a non-empty
		// FILE_ATTACHMENT.
		if ((timeline.content_embed != null && timeline.content_embed.length() > 0) 
				|| timeline.FILE_ATTACHMENT == null || timeline.FILE_ATTACHMENT.length() == 0) {
			holder.imgvAttach.setVisibility(View.GONE);
		} else {
			holder.imgvAttach.setVisibility(View.VISIBLE);
		}
		
		// The picture area is shown for image posts without embedded content even when the image
		// is not cached yet; in that case it stays empty.
		if (timeline.content_embed == null && timeline.fileType == FileType.TYPE_IMAGE) {
			holder.imgv.setVisibility(View.VISIBLE);
		}
		else {
			holder.imgv.setVisibility(View.GONE);
		}
		
		Bitmap result[] = new Bitmap[2];
		// If the cache reports an avatar but it loads as null, the entry is deleted so later binds
		// stop trying it, and the default avatar is used.
		if (idmUser.isImageExist(timeline.user.id + "")) {
			result[0] = idmUser.loadImage(timeline.user.id + "");
			if (result[0] == null) {
				idmUser.deleteImage(timeline.user.id + "");
			}
		}
		
		// Any failure while resolving or loading the attachment is swallowed, leaving result[1]
		// null, so the picture area is cleared.
		if (timeline.content_embed == null) {
			try {
				String imageName = idmTimeLine.getImageNamebyURL(timeline.FILE_ATTACHMENT);
				if (imageName != null && imageName.length() > 0 && idmTimeLine.isImageExist(imageName)) 
					result[1] = idmTimeLine.loadImage(imageName);
			} catch (Exception ex) {}
		}
		
		if (result[0] == null) {
			holder.imgvAvatar.setImageResource(R.drawable.ic_default);
		} else {
			holder.imgvAvatar.setImageBitmap(result[0]);
		}
		holder.imgv.setImageBitmap(result[1]);
	}
}
