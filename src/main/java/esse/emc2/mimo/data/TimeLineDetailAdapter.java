/*
 * Builds the pages of a swiped detail view, one per timeline update in the observable list `data`,
 * plus `plus` extra pages that show only a progress indicator. instantiateItem inflates a fresh
 * page and setData fills it with the author, the linked text, a details line and an image or web
 * attachment, then hands off to setDataLikes and setDataReplies. Any change to the list reaches
 * update, and because getItemPosition returns POSITION_NONE the pager rebuilds every page. Clicks
 * store the chosen object in the application's subActData map under a new key and start an
 * activity that is given that key.
 */
package esse.emc2.mimo.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.ActDetailUpdateLikes;
import esse.emc2.ActDetailUpdateReplies;
import esse.emc2.ActProfileNonMaster;
import esse.emc2.ActTimelineDetailReply;
import esse.emc2.ActViewImage;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;
import esse.emc2.util.TimeText;

import java.text.ParseException;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class TimeLineDetailAdapter.
 */
public class TimeLineDetailAdapter extends PagerAdapter implements Observer{

	/** The layInf. */
	private LayoutInflater layInf;

	/** The data. */
	public ArrayListObservable<UserTimeline> data = new ArrayListObservable<UserTimeline>();

	/** The layout width. */
	private float lnlWidth;

	/** The avatar size. */
	private float avatarSize = 45;

	/** The i data manager. */
	private ImageDataManager idmTimeline, idmTimelineLagre, idmUser;

	/** The padding. */
	private float padding = 5;

	/** The imageLoader. */
	private AsyncImageStackLoader imageLoader;

	/** The dVerified. */
	private Drawable dVerified;

	/**
	 * Localized strings read once in the constructor and used for the details line; `somewhere`
	 * stands in when an item has coordinates but no location name.
	 */
	private String via, somewhere;
	/**
	 * True when the default locale's ISO3 language is "vie"; it picks between the two
	 * relative-time strings shown in reply rows.
	 */
	public boolean isVietNam;
	private MimoApplication mApp;
	private Context mContext;
	/**
	 * Given in dp and turned into pixels in the constructor; it bounds both the decoded size and
	 * the displayed width of the large attachment.
	 */
	private int maxSize = 280;
	/**
	 * Extra page count added in getCount; positions from data.size() upward take the progress-only
	 * branch of setData.
	 */
	public int plus;

	/**
	 * Instantiates a new time line detail adapter.
	 *
	 * @param context the context
	 * @param idmTimeline the idm timeline
	 * @param idmUser the idm user
	 */
	public TimeLineDetailAdapter(Activity context, ImageDataManager idmTimeline, ImageDataManager idmTimelineLagre, ImageDataManager idmUser, MimoApplication mApp, AsyncImageStackLoader imageLoader ) {
		// Registering here means every change to the list calls update and refreshes the pager.
		data.addObserver(this);
		this.imageLoader = imageLoader;
		this.mContext = context;
		this.mApp = mApp;
		layInf = LayoutInflater.from(context);
		this.idmTimeline = idmTimeline;
		this.idmTimelineLagre = idmTimelineLagre;
		this.idmUser = idmUser;
		dVerified = context.getResources().getDrawable(R.drawable.ic_veryfied);
		via = context.getString(R.string.list_item_via);
		somewhere = context.getString(R.string.txt_somewhere);
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Converts dp to pixels, e.g. density 2 gives 560 px.
		maxSize = Math.round(maxSize * dm.density);
		
		
		// Full screen width in pixels, taken as the width available to the likes strip before its
		// own padding is removed.
		lnlWidth = dm.widthPixels;
		// Avatar size and gap go from dp to pixels in the same way, e.g. density 3 gives 135 and
		// 15.
		avatarSize *= dm.density;
		padding *= dm.density;
	}

