/*
 * Shows the shared timeline one update per page in a ViewPager and lets the user like, reply to,
 * quote or delete the update on the current page. onCreate wires the buttons and pager, and when
 * the pager settles on a page it requests that update's large image, avatar, likes and replies,
 * each guarded by a per-item flag. Results come back through onGetData, onDataError,
 * onBitmapReceived and the application's like and sent-message listeners. These update the item in
 * mApp.timelines and redraw only the page holder whose pos matches. Paging near the end reads
 * older updates from the local database first and asks the server when the database runs out or
 * reaches a gap.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pager over the shared timeline list; adapter.data is mApp.timelines itself. Actions apply to the
 * item at idx, and every service callback carries that item's index in info (a delete carries the
 * item itself).
 */
public class ActTimelineDetail extends Activity implements OnServiceListener,
		AsyncImageStackLoader.AsyncImageStackLoaderCallback, MimoApplication.OnLikeListener,
		MimoApplication.OnSentMessageListener {
	/**
	 * Pager adapter whose data field is set to mApp.timelines in onCreate; it stays null when
	 * onCreate returns early on an empty list.
	 */
	private TimeLineDetailAdapter adapter;
	private Button btnBack;
	private ImageButton ibtnSearch;
	private ImageButton ibtnNewUpdate; 
	private ImageButton ibtnLike;
	private ImageButton ibtnQuote;
	private ImageButton ibtnReply;
	private ImageButton ibtnDel;
	private ViewPager vPager;
	private ImageDataManager idmTimeline;
	/**
	 * Store for full-size attachment images; names come from getImageNamebyURL on the URL with the
	 * thumbnail marker removed.
	 */
	private ImageDataManager idmTimelineLarge;
	/**
	 * Avatar store; files are named by the user's id as a string, which onBitmapReceived relies on
	 * to tell an avatar from a large image.
	 */
	private ImageDataManager idmUser;
	private AsyncImageStackLoader imageLoader;
	private MimoApplication mApp;
	private MimoServiceConnection service;
	private int uid;
	/**
	 * Page the action buttons and callbacks refer to; set from onPageScrolled, clamped after loads
	 * and stepped back when the last item is removed or a load adds nothing.
	 */
	private int idx;
	/**
	 * Last pager scroll state, read by the delayed idle runnable so it does nothing if scrolling
	 * started again within 300 ms.
	 */
	private int scrollState;
	/**
	 * Handle returned by mApp.regActivity and handed back to onDestroyCurrentActivity in finish.
	 */
	private int  sIdx;
	/**
	 * Active user's own record, appended to an update's likes when a like succeeds so the list
	 * shows the user without fetching again.
	 */
	private UserDetailItem udi;
	private Handler mHandler = new Handler();
	/**
	 * Formats mApp.lastTime as the server's lower time bound; onCreate sets it to GMT so the
	 * string is in UTC.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_detail_upate);
		sdf1.setTimeZone(TimeZone.getTimeZone("GMT+00"));
		uid = CachePref.getActiveUserId(this);
		mApp = (MimoApplication) getApplication();
		udi = mApp.database.getUserById(uid);
		// Default result; onGetData switches it to RESULT_OK when a friends-timeline page arrives
		// from the server.
		setResult(RESULT_CANCELED);
		// This activity is the listener, so service replies arrive in onGetData and onDataError.
		service = new MimoServiceConnection(this, this, false);
		imageLoader = new AsyncImageStackLoader(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch); 
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		ibtnLike = (ImageButton) findViewById(R.id.ibtnLike);
		ibtnReply = (ImageButton) findViewById(R.id.ibtnReply);
		ibtnQuote = (ImageButton) findViewById(R.id.ibtnQuote);
		ibtnDel = (ImageButton) findViewById(R.id.ibtnDel);
		ibtnQuote.setVisibility(View.VISIBLE);
		ibtnReply.setVisibility(View.VISIBLE);
		ibtnLike.setVisibility(View.VISIBLE);
		// Delete starts hidden; the owner check further down decides which set of actions is
		// shown.
		ibtnDel.setVisibility(View.GONE);
		vPager = (ViewPager) findViewById(R.id.vPager);
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActTimelineDetail.this,
						ActNewUpdate.class);
				startActivity(it);
			}
		});

		ibtnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the update favorited and disables the button before the request, so a
				// second tap cannot send again. idx goes along as info so onLiked or
				// onnLikeFailled can find the item and undo the flag on failure. Any exception,
				// such as a null adapter, is ignored.
				try {
					UserTimeline utl = adapter.data.get(idx);
					ibtnLike.setEnabled(false);
					utl.favorited = true;
					mApp.like(utl.id, uid, idx);
				} catch (Exception e) {
				}
			}
		});

		ibtnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// isDeleting keeps the delete button disabled for this item across page changes
				// until a failure clears it. The item itself is the request info, so the reply
				// finds it with indexOf even if positions have shifted.
				UserTimeline utl = adapter.data.get(idx);
				utl.isDeleting = true;
				ibtnDel.setEnabled(!utl.isDeleting);
				service.deleteUpdate(utl.id, utl);
			}
		});
		ibtnReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the pager's current page rather than the idx field.
				int idx = vPager.getCurrentItem();
				UserTimeline utl = adapter.data.get(idx);
				Intent it = new Intent(ActTimelineDetail.this, ActNewUpdate.class);
				// ActNewUpdate gets the update id and its author; the result comes back to
				// onActivityResult, which fetches replies again.
				it.putExtra("reply_id", utl.id);
				it.putExtra("reply_user_id", utl.user.id);
				it.putExtra("reply_user_screen_name", utl.user.screen_name);
				startActivityForResult(it, 0);
			}
		});
		ibtnQuote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int idx = vPager.getCurrentItem();
				UserTimeline utl = adapter.data.get(idx);
				Intent it = new Intent(ActTimelineDetail.this, ActNewUpdate.class);
				// Same extras as a reply, plus the update text under quote.
				it.putExtra("quote", utl.text);
				it.putExtra("reply_id", utl.id);
				it.putExtra("reply_user_id", utl.user.id);
				it.putExtra("reply_user_screen_name", utl.user.screen_name);
				startActivityForResult(it, 0);
			}
		});
		idmUser = mApp.idmUser;
		idmTimeline = mApp.idmTimeline;
		idmTimelineLarge = mApp.idmTimelineLarge;
		 
		// With no timeline loaded, all actions are hidden and setup stops here, before the
		// adapter, back, search and pager listeners are created.
		if (mApp.timelines == null || mApp.timelines.size() == 0) {
			ibtnQuote.setVisibility(View.GONE);
			ibtnReply.setVisibility(View.GONE);
			ibtnLike.setVisibility(View.GONE);
			ibtnDel.setVisibility(View.GONE);
			return;
		}

		// Clears per-item flags under the shared list's lock, so large images are checked again
		// and no delete from an earlier screen stays marked in progress.
		synchronized (mApp.timelines) {
			for (UserTimeline utl : mApp.timelines.getAll()) {
				utl.isDownLarge = false;
				utl.isDeleting = false;
			}
		}	
		
		// Position comes from the launching intent and is clamped to the list: pos 7 with 5 items
		// becomes 4, and -1 becomes 0.
		idx = getIntent().getIntExtra("pos", 0);
		adapter = new TimeLineDetailAdapter(this, idmTimeline, idmTimelineLarge,
				idmUser, mApp, imageLoader);
		adapter.data = mApp.timelines;
		if (idx < 0) {
			idx = 0;
		}else if(idx >= adapter.data.size()){
			idx = adapter.data.size() -1;
		}
		if (adapter.data.size() == 0) {
			finish();
		}
		adapter.data.notifyObservers();
		// adapter.plus is 1 while the list can load more and 0 otherwise; the load paths below
		// keep it in step with isLoadMore.
		if (adapter.data.isLoadMore()) {
			adapter.plus = 1;
		} else {
			adapter.plus = 0;
		}	vPager.setAdapter(adapter);
		vPager.setCurrentItem(idx);
		vPager.setOffscreenPageLimit(1);
		// The opening page's extras are requested here directly; later pages are handled by the
		// idle callback in onPageScrollStateChanged.
		UserTimeline utl = adapter.data.get(idx);
		// Each flag is set before its request, so settling on the page again during the request
		// does not repeat it. onDataError clears the likes and replies flags so a later settle
		// retries.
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
				// drop the thumbnail marker to get the full-size image URL
				try {
					// 12 is the marker's length: a/thumb_65x65-b.jpg gives a/ and b.jpg, so
					// a/b.jpg. If the marker is absent, indexOf returns -1, substring throws and
					// the catch keeps the original URL.
					String preurl = utl.FILE_ATTACHMENT.substring(0,
							utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
						
					String endurl = utl.FILE_ATTACHMENT
							.substring(utl.FILE_ATTACHMENT.indexOf("thumb_65x65-") + 12);
					url =preurl  + endurl;
					     
				} catch (Exception e) {
				}
				String imgName = idmTimelineLarge.getImageNamebyURL(url);

				// Downloads only when the file is not cached; idx goes as info so onBitmapReceived
				// can find the page holder.
				if (!idmTimelineLarge.isImageExist(imgName)) {
					imageLoader.startDownLoadImage(imgName, url,
							idmTimelineLarge.getImagePath(imgName), idx);
				}
			}
		}
		if (!utl.user.isDown) {
			utl.user.isDown = true;
			// The avatar file is named by the user id; onBitmapReceived checks idmUser for that
			// name to route the bitmap to the avatar view.
			imageLoader.startDownLoadImage("" + utl.user.id,
					utl.user.profile_image_url,
					idmUser.getImagePath("" + utl.user.id), idx);
		}
		
		btnBack.setText(R.string.title_update);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ibtnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActTimelineDetail.this,
						ActSearch.class);
				startActivity(it);
			}
		});
		adapter.resetData();
		// Own updates can only be deleted; others can be quoted, replied to or liked, with like
		// disabled once favorited. The same check is repeated wherever idx or the list changes.
		if (adapter.data.get(idx).user.id != uid) {
			ibtnQuote.setVisibility(View.VISIBLE);
			ibtnReply.setVisibility(View.VISIBLE);
			ibtnLike.setVisibility(View.VISIBLE);
			ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
			ibtnDel.setVisibility(View.GONE);
		} else {
			ibtnQuote.setVisibility(View.GONE);
			ibtnReply.setVisibility(View.GONE);
			ibtnLike.setVisibility(View.GONE);
			ibtnDel.setVisibility(View.VISIBLE);
		}
		
		ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
		vPager.setOffscreenPageLimit(1);
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// idx follows the leftmost visible page while scrolling, so the buttons change
				// before the scroll settles.
				idx = arg0;
				// Starts a load within two pages of the end, e.g. at idx 18 of 20 items. Clearing
				// isLoadMore first keeps further scroll events from starting a second load until
				// onPostExecute sets it back.
				if (idx >= adapter.data.size() - 2 && !isLoadData
						&& adapter.data.isLoadMore()) {
					adapter.data.setIsLoadMore(false);
					 new AsyncTask<TimeLineDetailAdapter, Void, ArrayList<UserTimeline>>() {
						 @Override
						 protected ArrayList<UserTimeline> doInBackground(
								TimeLineDetailAdapter... params) {
							// Under the list's lock, reads up to 20 updates from the database
							// after the current last item's time. This happens only while
							// mApp.lastTime is null; a non-null lastTime means an earlier read
							// stopped at a gap, so arr stays null and the server is asked instead.
							ArrayList<UserTimeline> arr =null;
							synchronized (adapter.data) {
								if (mApp.lastTime == null) {
									arr = mApp.database.getTimeline(
											adapter.data.get(
													adapter.data.size() - 1)
													.time, uid, 20);
									if (arr != null && arr.size() > 0) {
										// A gap row marks where the database is missing updates;
										// its time is kept as the server's lower bound and the row
										// itself is dropped from the page.
										if (arr.get(arr.size() - 1).isGap) {
											mApp.lastTime = new Date(arr
													.get(arr.size() - 1)
													.time);
											arr.remove(arr.size() - 1);
										}
									} else {
										mApp.lastTime = null;
									}
								}
							}
							return arr;  
						}  
						 @Override
						protected void onPostExecute(
								ArrayList<UserTimeline> result) { 
							if (result != null && result.size() > 0)
								adapter.data.addAll(result);
							// A full page of 20 whose last item is not a gap means the database
							// can keep serving pages; otherwise the rest is requested from the
							// server.
							if (result != null && result.size() >= 20
									&& !result.get(result.size() - 1).isGap) {
								adapter.notifyDataSetChanged();
							} else {
								if (result != null && result.size() > 0)
									adapter.notifyDataSetChanged();

								// greTime limits the server request to updates after the recorded
								// gap time, or is null when none was recorded.
								String greTime = null;
								if (mApp.lastTime != null) {
									greTime = sdf1.format(mApp.lastTime);
								}
								// Blocks further loads until onGetData or onDataError for this
								// request clears it.
								isLoadData = true;
								// The last item's created_at is parsed in the API's text form and
								// formatted again in GMT as the upper time bound. The current size
								// goes as info so onGetData can tell whether the list changed
								// meanwhile. A parse failure skips the request.
								SimpleDateFormat sdf = new SimpleDateFormat(
										"EEE MMM dd HH:mm:ss Z yyyy",
										Locale.US);
								try {
									Date d = sdf.parse(adapter.data
											.get(adapter.data.size() - 1)
											.created_at);
									SimpleDateFormat sdf1 = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss", Locale.US);
									sdf1.setTimeZone(TimeZone
											.getTimeZone("GMT+00"));
									service.getFriendsTimeLines(
											sdf1.format(d), greTime, 20,
											adapter.data.size());
								} catch (ParseException e) {
								}
								 
							}
							// Turns the load trigger back on; isLoadData still holds it off while
							// a server request is out.
							adapter.data.setIsLoadMore(true);
							adapter.plus = 1;
							if (idx < adapter.data.size()) {
							if (adapter.data.get(idx).user.id != uid) { 
								ibtnQuote.setVisibility(View.VISIBLE);
								ibtnReply.setVisibility(View.VISIBLE);
								ibtnLike.setVisibility(View.VISIBLE);
								ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
								ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
								ibtnDel.setVisibility(View.GONE);
							} else {
								ibtnQuote.setVisibility(View.GONE);
								ibtnReply.setVisibility(View.GONE);
								ibtnLike.setVisibility(View.GONE);
								ibtnDel.setVisibility(View.VISIBLE);
								ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
							}
							}
						}
					 }.execute(adapter);
				} 
				if(idx < adapter.data.size()){
					if (adapter.data.get(idx).user.id != uid) { 
						ibtnQuote.setVisibility(View.VISIBLE);
						ibtnReply.setVisibility(View.VISIBLE);
						ibtnLike.setVisibility(View.VISIBLE);
						ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
						ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
						ibtnDel.setVisibility(View.GONE);
					} else {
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
			public void onPageScrollStateChanged(int state) {
				scrollState = state;
				// Waits 300 ms after the pager goes idle and checks the state again, so fast
				// swipes do not start downloads for pages that were only passed over.
				if(state == ViewPager.SCROLL_STATE_IDLE){	 
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (scrollState == ViewPager.SCROLL_STATE_IDLE && adapter.data.size() > idx) {		
								ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
								UserTimeline utl = adapter.data.get(idx); 
								if (!utl.isDownLarge) {
									utl.isDownLarge = true;
									if (utl.fileType == FileType.TYPE_IMAGE) {
										String url = utl.FILE_ATTACHMENT;
										try {
											String preurl = utl.FILE_ATTACHMENT.substring(0,
													utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
										
												String endurl = utl.FILE_ATTACHMENT.substring(utl.FILE_ATTACHMENT
														.indexOf("thumb_65x65-") + 12);
												url = preurl + endurl ;
											 
										} catch (Exception e) {
										}
										String imgName = idmTimelineLarge.getImageNamebyURL(url);

										if (!idmTimelineLarge.isImageExist(imgName)) {
											imageLoader.startDownLoadImage(
													imgName,
													url,
													idmTimelineLarge.getImagePath(imgName),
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
									
									service.getUpdateReplies(utl.id, utl.user.id, utl);
								}
								if (!utl.user.isDown) {
									utl.user.isDown = true;
									
									imageLoader.startDownLoadImage("" + utl.user.id,
											utl.user.profile_image_url,
											idmUser.getImagePath("" + utl.user.id), idx);
								} 
	
								// Likes and replies already stored on the update are drawn into
								// the holder of the current page; data still being fetched is
								// drawn when onGetData returns.
								for (int i = 0; i < vPager.getChildCount(); i++) {
									TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
											.getChildAt(i).getTag();
									if (holder.pos == vPager
											.getCurrentItem()) {
										if (utl.likes != null
												&& utl.likes.size() > 0) {
											adapter.setDataLikes(holder, utl);
										}
										if (utl.replies != null
												&& utl.replies.size() > 0) { 
										adapter.setDataReplies(holder, utl);
										}
									}
								} 
							}
						}
					}, 300);
				}
			}
		});
		mApp.addSentMessageListener(this);	 
		sIdx = mApp.regActivity(this, getIntent());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// mOnLikeListener is a single field, so onLiked and onnLikeFailled reach whichever
		// activity resumed last.
		mApp.mOnLikeListener = this;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sub_menu, menu);	
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean isReturn = false;
		// Home is handled by the application and the event is consumed; other items go to the
		// default handling.
		if(item.getItemId() == R.id.mnHome){
			mApp.showHome();
			isReturn =   true;
		} else{
			isReturn =  super.onMenuItemSelected(featureId, item);
		}
		return isReturn; 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data); 
		 // After returning from the compose screen, replies are requested again whatever their
		 // flag, so a reply just sent shows; likes are fetched only if never loaded.
		 mHandler.post(new Runnable() {
			 @Override
			public void run() {
				 if (scrollState == ViewPager.SCROLL_STATE_IDLE && adapter.data.size() > idx) {		
						ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
						UserTimeline utl = adapter.data.get(idx); 
						if (!utl.isDownLikes) {
							utl.isDownLikes = true;
						 
							service.getUpdateLikes(utl.id,
									utl.user.id, utl);
						}
						utl.isDownReplies = true;
						
						service.getUpdateReplies(utl.id, utl.user.id, utl);
					} 
			}
		 }); 
	}
	
	@Override
	public void finish() { 
		 // Unregisters this screen from the application with the handle from regActivity, before
		 // finishing.
		 mApp.onDestroyCurrentActivity(sIdx);
		 super.finish(); 
	}
	

	@Override
	protected void onDestroy() {
		mApp.removeSentMessageListener(this);	
		// Writes the current page back into the launching intent under pos.
		getIntent().putExtra("pos", idx);	
		// Shuts down the service connection and image loader this activity created.
		service.destroy();
		imageLoader.destroy();
		vPager.removeAllViewsInLayout();
		super.onDestroy();
	}

	/**
	 * True while a server timeline request started from onPostExecute is outstanding. It is
	 * cleared by the friends-timeline reply or by any error outside the likes, replies, like and
	 * delete cases.
	 */
	private boolean isLoadData = false;

	@Override
	public void onDataError(int responseCode, final String message,
			MimoServiceConnection.ApiMethod methodType, final Object info) {
		// For every API call here, info is the index of the item in adapter.data, except likes,
		// replies and a delete, whose info is the item itself.
		if (methodType == MimoServiceConnection.ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			((UserTimeline) info).isDownLikes = false;
		} else if (methodType == MimoServiceConnection.ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
			((UserTimeline) info).isDownReplies = false;
		} else if (methodType == MimoServiceConnection.ApiMethod.API_LIKE) {
			// Undoes the favorited flag set by the like click and re-enables the button if that
			// update is still the current one.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final int i = (Integer) info;
					adapter.data.get(i).favorited = false;
					if (i == idx) {
						ibtnLike.setEnabled(true);
					}
					Toast.makeText(ActTimelineDetail.this, message,
							Toast.LENGTH_SHORT).show();
				}
			});
		} else if (methodType == MimoServiceConnection.ApiMethod.API_DELETE_UPDATE) {

			// A 404 on delete means the update no longer exists on the server, so it is removed
			// locally just as on success.
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				UserTimeline utl = (UserTimeline) info;
				mApp.database.deleteTimelineByID(utl.id);
				// When the deleted row marked a gap, the mark moves to a neighbor so it is not
				// lost. If the row after is a gap, the row before is marked; otherwise, if the row
				// before is a gap, the row after is marked. Nothing changes unless both exist.
				if (utl.isGap) {

					UserTimeline aUtl = mApp.database.getTimelineAfterTime(
							utl.time, uid);
					UserTimeline bUtl = mApp.database.getTimelineBeforeTime(
							utl.time, uid);
					if (aUtl != null && bUtl != null) {
						if (aUtl.isGap) {
							mApp.database.setGap(bUtl.id, uid, true);
						} else if (bUtl.isGap) {
							mApp.database.setGap(aUtl.id, uid, true);
						}
					}
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Found by identity, since positions may have shifted, and skipped if
						// already removed. idx steps back first when the last page is deleted,
						// e.g. idx 4 of 5 becomes 3, so it stays inside the shorter list.
						final int i = adapter.data.getAll().indexOf(info);
						if (i < 0) return;
						if (idx == adapter.data.size() - 1) {
							
							idx --;
							vPager.setCurrentItem(idx);
						} 
						adapter.data.remove(i);
						adapter.data.notifyObservers();
						if (adapter.data.size() == 0) {
							finish();
						}
						adapter.notifyDataSetChanged();  
						if(adapter.data.size() != 0){
							if (adapter.data.get(idx).user.id != uid) { 
								ibtnQuote.setVisibility(View.VISIBLE);
								ibtnReply.setVisibility(View.VISIBLE);
								ibtnLike.setVisibility(View.VISIBLE);
								ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
								ibtnDel.setVisibility(View.GONE);
							} else {
								ibtnQuote.setVisibility(View.GONE);
								ibtnReply.setVisibility(View.GONE);
								ibtnLike.setVisibility(View.GONE);
								ibtnDel.setVisibility(View.VISIBLE);
								ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
							}
						}
						Toast.makeText(ActTimelineDetail.this,
								R.string.txt_deleted, Toast.LENGTH_SHORT)
								.show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clears the in-progress flag so delete can be tried again; the button is
						// re-enabled only if that update is on screen.
						int i = adapter.data.getAll().indexOf(info);
						((UserTimeline) info).isDeleting = false;
						if (i == idx) {
							ibtnDel.setEnabled(true);
						}
						Toast.makeText(ActTimelineDetail.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {
			// Any other failed call is treated as a failed timeline page, so the next scroll near
			// the end can try again.
			isLoadData = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ActTimelineDetail.this, message,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	
	@Override
	public void onGetData(ResultObject data, int responseCode, String message,
			MimoServiceConnection.ApiMethod methodType, final Object info) {
		// info is the update itself, located by identity; the result is dropped if the update has
		// left the list.
		if (methodType == MimoServiceConnection.ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			final int i = adapter.data.getAll().indexOf(info);
			if (i < 0) return;
			adapter.data.get(i).isDownLikes = true;

			UserDetailItems dis = (UserDetailItems) data;
			UserDetailItem[] arr = dis.objData;
			UserTimeline utl = adapter.data.get(i);
			utl.like_cnt = arr.length;
			utl.likes = new ArrayListObservable<UserDetailItem>(Arrays.asList(arr));
			String userName = mApp.username;
			// Marks the update favorited if the active username is among the likers, ignoring
			// case; setting j to the length ends the loop at the first match.
			for (int j = 0; j < arr.length; j++) {
				if (!adapter.data.get(i).favorited
						&& userName.equalsIgnoreCase(arr[j].screen_name)) {
					adapter.data.get(i).favorited = true;
					j = arr.length;
				}
			}
			// The page is redrawn only if this update is current and its holder is one of the
			// pager's children; otherwise the stored likes are drawn when the pager next settles.
			if (arr.length > 0) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (i == vPager.getCurrentItem()) {
							ibtnLike.setEnabled(!adapter.data.get(i).favorited);
							for (int j = 0; j < vPager.getChildCount(); j++) {
								TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
										.getChildAt(j).getTag();
								if (holder.pos == i) {
									
									adapter.setDataLikes(holder,
											adapter.data.get(i));
									return;
								}
							}
						}
					}
				});
			}
		} else if (methodType == MimoServiceConnection.ApiMethod.API_LIKE) {
			// Same handling as onLiked: sets favorited, appends the active user to likes and
			// raises the count, then redraws the page if it is shown.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int i = (Integer) info;
					adapter.data.get(i).favorited = true;
					if (i == idx) {
						ibtnLike.setEnabled(false);
					}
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
								return;
							}
						}
					}
				}
			});
		} else if (methodType == MimoServiceConnection.ApiMethod.API_DELETE_UPDATE) {
			// Database removal and gap repair are the same as in the 404 case of onDataError.
			UserTimeline utl = (UserTimeline) info;
			mApp.database.deleteTimelineByID(utl.id);
			if (utl.isGap) {

				UserTimeline aUtl = mApp.database.getTimelineAfterTime(
						utl.time, uid);
				UserTimeline bUtl = mApp.database.getTimelineBeforeTime(
						utl.time, uid);
				if (aUtl != null && bUtl != null) {
					if (aUtl.isGap) {
						mApp.database.setGap(bUtl.id, uid, true);
					} else if (bUtl.isGap) {
						mApp.database.setGap(aUtl.id, uid, true);
					}
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final int i = adapter.data.getAll().indexOf(info);
					if (i < 0) return;
					if (idx == adapter.data.size() - 1) {
						idx --;
						vPager.setCurrentItem(idx);
					} 
					adapter.data.remove(i);
					adapter.data.notifyObservers();
					if (adapter.data.size() == 0) {
						finish();
					}
					adapter.notifyDataSetChanged();
					if(adapter.data.size() != 0){
						if (adapter.data.get(idx).user.id != uid) { 
							ibtnQuote.setVisibility(View.VISIBLE);
							ibtnReply.setVisibility(View.VISIBLE);
							ibtnLike.setVisibility(View.VISIBLE);
							ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
							ibtnDel.setVisibility(View.GONE);
						} else {
							ibtnQuote.setVisibility(View.GONE);
							ibtnReply.setVisibility(View.GONE);
							ibtnLike.setVisibility(View.GONE);
							ibtnDel.setVisibility(View.VISIBLE);
							ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
						}
						Toast.makeText(ActTimelineDetail.this,
								R.string.txt_deleted, Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		} else if (methodType == MimoServiceConnection.ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
			// Stores the returned replies on the update and sets comment_cnt to their number.
			final int i = adapter.data.getAll().indexOf(info);
			if (i < 0) return;
			adapter.data.get(i).isDownReplies = true;
			UserTimelines dis = (UserTimelines) data;
			UserTimeline[] arr = dis.objData;
			UserTimeline utl = adapter.data.get(i);
			utl.comment_cnt = arr.length;
			utl.replies = new ArrayListObservable<UserTimeline>(Arrays.asList(arr));
			if (arr.length > 0) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (i == vPager.getCurrentItem()) {
							for (int j = 0; j < vPager.getChildCount(); j++) {
								TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
										.getChildAt(j).getTag();
								if (holder.pos == i) { 
									adapter.setDataReplies(holder,
											adapter.data.get(i));
									return;
								}
							}
						}
					}
				});
			}
		} else if (methodType == MimoServiceConnection.ApiMethod.API_FRIENDS_TIMELINES) {
			// info is the list size when the request was made; a match means nothing has been
			// appended since.
			final int i = (Integer) info;
			if (i == adapter.data.size()) {
				synchronized (adapter.data) {
					isLoadData = false;

					UserTimelines dis = (UserTimelines) data;
					final ArrayList<UserTimeline> arr = new ArrayList<UserTimeline>(
							Arrays.asList(dis.objData));
					// Saves the page, and the previous last item loses its gap mark because the
					// new page now follows it.
					mApp.database.insertTimeline(dis.objData, uid, true);
					mApp.database.setGap(adapter.data.get(
							adapter.data.size() - 1).id, uid, false);

					final ArrayList<UserTimeline> arrData;
					// A full page of 20 may have more behind it, so its last row becomes the new
					// gap. A short page ends the server run: loading continues only if a gap time
					// had been recorded, and the page is read back from the database after the
					// last item.
					if (arr.size() == 20) {
						mApp.database.setGap(arr.get(arr.size() - 1).id,
								uid, true);
						arrData = arr;
					} else {
						if (mApp.lastTime == null) {
							adapter.data.setIsLoadMore(false);
						} else {
							adapter.data.setIsLoadMore(true);
						}
						mApp.lastTime = null;
						arrData = mApp.database.getTimeline(
								adapter.data.get(adapter.data.size() - 1)
										.time, uid, 20);

					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActTimelineDetail.this.setResult(RESULT_OK);
							// Because i equals the size here, j is the number of new items. With
							// nothing new and no more to load, idx steps back off the final page;
							// while more can load, an empty page also steps back.
							int j = adapter.data.size() + arrData.size() - i;
							if (!adapter.data.isLoadMore()) {
								adapter.plus = 0;
								if (j == 0) {
									idx --;
								}
							} else {
								adapter.plus = 1;
								if (arrData.size() == 0) {
									idx --;
								}
							}
							
								// idx is clamped after the append, e.g. idx 20 with 20 items
								// becomes 19.
								adapter.data.addAll(arrData);
								if(idx >= adapter.data.size()){
									idx = adapter.data.size() -1;
								}
								
								adapter.notifyDataSetChanged();
								
								if (idx >= 0) {
									if (adapter.data.get(idx).user.id != uid) { 
										ibtnQuote.setVisibility(View.VISIBLE);
										ibtnReply.setVisibility(View.VISIBLE);
										ibtnLike.setVisibility(View.VISIBLE);
										ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
										ibtnDel.setVisibility(View.GONE);
									} else {
										ibtnQuote.setVisibility(View.GONE);
										ibtnReply.setVisibility(View.GONE);
										ibtnLike.setVisibility(View.GONE);
										ibtnDel.setVisibility(View.VISIBLE);
										ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
									}
								}
							 
					 
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ActTimelineDetail.this.setResult(RESULT_OK);
						// The list grew from another load meanwhile, and this reply's items are
						// not added. j counts items added since the request, e.g. size 45 with i
						// 40 gives 5; fewer than 20 stops loading.
						int j = adapter.data.size() - i;
						if (j < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus = 0;
							if (j == 0) {
								idx --;
							}
						} else {
							adapter.data.setIsLoadMore(true);
							adapter.plus = 1;
						}
						adapter.notifyDataSetChanged();
						 
						if (adapter.data.get(idx).user.id != uid) { 
							ibtnQuote.setVisibility(View.VISIBLE);
							ibtnReply.setVisibility(View.VISIBLE);
							ibtnLike.setVisibility(View.VISIBLE);
							ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
							ibtnDel.setVisibility(View.GONE);
						} else {
							ibtnQuote.setVisibility(View.GONE);
							ibtnReply.setVisibility(View.GONE);
							ibtnLike.setVisibility(View.GONE);
							ibtnDel.setVisibility(View.VISIBLE);
							ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
						}
						
					}
				});
			}
		}
	}

	@Override
	public void onBitmapReceived(final String imgName, final String url,
			final String Path, final Object info) {
		runOnUiThread(new Runnable() {  
			@Override
			public void run() {
				// info is either a page position given to startDownLoadImage or an ImageView whose
				// tag holds its image store.
				if (info == null)
					return;
				if (!(info instanceof ImageView)) {
					int pos = (Integer) info;
					for (int i = 0; i < vPager.getChildCount(); i++) {
						TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
								.getChildAt(i).getTag();
						if (holder.pos == pos) {
							// A name found in the avatar store means an avatar download; otherwise
							// the file is a large attachment for the holder's image view.
							if (idmUser.isImageExist(imgName)) {
								holder.imgvAvatar.setImageBitmap(idmUser
										.loadImage(imgName));
								return;
							}
							adapter.loadImageLarge(holder.imgv, imgName, url);
							break;
						}
					}
				} else {
					ImageView imgv = (ImageView) info;
					ImageDataManager idm = (ImageDataManager) imgv.getTag();
					imgv.setImageBitmap(idm.loadImage(imgName));
					imgv.setVisibility(View.VISIBLE);
					return;
				}
			}
		});
	}

	@Override
	public void onLiked(ResultObject obj, Object info) {
			// info is the page index passed by the like click; the item is marked favorited, the
			// active user is added to its likes, and its holder is redrawn if it is the current
			// page.
			final int i = (Integer) info;
			
			adapter.data.get(i).favorited = true;
			if (i == idx) {
				ibtnLike.setEnabled(false);
			}
			adapter.data.get(i).likes.add(udi);
			adapter.data.get(i).like_cnt ++;
			if (i == vPager.getCurrentItem()) {
				ibtnLike.setEnabled(!adapter.data.get(i).favorited);
				for (int j = 0; j < vPager.getChildCount(); j++) {
					TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
							.getChildAt(j).getTag();
					if (holder.pos == i) {
						
						adapter.setDataLikes(holder,
								adapter.data.get(i));
						return;
					}
				}
			}
		 
	}

	@Override
	public void onnLikeFailled(int responseCode, String message, Object info) {
			// Reverts the favorited flag set by the like click and shows the server message.
			final int i = (Integer) info;
			adapter.data.get(i).favorited = false;
			if (i == idx) {
				ibtnLike.setEnabled(true);
			}
			Toast.makeText(ActTimelineDetail.this, message,
					Toast.LENGTH_SHORT).show();
			
	}

	@Override
	public void onSendComplete(UserTimeline utl, Object info) { 
		 // A reply is added to its parent update wherever that update is in the list, raising the
		 // comment count and creating the replies list when missing.
		 if(utl.in_reply_to_status_id > 0){
			 for(int i = 0; i < adapter.data.size(); i ++){
				 UserTimeline utl2 = adapter.data.get(i);
				 if(utl2.id == utl.in_reply_to_status_id){
					 if(utl2.replies == null)
						 utl2.replies = new ArrayListObservable<UserTimeline>();
					 utl2.comment_cnt ++;
					 utl2.replies.add(utl, 0);
				 }
			 }
		 }
		 // Moves the pager one page past idx and refreshes the adapter.
		 vPager.setCurrentItem(idx + 1);
		 adapter.notifyDataSetChanged();
	}

	/**
	 * Nothing on this screen changes when a send fails.
	 */
	@Override
	public void onSendFailled(int responseCode, String message, Object info) {
		
	}
}
