/*
 * Shows timeline updates one per page and loads each update's likes, replies, author avatar and
 * full-size image when its page comes into view. onCreate reads the shared list and the start
 * position, starts the loads for the first page and wires the buttons. After that, each time the
 * pager settles to idle the same loads run for the page in view. Each load first sets a flag on
 * the update so it is not requested twice, and the likes and replies error paths clear that flag
 * so a later visit retries. Results arrive through onGetData, onDataError, onBitmapReceived and
 * the like and sent-message listeners, which update the shared list and redraw only the pager
 * child whose holder position matches.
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
import com.welvano.mimovn.MimoApplication.OnLikeListener;
import com.welvano.mimovn.MimoApplication.OnSentMessageListener;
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
import java.util.Arrays;

/**
 * Pager over one timeline list shared through mApp.subActData under the intent's "key". For
 * another user's update it shows quote, reply and like; for the active user's own update it shows
 * only delete. Server callbacks find their item by the list index or the update passed with each
 * request.
 */
public class ActTimelineDetailReply extends Activity implements
		OnServiceListener, AsyncImageStackLoaderCallback, OnLikeListener,
		OnSentMessageListener {
	
	/**
	 * Image stores for avatars, timeline thumbnails and full-size images, all taken from the
	 * application in onCreate.
	 */
	private ImageDataManager idmUser, idmTimeline, idmTimelineLarge;

	private Button btnBack;
	private ImageButton ibtnSearch, ibtnNewUpdate, ibtnQuote, ibtnReply,
			ibtnLike, ibtnDel;
	private AsyncImageStackLoader imageLoader;
	private MimoServiceConnection service;
	private MimoApplication mApp;
	private TimeLineDetailAdapter adapter;

	private ViewPager vPager;

	/**
	 * idx is the page the action buttons act on and is updated while scrolling; id is the active
	 * user, compared with each update's author; key selects the list in mApp.subActData; sIdx is
	 * the handle from regActivity, passed back in finish.
	 */
	private int idx, id, key, sIdx;

	/**
	 * Latest pager scroll state, read again by the delayed loader so a load only runs if the pager
	 * is still idle 300 ms later.
	 */
	private int scrollState;

	/**
	 * Created on the main thread, so runnables posted here run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_detail_upate);
		// Stays the result unless something later changes it.
		setResult(RESULT_CANCELED);
		// This activity is the service listener, so every request made through service answers in
		// onGetData or onDataError.
		service = new MimoServiceConnection(this, this);
		imageLoader = new AsyncImageStackLoader(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);

		ibtnLike = (ImageButton) findViewById(R.id.ibtnLike);
		ibtnReply = (ImageButton) findViewById(R.id.ibtnReply);
		ibtnQuote = (ImageButton) findViewById(R.id.ibtnQuote);
		ibtnDel = (ImageButton) findViewById(R.id.ibtnDel);

		// Provisional visibility; it is set again further down once the author of the start page
		// is known.
		ibtnQuote.setVisibility(View.VISIBLE);
		ibtnReply.setVisibility(View.VISIBLE);
		ibtnLike.setVisibility(View.VISIBLE);
		ibtnDel.setVisibility(View.GONE);

		vPager = (ViewPager) findViewById(R.id.vPager);
		ibtnNewUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActTimelineDetailReply.this,
						ActNewUpdate.class);
				startActivity(it);
			}
		});
		mApp = (MimoApplication) getApplication();
		idmUser = mApp.idmUser;
		idmTimeline = mApp.idmTimeline;
		idmTimelineLarge = mApp.idmTimelineLarge;

		// Start page; clamped into the list's range after the pager is set up.
		idx = getIntent().getIntExtra("pos", 0);
		id = CachePref.getActiveUserId(this);
		key = getIntent().getIntExtra("key", -1);
		adapter = new TimeLineDetailAdapter(this, idmTimeline, idmTimelineLarge,
				idmUser, mApp, imageLoader);
		// A failed lookup or cast is swallowed, and adapter.data keeps whatever it held before.
		try {
			adapter.data = (ArrayListObservable<UserTimeline>) mApp.subActData
					.get(key);
		} catch (Exception ex) {

		}
		adapter.plus = 0;

		vPager.setAdapter(adapter);
		vPager.setCurrentItem(idx);
		vPager.setOffscreenPageLimit(1);

		// Example: pos 7 with 5 items gives idx 4. With an empty list idx becomes -1, but the
		// check below finishes the activity before idx is used.
		if (idx < 0)
			idx = 0;
		else if (idx >= adapter.data.size())
			idx = adapter.data.size() - 1;
		UserTimeline utl;
		if (adapter.data.size() == 0) {
			finish();
			return;
		}
		utl = adapter.data.get(idx);
		// Each flag is set before its request so later visits don't send it again; onDataError
		// clears the likes and replies flags on failure.
		if (!utl.isDownLikes) {
			utl.isDownLikes = true;
			service.getUpdateLikes(utl.id, utl.user.id, utl);
		}

		if (!utl.isDownReplies) {
			utl.isDownReplies = true;
			service.getUpdateReplies(utl.id, utl.user.id, utl);
		}

		// The flag is set even for non-image updates, so they are only checked once.
		if (!utl.isDownLarge) {
			utl.isDownLarge = true;

			if (utl.fileType == FileType.TYPE_IMAGE) {
				String url = utl.FILE_ATTACHMENT;
				// Strip the thumbnail prefix to get the full-size image URL
				try {
					// A URL of the form a/thumb_65x65-b.jpg becomes a/b.jpg. If the marker is
					// absent, indexOf gives -1, substring throws, and url stays the thumbnail URL.
					String preurl = utl.FILE_ATTACHMENT.substring(0,
							utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
					String endurl = utl.FILE_ATTACHMENT.substring(utl.FILE_ATTACHMENT
							.indexOf("thumb_65x65-") + "thumb_65x65-".length());
					url = preurl + endurl;
				} catch (Exception ex) {

				}
				String imgName = idmTimelineLarge.getImageNamebyURL(url);
				if (!idmTimelineLarge.isImageExist(imgName)) {
					// The page index goes in as info so onBitmapReceived can find the matching
					// pager child.
					imageLoader.startDownLoadImage(imgName, url,
							idmTimelineLarge.getImagePath(imgName), idx);
				}
			}
		}

		if (!utl.user.isDown) {
			utl.user.isDown = true;
			// The avatar is named by the user id, which lets onBitmapReceived tell an avatar from
			// a large image by checking idmUser.
			imageLoader.startDownLoadImage(utl.user.id + "",
					utl.user.profile_image_url,
					idmUser.getImagePath(utl.user.id + ""), idx);
		}

		btnBack.setText(R.string.title_update);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter.resetData();

		// Updates by others get quote, reply and like; the active user's own update gets delete,
		// disabled while a delete is pending.
		if (adapter.data.get(idx).user.id != id) {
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

		ibtnLike.setEnabled(!adapter.data.get(idx).favorited);

		ibtnLike.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the field idx, which follows scrolling. favorited is set at once, and
				// onnLikeFailled or the API_LIKE error path sets it back. The index is passed so
				// the result can find the item.
				UserTimeline utl = adapter.data.get(idx);
				ibtnLike.setEnabled(false);
				utl.favorited = true;
				mApp.like(utl.id, id, idx);
			}
		});

		ibtnDel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserTimeline utl = adapter.data.get(idx);
				// isDeleting lives on the update, so the disabled state holds when paging away and
				// back. The update itself is sent as info so the result finds it by lookup even if
				// indices shift.
				utl.isDeleting = true;
				ibtnDel.setEnabled(!utl.isDeleting);
				service.deleteUpdate(utl.id, utl);
			}
		});

		ibtnQuote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local shadows the field and reads the pager directly.
				int idx = vPager.getCurrentItem();
				UserTimeline utl = adapter.data.get(idx);
				Intent it = new Intent(ActTimelineDetailReply.this,
						ActNewUpdate.class);
				// Quote sends the text plus the same reply fields that Reply sends.
				// onActivityResult does not check the request code 0.
				it.putExtra("quote", utl.text);
				it.putExtra("reply_id", utl.id);
				it.putExtra("reply_user_id", utl.user.id);
				it.putExtra("reply_user_screen_name", utl.user.screen_name);
				startActivityForResult(it, 0);
			}
		});

		ibtnReply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int idx = vPager.getCurrentItem();
				UserTimeline utl = adapter.data.get(idx);
				Intent it = new Intent(ActTimelineDetailReply.this,
						ActNewUpdate.class);
				it.putExtra("reply_id", utl.id);
				it.putExtra("reply_user_id", utl.user.id);
				it.putExtra("reply_user_screen_name", utl.user.screen_name);
				startActivityForResult(it, 0);
			}
		});

		ibtnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActTimelineDetailReply.this,
						ActSearch.class);
				startActivity(it);
			}
		});

		vPager.setOffscreenPageLimit(1);
		vPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// position is the leftmost visible page, so while dragging toward the next page
				// the buttons still describe the current one until it is passed.
				idx = position;

				if (idx < adapter.data.size()) {
					if (adapter.data.get(idx).user.id != id) {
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
				} else {
					ibtnQuote.setVisibility(View.GONE);
					ibtnReply.setVisibility(View.GONE);
					ibtnLike.setVisibility(View.GONE);
					ibtnDel.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

				scrollState = state;
				// Only an idle pager schedules the loads, so pages that flash by while flinging
				// request nothing.
				if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
					// Load the current page's data once scrolling has settled
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {

							// Checked again because a new drag may have started during the 300 ms
							// delay.
							if (scrollState == ViewPager.SCROLL_STATE_IDLE) {

								if (adapter.data.size() > idx) {
									ibtnLike.setEnabled(!adapter.data.get(idx).favorited);

									UserTimeline utl = adapter.data.get(idx);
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
																+ "thumb_65x65-"
																		.length());
												url = preurl + endurl;
											} catch (Exception ex) {

											}
											String imgName = idmTimelineLarge.getImageNamebyURL(url);
											if (!idmTimelineLarge.isImageExist(imgName)) {
												imageLoader.startDownLoadImage(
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

										imageLoader.startDownLoadImage(utl.user.id
												+ "",
												utl.user.profile_image_url,
												idmUser.getImagePath(utl.user.id
														+ ""), idx);
									}
									
									// The pager also keeps its offscreen neighbours as children,
									// so the holder whose pos equals the current item is chosen.
									// Lists that are null or empty are left undrawn.
									for(int i = 0; i<vPager.getChildCount(); i++)
									{
										TimeLineDetailHolder holder = (TimeLineDetailHolder)vPager.getChildAt(i).getTag();
										if(holder.pos==vPager.getCurrentItem())
										{
											if(utl.likes!=null && utl.likes.size()>0)
												adapter.setDataLikes(holder, utl);
											if(utl.replies!=null && utl.replies.size()>0)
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
		// Paired with removeSentMessageListener in onDestroy; regActivity's return value is kept
		// for finish.
		mApp.addSentMessageListener(this);
		sIdx = mApp.regActivity(this, getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		// Set again on every resume so like results reach this screen when it is in front; it is
		// not cleared here.
		mApp.mOnLikeListener = this;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any result code, including a cancelled compose. Replies are always requested
		// again, flag or not, so a reply just sent shows up; likes are requested only if never
		// fetched.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (scrollState == ViewPager.SCROLL_STATE_IDLE) {

					if (adapter.data.size() > idx) {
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
		// The activity is deregistered from the application before the normal finish.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		mApp.removeSentMessageListener(this);

		// Writes the last page index back into the intent's "pos" extra.
		getIntent().putExtra("pos", idx);
		// Tearing down the service and loader before the views stops later callbacks from touching
		// destroyed UI.
		service.destroy();
		imageLoader.destroy();
		vPager.removeAllViewsInLayout();
		super.onDestroy();

	}

	@Override
	public void onDataError(int responseCode, final String message,
			ApiMethod methodType, final Object info) {
		// On -1 nothing is reset, so a likes or replies flag stays set and that update is not
		// requested again from this screen.
		if(responseCode==-1)
			return;
		// info is the list index sent with the request, or for likes, replies and a delete the
		// update itself.
		if (methodType == ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			((UserTimeline) info).isDownLikes = false;
		} else if (methodType == ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
			((UserTimeline) info).isDownReplies = false;
		} else if (methodType == ApiMethod.API_LIKE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// For likes, info is the list index captured at click time.
					int i = (Integer) info;
					adapter.data.get(i).favorited = false;
					if (i == idx)
						ibtnLike.setEnabled(true);
					Toast.makeText(ActTimelineDetailReply.this, message, Toast.LENGTH_SHORT).show();
				}
			});
		} else if (methodType == ApiMethod.API_DELETE_UPDATE) {
			// A 404 on delete is treated like success: the update is removed from the list the
			// same way as in onGetData.
			if(responseCode==HttpURLConnection.HTTP_NOT_FOUND)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Found by the update object rather than by index, because the list may
						// have changed since the request; -1 means it is already gone.
						final int i = adapter.data.getAll().indexOf(info);
						if (i < 0) return;
						// Stepping back first keeps idx valid. Example: 3 items with idx 2 gives
						// idx 1 before removal.
						if (idx == adapter.data.size() - 1) {
							idx -= 1;
							vPager.setCurrentItem(idx);
							}
						adapter.data.remove(i);
						// Tells other observers of the shared list that an item was removed.
						adapter.data.notifyObservers();
						// An emptied list closes the screen, and the return below skips the button
						// refresh.
						if (adapter.data.size() == 0)
							finish();

						adapter.notifyDataSetChanged();
						if (adapter.data.size() == 0)
							return;

						if (adapter.data.get(idx).user.id != id) {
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
						Toast.makeText(ActTimelineDetailReply.this, R.string.txt_deleted, Toast.LENGTH_SHORT).show();
					}
				});
			}
			else
			{
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Any other failure keeps the update. Its delete button is enabled again
						// only if it is still the page in view.
						int i = adapter.data.getAll().indexOf(info);
						((UserTimeline) info).isDeleting = false;
						if(i==idx)
							ibtnDel.setEnabled(true);
						Toast.makeText(ActTimelineDetailReply.this, message, Toast.LENGTH_SHORT).show();
						
					}
				});
			}
		}
	}

	@Override
	public void onGetData(ResultObject data, int responseCode,
			final String message, ApiMethod methodType, final Object info) {
		if (methodType == ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			// The update is matched by the object sent with the request; a result for an update no
			// longer in the list is dropped.
			final int i=adapter.data.getAll().indexOf(info);
			if(i<0) return;
			adapter.data.get(i).isDownLikes = true;
			UserDetailItem[] arr = ((UserDetailItems) data).objData;

			UserTimeline utl = adapter.data.get(i);
			// The count is replaced by the number of likes returned, overwriting any earlier
			// value.
			utl.like_cnt = arr.length;
			utl.likes = new ArrayListObservable<UserDetailItem>(
					Arrays.asList(arr));

			String userName = mApp.username;
			// Finds the active user by screen name, ignoring case; setting j to arr.length ends
			// the loop. favorited is only ever set to true here, never cleared.
			for (int j = 0; j < arr.length; j++) {
				if (!adapter.data.get(i).favorited
						&& userName.equalsIgnoreCase(arr[j].screen_name)) {
					adapter.data.get(i).favorited = true;
					j = arr.length;
				}
			}
			// Counts and lists are stored even when empty, but only a non-empty result redraws.
			if (arr.length > 0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Only the visible page is redrawn now; other pages pick the data up when
						// the pager next settles on them.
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
				});
			}

		} else if (methodType == ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
			final int i=adapter.data.getAll().indexOf(info);
			if(i<0) return;
			adapter.data.get(i).isDownReplies = true;
			UserTimeline[] arr = ((UserTimelines) data).objData;

			UserTimeline utl = adapter.data.get(i);
			// Same flow as likes: the count comes from the array length and the list is replaced.
			utl.comment_cnt = arr.length;
			utl.replies = new ArrayListObservable<UserTimeline>(
					Arrays.asList(arr));
			if (arr.length > 0) {
				runOnUiThread(new Runnable() {

					@Override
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
		} else if (methodType == ApiMethod.API_LIKE) {
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On like success the active user's record from the local database is added
					// and the count raised, without fetching the likes again.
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
			});
		} else if (methodType == ApiMethod.API_DELETE_UPDATE) {
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final int i = adapter.data.getAll().indexOf(info);
					if (i < 0) return;
					
					if (idx == adapter.data.size() - 1) {
						idx -= 1;
						vPager.setCurrentItem(idx);
					}
					
					adapter.data.remove(i);
					adapter.data.notifyObservers();
					
					if (adapter.data.size() == 0)
						finish();

					adapter.notifyDataSetChanged();
					if (adapter.data.size() == 0)
						return;
					
					if (adapter.data.get(idx).user.id != id) {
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
					
					Toast.makeText(ActTimelineDetailReply.this, R.string.txt_deleted, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onBitmapReceived(final String imgName, final String url,
			String Path, final Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// info is either a page index, for loads started in this class, or an ImageView
				// whose tag holds its image store.
				if (info != null) {
					if (!(info instanceof ImageView)) {
						int pos = (Integer) info;
						for (int i = 0; i < vPager.getChildCount(); i++) {
							TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
									.getChildAt(i).getTag();
							if (holder.pos == pos) {
								// One callback serves both avatars and large images: a name found
								// in idmUser is shown as the avatar, and any other name goes to
								// the adapter as the large image.
								if (idmUser.isImageExist(imgName)) {
									holder.imgvAvatar.setImageBitmap(idmUser
											.loadImage(imgName));
								} else {
									adapter.loadImageLarge(holder.imgv,
											imgName, url);
								}
								break;
							}
						}
					} else {
						ImageView imgv = (ImageView) info;
						// The tag says which store the file was saved into.
						ImageDataManager idm = (ImageDataManager) imgv.getTag();
						imgv.setImageBitmap(idm.loadImage(imgName));
						imgv.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void onLiked(ResultObject obj, Object info) {
		// Same updates as the API_LIKE success path, but it runs directly in this listener call
		// instead of posting to the UI thread.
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
					adapter.setDataLikes(holder, adapter.data.get(i));
					break;
				}
			}
		}
	}

	@Override
	public void onnLikeFailled(int responseCode, String message, Object info) {
		// Undoes the favorited flag set by the like click, and re-enables the button only if that
		// page is still current.
		int i = (Integer) info;
		adapter.data.get(i).favorited = false;
		if (i == idx)
			ibtnLike.setEnabled(true);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSendComplete(UserTimeline utl, Object info) {
		// Only replies count: the loop does not stop at the first match, so every item with the
		// parent id gets the reply and a higher comment_cnt.
		if (utl.in_reply_to_status_id > 0) {
			for (int i = 0; i < adapter.data.size(); i++) {
				UserTimeline matched = adapter.data.get(i);
				if (matched.id == utl.in_reply_to_status_id) {
					if (matched.replies == null)
						matched.replies = new ArrayListObservable<UserTimeline>();
					matched.comment_cnt++;
					matched.replies.add(utl, 0);
					
				}
			}
		}
		// The adapter is refreshed for every completed send, reply or not.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSendFailled(int responseCode, String message, Object info) {

	}

}