	/**
	 * Only clears the isDeleting flag on each item and does not notify the pager.
	 */
	public void resetData(){
		for(int i = 0; i < data.size(); i++){
			data.get(i).isDeleting = false;
		}
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size() + plus;
	}


	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and recreate every page on each notifyDataSetChanged,
		// so pages always match the list, at the cost of reinflating them and reloading any
		// WebView.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new holder and view are made for each page without reuse; the holder is stored as the
		// view's tag so destroyItem can reach the WebView.
		TimeLineDetailHolder holder = new TimeLineDetailHolder();
		holder.pos = position;
		View convertView = layInf.inflate(R.layout.i_detail_update_nomap, null);
		holder.vParent = convertView.findViewById(R.id.vParent);
		holder.pgb = convertView.findViewById(R.id.pgb);

		holder.tbtnPlay = (ToggleButton) convertView.findViewById(R.id.tbtnPlay);
		holder.wv = ((WebView) convertView.findViewById(R.id.wv));

		holder.vHeader = convertView.findViewById(R.id.vHeader);
		holder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
		holder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
		holder.txtv03 = (TextView) convertView.findViewById(R.id.txtv03);
		holder.txtv04 = (TextView) convertView.findViewById(R.id.txtv04);
		holder.txtv06 = (TextView) convertView.findViewById(R.id.txtv06);
		holder.txtv07 = (TextView) convertView.findViewById(R.id.txtv07);
		holder.imgvAvatar = (ImageView) convertView.findViewById(R.id.imgvAvatar);
		holder.imgv = (ImageView) convertView.findViewById(R.id.imgv);
		holder.lnlLikes01 = (LinearLayout) convertView.findViewById(R.id.lnlLikes01);
		holder.lnlLikes02 = (LinearLayout) convertView.findViewById(R.id.lnlLikes02);
		holder.lnlReplies01 = (LinearLayout) convertView.findViewById(R.id.lnlReplies01);
		holder.lnlReplies02 = (LinearLayout) convertView.findViewById(R.id.lnlReplies02);
		convertView.setTag(holder);

		// All three attachment views start hidden, and setData shows at most one of them;
		// TYPE_NONE leaves all hidden.
		holder.tbtnPlay.setVisibility(View.GONE);
		holder.wv.setVisibility(View.GONE);
		holder.imgv.setVisibility(View.GONE);

