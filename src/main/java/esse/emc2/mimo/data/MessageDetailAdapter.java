/*
 * Shows direct messages one per page in a pager, building each page from the observable data list.
 * Any change to that list triggers notifyDataSetChanged. Because getItemPosition returns
 * POSITION_NONE, every live page is then destroyed and rebuilt by instantiateItem through setData.
 * Positions past the end of data, added through plus, show a progress page instead. isInbox
 * decides whether the sender or the recipient is the person shown and opened from the header.
 */
package esse.emc2.mimo.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.ActProfileNonMaster;
import esse.emc2.mimo.data.dataitem.UserMessage;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.ImageDataManager;
import esse.emc2.util.TimeText;

import java.text.ParseException;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

public class MessageDetailAdapter extends PagerAdapter implements Observer{
	private Context mContext;
	private MimoApplication mApp;
	private LayoutInflater layInf;
	private ImageDataManager idmUser;
	
	/**
	 * Extra trailing pages beyond the messages; setData shows each of them as a loading spinner.
	 */
	public int plus;
	
	public boolean isVietNam;
	
	public boolean isInbox;
	
	/**
	 * Only the list created in the constructor is observed; assigning another list to this field
	 * leaves the new list unobserved.
	 */
	public ArrayListObservable<UserMessage> data;
	
	
	public MessageDetailAdapter(Activity context, ImageDataManager idmUser, MimoApplication mApp, boolean isInbox) {
		
		this.isInbox = isInbox;
		data = new ArrayListObservable<UserMessage>();
		data.addObserver(this);
		this.mContext = context;
		this.mApp = mApp;
		layInf = LayoutInflater.from(context);
		this.idmUser = idmUser;
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
	}
	@Override
	public int getCount() {
		return data == null ? 0 : data.size() + plus;
	}
	
	@Override
	public boolean isViewFromObject(View v, Object obj) {
		return ((View) obj).equals(v);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone makes notifyDataSetChanged rebuild all live pages, which is
		// how data changes reach pages already on screen.
		return POSITION_NONE;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Each page is inflated fresh, and the holder is stored as its tag so destroyItem can
		// reach the WebView.
		TimeLineDetailHolder holder = new TimeLineDetailHolder();
		holder.pos = position;
		View convertView = layInf.inflate(R.layout.i_detail_update_nomap, null);
		holder.vParent = convertView.findViewById(R.id.vParent);
		holder.pgb = convertView.findViewById(R.id.pgb);
		holder.tbtnPlay = (ToggleButton) convertView.findViewById(R.id.tbtnPlay);
		holder.wv = (WebView) convertView.findViewById(R.id.wv);
		holder.vHeader = convertView.findViewById(R.id.vHeader);
		holder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
		holder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
		holder.txtv03 = (TextView) convertView.findViewById(R.id.txtv03);
		holder.txtv04 = (TextView) convertView.findViewById(R.id.txtv04);
		holder.imgvAvatar = (ImageView) convertView.findViewById(R.id.imgvAvatar);
		holder.imgv = (ImageView) convertView.findViewById(R.id.imgv);
		
		holder.lnlLikes01 = (LinearLayout) convertView.findViewById(R.id.lnlLikes01);
		holder.lnlLikes02 = (LinearLayout) convertView.findViewById(R.id.lnlLikes02);
		holder.lnlReplies01 = (LinearLayout) convertView.findViewById(R.id.lnlReplies01);
		holder.lnlReplies02 = (LinearLayout) convertView.findViewById(R.id.lnlReplies02);
		convertView.setTag(holder);
		
		holder.tbtnPlay.setVisibility(View.GONE);
		holder.wv.setVisibility(View.GONE);
		holder.imgv.setVisibility(View.GONE);
		
		setData(holder);
		
		container.addView(convertView, 0);
		return convertView;
	}
	
