/*
 * Shows search-result updates one per page in a swipeable pager, over a list that an earlier
 * screen stored in the application's shared map under the "key" extra, starting at the "pos"
 * extra. onCreate wires the header and footer buttons; each scroll updates idx, switches the
 * footer between quote, reply and like for other users' updates and delete for the active user's
 * own, and near the end asks for the next page of 20 results for the "searchKey" extra. Likes,
 * replies, the large image and the avatar of a shown item are requested lazily, each guarded by a
 * per-item flag that is set before the request and that onDataError clears on failure. Service
 * callbacks and the application's like and send callbacks change the shared list and redraw the
 * matching page holder.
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
import esse.emc2.mimo.data.dataitem.Search;
import esse.emc2.mimo.data.dataitem.SearchResult;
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

public class ActSearchResult_Detail extends Activity implements OnServiceListener,
		AsyncImageStackLoaderCallback, OnLikeListener, OnSentMessageListener {
	private Button btnBack;
	private ImageButton ibtnSearch;
	private ImageButton ibtnNewUpdate;
	private ImageButton ibtnLike;
	private ImageButton ibtnReply;
	private ImageButton ibtnQuote;
	private ImageButton ibtnDel;
	private ViewPager vPager;
	private MimoApplication mApp;
	private ImageDataManager idmTimeline;
	private ImageDataManager idmTimelineLarge;
	private ImageDataManager idmUser;
	/**
	 * Position of the item the footer acts on; set on every scroll, stepped back when the last
	 * item is deleted, and compared with positions in like and delete callbacks.
	 */
	private int idx;
	/**
	 * Key of the shared list in the application's map; -1 when the extra is absent.
	 */
	private int key;
	/**
	 * After onCreate this is the same list object as adapter.data, so changes made through either
	 * are seen by both.
	 */
	private ArrayListObservable<UserTimeline> updateReplies;
	private TimeLineDetailAdapter adapter;
	private MimoServiceConnection service;
	private AsyncImageStackLoader imageLoader;
	/**
	 * Active user id; an item whose user id equals it shows the delete button instead of quote,
	 * reply and like.
	 */
	private int id;
	/**
	 * Last pager scroll state, read again by the delayed loader so loads are skipped if scrolling
	 * resumed within the delay.
	 */
	private int scrollState;
	/**
	 * True while a search page request is outstanding, which stops repeated onPageScrolled calls
	 * from sending duplicate page requests.
	 */
	private boolean isLoadData = false;
	/**
	 * Built during field setup on the main thread, so posted runnables run on that thread.
	 */
	private Handler mHandler = new Handler();

	public String sKey = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_detail_upate);
		// Cancelled by default; switched to OK only when a further search page arrives, so the
		// caller can tell whether the list grew.
		setResult(RESULT_CANCELED);
		service = new MimoServiceConnection(this, this);
		imageLoader = new AsyncImageStackLoader(this);
		// The search text is used both in the header label and for every later page request.
		this.sKey = getIntent().getStringExtra("searchKey");
		// top
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(getString(R.string.title_result) + " " + this.sKey);
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);

		// footer
		ibtnLike = (ImageButton) findViewById(R.id.ibtnLike);
		ibtnReply = (ImageButton) findViewById(R.id.ibtnReply);
		ibtnQuote = (ImageButton) findViewById(R.id.ibtnQuote);
		ibtnDel = (ImageButton) findViewById(R.id.ibtnDel);
		ibtnQuote.setVisibility(View.VISIBLE);
		ibtnReply.setVisibility(View.VISIBLE);
		ibtnLike.setVisibility(View.VISIBLE);
		ibtnDel.setVisibility(View.GONE);
		ibtnNewUpdate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ActSearchResult_Detail.this,
						ActNewUpdate.class);
				startActivity(it);
			}
		});
		vPager = (ViewPager) findViewById(R.id.vPager);

		mApp = (MimoApplication) getApplication();
		idmUser = mApp.idmUser;
		idmTimelineLarge = mApp.idmTimelineLarge;
		idmTimeline = mApp.idmTimeline;

		idx = getIntent().getIntExtra("pos", 0);
		key = getIntent().getIntExtra("key", -1);
		id = CachePref.getActiveUserId(this);
		adapter = new TimeLineDetailAdapter(this, idmTimeline, idmTimelineLarge,
				idmUser, mApp, imageLoader);
		// The cast is unchecked; any exception from the lookup leaves updateReplies null, which
		// the next check treats as nothing to show.
		try {
			updateReplies = (ArrayListObservable<UserTimeline>) mApp.subActData
					.get(key);
		} catch (Exception e) {
		}
		// With no list or an empty one the screen closes before anything indexes into the list.
		if (updateReplies == null || updateReplies.size() == 0) {
			finish();
			return;
		}
		adapter.data = updateReplies;
		// plus follows the list's load-more flag here: 1 while more pages can come, 0 otherwise.
		if (!adapter.data.isLoadMore()) {
			adapter.plus = 0;
		} else {
			adapter.plus = 1;
		}
		adapter.resetData();
		// Chooses the footer for the starting item the same way the scroll listener does for later
		// items.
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
		ibtnQuote.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int idx = vPager.getCurrentItem();
				UserTimeline utl = adapter.data.get(idx);
				Intent it = new Intent(ActSearchResult_Detail.this,
						ActNewUpdate.class);
				it.putExtra("quote", utl.text);
				it.putExtra("reply_id", utl.id);
				it.putExtra("reply_user_id", utl.user.id);
				it.putExtra("reply_user_screen_name", utl.user.screen_name);
				ActSearchResult_Detail.this.startActivityForResult(it, 0);
			}
		});
		// The adapter is set before setCurrentItem so the pager has pages to select.
		vPager.setAdapter(adapter);
		vPager.setCurrentItem(idx);
		vPager.setOffscreenPageLimit(1);
		String url;
		UserTimeline utl = adapter.data.get(idx);
		// The starting item is loaded here because the delayed loader only runs after a scroll
		// settles.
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
				url = utl.FILE_ATTACHMENT;
				try {
					// The large image URL is the thumbnail URL with the 12-character
					// "thumb_65x65-" marker cut out, so ".../thumb_65x65-a.jpg" becomes
					// ".../a.jpg"; without the marker indexOf gives -1, substring throws and url
					// stays the attachment URL.
					String preurl = utl.FILE_ATTACHMENT.substring(0,
							utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
					String endurl = utl.FILE_ATTACHMENT.substring(utl.FILE_ATTACHMENT
							.indexOf("thumb_65x65-") + 12);
					url = preurl + endurl;
				} catch (Exception e) {
				}
				String imgName = idmTimelineLarge.getImageNamebyURL(url);
				// Downloads only when the image is not already stored; idx goes along as info so
				// onBitmapReceived can find the page holder by position.
				if (!idmTimelineLarge.isImageExist(imgName)) {
					imageLoader.startDownLoadImage(imgName, url,
							idmTimelineLarge.getImagePath(imgName), idx);
				}

			}
		}
		if (!utl.user.isDown) {
			utl.user.isDown = true;
			// The avatar is stored under the user id as its image name; onBitmapReceived checks
			// the user store for that name to tell avatars from large images.
			imageLoader.startDownLoadImage("" + utl.user.id,
					utl.user.profile_image_url,
					idmUser.getImagePath("" + utl.user.id), idx);
		}
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				ActSearchResult_Detail.this.finish();
			}
		});
		ibtnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ActSearchResult_Detail.this,
						ActSearch.class);
				startActivity(it);
			}
		});
		ibtnLike.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Uses idx, the last scrolled position, and marks the item favorited before any
				// response; like failure callbacks reset the flag and re-enable the button.
				UserTimeline utl = adapter.data.get(idx);
				ibtnLike.setEnabled(false);
				utl.favorited = true;
				mApp.like(utl.id, id, idx);
			}
		});
		ibtnDel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The update object itself is passed as info so the delete callbacks can find it
				// with indexOf even if positions shift meanwhile.
				UserTimeline utl = adapter.data.get(idx);
				utl.isDeleting = true;
				ibtnDel.setEnabled(!utl.isDeleting);
				service.deleteUpdate(utl.id, utl);
			}

		});
		ibtnReply.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reply and quote read the pager's current item at click time and start the
				// compose screen for a result, so onActivityResult refreshes the item afterwards.
				int idx = vPager.getCurrentItem();
				UserTimeline utl = adapter.data.get(idx);
				Intent it = new Intent(ActSearchResult_Detail.this,
						ActNewUpdate.class);
				it.putExtra("reply_id", utl.id);
				it.putExtra("reply_user_id", utl.user.id);
				it.putExtra("reply_user_screen_name", utl.user.screen_name);
				ActSearchResult_Detail.this.startActivityForResult(it, 0);
			}
		});
		vPager.setOffscreenPageLimit(1);
		vPager.setOnPageChangeListener(new OnPageChangeListener() {

			public void onPageSelected(int position) {

			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				idx = position;
				// A page request starts within two items of the end; with 20 items, positions 18
				// and 19 send it, passing the current page and the current size.
				if (idx >= updateReplies.size() - 2 && !isLoadData
						&& adapter.data.isLoadMore()) {
					isLoadData = true;
					service.searchUpdates(sKey, adapter.data.getPage(),
							20, adapter.data.size());
				}
				// An idx at or past the list size has no item behind it, so all four footer
				// buttons are hidden.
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

			public void onPageScrollStateChanged(int state) {
				scrollState = state;
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// Loading waits 400 ms after the pager goes idle; the runnable checks
					// scrollState again so a scroll that restarted in that time skips all loads.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
								// The list may have shrunk by a delete since the runnable was
								// posted, hence the bounds check.
								if (updateReplies.size() > idx) {
									String url;
									UserTimeline utl = updateReplies.get(idx);
									if (!utl.isDownLarge) {
										utl.isDownLarge = true;
										if (utl.fileType == FileType.TYPE_IMAGE) {
											url = utl.FILE_ATTACHMENT;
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
										imageLoader.startDownLoadImage(
												"" + utl.user.id,
												utl.user.profile_image_url,
												idmUser.getImagePath(""
														+ utl.user.id), idx);
									}
								}
							}
						}
					}, 400);

				}
			}
		});
		// Registered here and removed in onDestroy.
		mApp.addSentMessageListener(this);
		// The returned index is kept in sIdx and handed back to the application in finish.
		sIdx = mApp.regActivity(this, getIntent());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}

	/**
	 * The home item returns to the home screen through the application; all other items go to the
	 * default handling.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean res = false;
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			res = true;
		} else {
			res = super.onMenuItemSelected(featureId, item);
		}
		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reassigned on each resume, so like results are delivered to the activity that resumed
		// most recently.
		mApp.mOnLikeListener = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Posted to the handler so it runs after the UI work already queued; replies are requested
		// again whatever their flag, so a reply just sent from the compose screen shows up, while
		// likes load only if not yet loaded.
		mHandler.post(new Runnable() {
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

	private int sIdx;

	@Override
	public void finish() {
		// Unregisters from the application before closing; finish is also reached from delete
		// callbacks when the list empties.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		mApp.removeSentMessageListener(this);
		getIntent().putExtra("pos", idx);
		getIntent().putExtra("key", key);
		service.destroy();
		imageLoader.destroy();
		vPager.removeAllViewsInLayout();
		super.onDestroy();
	}

	public void onDataError(int responseCode, final String message,
			final ApiMethod methodType, final Object info) {
		// A responseCode of -1 is ignored entirely. For every other code, info is the list
		// position the request was sent with, or for likes, replies and a delete the update itself.
		if (responseCode != -1) {
			// Clearing the flag lets the next settled scroll request likes or replies again.
			if (methodType == ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
				((UserTimeline) info).isDownLikes = false;
			} else if (methodType == ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
				((UserTimeline) info).isDownReplies = false;
			} else if (methodType == ApiMethod.API_LIKE) {
				runOnUiThread(new Runnable() {
					public void run() {
						// For likes, info is the list position of the liked item.
						int i = (Integer) info;
						adapter.data.get(i).favorited = false;
						if (i == idx) {
							ibtnLike.setEnabled(true);
						}
						Toast.makeText(ActSearchResult_Detail.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
			} else if (methodType == ApiMethod.API_DELETE_UPDATE) {
				// A not-found answer to a delete is handled like a success: the update is removed
				// from the list.
				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					runOnUiThread(new Runnable() {
						public void run() {
							final int i = adapter.data.getAll().indexOf(info);
							if (i < 0) return;
							// When the last item is shown, idx steps back before removal so it
							// stays in range; with 5 items and idx 4, idx becomes 3 and 4 items
							// remain.
							if (idx == adapter.data.size() - 1) {
								idx--;
								vPager.setCurrentItem(idx);
							}
							adapter.data.remove(i);
							// Other observers of the shared list are told of the removal before
							// the pager redraws.
							adapter.data.notifyObservers();
							// Deleting the only item closes the screen before anything indexes the
							// empty list.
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
							Toast.makeText(ActSearchResult_Detail.this,
									R.string.txt_deleted, Toast.LENGTH_SHORT)
									.show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							// Other delete failures clear isDeleting so the item can be deleted
							// again; the button is re-enabled only if that item is the one shown.
							int i = adapter.data.getAll().indexOf(info);
							((UserTimeline) info).isDeleting = false;
							if (i == idx) {
								ibtnDel.setEnabled(true);
							}
							Toast.makeText(ActSearchResult_Detail.this, message,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				// The remaining methods, such as the search page, clear isLoadData so scrolling
				// near the end can send the request again.
				isLoadData = false;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ActSearchResult_Detail.this, message,
								Toast.LENGTH_SHORT).show();
					}

				});

			}
		}
	}

	public void onGetData(final ResultObject data, int responseCode,
			String message, ApiMethod methodType, final Object info) {
		if (methodType == ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			// The item is found with indexOf because positions may have changed since the request;
			// an item no longer in the list ends the callback.
			final int i = updateReplies.getAll().indexOf(info);
			if (i < 0) return;
			updateReplies.get(i).isDownLikes = true;
			UserDetailItem[] arr = ((UserDetailItems) data).objData;
			UserTimeline utl = updateReplies.get(i);
			// The count and list of likes are replaced with what the server returned, not added
			// to.
			utl.like_cnt = arr.length;
			utl.likes = new ArrayListObservable<UserDetailItem>(Arrays
					.asList(arr));
			if (arr.length > 0) {
				runOnUiThread(new Runnable() {
					public void run() {

						// Redraws only when the item is the current page, searching the pager's
						// children for the holder whose pos matches.
						if (i == vPager.getCurrentItem()) {
						for (int j = 0; j < vPager.getChildCount(); j++) {
							TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
									.getChildAt(j).getTag();
							if (holder.pos == i) {
								adapter.setDataLikes(holder, adapter.data
										.get(i));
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
			updateReplies.get(i).isDownLikes = true;
			UserTimeline[] arr = ((UserTimelines) data).objData;
			UserTimeline utl = updateReplies.get(i);
			// The comment count is replaced with the number of replies returned.
			utl.comment_cnt = arr.length;
			utl.replies = new ArrayListObservable<UserTimeline>(Arrays
					.asList(arr));
			if (arr.length > 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (i == vPager.getCurrentItem()) {
						for (int j = 0; j < vPager.getChildCount(); j++) {
							TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
									.getChildAt(j).getTag();
							if (holder.pos == i) {
								adapter.setDataReplies(holder, adapter.data
										.get(i));
								break;
							}
						}
						}
					}
				});
			}
		} else if (methodType == ApiMethod.API_SEARCH_UPDATES) {
			isLoadData = false;
			runOnUiThread(new Runnable() {
				public void run() {
					setResult(RESULT_OK);
					Search[] hits = ((SearchResult) data).results;
					UserTimeline[] arr = new UserTimeline[hits.length];
					for (int k = 0; k < hits.length; k++) arr[k] = new UserTimeline(hits[k]);
					// info is the list size when the request was made, so j counts items added
					// since; when j is positive the page is dropped, and growth under 20 still
					// ends paging, so a request at size 40 with 45 items now adds nothing and
					// stops loading.
					int i = (Integer) info;
					int j = adapter.data.size() - i;
					if (j > 0) {
						if (j < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus = 0;
							if (j == 0) {
								idx--;
							}
						}
					} else {
						// A page shorter than the 20 requested is the last one, so paging stops
						// and the extra slot goes away. For example, a request at size 40 that
						// returns 7 leaves 47 items with no more loading. An empty page also steps
						// idx back by one when it is past the last item.
						if (arr.length < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus = 0;
							if (arr.length == 0 && idx >= adapter.data.size()) {
								idx--;
							}
						}
						adapter.data.addAll(Arrays.asList(arr));
					}
					// The page counter advances whether or not the page was appended.
					adapter.data.nextPage();
					adapter.notifyDataSetChanged();
					// The footer is rebuilt for idx, which may have been stepped back above.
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

				}
			});

		} else if (methodType == ApiMethod.API_LIKE) {
			runOnUiThread(new Runnable() {
				public void run() {
					int i = (Integer) info;
					// Does the same work as onLiked, but on the UI thread, for a like confirmed
					// through the service.
					adapter.data.get(i).favorited = true;
					if (i == idx) {
						ibtnLike.setEnabled(false);
					}

					// The active user's record from the local database is added to the likes and
					// the count goes up locally, with no new request.
					UserDetailItem udi = mApp.database.getUserById(id);
					adapter.data.get(i).likes.add(udi);
					adapter.data.get(i).like_cnt++;
					if (i == vPager.getCurrentItem()) {
					// favorited was just set, so this disables the like button.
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
			});
		} else if (methodType == ApiMethod.API_DELETE_UPDATE) {

			runOnUiThread(new Runnable() {
				public void run() {
					// A successful delete takes the same steps as the not-found path in
					// onDataError.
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
					Toast.makeText(ActSearchResult_Detail.this,
							R.string.txt_deleted, Toast.LENGTH_SHORT).show();
				}

			});

		}

	}

	/**
	 * info is either a page position, for downloads started here, or an ImageView whose tag holds
	 * the ImageDataManager to load from.
	 */
	public void onBitmapReceived(final String imgName, final String url,
			String Path, final Object info) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (info != null) {
					if (!(info instanceof ImageView)) {
						int pos = (Integer) info;
						for (int i = 0; i < vPager.getChildCount(); i++) {
							TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
									.getChildAt(i).getTag();
							if (holder.pos == pos) {
								// A name present in the user store means an avatar; otherwise the
								// large image is loaded into the holder's picture through the
								// adapter.
								if (idmUser.isImageExist(imgName)) {
									holder.imgvAvatar.setImageBitmap(idmUser
											.loadImage(imgName));
								} else {
									adapter.loadImageLarge(holder.imgv, imgName,
											url);
								}
								break;
							}
						}

					} else {
						ImageView imgv = (ImageView) info;
						ImageDataManager idm = (ImageDataManager) imgv.getTag();
						imgv.setImageBitmap(idm.loadImage(imgName));
						imgv.setVisibility(View.VISIBLE);
					}
				}

			}
		});

	}

	/**
	 * Handles a confirmed like from the application the same way as the API_LIKE branch of
	 * onGetData.
	 */
	public void onLiked(ResultObject obj, Object info) {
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

	/**
	 * Undoes the optimistic like for position info and shows the server message.
	 */
	public void onnLikeFailled(int responseCode, String message, Object info) {
		int i = (Integer) info;
		adapter.data.get(i).favorited = false;
		if (i == idx) {
			ibtnLike.setEnabled(true);
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only a reply to an update in the list counts: each item whose id matches gets the reply put
	 * at index 0 of its replies and its comment count raised, and then every page is redrawn.
	 */
	public void onSendComplete(UserTimeline utl, Object info) {
		if (utl.in_reply_to_status_id > 0) {
			UserTimeline utl2;
			for (int i = 0; i < adapter.data.size(); i++) {
				utl2 = adapter.data.get(i);
				if (utl2.id == utl.in_reply_to_status_id) {
					if (utl2.replies == null) {
						utl2.replies = new ArrayListObservable<UserTimeline>();
					}
					utl2.comment_cnt++;
					utl2.replies.add(utl, 0);
				}
			}

		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A failed send leaves the list unchanged.
	 */
	public void onSendFailled(int responseCode, String message, Object info) {

	}
}