		setData(holder);
		container.addView(convertView, 0);
		return convertView;
	}
	
	/**
	 * Shows an image only if the large-image cache can decode it, and sizes the view from the
	 * bitmap.
	 */
	public void loadImageLarge(final ImageView imgv, String imgName, final String link){
		Bitmap bm = idmTimelineLagre.loadImageWithMaxSize(imgName, maxSize);
		if(bm != null){
			
			float w = bm.getWidth(), newWidth;
			float h = bm.getHeight();
			
			// A bitmap wider than 60% of maxSize is shown at exactly maxSize; a narrower one keeps
			// its width, and height follows the ratio. With maxSize 560, 400x300 gives 560x420,
			// while 300x200 stays 300x200.
			if(w / maxSize > 0.6f){
				newWidth = maxSize;
			}else{
				newWidth = w;
			}
			
			float newHeight = h * (newWidth / w);
			
			
			// The layout params are changed in place, so the view's parent must be a LinearLayout
			// for this cast.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgv.getLayoutParams();
			lp.width = Math.round(newWidth);
			lp.height = Math.round(newHeight);
			
			imgv.setImageBitmap(bm);
			// A tap opens the image viewer with the full-size URL, not the cache name.
			imgv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(mContext, ActViewImage.class);
					it.putExtra("link", link);
					mContext.startActivity(it);
					
				}
			});
		}
	}

	/**
	 * Sets the data.
	 *
	 * @param holder the holder
	 */
	public void setData(TimeLineDetailHolder holder){
		int pos = holder.pos;
		// Positions past the list fall to the else branch, which shows the progress bar in place
		// of the content.
		if(pos <data .size()){
			final UserTimeline data = this.data.get(pos);

			holder.vHeader.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hand-off pattern used by every click here: the object goes into
					// mApp.subActData under the current key, and the started activity receives
					// only that key.
					int key = mApp.getCurrentKey();
					mApp.subActData.put(key, data.user);
					Intent it = new Intent(mContext, ActProfileNonMaster.class);
					it.putExtra("key", key);
					mContext.startActivity(it);
				}
			});
			holder.pgb.setVisibility(View.GONE);
			holder.vParent.setVisibility(View.VISIBLE);

			holder.txtv01.setText(data.user.name);
			holder.txtv06.setText(data.like_cnt + "");
			holder.txtv07.setText(data.comment_cnt + "");

			// Both panels are hidden first so an update without likes or replies shows none; the
			// two helper methods below make them visible again.
			holder.lnlLikes01.setVisibility(View.GONE);
			holder.lnlLikes02.setVisibility(View.GONE);
			holder.lnlReplies01.setVisibility(View.GONE);
			holder.lnlReplies02.setVisibility(View.GONE);

			if(data.user.verified)
				holder.txtv01.setCompoundDrawablesWithIntrinsicBounds(null, null, dVerified, null);
			else
				holder.txtv01.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

			holder.txtv02.setText("@" + data.user.screen_name);
			// With null text, txtv03 keeps whatever the layout gives it, and the Linkify passes
			// still run.
			if(data.text != null)
				holder.txtv03.setText(Html.fromHtml(data.text));
			
			Linkify.addLinks(holder.txtv03, Linkify.WEB_URLS);

			Pattern p = Pattern.compile("@[A-Za-z0-9\\.\\-\\_]+");	        
			Linkify.addLinks(holder.txtv03, p, "mimo://user/");

			String details = "";
			try {
				// If created_at cannot be parsed the time is dropped and the line reads "via
				// <source>".
				details = TimeText.toTextTime(data.created_at) + " " + via + " " + data.source;
			} catch (ParseException e) {
				details = via + " " + data.source;
			}

			if(data.in_reply_to_status_id > 0){
				details += " " + mContext.getString(R.string.txt_in_reply_to) + " " + data.in_reply_to_screen_name;
			}

			// A second line "from <place>" is added only when coordinates are present.
			if(data.latitude != null && data.longitude.length() > 0){
				details += "\n" +  mContext.getString(R.string.txt_from) + " " + (data.location == null ? somewhere : data.location);

			}

			holder.txtv04.setText(details);

			Pattern pa = Pattern.compile(mContext.getString(R.string.txt_in_reply_to) + " [A-Za-z0-9\\.\\-\\_]+");
			Linkify.addLinks(holder.txtv04, pa, "mimo://timeline/" + data.in_reply_to_status_id + "/" + data.in_reply_to_user_id + "/");

			if(data.latitude != null && data.longitude.length() > 0){

				// the location text is matched literally
				Pattern pLo = Pattern.compile(Pattern.quote(mContext.getString(R.string.txt_from) + " " + (data.location == null ? somewhere : data.location)));
				// The transform filter returns a geo: URI built from the coordinates and screen
				// name, so the link opens a map query rather than the displayed place text.
				Linkify.TransformFilter mTransform = new Linkify.TransformFilter() {
					@Override
					public String transformUrl(Matcher match, String url) {
						return "geo:" + data.latitude + "," + data.longitude + "?&q=" + data.latitude + "," + data.longitude + "(" + data.user.screen_name + ")";
					}
				};
				Linkify.addLinks(holder.txtv04, pLo, "geo:" + data.latitude + "," + data.longitude + "?&q=" + data.latitude + "," + data.longitude + "(" + data.user.screen_name + ")", null, mTransform);

			}

			// Avatar comes only from the user cache; no download is started for the page author
			// here.
			if(idmUser.isImageExist(data.user.id + "")){
				holder.imgvAvatar.setImageBitmap(idmUser.loadImage(data.user.id + ""));
			}else{
				holder.imgvAvatar.setImageResource(R.drawable.ic_default);
			}

			if(data.fileType == FileType.TYPE_IMAGE){
				holder.tbtnPlay.setVisibility(View.GONE);
				holder.wv.setVisibility(View.GONE);
				holder.imgv.setVisibility(View.VISIBLE);

				String url = data.FILE_ATTACHMENT;

				// drop the thumbnail marker to get the full-size image url
				try {

					// Removes the 12-character marker "thumb_65x65-", e.g. ".../thumb_65x65-a.jpg"
					// becomes ".../a.jpg". Without the marker indexOf returns -1, substring
					// throws, and url stays the original attachment.
					String preurl = data.FILE_ATTACHMENT.substring(0, data.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
					String endurl = data.FILE_ATTACHMENT.substring(data.FILE_ATTACHMENT.indexOf("thumb_65x65-") + 12);

					url = preurl + endurl;

				} catch (Exception e) {
				}

				String imgName = idmTimelineLagre.getImageNamebyURL(url);

				// Only an already cached large image is shown; nothing here downloads it.
				if(idmTimelineLagre.isImageExist(imgName)){
					loadImageLarge(holder.imgv, imgName, url);
				}
			}else if(data.fileType == FileType.TYPE_MUSIC){
				holder.tbtnPlay.setVisibility(View.GONE);
				holder.wv.setVisibility(View.GONE);
				holder.imgv.setVisibility(View.GONE);
			}else if(data.fileType == FileType.TYPE_NONE){	
			}else{

				// Every file type other than image, music and none is treated as a web page and
				// loaded into the WebView at 90% initial scale.
				final String url = data.FILE_ATTACHMENT;

				holder.tbtnPlay.setVisibility(View.GONE);
				holder.wv.setVisibility(View.VISIBLE);
				holder.imgv.setVisibility(View.GONE);

				holder.wv.setInitialScale(90);
				// Calling super leaves navigation to the default client behaviour, so followed
				// links open inside this WebView.
				holder.wv.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return super.shouldOverrideUrlLoading(view, url);
					}
				});
				holder.wv.loadUrl(url);
			}

			// Both helpers are called only for non-empty lists, which their own guards check
			// again.
			if(data.likes != null && data.likes.size() > 0) setDataLikes(holder, data);
			if(data.replies != null && data.replies.size() > 0) setDataReplies(holder, data);
		}else{
			holder.pgb.setVisibility(View.VISIBLE);
			holder.vParent.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the data replies.
	 *
	 * @param holder the holder
	 * @param data the data
	 */
	public void setDataReplies(TimeLineDetailHolder holder, final UserTimeline data){
		// Fills the replies panel with up to five compact rows and makes its header open the full
		// reply list.
		if(data.replies == null || data.replies.size() == 0) return;

		holder.lnlReplies01.setVisibility(View.VISIBLE);
		holder.lnlReplies02.setVisibility(View.VISIBLE);

		holder.txtv07.setText(data.comment_cnt + "");
		// Old rows are removed first so a repeated call does not stack duplicates.
		holder.lnlReplies02.removeAllViewsInLayout();

		holder.lnlReplies01.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int key = mApp.getCurrentKey();
				mApp.subActData.put(key, data.replies);
				Intent it = new Intent(mContext, ActDetailUpdateReplies.class);
				it.putExtra("updateId", data.id);
				it.putExtra("userId", data.user.id);
				it.putExtra("key", key);
				
				mContext.startActivity(it);
			}
		});

		ArrayListObservable<UserTimeline> arr =  data.replies;

		// At most five replies are shown, whatever the size of the list.
		for(int j = 0; j < 5 && j < arr.size(); j++){
			View convertView = layInf.inflate(R.layout.i_timeline, null);
			TextView txtv01, txtv02, txtv03, txtv04;
			ImageView imgvAvatar, imgv, imgvPos, imgvAttach;

			txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
			txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
			txtv03 = (TextView) convertView.findViewById(R.id.txtv03);
			txtv04 = (TextView) convertView.findViewById(R.id.txtv04);
			imgvAvatar = (ImageView) convertView.findViewById(R.id.imgvAvatar);
			imgv = (ImageView) convertView.findViewById(R.id.imgv);
			imgvPos = (ImageView) convertView.findViewById(R.id.imgvPos);
			imgvAttach = (ImageView) convertView.findViewById(R.id.imgvAttach);

			holder.lnlReplies02.addView(convertView);

			final UserTimeline reply = arr.get(j);

			imgvAvatar.setImageBitmap(null);
			imgv.setImageBitmap(null);
			imgv.setVisibility(View.GONE);
			
			// Reads the cached avatar and attachment thumbnail off the main thread; execute passes
			// imgvAvatar then imgv, which become holder[0] and holder[1].
			new AsyncTask<ImageView, Void, Bitmap[]>(){
				
				private ImageView[] holder;

				@Override
				protected android.graphics.Bitmap[] doInBackground(ImageView... params) {
					holder = params;
					Bitmap[] arr = new Bitmap[2];
					if(idmUser.isImageExist(reply.user.id + "")){
						arr[0] = idmUser.loadImage(reply.user.id + "");
					}
					
					// Embedded content has no thumbnail, so arr[1] stays null and the image view
					// is hidden.
					if(reply.content_embed ==null){
						
						try{
							String str = idmTimeline.getImageNamebyURL(reply.FILE_ATTACHMENT);
							if(str != null && str.length() > 0 && idmTimeline.isImageExist(str))
								arr[1] = idmTimeline.loadImage(str);
							
						}catch (Exception e) {
						}
					}
					
					return arr;
				}
				
				@Override
				protected void onPostExecute(android.graphics.Bitmap[] result) {
					if(result[0] == null) holder[0].setImageResource(R.drawable.ic_default);
					else holder[0].setImageBitmap(result[0]);
					
					if(result[1] == null) holder[1].setVisibility(View.GONE);
					else{
						holder[1].setImageBitmap(result[1]);
						holder[1].setVisibility(View.VISIBLE);
					}
						
				};
			}.execute(imgvAvatar, imgv);

			// The attachment icon shows only for a non-empty file URL without embedded content.
			if(reply.content_embed != null || reply.FILE_ATTACHMENT == null || reply.FILE_ATTACHMENT.length() == 0)
				imgvAttach.setVisibility(View.GONE);
			else
				imgvAttach.setVisibility(View.VISIBLE);

			if(reply.latitude == null || reply.longitude.length() <= 0)
				imgvPos.setVisibility(View.GONE);
			else
				imgvPos.setVisibility(View.VISIBLE);

			txtv01.setText(reply.user.screen_name);

			TimeText tt = new TimeText();
			tt.convertDaysAgo(reply.created_at);
			if(isVietNam) txtv02.setText(tt.days_ago);
			else txtv02.setText(tt.days_ago_en);

			txtv03.setText(reply.text);
			if(reply.liked_by == null || reply.liked_by.length() == 0) txtv04.setVisibility(View.GONE);
			else {
				txtv04.setVisibility(View.VISIBLE);
				txtv04.setText(mContext.getString(R.string.likes) + " " + reply.liked_by);
			}

			// The first row uses the background without a divider line.
			if(j!=0){
				convertView.setBackgroundResource(R.drawable.bg_follow_panel_middle_xml);
			}else{
				convertView.setBackgroundResource(R.drawable.bg_follow_panel_middle_nodiv_xml);
			}

			// isDown marks that a download was already requested for that user object, so rebuilt
			// pages do not request the same avatar again.
			if(!reply.user.isDown){
				reply.user.isDown = true;
				imgvAvatar.setTag(idmUser);
				imageLoader.startDownLoadImage(reply.user.id + "", reply.user.profile_image_url, idmUser.getImagePath(reply.user.id + ""), imgvAvatar);
			}

			if(!reply.isDown && reply.content_embed == null){
				reply.isDown = true;
				try{
					String str = idmTimeline.getImageNamebyURL(reply.FILE_ATTACHMENT);
					// A thumbnail download starts only for image attachments whose name resolves
					// and is not yet cached; the tag tells the loader which cache the view uses.
					if(imageLoader != null && str != null && str.length() > 0  && !idmTimeline.isImageExist(str) && reply.fileType == FileType.TYPE_IMAGE){
						imgv.setTag(idmTimeline);
						imageLoader.startDownLoadImage(str, reply.FILE_ATTACHMENT, idmTimeline.getImagePath(str), imgv);
					}
				}catch (Exception e) {
				}
			}

			// The row index is captured so the reply screen gets the position within data.replies
			// stored under the key.
			final int idx = j;

			convertView.setClickable(true);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int key = mApp.getCurrentKey() ;

					mApp.subActData.put(key, data.replies);

					Intent it = new Intent(mContext, ActTimelineDetailReply.class);
					it.putExtra("pos", idx);
					it.putExtra("key", key);

					mContext.startActivity(it);
				}
			});

		}

	}


	/**
	 * Sets the data likes.
	 *
	 * @param holder the holder
	 * @param data the data
	 */
	public void setDataLikes(TimeLineDetailHolder holder, final UserTimeline data){
		
		if(data.likes == null || data.likes.size() == 0) return;
				
				holder.lnlLikes01.setVisibility(View.VISIBLE);
				holder.lnlLikes02.setVisibility(View.VISIBLE);

				holder.txtv06.setText(data.like_cnt + "");
				holder.lnlLikes02.removeAllViewsInLayout();
		
				holder.lnlLikes01.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int key = mApp.getCurrentKey();
						mApp.subActData.put(key, data.likes);
						Intent it = new Intent(mContext, ActDetailUpdateLikes.class);
						it.putExtra("updateId", data.id);
						it.putExtra("userId", data.user.id);
						it.putExtra("key", key);
						
						mContext.startActivity(it);
					}
				});

				// The avatar strip fits as many fixed-size avatars as the width allows and spreads
				// the leftover width as equal gaps; this local padding hides the field. Width
				// 1080, avatar 135, gap 15: count 1080/150 = 7, gap (1080 - 945)/6 = 22.5, applied
				// as 22.
				float width = lnlWidth - holder.lnlLikes02.getPaddingLeft() - holder.lnlLikes02.getPaddingRight();
				int count = (int) (width / (avatarSize + padding));
				float padding = (width - count * avatarSize)/ (count - 1);

				ArrayListObservable<UserDetailItem> arr = data.likes;

				// Shows no more avatars than fit in one row, even if more users liked the update.
				for(int j = 0; j < count && j < arr.size(); j++){
					ImageView imgv = new ImageView(mContext);



					holder.lnlLikes02.addView(imgv, (int) avatarSize, (int) avatarSize);

					// Only avatars after the first get the left margin, so the row starts flush
					// with the panel padding.
					if(j > 0){
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgv.getLayoutParams();
						lp.leftMargin = (int) padding;
					}

					imgv.setScaleType(ImageView.ScaleType.FIT_XY);
					final UserDetailItem like = arr.get(j);

					// Sets a placeholder and requests a download once per like object; isDown
					// stops a request on every rebuild.
					if(imageLoader != null && !like.isDown){
						imgv.setImageResource(R.drawable.ic_default);
						like.isDown = true;
						imgv.setTag(idmUser);
						imageLoader.startDownLoadImage(like.id + "", like.profile_image_url, idmUser.getImagePath(like.id + ""), imgv);
					}

					// A cached image, when present, replaces the placeholder at once.
					if(idmUser.isImageExist(like.id + "")){
						Bitmap bm = idmUser.loadImage(like.id + "");
						if(bm != null) imgv.setImageBitmap(bm);
						else imgv.setImageResource(R.drawable.ic_default);
					}else imgv.setImageResource(R.drawable.ic_default);

					imgv.setClickable(true);

					imgv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String name = mApp.username;
							// A tap on the current user's own name compared without case calls
							// showMe; other names open a profile through the key hand-off.
							if(name.equalsIgnoreCase(like.screen_name)){
								mApp.showMe();
							}else{

								int key = mApp.getCurrentKey();
								mApp.subActData.put(key, like);
								Intent it = new Intent(mContext, ActProfileNonMaster.class);
								it.putExtra("key", key);

								mContext.startActivity(it);
							}
						}
					});
				}

	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Removes the page and destroys its WebView, which is found through the holder tag set in
		// instantiateItem.
		View view = (View) object;

		((ViewGroup)container).removeViewInLayout(view);
		TimeLineDetailHolder holder = (TimeLineDetailHolder) view.getTag();
		holder.wv.destroy();
	}


	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return ((View) arg1).equals(arg0);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any change to the observed list rebuilds all pages, because of POSITION_NONE.
		notifyDataSetChanged();
	}

}
