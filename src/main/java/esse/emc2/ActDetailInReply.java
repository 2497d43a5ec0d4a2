/*
 * Shows a single posted update with its author header, linkified text, a time and source line, an
 * optional map marker, a media attachment, and rows of like avatars and reply previews. The update
 * is taken from the application's shared subActData map when the intent's "key" entry holds a
 * UserTimeline whose id matches the first URI path segment. Otherwise it is fetched through
 * MimoServiceConnection, and setDataUI runs once onGetData delivers it. Likes and replies are
 * stored on that shared UserTimeline and redrawn by setDataLikes and setDataReplies whenever
 * service results, like callbacks or sent-message callbacks change them. Registration with the
 * application made in onCreate is undone in finish and onDestroy.
 */
package esse.emc2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import esse.emc2.googleMap.MyOverlay;
import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.mimo.data.dataitem.UserTimelines;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;
import esse.emc2.util.TimeText;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActDetailInReply extends MapActivity implements OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback, MyOverlay.OnBalloonListener, MimoApplication.OnLikeListener, MimoApplication.OnSentMessageListener {
	private MapView 				mapview;
	private ToggleButton 			tbtnPlay;
	private WebView 				wv;
	private ImageButton ibtnDel, ibtnNewUpdate, ibtnSearch, ibtnLike, ibtnQuote, ibtnReply;

	private Button btnBack;

	private LinearLayout 			lnlLikes01, lnlLikes02;
	private LinearLayout 			lnlReplies01, lnlReplies02;
	private MimoServiceConnection 	service;

	/**
	 * via is the localized word placed between the post time and the source; replyId is the update
	 * id taken from the first URI path segment.
	 */
	private String 					via, replyId;
	private ImageView 				imgvAvatar, imgv;
	private TextView 				txtv01, txtv02, txtv03, txtv04, txtv05, txtv06, txtv07;

	private View 					vParent, vProgress, vHeader;
	/**
	 * The update on screen; it stays null until it is found in subActData or fetched, so every
	 * listener that reads it is attached or enabled only after setDataUI.
	 */
	public UserTimeline 			data;

	/**
	 * Disk image caches shared through the application: idmUser is keyed by user id as a string,
	 * and idmTimelineLarge is keyed by a name derived from an attachment URL.
	 */
	private ImageDataManager 		idmTimelineLarge, idmUser;

	private AsyncImageStackLoader 	imageLoader;

	public boolean 					isVietNam;
	private MimoApplication 		mApp;
	private LayoutInflater 			layInf;

	private View 					pgb;
	private Drawable 				dVerified;

	/**
	 * Starts as 35 dp and is converted to pixels in onCreate; getBalloonView scrolls the map by
	 * this amount.
	 */
	private int scrollToY = 35;

	/**
	 * keyIdx is the handle returned by regActivity and given back in finish; dataIdx is the
	 * subActData key under which the shown update is stored.
	 */
	private int 					keyIdx, dataIdx;
	
	/**
	 * Starts as 280 dp and becomes a pixel width cap for attachment images; at density 2.0 it is
	 * 560.
	 */
	private int maxSize = 280;
	private int uid;

	/**
	 * lnlWidth is the screen width in pixels; avatarSize and padding start as dp and are scaled in
	 * onCreate, so density 1.5 gives 67.5 and 7.5.
	 */
	private float lnlWidth, 		avatarSize = 45, padding = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.s_detail_inreply);

		uid = CachePref.getActiveUserId(this);
		// Nothing else in this class sets a result, so callers always receive RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		// application
		mApp = (MimoApplication)this.getApplication();

		// reply id
		Uri uri = this.getIntent().getData();
		// getPathSegments returns an empty list for a URI without a path, and get(0) would then
		// throw.
		replyId = uri.getPathSegments().get(0);	

		// Picks between the Vietnamese and English relative-time strings in the reply rows.
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		maxSize = Math.round(maxSize * dm.density);
		lnlWidth = dm.widthPixels;

		avatarSize *= dm.density;
		padding *= dm.density;
		
		// The compound assignment truncates back to int: 35 at density 1.5 is 52.5, which becomes
		// 52.
		scrollToY *= dm.density;

		service = new MimoServiceConnection(this, this);
		imageLoader = new AsyncImageStackLoader(this);

		dVerified = this.getResources().getDrawable(R.drawable.ic_veryfied);

		via = getString(R.string.list_item_via);

		vParent = findViewById(R.id.vParent);
		pgb = findViewById(R.id.pgb);

		idmUser = mApp.idmUser;
		idmTimelineLarge = mApp.idmTimelineLarge;
		
		tbtnPlay = (ToggleButton) findViewById(R.id.tbtnPlay);
		wv = (WebView) findViewById(R.id.wv);

		vHeader = findViewById(R.id.vHeader);

		txtv01 = (TextView) findViewById(R.id.txtv01);
		txtv02 = (TextView) findViewById(R.id.txtv02);
		txtv03 = (TextView) findViewById(R.id.txtv03);
		txtv04 = (TextView) findViewById(R.id.txtv04);
		txtv05 = (TextView) findViewById(R.id.txtv05);
		txtv06 = (TextView) findViewById(R.id.txtv06);
		txtv07 = (TextView) findViewById(R.id.txtv07);

		vProgress = findViewById(R.id.vProgress);

		imgvAvatar = (ImageView) findViewById(R.id.imgvAvatar);
		imgv = (ImageView) findViewById(R.id.imgv);

		mapview = (MapView)findViewById(R.id.mapview);

		lnlLikes01 = (LinearLayout) findViewById(R.id.lnlLikes01);
		lnlLikes02 = (LinearLayout) findViewById(R.id.lnlLikes02);

		lnlReplies01 = (LinearLayout) findViewById(R.id.lnlReplies01);
		lnlReplies02 = (LinearLayout) findViewById(R.id.lnlReplies02);

		// The three media views start hidden; setDataUI reveals at most one of them according to
		// the attachment type.
		tbtnPlay.setVisibility(View.GONE);
		wv.setVisibility(View.GONE);
		imgv.setVisibility(View.GONE);

		mapview = (MapView)findViewById(R.id.mapview);

		btnBack = (Button)findViewById(R.id.btnBack);

		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton)	findViewById(R.id.ibtnNewUpdate);

		ibtnLike = (ImageButton) findViewById(R.id.ibtnLike);
		ibtnReply = (ImageButton) findViewById(R.id.ibtnReply);
		ibtnQuote = (ImageButton) findViewById(R.id.ibtnQuote);
		ibtnDel = (ImageButton)	findViewById(R.id.ibtnDel);

		ibtnQuote.setVisibility(View.VISIBLE);
		ibtnReply.setVisibility(View.VISIBLE);
		ibtnLike.setVisibility(View.VISIBLE);
		ibtnDel.setVisibility(View.GONE);

		// These buttons stay disabled until setDataUI runs, because their listeners dereference
		// data.
		ibtnQuote.setEnabled(false);
		ibtnReply.setEnabled(false);
		ibtnLike.setEnabled(false);

		// Marks the update as liked before the request and disables the button; onLiked,
		// onnLikeFailled or the API_LIKE branches of onGetData and onDataError then settle the
		// final state.
		ibtnLike.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ibtnLike.setEnabled(false);
				data.favorited = true;

				mApp.like(data.id, uid, 0);
			}
		});


		// The composer is started for a result, so onActivityResult reloads the replies when it
		// returns.
		ibtnReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActDetailInReply.this, ActNewUpdate.class);

				it.putExtra("reply_id", data.id);
				it.putExtra("reply_user_id", data.user.id);
				it.putExtra("reply_user_screen_name", data.user.screen_name);

				startActivityForResult(it, 0);
			}
		});

		// The button stays disabled while the request runs; onGetData closes the screen on
		// success, and onDataError re-enables it unless the error is 404.
		ibtnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				data.isDeleting = true;
				ibtnDel.setEnabled(!data.isDeleting);

				service.deleteUpdate(data.id, 0);				
			}
		});


		btnBack.setText(R.string.title_update);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});

		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent it = new Intent(ActDetailInReply.this, ActNewUpdate.class);
				startActivity(it);
			}});

		ibtnSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent it = new Intent(ActDetailInReply.this, ActSearch.class);
				startActivity(it);
			}});

		layInf = LayoutInflater.from(this);

		// dataIdx is -1 when the intent has no "key" extra. The cached entry is used only if it is
		// a UserTimeline whose id, written as a string, equals replyId; otherwise the update is
		// fetched.
		dataIdx = getIntent().getIntExtra("key", -1);
		if(mApp.subActData.get(dataIdx) != null && mApp.subActData.get(dataIdx) instanceof UserTimeline && replyId.equals(""+((UserTimeline)mApp.subActData.get(dataIdx)).id)) {
			data = (UserTimeline)mApp.subActData.get(dataIdx);
			setDataUI();
		}
		else {
			// The second path segment, the author's screen name, is read only on the fetch path,
			// so a URI with a matching cached entry needs just one segment.
			String screenName = uri.getPathSegments().get(1);

			vProgress.setVisibility(View.VISIBLE);
			vParent.setVisibility(View.GONE);

			// The progress view stays up until the API_GET_DETAIL_UPDATE result calls setDataUI,
			// or until an error closes the screen.
			service.getUpdateDetail(replyId, screenName, null);				
		}

		// Paired with removeSentMessageListener in onDestroy; onSendComplete then receives replies
		// sent from anywhere in the application.
		mApp.addSentMessageListener(this);

		// register activity
		keyIdx = mApp.regActivity(this, this.getIntent());
	}



	/**
	 * Runs for every request and result code, including a cancelled composer. The parameter named
	 * data shadows the field, so the update is reached through this.data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		service.getUpdateReplies(this.data.id, this.data.user.id , null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The application holds a single like listener, so it is claimed again on every resume in
		// case another screen took it.
		mApp.mOnLikeListener = this;

		// Each flag is set before its request, so repeated resumes ask for likes and replies only
		// once per update object.
		if(data != null) {
			if(!data.isDownLikes) {
				data.isDownLikes = true;
				service.getUpdateLikes(data.id, data.user.id, null);
			}

			if(!data.isDownReplies) {
				data.isDownReplies= true;
				service.getUpdateReplies(data.id, data.user.id, null);
			}
		}
	}

	private void setDataUI() {
		vProgress.setVisibility(View.GONE);
		vParent.setVisibility(View.VISIBLE);

		// On the author's own update, quote is hidden and delete is shown; on anyone else's,
		// delete is hidden.
		if(data.user.id == uid) {
			ibtnQuote.setVisibility(View.GONE);
			ibtnReply.setVisibility(View.VISIBLE);
			ibtnLike.setVisibility(View.VISIBLE);
			ibtnLike.setEnabled(data.favorited);
			
			ibtnDel.setVisibility(View.VISIBLE);
		}
		else {
			ibtnQuote.setVisibility(View.VISIBLE);
			ibtnReply.setVisibility(View.VISIBLE);
			ibtnLike.setVisibility(View.VISIBLE);
			ibtnLike.setEnabled(!data.favorited);
			
			ibtnDel.setVisibility(View.GONE);
		}

		// Set here rather than in onCreate because the quoted text comes from data.
		ibtnQuote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActDetailInReply.this, ActNewUpdate.class);

				it.putExtra("quote", data.text);
				it.putExtra("reply_id", data.id);
				it.putExtra("reply_user_id", data.user.id);
				it.putExtra("reply_user_screen_name", data.user.screen_name);

				startActivityForResult(it, 0);
			}
		});

		ibtnQuote.setEnabled(true);
		ibtnReply.setEnabled(true);
		ibtnLike.setEnabled(true);
		ibtnDel.setEnabled(true);

		// This call settles the like button, so it ends up enabled exactly when the update is not
		// yet favorited, whoever the author is.
		ibtnLike.setEnabled(!data.favorited);

		// Opens the author's profile, handing over the user object through subActData under a
		// fresh key from getCurrentKey.
		vHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int key = mApp.getCurrentKey();
				mApp.subActData.put(key, data.user);

				Intent it = new Intent(ActDetailInReply.this, ActProfileNonMaster.class);
				it.putExtra("key", key);

				startActivity(it);
			}
		});


		pgb.setVisibility(View.GONE);
		vParent.setVisibility(View.VISIBLE);

		txtv01.setText(data.user.name);

		// The counts are shown at once, while both list rows stay hidden until setDataLikes or
		// setDataReplies finds a non-empty list.
		txtv06.setText(""+data.like_cnt);
		txtv07.setText(""+data.comment_cnt);

		lnlLikes01.setVisibility(View.GONE);
		lnlLikes02.setVisibility(View.GONE);

		lnlReplies01.setVisibility(View.GONE);
		lnlReplies02.setVisibility(View.GONE);

		if(data.user.verified)
			txtv01.setCompoundDrawablesWithIntrinsicBounds(null, null, dVerified, null);
		else
			txtv01.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		txtv02.setText("@" + data.user.screen_name);

		txtv03.setText(Html.fromHtml(data.text));
		Linkify.addLinks(txtv03, Linkify.WEB_URLS);

		// Linkify screenNames
		Pattern pattern = Pattern.compile("@[A-Za-z0-9\\.\\-\\_]+");
		Linkify.addLinks(txtv03, pattern, "mimo://user/");

		String time;
		// If created_at cannot be parsed, the line falls back to just "via" and the source.
		try {
			time = TimeText.toTextTime(data.created_at) + " " + via + " " + data.source;
		} catch (ParseException e) {
			time = via + " " + data.source;
		}

		// Display 'in reply to {screen_name}'
		if (data.in_reply_to_status_id > 0)
			time += " " + getString(R.string.txt_in_reply_to) + " " + data.in_reply_to_screen_name;

		// Display 'from {location}'
		if (data.latitude != null && data.longitude.length() > 0)
			time += "\n" + getString(R.string.txt_from) + " " + data.location;

		// The line may hold the time and source, then an "in reply to" name, then, after a
		// newline, the location.
		txtv04.setText(time);

		// Linkify in_reply_to_user_screen_name
		Pattern pattern2 = Pattern.compile(getString(R.string.txt_in_reply_to) + " [A-Za-z0-9\\.\\-\\_]+");
		Linkify.addLinks(txtv04, pattern2, "mimo://timeline/" + data.in_reply_to_status_id + "/" + data.in_reply_to_user_id + "/");

		// Linkify location
		if (data.latitude != null && data.longitude.length() > 0) {
			Pattern pLo = Pattern.compile(getString(R.string.txt_from) + " " + data.location);
			Linkify.TransformFilter tf = new Linkify.TransformFilter() {

				public String transformUrl(Matcher match, String url) {
					return "geo:" + data.latitude + "," + data.longitude + "?&q=" + data.latitude + "," + data.longitude + "(" + data.user.screen_name + ")";
				}
			};

			// The transform filter returns the whole geo URI, which already starts with the
			// scheme, so Linkify uses it unchanged. Latitude 10.77, longitude 106.7 and user bob
			// give geo:10.77,106.7?&q=10.77,106.7(bob).
			Linkify.addLinks(txtv04, pLo, "geo:" + data.latitude + "," + data.longitude + "?&q=" + data.latitude + "," + data.longitude + "(" + data.user.screen_name + ")", null, tf);

			// The place on the map: a tap on its marker shows getBalloonView's balloon.
			GeoPoint point = new GeoPoint((int) Math.round(Double.parseDouble(data.latitude) * 1E6), (int) Math.round(Double.parseDouble(data.longitude) * 1E6));
			// GeoPoint takes microdegrees, so 10.77 becomes 10770000; a non-numeric coordinate
			// makes parseDouble throw here.
			MyOverlay overlay = new MyOverlay(getResources().getDrawable(R.drawable.ic_location), mapview);
			overlay.setOnBalloonListener(this);
			overlay.addOverlay(new OverlayItem(point, data.user.screen_name, data.location));
			mapview.getOverlays().add(overlay);
			mapview.getController().setCenter(point);
		}
		txtv05.setVisibility(View.GONE);


		// A cached avatar appears immediately and the default icon is used otherwise. A download
		// is started in either case, and onBitmapReceived swaps in the result.
		if(idmUser.isImageExist("" + data.user.id))			
			imgvAvatar.setImageBitmap(idmUser.loadImage("" + data.user.id));
		else
			imgvAvatar.setImageResource(R.drawable.ic_default);	


		imageLoader.startDownLoadImage(""+ data.user.id, data.user.profile_image_url, idmUser.getImagePath("" + data.user.id), imgvAvatar);

		final String url1;
		int type = data.fileType;

		if (type == FileType.TYPE_IMAGE) {
			tbtnPlay.setVisibility(View.GONE);
			wv.setVisibility(View.GONE);
			imgv.setVisibility(View.VISIBLE);

			String url = data.FILE_ATTACHMENT;
			try {

				// Removes the 12-character marker "thumb_65x65-" to reach the full-size file, so
				// ".../thumb_65x65-abc.jpg" becomes ".../abc.jpg". Without the marker, indexOf
				// gives -1, substring throws, and the catch keeps the original URL.
				String preurl		= data.FILE_ATTACHMENT.substring(0, data.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
				String endurl		= data.FILE_ATTACHMENT.substring(data.FILE_ATTACHMENT.indexOf("thumb_65x65-") + 12);

				url 				= preurl + endurl;
			} catch(Exception e) {}
			url1 = url;

			final String imgName = idmTimelineLarge.getImageNamebyURL(url);
			if(idmTimelineLarge.isImageExist(imgName)) {

				Bitmap bm = idmTimelineLarge.loadImageWithMaxSize(imgName, maxSize);
				// A null bitmap returns from setDataUI here, so setDataLikes and setDataReplies
				// are not called in that pass.
				if (bm == null)
					return;

				float w = bm.getWidth();
				float h = bm.getHeight();


				// The width is capped at maxSize and the height keeps the aspect ratio: an 800x600
				// bitmap with maxSize 560 is laid out at 560x420.
				float nw = Math.min(w, maxSize);
				float nh = h * (nw / w);

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imgv.getLayoutParams();
				lp.width = Math.round(nw);
				lp.height = Math.round(nh);

				imgv.setImageBitmap(bm);
			}
			else {
				// The downloaded image reaches onBitmapReceived, which sizes the view the same
				// way.
				imageLoader.startDownLoadImage(imgName, url, idmTimelineLarge.getImagePath(imgName), imgv);
			}

			imgv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(ActDetailInReply.this, ActViewImage.class);
					// The viewer receives the full-size URL, not the thumbnail.
					it.putExtra("link", url1);

					startActivity(it);
				}
			});
		}
		else if (type == FileType.TYPE_MUSIC) {
			tbtnPlay.setVisibility(View.VISIBLE);
			wv.setVisibility(View.GONE);
			imgv.setVisibility(View.GONE);
		}				
		else if (type != FileType.TYPE_NONE){
			String url = data.FILE_ATTACHMENT;
			if (type == FileType.TYPE_IMAGE_ANIM) {
				// For type 1 the same stripping runs, and a URL without the marker is kept as it
				// is.
				try {
					String preurl = data.FILE_ATTACHMENT.substring(0, data.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
					String endurl = data.FILE_ATTACHMENT.substring(data.FILE_ATTACHMENT.indexOf("thumb_65x65-") + 12);
					url = preurl + endurl;
				} catch(Exception e) {}
			}

			tbtnPlay.setVisibility(View.GONE);
			wv.setVisibility(View.VISIBLE);
			imgv.setVisibility(View.GONE);
			
			// The page opens at 90 percent scale.
			wv.setInitialScale(90);
			wv.loadUrl(url);
		}

		// Both rows are drawn from whatever lists data already holds; fetch results redraw them
		// later.
		setDataLikes();
		setDataReplies();
	}

	private void setDataLikes() {
		// Nothing happens for a null or empty list. Old avatars are removed first, so repeated
		// calls rebuild the row instead of appending to it.
		if(data.likes != null && data.likes.size() > 0) {
			lnlLikes01.setVisibility(View.VISIBLE);
			lnlLikes02.setVisibility(View.VISIBLE);

			txtv06.setText(""+data.like_cnt);
			lnlLikes02.removeAllViewsInLayout();

			// Opens the full likes list, handing it over through subActData together with the
			// update and author ids.
			lnlLikes01.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int key = mApp.getCurrentKey();
					mApp.subActData.put(key, data.likes);

					Intent it = new Intent(ActDetailInReply.this, ActDetailUpdateLikes.class);
					it.putExtra("updateId", data.id);
					it.putExtra("userId", data.user.id);
					it.putExtra("key", key);

					startActivity(it);
				}
			});

			// fit as many avatars as the row width allows, spread evenly
			final float width = lnlWidth - lnlLikes02.getPaddingLeft() - lnlLikes02.getPaddingRight();

			// The local padding shadows the field and spreads the spare width between avatars.
			// Width 480 with 67.5 px avatars and 7.5 px padding gives count 6 and gaps of (480 -
			// 405) / 5 = 15. With count 1 the float division gives infinity, but the margin is
			// applied only from the second avatar.
			int count = (int)(width / (avatarSize + padding));
			final float padding = (width - count * avatarSize) / (count - 1);

			final ArrayListObservable<UserDetailItem> arr = data.likes;				
			for(int j = 0; j < count && j < arr.size(); j++) {
				ImageView 		imgv = new ImageView (this);
				// Adding with a width and height gives the child LinearLayout.LayoutParams, which
				// the margin cast below relies on.
				lnlLikes02.addView(imgv, (int)avatarSize, (int)avatarSize);

				if(j > 0) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imgv.getLayoutParams();
					lp.leftMargin = (int)padding;
				}

				imgv.setScaleType(ImageView.ScaleType.FIT_XY);

				final UserDetailItem like = arr.get(j);

				// isDown marks a user whose download was already requested. Later passes only read
				// the cache, so an avatar still downloading stays blank in the rebuilt row.
				if(!like.isDown) {
					like.isDown = true;

					if(idmUser.isImageExist("" + like.id))			
						imgv.setImageBitmap(idmUser.loadImage("" + like.id));
					else {
						imgv.setImageResource(R.drawable.ic_default);

						imageLoader.startDownLoadImage(""+ like.id, like.profile_image_url, idmUser.getImagePath("" + like.id), imgv);
					}
				}
				else {
					if(idmUser.isImageExist("" + like.id))			
						imgv.setImageBitmap(idmUser.loadImage("" + like.id));
				}

				imgv.setClickable(true);
				imgv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						// A tap on the current user's own avatar, matched by screen name ignoring
						// case, goes to showMe; any other avatar opens that user's profile.
						String screenName = mApp.username;
						if(screenName.equalsIgnoreCase(like.screen_name)) {
							mApp.showMe();
						}
						else {
							int key = mApp.getCurrentKey();
							mApp.subActData.put(key, like);

							Intent it = new Intent(ActDetailInReply.this, ActProfileNonMaster.class);
							it.putExtra("key", key);

							startActivity(it);
						}
					}
				});
			}
		}
	}

	private void setDataReplies() {
		// Same rebuild rule as the likes row: nothing happens for an empty list, and old previews
		// are cleared first.
		if(data.replies != null && data.replies.size() > 0) {
			lnlReplies01.setVisibility(View.VISIBLE);
			lnlReplies02.setVisibility(View.VISIBLE);

			txtv07.setText(""+data.comment_cnt);
			lnlReplies02.removeAllViewsInLayout();

			lnlReplies01.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int key = mApp.getCurrentKey();
					mApp.subActData.put(key, data.replies);

					Intent it = new Intent(ActDetailInReply.this, ActDetailUpdateReplies.class);
					it.putExtra("updateId", data.id);
					it.putExtra("userId", data.user.id);
					it.putExtra("key", key);

					startActivity(it);
				}
			});

			// show at most the first five replies
			ArrayListObservable<UserTimeline> arr = data.replies;
			// At most five replies are previewed; the header row opens the full list.
			for(int j = 0; j < 5 && j < arr.size(); j++) {
				View convertView = layInf.inflate(R.layout.i_timeline, null);

				final TextView txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
				final TextView txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
				final TextView txtv03 = (TextView) convertView.findViewById(R.id.txtv03);
				final TextView txtv04 = (TextView) convertView.findViewById(R.id.txtv04);

				final ImageView imgvAvatar = (ImageView) convertView.findViewById(R.id.imgvAvatar);
				final ImageView imgv = (ImageView) convertView.findViewById(R.id.imgv);

				final ImageView imgvPos = (ImageView) convertView.findViewById(R.id.imgvPos);
				final ImageView imgvAttach = (ImageView) convertView.findViewById(R.id.imgvAttach);

				lnlReplies02.addView(convertView);

				final UserTimeline reply = arr.get(j);

				imgvAvatar.setImageBitmap(null);
				imgv.setImageBitmap(null);

				imgv.setVisibility(View.GONE);

				// Cached images are read off the UI thread. holder keeps the views passed to
				// execute, [0] the avatar and [1] the attachment, and onPostExecute uses the
				// default avatar or hides the attachment when a bitmap is missing.
				new AsyncTask<ImageView, Void, Bitmap[]>() {
					private ImageView[] holder;

					@Override
					protected Bitmap[] doInBackground(ImageView... params) {
						holder = params;

						// [0] avatar, [1] attachment
						Bitmap[] arr = new Bitmap[2];

						if(idmUser.isImageExist("" + reply.user.id))
							arr[0] = idmUser.loadImage("" + reply.user.id);

						if(reply.content_embed == null) {
							try {
								// Any exception while deriving or loading the name, such as a null
								// attachment URL, is swallowed and leaves the attachment bitmap
								// null.
								String str = idmTimelineLarge.getImageNamebyURL(reply.FILE_ATTACHMENT).toLowerCase();

								if(str != null && str.length() > 0 && idmTimelineLarge.isImageExist(str)) 
									arr[1] = idmTimelineLarge.loadImage(str);
							}
							catch(Exception e) {}
						}

						return arr;
					}

					@Override
					protected void onPostExecute(Bitmap[] result) {
						if(result[0] == null)
							holder[0].setImageResource(R.drawable.ic_default);
						else
							holder[0].setImageBitmap(result[0]);

						if(result[1] == null)
							holder[1].setVisibility(View.GONE);
						else {
							holder[1].setImageBitmap(result[1]);
							holder[1].setVisibility(View.VISIBLE);
						}
					}
				}.execute(imgvAvatar, imgv);

				// The paperclip icon appears only for a reply with no embedded content and a
				// non-empty attachment URL.
				if(reply.content_embed != null || reply.FILE_ATTACHMENT == null || reply.FILE_ATTACHMENT.length() == 0)
					imgvAttach.setVisibility(View.GONE);
				else
					imgvAttach.setVisibility(View.VISIBLE);

				if(reply.latitude == null || reply.longitude.length() <= 0)
					imgvPos.setVisibility(View.GONE);
				else
					imgvPos.setVisibility(View.VISIBLE);

				txtv01.setText(reply.user.screen_name);

				// convertDaysAgo fills both language variants, and isVietNam chooses which one to
				// show.
				TimeText tt = new TimeText();
				tt.convertDaysAgo(reply.created_at);

				if(isVietNam)
					txtv02.setText(tt.days_ago);
				else
					txtv02.setText(tt.days_ago_en);

				txtv03.setText(reply.text);

				if(reply.liked_by != null && reply.liked_by.length() != 0) {
					txtv04.setVisibility(View.VISIBLE);
					txtv04.setText(getString(R.string.likes) + " " + reply.liked_by);
				}
				else {
					txtv04.setVisibility(View.GONE);
				}

				// Only the first preview uses the background without a top divider.
				if(j != 0)
					convertView.setBackgroundResource(R.drawable.bg_follow_panel_middle_xml);
				else
					convertView.setBackgroundResource(R.drawable.bg_follow_panel_middle_nodiv_xml);

				// Each user's avatar download is requested once per user object and lands in
				// imgvAvatar through onBitmapReceived.
				if(!reply.user.isDown) {
					reply.user.isDown = true;

					imageLoader.startDownLoadImage(""+ reply.user.id, reply.user.profile_image_url, idmUser.getImagePath("" + reply.user.id), imgvAvatar);
				}

				// An attachment is downloaded once per reply, only for image types not yet cached,
				// and it may arrive alongside the async cache read above.
				if(!reply.isDown && reply.content_embed == null) {
					reply.isDown = true;

					try {
						String str = idmTimelineLarge.getImageNamebyURL(reply.FILE_ATTACHMENT).toLowerCase();

						if(str != null && str.length() > 0 && !idmTimelineLarge.isImageExist(str) && reply.fileType == FileType.TYPE_IMAGE) 						
							imageLoader.startDownLoadImage(str, reply.FILE_ATTACHMENT, idmTimelineLarge.getImagePath(str), imgv);
					}
					catch(Exception e) {}
				}

				// The index is copied into a final local so the click handler can pass it, with
				// the whole reply list, to the reply detail screen.
				final int pos = j;

				convertView.setClickable(true);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int key = mApp.getCurrentKey();
						mApp.subActData.put(key, data.replies);

						Intent it = new Intent(ActDetailInReply.this, ActTimelineDetailReply.class);
						it.putExtra("pos", pos);
						it.putExtra("key", key);

						startActivity(it);
					}
				});
			}
		}
	}



	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sub_menu, menu);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean res = true;

		// Only the home item is handled here; every other item goes to the default handling.
		if (item.getItemId() == R.id.mnHome) 
			mApp.showHome();
		else 
			res = super.onMenuItemSelected(featureId, item);

		return res;
	}

	@Override
	public void finish() {
		// Also reached from the error and delete paths, so the registration made in onCreate is
		// released whichever way the screen closes.
		mApp.onDestroyCurrentActivity(keyIdx);

		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the listener, the service connection and the image loader, so no callbacks
		// reach this destroyed screen.
		mApp.removeSentMessageListener(this);

		service.destroy();
		imageLoader.destroy();		

		super.onDestroy();
	}

	private View balloon;
	/**
	 * Builds the balloon for the marker added in setDataUI, with the screen name as title and the
	 * location as snippet. A tap converts microdegrees back to degrees (10770000 becomes 10.77)
	 * and opens a geo URI. The map is then scrolled by -scrollToY pixels on the y axis.
	 */
	public View getBalloonView(OverlayItem item, int idx) {
		balloon = layInf.inflate(R.layout.balloon_overlay, null);
		View mainLayout = balloon.findViewById(R.id.balloon_main_layout);

		TextView txtv01 = (TextView) balloon.findViewById(R.id.balloon_item_title);
		TextView txtv02 = (TextView) balloon.findViewById(R.id.balloon_item_snippet);

		txtv01.setText(item.getTitle());
		txtv02.setText(item.getSnippet());

		mainLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				GeoPoint point = item.getPoint();
				double lat = point.getLatitudeE6() / 1E6;
				double lng = point.getLongitudeE6() / 1E6;

				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?&q=" + lat + "," + lng + "(" + data.user.screen_name + ")"));
				startActivity(it);
			}
		});

		MapController mc = mapview.getController();
		mc.scrollBy(0, -scrollToY);

		return balloon;
	}

	/**
	 * Called by the image loader; info is the ImageView given to startDownLoadImage. A name found
	 * in the user cache is treated as an avatar; any other name is loaded from the large cache and
	 * sized as in setDataUI, which assumes the view sits in a LinearLayout.
	 */
	public void onBitmapReceived(final String imgName, String url, String Path, final Object info) {		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(idmUser.isImageExist(imgName))
					((ImageView)info).setImageBitmap(idmUser.loadImageWithMaxSize(imgName, maxSize));
				else {
					Bitmap bm = idmTimelineLarge.loadImageWithMaxSize(imgName, maxSize);
					if (bm != null) {
						float w = bm.getWidth();
						float h = bm.getHeight();

						float nw = Math.min(w, maxSize);
						float nh = h * (nw / w);

						// The layout size change is applied to the view the image is for.
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)((ImageView)info).getLayoutParams();
						lp.width = Math.round(nw);
						lp.height = Math.round(nh);

						((ImageView)info).setImageBitmap(bm);	
						((ImageView)info).setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Required by MapActivity; this screen draws only a marker, never a route.
	 */
	protected boolean isRouteDisplayed() {
		return(false);
	}


	@Override
	public void onDataError(int responseCode, final String message, ApiMethod methodType, Object info) {
		// A failed detail fetch leaves nothing to show, so the error is displayed and the screen
		// closes; failures of the likes and replies fetches are ignored.
		if(methodType == ApiMethod.API_GET_DETAIL_UPDATE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ActDetailInReply.this, message, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
		else if(methodType == ApiMethod.API_LIKE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ibtnLike.setEnabled(true);
					data.favorited = false;

					Toast.makeText(ActDetailInReply.this, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
		else if(methodType == ApiMethod.API_DELETE_UPDATE) {
			// A 404 on delete means the update no longer exists, so it is handled like a
			// successful delete.
			if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActDetailInReply.this, R.string.txt_deleted, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
			else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ibtnDel.setEnabled(true);
						Toast.makeText(ActDetailInReply.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	public void onGetData(ResultObject data, int responseCode, String message, ApiMethod methodType, Object info) {
		if(methodType == ApiMethod.API_GET_DETAIL_UPDATE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The parameter named data shadows the field. The update is stored under the
					// key just before the current one, and that key is written back into the
					// intent's "key" extra.
					dataIdx = mApp.getCurrentKey() - 1;
					getIntent().putExtra("key", dataIdx);

					UserTimeline utl = (UserTimeline)data;
					ActDetailInReply.this.data = utl;

					mApp.subActData.put(dataIdx, ActDetailInReply.this.data);

					setDataUI();

					// Likes and replies are requested here directly, and the isDown flags are set
					// when their results arrive.
					service.getUpdateLikes(utl.id, utl.user.id, null);
					service.getUpdateReplies(utl.id, utl.user.id, null);
				}
			});
		}
		else if(methodType == ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			// The model is updated on the calling thread and only the redraw is posted to the UI
			// thread. The count becomes the size of the returned list.
			this.data.isDownLikes = true;

			UserDetailItem[] arr = ((UserDetailItems)data).objData;

			UserTimeline utl = this.data;
			utl.like_cnt = arr.length;
			utl.likes = new ArrayListObservable<UserDetailItem>(Arrays.asList(arr));

			String userName = mApp.username;
			// Marks the update as favorited if the current user's screen name appears among the
			// likers; setting j to the array length ends the loop at the first match.
			for(int j = 0; j < arr.length; j++) {
				if(!utl.favorited && userName.equalsIgnoreCase(arr[j].screen_name)) {
					utl.favorited = true;
					j = arr.length;
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setDataLikes();
				}
			});
		}
		else if(methodType == ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
			this.data.isDownReplies = true;

			UserTimeline[] arr = ((UserTimelines)data).objData;

			UserTimeline utl = this.data;
			// The reply count becomes the number of replies returned, replacing the server count
			// shown earlier.
			utl.comment_cnt = arr.length;
			utl.replies = new ArrayListObservable<UserTimeline>(Arrays.asList(arr));

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setDataReplies();
				}
			});
		}		
		else if(methodType == ApiMethod.API_LIKE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same steps as onLiked: the current user, read from the local database, is
					// added to the likes and the count goes up by one.
					ActDetailInReply.this.data.favorited = true;
					ibtnLike.setEnabled(false);

					UserDetailItem udi = mApp.database.getUserById(uid);
					ActDetailInReply.this.data.likes.add(udi);
					ActDetailInReply.this.data.like_cnt++;

					setDataLikes();
				}
			});

		}
		else if(methodType == ApiMethod.API_DELETE_UPDATE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ActDetailInReply.this, R.string.txt_deleted, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	}

	// on like

	public void onLiked(ResultObject obj, Object info) {
		// OnLikeListener success callback, registered in onResume; it mirrors the API_LIKE branch
		// of onGetData.
		data.favorited = true;
		ibtnLike.setEnabled(false);

		UserDetailItem udi = mApp.database.getUserById(uid);
		data.likes.add(udi);
		data.like_cnt++;

		setDataLikes();
	}

	public void onnLikeFailled(int responseCode, String message, Object info) {
		// Undoes the optimistic like made in the click handler and shows the error message.
		ibtnLike.setEnabled(true);
		data.favorited = false;

		Toast.makeText(ActDetailInReply.this, message, Toast.LENGTH_SHORT).show();
	}

	// on sent message

	public void onSendComplete(UserTimeline utl, Object info) {
		// A sent update is counted only when it replies to the update on screen; the list is
		// created if no replies have loaded yet.
		if(utl.in_reply_to_status_id > 0 && data.id == utl.in_reply_to_status_id) {
			if(data.replies == null)
				data.replies = new ArrayListObservable<UserTimeline>();

			data.comment_cnt++;
			data.replies.add(utl, 0);

			setDataReplies();
		}
	}

	/**
	 * Failed sends change nothing on this screen.
	 */
	public void onSendFailled(int responseCode, String message, Object info) {}
}
