/*
 * Shows a swipeable pager of celebrity updates, taken from a list the application shares under the
 * intent's "key" extra, and lets the user like, quote, reply to or delete the update on screen.
 * onCreate wires the pager, the buttons and a page listener. Scrolling near the end asks the
 * service for older updates. Settling on a page for 400 ms fetches that update's likes, replies,
 * full-size attachment and avatar, with per-update flags guarding against repeat requests. Service
 * and image results are moved to the UI thread, where they patch the shared list, the adapter and
 * the pager child whose holder shows that position. The activity observes the shared list to keep
 * the adapter's extra page count in step, and stops observing in onDestroy.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.TimeLineDetailAdapter;
import esse.emc2.mimo.data.TimeLineDetailHolder;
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
import esse.emc2.util.AsyncImageStackLoader.AsyncImageStackLoaderCallback;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class ActCelebrityTimelineDetail extends Activity  implements
	OnServiceListener, AsyncImageStackLoaderCallback, Observer,
	MimoApplication.OnLikeListener, MimoApplication.OnSentMessageListener{
	/**
	 * Last scroll state reported by the pager; the delayed page-settle work and onActivityResult
	 * act only when it is SCROLL_STATE_IDLE.
	 */
	private int scrollState;

	/**
	 * Builds the "before" timestamp sent with load-more requests; onCreate pins it to GMT, so the
	 * oldest update's time is sent as UTC wall-clock time.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	private TimeLineDetailAdapter adapter;
	private Button btnBack;
	private ImageButton ibtnSearch, ibtnNewUpdate, ibtnLike, ibtnQuote, ibtnReply,ibtnDel;
	private ViewPager vPager;
	/**
	 * Active user's id from CachePref; an update whose author has this id gets the delete button
	 * instead of like, quote and reply.
	 */
	private int id;
	/**
	 * Position of the page being acted on; it starts from the "pos" extra, follows onPageScrolled,
	 * and is written back into the intent in onDestroy.
	 */
	private int idx;
	/**
	 * True while a load-more request is outstanding, so repeated scroll callbacks near the end do
	 * not send duplicates; it is cleared by the load-more result or by a general error.
	 */
	private boolean isLoadData = false;
	private MimoServiceConnection service;
	private AsyncImageStackLoader imageLoader;
	private ImageDataManager idmTimelineLarge;
	private ImageDataManager idmUser;
	private ImageDataManager idmTimeline;
	private MimoApplication mApp;
	/**
	 * Shared list taken from mApp.subActData; the adapter's data is set to this same object, so
	 * changes through either name are seen by both.
	 */
	private ArrayListObservable<UserTimeline> updateReplies;
	private int key;
	/**
	 * Parses the created_at text of updates, which is then reformatted with sdf1 for the server.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	/**
	 * Main-thread handler used for the 400 ms settle delay and for the refresh posted from
	 * onActivityResult.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Registration index returned by mApp.regActivity and handed back in finish().
	 */
	private int sIdx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_detail_upate);
		sdf1.setTimeZone(TimeZone.getTimeZone("GMT+00"));
		// The result stays RESULT_CANCELED unless a load-more succeeds, which sets RESULT_OK so
		// the caller can tell the shared list may have grown.
		setResult(RESULT_CANCELED);
		service = new MimoServiceConnection(this, this);
		imageLoader = new AsyncImageStackLoader(this);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(R.string.title_celebrity_updates);
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		ibtnLike = (ImageButton) findViewById(R.id.ibtnLike);
		ibtnReply = (ImageButton) findViewById(R.id.ibtnReply);
		ibtnQuote = (ImageButton) findViewById(R.id.ibtnQuote);
		ibtnDel=(ImageButton)findViewById(R.id.ibtnDel);
		
		ibtnQuote.setVisibility(View.VISIBLE);
		ibtnReply.setVisibility(View.VISIBLE);
		ibtnLike.setVisibility(View.VISIBLE);
		ibtnDel.setVisibility(View.GONE);
		
		vPager = (ViewPager) findViewById(R.id.vPager);

		mApp = (MimoApplication) getApplication();
		idmUser = mApp.idmUser;
		idmTimelineLarge = mApp.idmTimelineLarge;
		idmTimeline = mApp.idmTimeline;

		idx = getIntent().getIntExtra("pos", 0);
		key = getIntent().getIntExtra("key", -1);
		id = CachePref.getActiveUserId(this);
		adapter = new TimeLineDetailAdapter(this, idmTimeline,
				idmTimelineLarge, idmUser, mApp, imageLoader);
		// The unchecked cast and lookup are wrapped so that a missing key or wrong type leaves
		// updateReplies null, which the next check turns into an immediate finish.
		try {
			updateReplies = (ArrayListObservable<UserTimeline>) mApp.subActData.get(key);
			updateReplies.addObserver(this);
		} catch (Exception e) {
		}
		// With no list or an empty one the activity closes before any listener, adapter or
		// registration is set up.
		if (updateReplies == null || updateReplies.size() == 0)
			finish();

		else {
			adapter.data = updateReplies;
			// plus is 1 while the list reports more to load, else 0; update() and the load-more
			// result keep it in step afterwards.
			if (!adapter.data.isLoadMore())
				adapter.plus = 0;
			else
				adapter.plus = 1;

			vPager.setAdapter(adapter);
			vPager.setCurrentItem(idx);
			vPager.setOffscreenPageLimit(1);
			adapter.resetData();
			
			// Own updates can only be deleted; others can be quoted, replied to and liked, with
			// like enabled only while not yet favorited.
			if(adapter.data.get(idx).user.id!=id){
				ibtnQuote.setVisibility(View.VISIBLE);
				ibtnReply.setVisibility(View.VISIBLE);
				ibtnLike.setVisibility(View.VISIBLE);
				ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
				ibtnDel.setVisibility(View.GONE);
			}else{
				ibtnQuote.setVisibility(View.GONE);
				ibtnReply.setVisibility(View.GONE);
				ibtnLike.setVisibility(View.GONE);
				ibtnDel.setVisibility(View.VISIBLE);
			}
			
			ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
			// Marks the update favorited before the request so a second tap or page refresh sees
			// it as liked; idx travels as the request's info and comes back as the position in
			// onLiked, onnLikeFailled or onGetData. The failure paths set favorited back to false.
			ibtnLike.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UserTimeline utl = adapter.data.get(idx);
					ibtnLike.setEnabled(false);
					utl.favorited = true;
					mApp.like(utl.id, id, idx);
				}
			});

			// Reads the pager's current item rather than idx, and passes the quoted text plus the
			// reply target's ids; request code 0 leads to the refresh in onActivityResult.
			ibtnQuote.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx=vPager.getCurrentItem();
					UserTimeline utl = adapter.data.get(idx);
					Intent it = new Intent(ActCelebrityTimelineDetail.this,
							ActNewUpdate.class);
					it.putExtra("quote", utl.text);
					it.putExtra("reply_id", utl.id);
					it.putExtra("reply_user_id", utl.user.id);
					it.putExtra("reply_user_screen_name", utl.user.screen_name);
					startActivityForResult(it, 0);
				}
			});
			
			// isDeleting disables the button until a result arrives; the update object itself is
			// the request info, so the result handlers find it with indexOf even if positions have
			// shifted.
			ibtnDel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UserTimeline utl = adapter.data.get(idx);
					utl.isDeleting = true;
					ibtnDel.setEnabled(!utl.isDeleting);
					service.deleteUpdate(utl.id, utl);
				}
			});
			ibtnReply.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx=vPager.getCurrentItem();
					UserTimeline utl = adapter.data.get(idx);
					Intent it = new Intent(ActCelebrityTimelineDetail.this,
							ActNewUpdate.class);
					it.putExtra("reply_id", utl.id);
					it.putExtra("reply_user_id", utl.user.id);
					it.putExtra("reply_user_screen_name", utl.user.screen_name);
					startActivityForResult(it, 0);
				}
			});

			ibtnNewUpdate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(ActCelebrityTimelineDetail.this,
							ActNewUpdate.class);
					startActivity(it);
				}
			});

			ibtnSearch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(ActCelebrityTimelineDetail.this,
							ActSearch.class);
					startActivity(it);
				}
			});
			// The page listener is attached only further down, so the first page's likes, replies
			// and images are requested here directly; each flag is set before its request so later
			// settles skip it.
			UserTimeline utl = adapter.data.get(idx);
			if (!utl.isDownLikes) {
				utl.isDownLikes = true;
				service.getUpdateLikes(utl.id, utl.user.id, utl);
			}
			if (!utl.isDownReplies) {
				utl.isDownReplies = true;
				service.getUpdateReplies(utl.id, utl.user.id, utl);
			}
			if (!utl.isDownLarge) {
				utl.isDownLarge = true;
				if (utl.fileType == FileType.TYPE_IMAGE) {
					String url = utl.FILE_ATTACHMENT;
					// strip the thumbnail marker to get the full-size image url
					try {
						// Example: ".../thumb_65x65-abc.jpg" becomes ".../abc.jpg"; without the
						// marker indexOf returns -1, substring throws, and the catch leaves url as
						// the original attachment.
						String preurl = utl.FILE_ATTACHMENT.substring(0,
								utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
						String endurl = utl.FILE_ATTACHMENT
								.substring(utl.FILE_ATTACHMENT
										.indexOf("thumb_65x65-") + "thumb_65x65-".length());
						url = preurl + endurl;
					} catch (Exception e) {
					}
					String imgName = idmTimelineLarge.getImageNamebyURL(url);
					// Downloads only when the large image is not already cached; idx is the info,
					// so onBitmapReceived can find the pager child for this position.
					if (!idmTimelineLarge.isImageExist(imgName)) {
						imageLoader.startDownLoadImage(imgName, url,
								idmTimelineLarge.getImagePath(imgName), idx);
					}
				}
			}
			if (!utl.user.isDown) {
				utl.user.isDown = true;
				// Avatars are stored under the user's id as a string in idmUser's folder;
				// onBitmapReceived tells an avatar from a large image by checking idmUser for that
				// name.
				imageLoader.startDownLoadImage(
						utl.user.id + "",
						utl.user.profile_image_url,
						idmUser.getImagePath(utl.user.id + ""),
						idx);
			}

			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			vPager.setOffscreenPageLimit(1);
			vPager.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageSelected(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

					// The first argument is the position of the page at the left edge, so idx
					// follows the swipe continuously rather than only on selection.
					idx = arg0;

					// Triggers within two pages of the end; with 20 updates, idx 18 or 19 fires.
					// The oldest update's created_at is parsed with sdf and reformatted with sdf1
					// as the cursor, 20 more are requested, and the current size is sent as info.
					if (idx >= updateReplies.size() - 2
							&& !isLoadData
							&& adapter.data.isLoadMore()) {

						isLoadData = true;

						String timeStamp = adapter.data.get(adapter.data.size() - 1).created_at;
						try {

							Date d = sdf.parse(timeStamp);
							String preTime = sdf1.format(d);
							service.getCelebrityUpdates(preTime, 20,
									updateReplies.size());
						} catch (ParseException e) {

						}
					}
					// idx can equal the list size when the extra plus page is showing, and then
					// every action button is hidden.
					if (idx < updateReplies.size()){	
						if(adapter.data.get(idx).user.id!=id){
							ibtnQuote.setVisibility(View.VISIBLE);
							ibtnReply.setVisibility(View.VISIBLE);
							ibtnLike.setVisibility(View.VISIBLE);
							ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
							ibtnDel.setVisibility(View.GONE);
						}else{
							ibtnQuote.setVisibility(View.GONE);
							ibtnReply.setVisibility(View.GONE);
							ibtnLike.setVisibility(View.GONE);
							ibtnDel.setVisibility(View.VISIBLE);
							ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
						}
					}else{
						ibtnQuote.setVisibility(View.GONE);
						ibtnReply.setVisibility(View.GONE);
						ibtnLike.setVisibility(View.GONE);
						ibtnDel.setVisibility(View.GONE);
					}

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
					scrollState = arg0;
					
					// The runnable checks the state again after 400 ms, so pages only swiped past
					// do not trigger downloads or API calls.
					if(arg0==ViewPager.SCROLL_STATE_IDLE){
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (scrollState == ViewPager.SCROLL_STATE_IDLE
										&& updateReplies.size() > idx) {
									UserTimeline utl = updateReplies.get(idx);
									if (!utl.isDownLarge) {
										utl.isDownLarge = true;
										if (utl.fileType == FileType.TYPE_IMAGE) {
											String url = utl.FILE_ATTACHMENT;
											try {
												String preurl = utl.FILE_ATTACHMENT
														.substring(
																0,
																utl.FILE_ATTACHMENT
																		.indexOf("thumb_65x65-"));
												String endurl = utl.FILE_ATTACHMENT
														.substring(utl.FILE_ATTACHMENT
																.indexOf("thumb_65x65-")
																+ "thumb_65x65-".length());
												url = preurl + endurl;
											} catch (Exception e) {
											}
											String imgName = idmTimelineLarge
													.getImageNamebyURL(url);
											if (!idmTimelineLarge
													.isImageExist(imgName)) {
												imageLoader
														.startDownLoadImage(
																imgName,
																url,
																idmTimelineLarge
																		.getImagePath(imgName),
																idx);
											}
										}
									}
									if (!utl.isDownLikes) {
										utl.isDownLikes = true;
										service.getUpdateLikes(utl.id,
												utl.user.id, utl);
									}
									if (!utl.isDownReplies) {
										utl.isDownReplies = true;
										service.getUpdateReplies(utl.id,
												utl.user.id, utl);
									}
									if (!utl.user.isDown) {
										utl.user.isDown = true;
										imageLoader
												.startDownLoadImage(
														utl.user.id + "",
														utl.user.profile_image_url,
														idmUser.getImagePath(utl.user.id
																+ ""), idx);
									}
								}
							}
						}, 400);
					}
				}
			});
			
			// Only reached for a non-empty list, so listener registration and sIdx are set up only
			// when the pager is actually shown.
			mApp.addSentMessageListener(this);
			this.sIdx = mApp.regActivity(this, getIntent());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// The home item hands navigation to the application; any other item falls through to the
		// default handling.
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Makes this activity the application's like listener each time it resumes, so likes sent
		// through mApp.like report back to onLiked or onnLikeFailled here.
		mApp.mOnLikeListener = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Posted so it runs after the activity is back on the main loop; resultCode is not
		// checked. Likes are fetched only if not yet loaded, but replies are always fetched again
		// so a reply just sent can appear.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(scrollState==ViewPager.SCROLL_STATE_IDLE){
					if(adapter.data.size()>idx){
						ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
						UserTimeline utl = adapter.data.get(idx);
						if (!utl.isDownLikes) {
							utl.isDownLikes = true;
							service.getUpdateLikes(utl.id, utl.user.id, utl);
						}
						utl.isDownReplies = true;
						service.getUpdateReplies(utl.id, utl.user.id, utl);
					}
				}
			}
		});
	}
	
	@Override
	public void finish() {
		// Unregisters from the application with the stored index before the normal finish.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		mApp.removeSentMessageListener(this);
		if (updateReplies != null)
			updateReplies.deleteObserver(this);
		// Stores the last position in the "pos" extra of this activity's intent.
		getIntent().putExtra("pos", idx);
		service.destroy();
		imageLoader.destroy();
		vPager.removeAllViewsInLayout();
		super.onDestroy();
	}

	@Override
	public void onDataError(int responseCode, String message,
			ApiMethod methodType, final Object info) {
		// A response code of -1 is ignored entirely, so no flag is reset and no message is shown.
		if (responseCode != -1) {

			// For the per-update calls, info is the page position sent with the request, and for
			// likes, replies and a delete the update itself. For load-more it is the list size at request time.
			final int i = info instanceof Integer ? (Integer) info : -1;
			// Clearing the flag lets the next idle settle on this page request it again.
			if (methodType == ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
				((UserTimeline) info).isDownLikes = false;
			} else if (methodType == ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
				((UserTimeline) info).isDownReplies = false;
			} else if (methodType == ApiMethod.API_LIKE) {
				
				this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Reverts the optimistic favorite set in the like button's handler, and
						// re-enables the button only if that page is still current.
						adapter.data.get(i).favorited = false;
						if (i == idx)
							ibtnLike.setEnabled(true);
						Toast.makeText(ActCelebrityTimelineDetail.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
			} else if (methodType == ApiMethod.API_DELETE_UPDATE) {
				// A 404 on delete is treated as already deleted, so it takes the same removal path
				// as a successful delete.
				if(responseCode==HttpURLConnection.HTTP_NOT_FOUND){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							final int i = adapter.data.getAll().indexOf(info);
							if (i < 0) return;
							// When the last page is shown, idx steps back first so it stays in
							// range after removal; with 3 updates and idx 2, idx becomes 1 before
							// the item is removed.
							if(idx==adapter.data.size()-1){
								
								--idx;
								vPager.setCurrentItem(idx);
							}
							adapter.data.remove(i);
							adapter.data.notifyObservers();
							if(adapter.data.size()==0){
								finish();
								return;
							}
							adapter.notifyDataSetChanged();
							
							if(adapter.data.get(idx).user.id!=id){
								ibtnQuote.setVisibility(View.VISIBLE);
								ibtnReply.setVisibility(View.VISIBLE);
								ibtnLike.setVisibility(View.VISIBLE);
								ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
								ibtnDel.setVisibility(View.GONE);
							}else{
								ibtnQuote.setVisibility(View.GONE);
								ibtnReply.setVisibility(View.GONE);
								ibtnLike.setVisibility(View.GONE);
								ibtnDel.setVisibility(View.VISIBLE);
								ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
							}
							Toast.makeText(ActCelebrityTimelineDetail.this, R.string.txt_deleted,
									Toast.LENGTH_SHORT).show();
						}
					});
				}else{
					// Any other delete failure clears isDeleting so the button can be used again
					// on that update.
					runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							int i = adapter.data.getAll().indexOf(info);
							((UserTimeline) info).isDeleting = false;
							if (i == idx)
								ibtnDel.setEnabled(true);
							Toast.makeText(ActCelebrityTimelineDetail.this, message,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				// Every other method type is taken as a failed load-more, so isLoadData is cleared
				// to allow another try.
				isLoadData = false;

				this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ActCelebrityTimelineDetail.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});

			}
		}
	}

	@Override
	public void onGetData(ResultObject data, int responseCode, String message,
			ApiMethod methodType, final Object info) {

		if (methodType == ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			// Finds the update by indexOf on the info; if it has since been removed, the result is
			// dropped.
			final int i = updateReplies.getAll().indexOf(info);
			if (i < 0) return;
			updateReplies.get(i).isDownLikes = true;

			UserDetailItem[] arr = ((UserDetailItems) data).objData;
			UserTimeline utl = updateReplies.get(i);
			// Counts and the likes list are replaced from the response. The visible page is
			// redrawn only when there are results and the update is the current item; its child is
			// found by matching holder.pos, because offscreen pages are children too.
			utl.like_cnt = arr.length;
			utl.likes = new ArrayListObservable<UserDetailItem>(Arrays.asList(arr));
			if (arr.length > 0) {
				runOnUiThread(new Runnable() {
					public void run() {

						if (i == vPager.getCurrentItem()) {
							for (int j = 0; j < vPager.getChildCount(); j++) {
								TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
										.getChildAt(j).getTag();
								if (holder.pos == i) {
									adapter.setDataLikes(holder,
											adapter.data.get(i));
									break;
								}
							}

						}
					}
				});
			}
		} else if (methodType == ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
			final int i = updateReplies.getAll().indexOf(info);
			if (i < 0) return;
			updateReplies.get(i).isDownReplies = true;

			UserTimeline[] arr = ((UserTimelines) data).objData;
			UserTimeline utl = updateReplies.get(i);
			utl.comment_cnt = arr.length;

			// Replies replace the old list wholesale, and comment_cnt becomes the number returned.
			utl.replies = new ArrayListObservable<UserTimeline>(Arrays.asList(arr));
			if (arr.length > 0) {
				runOnUiThread(new Runnable() {
					public void run() {

						if (i == vPager.getCurrentItem()) {
							for (int j = 0; j < vPager.getChildCount(); j++) {
								TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
										.getChildAt(j).getTag();
								if (holder.pos == i) {
									adapter.setDataReplies(holder,
											adapter.data.get(i));
									break;
								}
							}
						}
					}
				});

			}

		} else if (methodType == ApiMethod.API_FIND_CELEBRITIES) {

			// Load-more result. info is the list size when the request was sent, and diff is how
			// much the list grew since. If it grew by 1 to 19 (say 40 to 45), the response is
			// discarded and loading stops. Otherwise the items are appended, and fewer than 20
			// returned marks the end.
			isLoadData = false;

			runOnUiThread(new Runnable() {
				public void run() {

					setResult(RESULT_OK);
					UserTimeline[] arr = ((UserTimelines) data).objData;
					int i=(Integer)info;
					int diff = adapter.data.size() - i;
					if (diff > 0) {
						if (diff < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus=0;
							
							if (diff == 0) {

								--idx;
							}
						}
					} else {

						if (arr.length < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus=0;
							// If nothing came back and idx sits on the extra trailing page, it
							// steps back to the last real update.
							if (arr.length == 0 && idx >= adapter.data.size())--idx;
						}
						adapter.data.addAll(Arrays.asList(arr));
					}

					adapter.notifyDataSetChanged();
					// Recomputes the action buttons for the page at idx, since the list or the
					// extra page may have changed.
					if(adapter.data.get(idx).user.id!=id){
						ibtnQuote.setVisibility(View.VISIBLE);
						ibtnReply.setVisibility(View.VISIBLE);
						ibtnLike.setVisibility(View.VISIBLE);
						ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
						ibtnDel.setVisibility(View.GONE);
					}else{
						ibtnQuote.setVisibility(View.GONE);
						ibtnReply.setVisibility(View.GONE);
						ibtnLike.setVisibility(View.GONE);
						ibtnDel.setVisibility(View.VISIBLE);
						ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
					}

				}
			});
		} else if (methodType == ApiMethod.API_LIKE) {
			runOnUiThread(new Runnable() {
				public void run() {
					int i = (Integer) info;
					// Same effect as onLiked: the active user's record from the local database is
					// appended to likes, and the count is raised by one.
					adapter.data.get(i).favorited = true;
					if (i == idx)
						ibtnLike.setEnabled(false);

					UserDetailItem udi = mApp.database.getUserById(id);
					adapter.data.get(i).likes.add(udi);
					adapter.data.get(i).like_cnt++;

					if (i == vPager.getCurrentItem()) {
						ibtnLike
								.setEnabled(!adapter.data.get(i).favorited);
						for (int j = 0; j < vPager.getChildCount(); j++) {
							TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
									.getChildAt(j).getTag();
							if (holder.pos == i) {
								adapter.setDataLikes(holder,
										adapter.data.get(i));
								break;
							}
						}
					}
				}
			});

		} else if (methodType == ApiMethod.API_DELETE_UPDATE) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Successful delete: the update is found by identity and removed, and the
					// activity closes when none remain. Otherwise the pager is refreshed and the
					// buttons are recomputed for the page now at idx.
					final int i = adapter.data.getAll().indexOf(info);
					if (i < 0) return;
					if(idx==adapter.data.size()-1){
						
						--idx;
						vPager.setCurrentItem(idx);
					}
					adapter.data.remove(i);
					adapter.data.notifyObservers();
					if(adapter.data.size()==0){
						finish();
						return;
					}
					adapter.notifyDataSetChanged();
					
					if(adapter.data.get(idx).user.id!=id){
						ibtnQuote.setVisibility(View.VISIBLE);
						ibtnReply.setVisibility(View.VISIBLE);
						ibtnLike.setVisibility(View.VISIBLE);
						ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
						ibtnDel.setVisibility(View.GONE);
					}else{
						ibtnQuote.setVisibility(View.GONE);
						ibtnReply.setVisibility(View.GONE);
						ibtnLike.setVisibility(View.GONE);
						ibtnDel.setVisibility(View.VISIBLE);
						ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
					}
					Toast.makeText(ActCelebrityTimelineDetail.this, R.string.txt_deleted,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	@Override
	public void onBitmapReceived(final String imgName, final String url,
			String Path, final Object info) {
		// info is either an ImageView, whose tag holds the ImageDataManager that owns the file, or
		// a page position. For a position, the holder with that pos gets the avatar if the name
		// exists in idmUser, and otherwise the large image through the adapter.
		runOnUiThread(new Runnable() {
			public void run() {
				if(info!=null){
					if(info instanceof ImageView){
						ImageView imgv=(ImageView)info;
						ImageDataManager idm=(ImageDataManager) imgv.getTag();
						imgv.setImageBitmap(idm.loadImage(imgName));
						imgv.setVisibility(View.VISIBLE);
						
					}else{
						int pos=(Integer)info;
						for (int i = 0; i < vPager.getChildCount(); i++) {
		
							TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
									.getChildAt(i).getTag();
							if (holder.pos == pos) {
								if (idmUser.isImageExist(imgName)) {
									holder.imgvAvatar
											.setImageBitmap(idmUser
													.loadImage(imgName));
								} else {
									adapter.loadImageLarge(holder.imgv, imgName,
											url);
								}
								break;
							}
						}
					}
				}
			}
		});

	}

	@Override
	public void update(Observable observable, Object data) {
		// Runs when the shared list notifies observers; it recomputes the extra trailing page and
		// redraws the pager.
		if (adapter.data.isLoadMore())
			adapter.plus = 1;
		else
			adapter.plus = 0;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLiked(ResultObject obj, Object info) {
		// info is the position passed to mApp.like; unlike the service callbacks, this does not
		// post itself to the UI thread.
		int i = (Integer) info;
		adapter.data.get(i).favorited = true;
		if (i == idx)
			ibtnLike.setEnabled(false);

		UserDetailItem udi = mApp.database.getUserById(id);
		adapter.data.get(i).likes.add(udi);
		adapter.data.get(i).like_cnt++;

		if (i == vPager.getCurrentItem()) {
			ibtnLike.setEnabled(!adapter.data.get(i).favorited);
			for (int j = 0; j < vPager.getChildCount(); j++) {
				TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
						.getChildAt(j).getTag();
				if (holder.pos == i) {
					adapter.setDataLikes(holder,
							adapter.data.get(i));
					break;
				}
			}
		}
	}

	@Override
	public void onnLikeFailled(int responseCode, String message, Object info) {
		int i = (Integer) info;
		// Undoes the optimistic favorite and re-enables liking if that update is still at idx.
		adapter.data.get(i).favorited = false;
		if (i == idx)
			ibtnLike.setEnabled(true);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSendComplete(UserTimeline utl, Object info) {
		// For a reply, every update in the list with the parent's id gets the new reply at the
		// front of its replies, which are created if absent, and a higher comment count.
		if(utl.in_reply_to_status_id>0){
			for (int i = 0; i < adapter.data.size(); i++) {
				UserTimeline utl2 = adapter.data.get(i);
				if (utl2.id == utl.in_reply_to_status_id) {
					if (utl2.replies == null)
						utl2.replies = new ArrayListObservable<UserTimeline>();
					utl2.comment_cnt++;
					utl2.replies.add(utl,0);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSendFailled(int responseCode, String message, Object info) {
		
	}
}