	public void setData(TimeLineDetailHolder holder) {
		int pos = holder.pos;
		// Positions at or past data.size belong to the plus pages and only show the progress
		// indicator.
		if (pos < data.size()) {
			final UserMessage data = this.data.get(pos);
			// The header opens the other party's profile: the activity receives only an integer
			// key, and the user object is handed over through the application's subActData map
			// under that key.
			if (isInbox && data.sender != null) {
				holder.vHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int key = mApp.getCurrentKey();
						mApp.subActData.put(key, data.sender);
						Intent it = new Intent(mContext, ActProfileNonMaster.class);
						it.putExtra("key", key);
						mContext.startActivity(it);
					}
				});
			} else if (!isInbox && data.recipient != null) {
				holder.vHeader.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int key = mApp.getCurrentKey();
						mApp.subActData.put(key, data.recipient);
						Intent it = new Intent(mContext, ActProfileNonMaster.class);
						it.putExtra("key", key);
						mContext.startActivity(it);
					}
				});
			} else {
				// With no user object there is no profile to open, so the header is made inert.
				holder.vHeader.setClickable(false);
				holder.vHeader.setOnClickListener(null);
			}
			holder.pgb.setVisibility(View.GONE);
			holder.vParent.setVisibility(View.VISIBLE);
			
			if (isInbox) {
				// The sender object may be missing; fall back to the screen name
				holder.txtv01.setText(data.sender != null ? data.sender.name : data.sender_screen_name);
				holder.txtv02.setText("@" + data.sender_screen_name);
			} else {
				if (data.recipient != null) {
					holder.txtv01.setText(data.recipient.name);
					holder.txtv02.setText("@" + data.recipient.screen_name);
				} else {
					holder.txtv01.setText(data.recipient_screen_name);
					holder.txtv02.setText("@" + data.recipient_screen_name);
				}
			}
			
			holder.lnlLikes01.setVisibility(View.GONE);
			holder.lnlLikes02.setVisibility(View.GONE);
			holder.lnlReplies01.setVisibility(View.GONE);
			holder.lnlReplies02.setVisibility(View.GONE);
			
			holder.txtv01.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
			holder.txtv03.setText(Html.fromHtml(data.text));
			Linkify.addLinks(holder.txtv03, Linkify.WEB_URLS);
			Pattern pattern = Pattern.compile("@[A-Za-z0-9\\.\\-\\_]+");
			Linkify.addLinks(holder.txtv03, pattern, "mimo://user/");
			String time = "";
			try {
				// If created_at cannot be parsed, the time text stays empty.
				time = TimeText.toTextTime(data.created_at);
			} catch (ParseException ex) {}
			holder.txtv04.setText(time);
			
			if (isInbox) {
				if (idmUser.isImageExist(data.sender_id + "")) {
					holder.imgvAvatar.setImageBitmap(idmUser.loadImage(data.sender_id + ""));
				} else {
					holder.imgvAvatar.setImageResource(R.drawable.ic_default);
				}
			} else {
				// A message sent to several recipients has no single avatar, so the default image
				// is shown.
				if (!data.isMultipleRecipients) {
					if (idmUser.isImageExist(data.recipient_id + "")) {
						holder.imgvAvatar.setImageBitmap(idmUser.loadImage(data.recipient_id + ""));
					} else {
						holder.imgvAvatar.setImageResource(R.drawable.ic_default);
					}
				} else {
					holder.imgvAvatar.setImageResource(R.drawable.ic_default);
				}
			}
			
			holder.tbtnPlay.setVisibility(View.GONE);
			holder.wv.setVisibility(View.GONE);
			holder.imgv.setVisibility(View.GONE);
		} else {
			holder.pgb.setVisibility(View.VISIBLE);
			holder.vParent.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		// Removes the page and destroys its WebView so the WebView's resources are released when
		// the page leaves the pager.
		View view = (View) object;
		((ViewGroup) container).removeViewInLayout(view);
		TimeLineDetailHolder holder = (TimeLineDetailHolder) view.getTag();
		holder.wv.destroy();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		notifyDataSetChanged();
	}
}
