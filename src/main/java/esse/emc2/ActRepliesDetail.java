/*
 * Shows the updates in the application's shared replies list as swipeable detail pages, starting
 * at the intent's "pos" extra. For the page in view it requests the update's likes and replies
 * through the service connection and starts avatar and full-size image downloads. Per-item flags
 * are set before each request so later passes skip it. Swiping near the end fetches the next page.
 * The service callbacks onGetData and onDataError write results back into the shared list and
 * refresh the matching pager child. The toolbar shows like, reply and quote for other users'
 * updates, and delete for the active user's own.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Menu;
import android.view.MenuInflater;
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

public class ActRepliesDetail extends Activity implements OnServiceListener,
		AsyncImageStackLoaderCallback, OnLikeListener,
		OnSentMessageListener {

	private Button btnBack;
	private ImageButton ibtnSearch;
	private ImageButton ibtnNewUpdate;
	private ImageButton ibtnLike, ibtnReply, ibtnQuote, ibtnDel;
	private ViewPager vPager;

	private MimoApplication mApp;

	private TimeLineDetailAdapter adapter;

	private ImageDataManager idmUser, idmTimeline, idmTimelineLarge;

	/**
	 * idx is the page the pager last reported while scrolling, and the position the like and
	 * delete buttons act on; id is the active user's id, compared with each update's author to
	 * choose the buttons.
	 */
	private int idx, userId, id;

	/**
	 * Assigned the application's replies list and later set as adapter.data, so size checks on
	 * either name refer to the same list.
	 */
	private ArrayListObservable<UserTimeline> updateReplies;

	private AsyncImageStackLoader imageLoader;
	private MimoServiceConnection service;

	/**
	 * True while a next-page request is pending. API_REPLIES data or an error for an unmatched
	 * method clears it, so only one page fetch runs at a time.
	 */
	private boolean isLoadData = false;

	/**
	 * Created along with the activity, so runnables posted here run on the main thread's looper.
	 */
	private Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.s_detail_upate);
		// Stays CANCELED unless a page of API_REPLIES arrives, which sets RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		service = new MimoServiceConnection(this, this);

		imageLoader = new AsyncImageStackLoader(this);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(getString(R.string.replies));

		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		ibtnLike = (ImageButton) findViewById(R.id.ibtnLike);

		ibtnReply = (ImageButton) findViewById(R.id.ibtnReply);
		ibtnQuote = (ImageButton) findViewById(R.id.ibtnQuote);
		ibtnDel = (ImageButton) findViewById(R.id.ibtnDel);

		ibtnQuote.setVisibility(View.VISIBLE);
		ibtnReply.setVisibility(View.VISIBLE);
		ibtnLike.setVisibility(View.VISIBLE);
		ibtnDel.setVisibility(View.GONE);
		
		ibtnNewUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActRepliesDetail.this, ActNewUpdate.class);				
				startActivity(it);
			}
		});
		
		vPager = (ViewPager) findViewById(R.id.vPager);

		mApp = (MimoApplication) getApplication();

		idmUser = mApp.idmUser;
		idmTimeline = mApp.idmTimeline;
		idmTimelineLarge = mApp.idmTimelineLarge;

		Intent intent = getIntent();

		// Starting page; defaults to 0 when the extra is missing.
		idx = intent.getIntExtra("pos", 0);

		id = CachePref.getActiveUserId(this);

		adapter = new TimeLineDetailAdapter(this, idmTimeline, idmTimelineLarge,
				idmUser, mApp, imageLoader);

		updateReplies = mApp.replies;

		// With nothing to page through, the activity closes before any listener or registration
		// below is set up.
		if (updateReplies == null || updateReplies.size() == 0) {
			finish();
			return;
		}		

		ibtnQuote.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Quote and reply take the pager's current item, while like and delete act on idx.
				int id = vPager.getCurrentItem();
				UserTimeline utl = adapter.data.get(id);

				Intent it = new Intent(ActRepliesDetail.this,
						ActNewUpdate.class);
				it.putExtra("quote", utl.text);
				it.putExtra("reply_id", utl.id);
				it.putExtra("reply_user_id", utl.user.id);
				it.putExtra("reply_user_screen_name", utl.user.screen_name);
				startActivityForResult(it, 0);

			}
		});

		if (updateReplies.size() % 20 > 0) {
			adapter.plus = 0;
		} else {
			adapter.plus = 1;
		}

		adapter.plus = 0;

		adapter.data = updateReplies;

		vPager.setAdapter(adapter);
		vPager.setCurrentItem(idx);


		vPager.setOffscreenPageLimit(1);
		// Only the starting page is primed here; other pages are primed by the delayed runnable
		// once scrolling settles.
		UserTimeline utl = adapter.data.get(idx);

		// Each flag is set before its request so a second pass does not send it again; onDataError
		// clears the likes and replies flags so a later settle can retry.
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

				try {
					// Cuts out the 12-character "thumb_65x65-" marker to get the full-size URL,
					// e.g. .../thumb_65x65-a.jpg becomes .../a.jpg; without the marker indexOf
					// gives -1 and the first substring throws.
					String preurl = utl.FILE_ATTACHMENT.substring(0,
							utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
					String endurl = utl.FILE_ATTACHMENT
							.substring(utl.FILE_ATTACHMENT
									.indexOf("thumb_65x65-") + 12);
					url = preurl + endurl;

				} catch (Exception e) {
					// no thumbnail marker: keep the attachment URL as is
				}

				String imgName = idmTimelineLarge.getImageNamebyURL(url);

				// Downloads only when no file is stored under this name; idx goes along as info so
				// onBitmapReceived can find the page's holder.
				if (!idmTimelineLarge.isImageExist(imgName)) {
					imageLoader.startDownLoadImage(imgName, url,
							idmTimelineLarge.getImagePath(imgName), idx);
				}
			}

		}

		if (!utl.user.isDown) {
			utl.user.isDown = true;

			// The avatar is saved under the user's id as its image name, and onBitmapReceived
			// checks idmUser for that name to tell an avatar from a large image.
			imageLoader.startDownLoadImage("" + utl.user.id,
					utl.user.profile_image_url,
					idmUser.getImagePath("" + utl.user.id), idx);
		}


		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ibtnReply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = vPager.getCurrentItem();
				UserTimeline utl = adapter.data.get(id);

				Intent it = new Intent(ActRepliesDetail.this,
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
				Intent it = new Intent(ActRepliesDetail.this, ActSearch.class);
				startActivity(it);
			}
		});

		vPager.setOffscreenPageLimit(1);

		adapter.resetData();

		// Own updates get only delete, enabled unless a delete is pending; other users' updates
		// get quote, reply and like, with like enabled only while the update is not yet favorited.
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
				// The item is marked favorited and the button disabled before the request; onLiked
				// and onnLikeFailled later cast their info to the item's position.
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
				// isDeleting keeps delete disabled if the user returns to this page. The update
				// object itself goes as info, so the callbacks find it with indexOf even after
				// positions shift.
				utl.isDeleting = true;

				ibtnDel.setEnabled(!utl.isDeleting);

				service.deleteUpdate(utl.id, utl);

			}
		});

		vPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// arg0 is the leftmost visible page, so during a swipe idx can be either the page
				// being left or the one being entered.
				idx = arg0;

				// Fetches the next page once within two items of the end, e.g. with 20 items at
				// idx 18 or 19; the current size is sent with the request.
				if (idx >= updateReplies.size() - 2 && !isLoadData && adapter.data.isLoadMore()) {
					isLoadData = true;
					service.getReplies(adapter.data.getPage() + 1, adapter.data.size());
				}
				
				// Past the last item no action applies, so every button is hidden.
				if (idx < updateReplies.size()) {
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
			public void onPageScrollStateChanged(int arg0) {
				// Recorded so the delayed and posted runnables can check the pager is still at
				// rest.
				scrollState = arg0;
				if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
					// Waits 400 ms and then rechecks the state, so a page merely swiped past does
					// not start downloads if another drag begins in that time.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							// The bounds check guards against the list having shrunk through
							// deletes during the delay.
							if (scrollState == ViewPager.SCROLL_STATE_IDLE && updateReplies.size() > idx) {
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
															.indexOf("thumb_65x65-") + 12);
											url = preurl + endurl;

										} catch (Exception e) {
											// no thumbnail marker: keep the attachment URL as is
										}

										String imgName = idmTimelineLarge
												.getImageNamebyURL(url);

										if (!idmTimelineLarge
												.isImageExist(imgName)) {
											imageLoader.startDownLoadImage(
													imgName, url,
													idmTimelineLarge
															.getImagePath(imgName),
													idx);
										}
									}

								}
								
								if (!utl.isDownLikes) {
									utl.isDownLikes = true;
									service.getUpdateLikes(utl.id, utl.user.id,
											utl);
								}

								if (!utl.isDownReplies) {
									utl.isDownReplies = true;
									service.getUpdateReplies(utl.id,
											utl.user.id, utl);
								}
								
								if (!utl.user.isDown) {
									utl.user.isDown = true;

									imageLoader.startDownLoadImage(
											"" + utl.user.id,
											utl.user.profile_image_url,
											idmUser.getImagePath("" + utl.user.id),
											idx);
								}
							}
						}
					}, 400);
				}
			}
		});

		// Registers for sent-message results; onDestroy removes it.
		mApp.addSentMessageListener(this);
		
		// sIdx is the registration handle handed back in finish.
		sIdx = mApp.regActivity(this, getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on each resume so like results from the application reach this screen.
		mApp.mOnLikeListener = this;
	}

	private int scrollState;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Deferred through the handler. Likes load only if not yet fetched, but replies for the
		// current item are always requested again, so a reply just written shows up.
		mHandler.post(new Runnable() {
			public void run() {
				if (scrollState == ViewPager.SCROLL_STATE_IDLE
						&& adapter.data.size() > idx) {

					ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
					UserTimeline utl = adapter.data.get(idx);
					if (!utl.isDownLikes) {
						utl.isDownLikes = true;
						service.getUpdateLikes(utl.id, utl.user.id,
								utl);
					}

					utl.isDownReplies = true;
					service.getUpdateReplies(utl.id, utl.user.id,
							utl);
				}
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater i = getMenuInflater();
		i.inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();

			return true;
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public void finish() {		
		mApp.onDestroyCurrentActivity(sIdx);		
		super.finish();
	}

	/**
	 * Handle from mApp.regActivity, passed to onDestroyCurrentActivity when the activity finishes.
	 */
	private int sIdx;
	@Override
	protected void onDestroy() {
		mApp.removeSentMessageListener(this);
		// Writes the last page back into the intent's "pos" extra.
		getIntent().putExtra("pos", idx);
		service.destroy();
		imageLoader.destroy();
		vPager.removeAllViewsInLayout();
		super.onDestroy();
	}

	@Override
	public void onDataError(int responseCode, final String msg,
			ApiMethod methodType, final Object info) {
		// A responseCode of -1 is ignored entirely.
		if (responseCode == -1) {
			return;
		}

		// info is the page position that was passed with the request, or for likes, replies and a
		// delete the update itself.
		if (ApiMethod.API_GET_LIKES_OF_AN_UPDATE == methodType) {
			((UserTimeline) info).isDownLikes = false;
		} else if (ApiMethod.API_GET_REPLIES_OF_AN_UPDATE == methodType) {
			((UserTimeline) info).isDownReplies = false;
		} else if (ApiMethod.API_LIKE == methodType) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// For a like, info is an Integer position. The optimistic favorited flag is
					// undone, and the button is re-enabled only if that page is still current.
					int pos = (Integer) info;
					adapter.data.get(pos).favorited = false;
					if (pos == idx) {
						ibtnLike.setEnabled(true);
					}

					Toast.makeText(ActRepliesDetail.this, msg,
							Toast.LENGTH_SHORT).show();
				}
			});

		} else if (ApiMethod.API_DELETE_UPDATE == methodType) {
			// A 404 means the update is no longer on the server, so it is removed locally just as
			// after a successful delete.
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final int pos = adapter.data.getAll().indexOf(info);
						if (pos < 0) return;
						// When the last page is showing, the pager steps back first so idx stays
						// in range after the removal. With one item left, idx becomes -1, but the
						// list then empties and the activity finishes before idx is read.
						if (idx == adapter.data.size() - 1) {
							idx--;
							vPager.setCurrentItem(idx);
						}

						adapter.data.remove(pos);
						adapter.data.notifyObservers();

						if (adapter.data.size() == 0) {
							finish();
							return;
						}
						adapter.notifyDataSetChanged();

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

						
						Toast.makeText(ActRepliesDetail.this,
								R.string.txt_deleted, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Other failures clear isDeleting on the object itself and re-enable
						// delete only if it is still the current page.
						int pos = adapter.data.getAll().indexOf(info);
						((UserTimeline) info).isDeleting = false;
						if (pos == idx) {
							ibtnDel.setEnabled(true);
						}
						Toast.makeText(ActRepliesDetail.this, msg,
								Toast.LENGTH_SHORT).show();
					}
				});
			}

		} else {
			// Any other method, such as a failed page fetch, releases the paging guard so the next
			// scroll near the end can request again.
			isLoadData = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ActRepliesDetail.this, msg,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onGetData(final ResultObject data, int responseCode,
			String message, ApiMethod methodType, final Object info) {

		if (methodType == ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			// info is the UserTimeline sent with the request. It is looked up again because
			// deletes may have shifted its position, and an item already removed is ignored.
			final int i = updateReplies.getAll().indexOf(info);
			if (i < 0) return;
			updateReplies.get(i).isDownLikes = true;
			// The count and likes list are replaced before the UI hop; the view is refreshed only
			// for a non-empty result on the current page.
			UserDetailItem[] arr = ((UserDetailItems) data).objData;
			UserTimeline utl = updateReplies.get(i);
			utl.like_cnt = arr.length;
			utl.likes = new ArrayListObservable<UserDetailItem>(
					Arrays.asList(arr));
			if (arr.length > 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// Only attached pager children are searched; each child's holder tag
						// carries the pos of the item it shows.
						if (i == vPager.getCurrentItem()) {
							int j = 0;
							while (j < vPager.getChildCount()) {
								TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
										.getChildAt(j).getTag();
								if (holder.pos == i) {
									adapter.setDataLikes(holder, adapter.data.get(i));
									break;
								}
								j++;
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
			// Same pattern as the likes branch: the reply count and list are replaced, and the
			// holder is refreshed only when that item is current.
			utl.comment_cnt = arr.length;
			utl.replies = new ArrayListObservable<UserTimeline>(
					Arrays.asList(arr));
			if (arr.length > 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						if (i == vPager.getCurrentItem()) {
							int j = 0;	
							while (j < vPager.getChildCount()) {
								TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
										.getChildAt(j).getTag();
								
								if (holder.pos == i) {
									adapter.setDataReplies(holder, adapter.data.get(i));
									break;
								}
								
								j++;
							}							
						}
					}
				});
			}
		} 	else if (methodType == MimoServiceConnection.ApiMethod.API_REPLIES) {
			isLoadData = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					setResult(Activity.RESULT_OK);
					UserTimeline[] arr = ((UserTimelines) data).objData;

					int i = (Integer) info;

					// r is how far the list has grown past the Integer in info. For example, with
					// info 20 and the list still at 20, r is 0 and the page is appended; if only
					// 12 items arrive, load-more turns off and the list ends at 32. When r is
					// positive, the arrived items are not added.
					int r = adapter.data.size() - i;

					if (r > 0) {
						if (r < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus = 0;
							if (r == 0) {
								idx--;
							}
						}
					} else {
						if (arr.length < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus = 0;
							if (arr.length == 0 && idx >= adapter.data.size()) {
								idx--;
							}
						}
						adapter.data.addAll(Arrays.asList(arr));
					}

					// The page counter advances in both branches.
					adapter.data.nextPage();
					adapter.notifyDataSetChanged();
				}
			});

		} else if (methodType == ApiMethod.API_LIKE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int i = (Integer) info;
					adapter.data.get(i).favorited = true;

					if (i == idx) {
						ibtnLike.setEnabled(false);
					}

					// The active user's record is added to the likes list and the count raised,
					// matching what onLiked does.
					UserDetailItem udi = mApp.database.getUserById(id);
					adapter.data.get(i).likes.add(udi);
					adapter.data.get(i).like_cnt++;

					if (i == vPager.getCurrentItem()) {
						ibtnLike.setEnabled(!adapter.data.get(i).favorited);

						int j = 0;
						while (j < vPager.getChildCount()) {
							TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
									.getChildAt(j).getTag();
							if (holder.pos == i) {
								adapter.setDataLikes(holder, adapter.data.get(i));
								break;
							}
							j++;
						}
					}

				}
			});
		} else if (methodType == ApiMethod.API_DELETE_UPDATE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same removal as the 404 path in onDataError, located by object rather than
					// by a stored position.
					final int i = adapter.data.getAll().indexOf(info);
					if (i < 0) return;
					
					if (idx == adapter.data.size() - 1) {
						idx--;
						vPager.setCurrentItem(idx);
					}

					adapter.data.remove(i);
					adapter.data.notifyObservers();
					
					if (adapter.data.size() == 0) {
						finish();
						return;
					}
					adapter.notifyDataSetChanged();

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

					
					Toast.makeText(ActRepliesDetail.this, R.string.txt_deleted,
							Toast.LENGTH_SHORT).show();
				}
			});

		} 
	}

	@Override
	public void onBitmapReceived(final String imgName, final String url,
			final String Path, final Object info) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// info is either an ImageView whose tag holds the ImageDataManager that stored the
				// image, or an Integer page position.
				if (info != null) {
					if (info instanceof ImageView) {
						ImageView imgv = (ImageView) info;
						ImageDataManager idm = (ImageDataManager) imgv
								.getTag();
						imgv.setImageBitmap(idm.loadImage(imgName));
						imgv.setVisibility(View.VISIBLE);
					} else {
						int pos = (Integer) info;
						for (int i = 0; i < vPager.getChildCount(); i++) {
							TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
									.getChildAt(i).getTag();
							if (holder.pos == pos) {
								// A name found in idmUser is an avatar; anything else goes to the
								// holder's large image view through the adapter.
								if (idmUser.isImageExist(imgName)) {
									holder.imgvAvatar
											.setImageBitmap(idmUser
													.loadImage(imgName));
								} else {
									adapter.loadImageLarge(holder.imgv,
											imgName, url);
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
	public void onLiked(ResultObject obj, Object info) {
		// info is cast to the liked item's position; the list and view updates match the API_LIKE
		// branch of onGetData.
		int i = (Integer) info;
		adapter.data.get(i).favorited = true;
		if (i == idx) {
			ibtnLike.setEnabled(false);
		}

		UserDetailItem udi = mApp.database.getUserById(id);
		adapter.data.get(i).likes.add(udi);
		adapter.data.get(i).like_cnt++;
		if (i == vPager.getCurrentItem()) {
			ibtnLike.setEnabled(!adapter.data.get(i).favorited);

			int j = 0;
			while (j < vPager.getChildCount()) {
				TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
						.getChildAt(j).getTag();
				if (holder.pos == i) {
					adapter.setDataLikes(holder, adapter.data.get(i));
					break;
				}
				j++;
			}

		}
	}
	
	@Override
	public void onnLikeFailled(int responseCode, String message, Object info) {
		int i = (Integer) info;
		// Undoes the optimistic favorited flag set when the like button was pressed.
		adapter.data.get(i).favorited = false;
		if (i == idx) {
			ibtnLike.setEnabled(true);
		}
		Toast.makeText(ActRepliesDetail.this, message, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onSendComplete(UserTimeline utl, Object info) {
		// Only an update that replies to another is counted. Every list item with that id gets its
		// comment count raised and the new update added to its replies, and the pager redraws in
		// either case.
		if(utl.in_reply_to_status_id > 0) {
			for(int i = 0; i < adapter.data.size(); i++) {
				UserTimeline utl2 = adapter.data.get(i);
				if(utl2.id == utl.in_reply_to_status_id) {
					if(utl2.replies == null) {
						utl2.replies = new ArrayListObservable<UserTimeline>();
					}
					utl2.comment_cnt++;
					utl2.replies.add(utl, 0);
				}
			}			
		}	
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSendFailled(int responseCode, String message, Object info) {
		
	}

}
