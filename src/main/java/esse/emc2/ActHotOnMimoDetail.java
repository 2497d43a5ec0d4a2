/*
 * Shows a swipeable, one-page-per-item detail view of a shared list of hot updates. The list is
 * taken from the application's subActData by the "key" extra, and viewing starts at the "pos"
 * extra. Swiping updates idx and switches the action buttons: the viewer's own items get delete,
 * while others get like, reply and quote. After the pager has been idle for 400 ms, it fetches
 * likes, replies, the large image and the avatar for the current item, each guarded by a per-item
 * flag. Near the end of the list it requests the next page of 20, and service results arrive
 * through onGetData and onDataError.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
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
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class ActHotOnMimoDetail extends Activity implements OnServiceListener,
		AsyncImageStackLoader.AsyncImageStackLoaderCallback, Observer, MimoApplication.OnLikeListener,
		MimoApplication.OnSentMessageListener {
	/**
	 * The shared list that the adapter shows; this activity also observes it, so changes made
	 * elsewhere refresh the pager.
	 */
	private ArrayListObservable<UserTimeline> updateReplies;
	/**
	 * True while a next-page request is outstanding, so only one page load runs at a time; it is
	 * cleared on the load's success and on errors of unmatched method types.
	 */
	private boolean isLoadData = false;
	/**
	 * idx is the current page index, kept in step by onPageScrolled; key selects the list in
	 * subActData.
	 */
	private int idx, key;
	private ViewPager vPager;
	private MimoApplication mApp;
	private ImageButton ibtnSearch, ibtnNewUpdate, ibtnLike, ibtnReply,
			ibtnQuote, ibtnDel;
	private Button btnBack;
	/**
	 * id is the active user's id, compared with each item's author to choose the own-item buttons;
	 * sIdx is the handle from regActivity, passed back in finish.
	 */
	private int id, sIdx;
	private TimeLineDetailAdapter adapter;
	private AsyncImageStackLoader imageLoader;
	private ImageDataManager idmUser, idmTimeline, idmTimelineLarge;
	/**
	 * Created on the main thread; it runs the delayed idle loading and the work posted after an
	 * activity result.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The last reported scroll state, read by delayed runnables so loading only happens if the
	 * pager is still idle when they run.
	 */
	private int scrollState;
	private MimoServiceConnection service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_detail_upate);
		// The result stays canceled unless a page of hot updates arrives later, which sets
		// RESULT_OK.
		setResult(RESULT_CANCELED);	
		service = new MimoServiceConnection(this, this);
		imageLoader = new AsyncImageStackLoader(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(R.string.search_hot);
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
		ibtnSearch.setVisibility(View.GONE);
		vPager = (ViewPager) findViewById(R.id.vPager);
		mApp = (MimoApplication) getApplication();		
		idmUser = mApp.idmUser;
		idmTimelineLarge=mApp.idmTimelineLarge;
		idmTimeline=mApp.idmTimeline;
		// "pos" defaults to 0 and "key" to -1; a key with no list in subActData ends the activity
		// just below.
		idx = getIntent().getIntExtra("pos", 0);
		key = getIntent().getIntExtra("key", -1);
		id = CachePref.getActiveUserId(this);
		adapter = new TimeLineDetailAdapter(this, idmTimeline,
				idmTimelineLarge, idmUser, mApp, imageLoader);
		// A failed lookup or cast leaves updateReplies null, which the next check handles.
		try {
			updateReplies = (ArrayListObservable<UserTimeline>) mApp.subActData.get(key);
		} catch (Exception e) {
			
		}
		// An absent or empty list finishes at once, so every later get(idx) has at least one item
		// to read.
		if (updateReplies == null || updateReplies.size()==0) {
			finish();
			return;
		}
		// Registering as observer makes update() recompute plus and refresh the pages whenever the
		// list notifies.
		updateReplies.addObserver(this);
		
		adapter.data = updateReplies;
		// plus is 1 while the list reports more pages and 0 otherwise; update() and the page-load
		// result keep it in step.
		if (!adapter.data.isLoadMore()) {
			adapter.plus = 0;
		} else {
			adapter.plus = 1;
		}
		vPager.setAdapter(adapter);
		// The pager gets the raw extra, and idx is clamped only afterward; for example, pos 7 on a
		// 5-item list leaves idx at 4 for the button and download logic below.
		vPager.setCurrentItem(idx);
		vPager.setOffscreenPageLimit(1);
		if (idx < 0) idx = 0;
		else if (idx >= adapter.data.size()) idx = adapter.data.size() - 1;
		adapter.resetData();
		// Own items show only delete; other users' items show like, reply and quote, with like
		// disabled once the item is favorited.
		if (id != updateReplies.get(idx).user.id) {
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
			// Like disables the button and marks the item favorited before the server answers; the
			// failure callbacks reset both. The handler reads the field idx, so it acts on the
			// page that is current at click time.
			ibtnLike.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UserTimeline utl = adapter.data.get(idx);
					ibtnLike.setEnabled(false);
					utl.favorited = true;
					mApp.like(utl.id, id, idx);
				}
			});
			// isDeleting keeps delete disabled for this item across page changes until a failure
			// clears it.
			ibtnDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserTimeline utl = adapter.data.get(idx);
					utl.isDeleting = true;
					ibtnDel.setEnabled(!utl.isDeleting);
					service.deleteUpdate(utl.id, utl);
				}
			});
			ibtnQuote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the pager's current item rather than the field idx.
					int idx = vPager.getCurrentItem();
					UserTimeline utl = adapter.data.get(idx);
					Intent it = new Intent(ActHotOnMimoDetail.this,
							ActNewUpdate.class);
					it.putExtra("quote", utl.text);
					it.putExtra("reply_id", utl.id);
					it.putExtra("reply_user_id", utl.user.id);
					it.putExtra("reply_user_screen_name", utl.user.screen_name);
					startActivityForResult(it, 0);

				}
			});
			ibtnReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = vPager.getCurrentItem();
					UserTimeline utl = adapter.data.get(idx);
					Intent it = new Intent(ActHotOnMimoDetail.this,
							ActNewUpdate.class);
					it.putExtra("reply_id", utl.id);
					it.putExtra("reply_user_id", utl.user.id);
					it.putExtra("reply_user_screen_name", utl.user.screen_name);
					startActivityForResult(it, 0);

				}
			});
			ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(ActHotOnMimoDetail.this,
							ActNewUpdate.class);
					startActivity(it);
				}
			});
			// Runs the same loading as the idle handler below, but at once for the first page.
			// Each flag is set before its request, so later passes do not ask again.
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
					// full-size image URL: the attachment URL without the thumbnail marker
					String url=utl.FILE_ATTACHMENT;
					try {
						// The marker is 12 characters long, so +12 skips it:
						// ".../thumb_65x65-a.jpg" becomes ".../a.jpg". Without the marker, indexOf
						// gives -1, substring throws, and url stays the attachment URL.
						String preurl=utl.FILE_ATTACHMENT.substring(0, utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
						String endurl=utl.FILE_ATTACHMENT.substring(utl.FILE_ATTACHMENT.indexOf("thumb_65x65-")+12);
						url=preurl+endurl;
					} catch (Exception e) {
					}
					String imgName = idmTimelineLarge.getImageNamebyURL(url);
					// Downloads only when the large image is not already stored; idx is passed as
					// info so onBitmapReceived can find that page's holder.
					if (!idmTimelineLarge.isImageExist(imgName)) {
						imageLoader.startDownLoadImage(imgName, url,
								idmTimelineLarge.getImagePath(imgName), idx);
					}
				}
			}
			if (!utl.user.isDown) {
				utl.user.isDown = true;
				// Avatars are stored under the user id as image name, which is the name
				// onBitmapReceived looks up in idmUser.
				imageLoader.startDownLoadImage(utl.user.id + "",
						utl.user.profile_image_url,
						idmUser.getImagePath(utl.user.id + ""), idx);
			}
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			vPager.setOffscreenPageLimit(1);
			// idx is kept current in onPageScrolled, not onPageSelected, so it follows the page
			// reported during a drag.
			vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int arg0) {
					
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					idx = arg0;
					// Within two items of the end, with no load pending and more pages available,
					// page getPage()+1 of 20 is requested. The current size goes along as info so
					// onGetData can tell whether the list grew meanwhile; for example, with 20
					// items, idx 18 triggers the request.
					if (idx >= updateReplies.size() - 2 && !isLoadData
							&& adapter.data.isLoadMore()) {
						isLoadData = true;
						service.getHotOnMimo(adapter.data.getPage()+1, 20, adapter.data.size());
					}
					// When idx is at or past the end of the list, every action button is hidden.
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
					scrollState=arg0;
					// Work waits 400 ms after the pager settles and is skipped if scrolling
					// resumed by then, so fast swipes start no downloads for pages passed over.
					if(arg0==ViewPager.SCROLL_STATE_IDLE)mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The size check covers a list that shrank during the delay.
							if(scrollState==ViewPager.SCROLL_STATE_IDLE&& updateReplies.size()>idx){
								UserTimeline utl = updateReplies.get(idx);
								if (!utl.isDownLarge) {
									utl.isDownLarge = true;
									if (utl.fileType == FileType.TYPE_IMAGE) {										
										String url=utl.FILE_ATTACHMENT;
										try {
											String preurl=utl.FILE_ATTACHMENT.substring(0, utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
											String endurl=utl.FILE_ATTACHMENT.substring(utl.FILE_ATTACHMENT.indexOf("thumb_65x65-")+12);
											url=preurl+endurl;
										} catch (Exception e) {
										}
										String imgName = idmTimelineLarge.getImageNamebyURL(url);
										if (!idmTimelineLarge.isImageExist(imgName)) {
											imageLoader.startDownLoadImage(imgName, url,
													idmTimelineLarge.getImagePath(imgName), idx);
										}
									}
								}
								
								if (!utl.isDownLikes) {
									utl.isDownLikes = true;
									service.getUpdateLikes(utl.id, utl.user.id, utl);
								}
								if (!utl.isDownReplies) {
									utl.isDownReplies = true;
									service.getUpdateReplies(utl.id, utl.user.id, utl);
								}
								if (!utl.user.isDown) {
									utl.user.isDown = true;
									imageLoader.startDownLoadImage(utl.user.id + "",
											utl.user.profile_image_url,
											idmUser.getImagePath(utl.user.id + ""), idx);
								}
							}
						}
					}, 400);
				}
			}); 
			// The sent-message listener is removed in onDestroy; the registration handle from
			// regActivity is returned to the application in finish.
			mApp.addSentMessageListener(this);
			sIdx=mApp.regActivity(this, getIntent());
	}
		@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mnl = getMenuInflater();
		mnl.inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The mnHome item goes home through the application; other items fall through to the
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
		// Reassigned on each resume because the application holds a single like-listener field.
		mApp.mOnLikeListener=this;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Posted to run after the result is delivered. Replies are requested again even if already
		// downloaded, while likes are fetched only if not yet done.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(scrollState==ViewPager.SCROLL_STATE_IDLE&& adapter.data.size()>idx){
					ibtnLike.setEnabled(!adapter.data
							.get(idx).favorited);
					UserTimeline utl = adapter.data.get(idx);
					if (!utl.isDownLikes) {
						utl.isDownLikes = true;
						service.getUpdateLikes(utl.id, utl.user.id, utl);
					}					
					utl.isDownReplies = true;
					service.getUpdateReplies(utl.id, utl.user.id, utl);										
				}
			}
		});
	}
		@Override
		public void finish() {
			// Unregisters from the application before finishing, using the handle saved in
			// onCreate.
			mApp.onDestroyCurrentActivity(sIdx);
			super.finish();
		}
	@Override
	protected void onDestroy() {
		mApp.removeSentMessageListener(this);
		// Writes the last page index back into the intent's "pos" extra.
		getIntent().putExtra("pos", idx);
		service.destroy();
		imageLoader.destroy();
		vPager.removeAllViewsInLayout();
		// Removing the observer stops the shared list from calling update() on this destroyed
		// activity.
		if (updateReplies != null)
			updateReplies.deleteObserver(this);
		super.onDestroy();
		
	}

	@Override
	public void onDataError(final int responseCode, final String message,MimoServiceConnection.ApiMethod methodType, final Object info) {
		// A response code of -1 is ignored for every method type.
		if (responseCode == -1) {
			return;
		}
		// For every branch that reads it here, info is the Integer index sent with the request;
		// likes, replies and a delete send the update itself.
		final int i = info instanceof Integer ? (Integer) info : -1;
		// Clearing the flag lets the idle handler or onActivityResult request this list again.
		if (methodType == MimoServiceConnection.ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			((UserTimeline) info).isDownLikes = false;
		} else if (methodType == MimoServiceConnection.ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
			((UserTimeline) info).isDownReplies = false;
		}else if (methodType == MimoServiceConnection.ApiMethod.API_LIKE) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Undoes the optimistic like at the index sent with the request.
					adapter.data.get(i).favorited = false;
					if (i == idx) {
						ibtnLike.setEnabled(true);
					}
					Toast.makeText(ActHotOnMimoDetail.this, message,
							Toast.LENGTH_SHORT).show();
				}
			});
		}else if (methodType == MimoServiceConnection.ApiMethod.API_DELETE_UPDATE) {
			// A 404 on delete is handled exactly like a successful delete.
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The item is found by identity because indexes may have shifted since the
						// request; i < 0 means it is already gone.
						final int i = adapter.data.getAll().indexOf(info);
						if (i < 0) return;
						// On the last page, idx steps back before removal so it stays in range;
						// for example, size 3 with idx 2 gives idx 1. With size 1 it becomes -1,
						// but the empty check below finishes before idx is read.
						if (idx == adapter.data.size() - 1) {
							idx--;
							vPager.setCurrentItem(idx);
						}
						adapter.data.remove(i);
						// The list's observers are told of the removal before the adapter
						// refreshes.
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
						Toast.makeText(ActHotOnMimoDetail.this, R.string.txt_deleted, Toast.LENGTH_SHORT).show();											
					}
				});
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						int i = adapter.data.getAll().indexOf(info);
						((UserTimeline) info).isDeleting = false;
						if (i == idx)
							ibtnDel.setEnabled(true);
						Toast.makeText(ActHotOnMimoDetail.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}else {
			// Any other method type is taken to be the page load, so the pending flag is cleared
			// to allow another request.
			isLoadData = false;
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ActHotOnMimoDetail.this, message,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onGetData(final ResultObject data, int responseCode,
			String message, MimoServiceConnection.ApiMethod methodType, final Object info) {
		if (methodType == MimoServiceConnection.ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			// Responses are matched by identity to the item sent as info; items no longer in the
			// list are ignored.
			final int i = updateReplies.getAll().indexOf(info);
			if (i < 0) return;
			updateReplies.get(i).isDownLikes = true;
			UserDetailItem[] arr = ((UserDetailItems) data).objData;
			UserTimeline utl = updateReplies.get(i);
			// The like count is replaced by the length of the returned list, not added to.
			utl.like_cnt = arr.length;
			utl.likes = new ArrayListObservable<UserDetailItem>(Arrays.asList(arr));
			if (arr.length > 0)
				runOnUiThread(new Runnable() {
					public void run() {
						// Only the visible holder of the current page is refreshed; other pages
						// are left to the adapter.
						if (i == vPager.getCurrentItem())
							for (int j = 0; j < vPager.getChildCount(); j++) {
								// Each pager child carries its TimeLineDetailHolder as its tag,
								// and holder.pos maps the child back to a list index.
								TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
										.getChildAt(j).getTag();
								if (holder.pos == i) {
									adapter.setDataLikes(holder,
											adapter.data.get(i));
									break;
								}
							}
					}
				});
		} else if (methodType == MimoServiceConnection.ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
			final int i = updateReplies.getAll().indexOf(info);
			if (i < 0) return;
			updateReplies.get(i).isDownLikes = true;
			UserTimeline[] arr = ((UserTimelines) data).objData;
			UserTimeline utl = updateReplies.get(i);
			// The reply count is likewise replaced by the number returned.
			utl.comment_cnt = arr.length;
			utl.replies = new ArrayListObservable<UserTimeline>(Arrays.asList(arr));
			if (arr.length > 0)
				runOnUiThread(new Runnable() {
					public void run() {
						if (i == vPager.getCurrentItem())
							for (int j = 0; j < vPager.getChildCount(); j++) {
								TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
										.getChildAt(j).getTag();
								if (holder.pos == i) {
									adapter.setDataReplies(holder,adapter.data.get(i));
									break;
								}
							}
					}
				});

		} else if (methodType == MimoServiceConnection.ApiMethod.API_FIND_HOT_UPDATES) {
			isLoadData = false;
			runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						// RESULT_OK tells the starting activity that at least one page was fetched
						// into the shared list.
						setResult(RESULT_OK);
						UserTimeline[] arr = ((UserTimelines) data).objData;
						// info is the list size at request time, set in onPageScrolled.
						int i = (Integer) info;
						// j is how much the list grew after the request was sent. If it grew, the
						// returned items are not appended and growth under 20 ends loading.
						// Otherwise a page shorter than 20 is the last one, and an empty page
						// moves idx back by one when it is past the last item. For example, a
						// request made at 20 items that
						// returns 13 appends 13 and sets plus to 0.
						int j = adapter.data.size() - i;
						if (j > 0) {
							if (j < 20) {
								adapter.data.setIsLoadMore(false);
								adapter.plus = 0;
								if (j == 0)
									idx--;
							}
						} else {
							if (arr.length < 20) {
								adapter.data.setIsLoadMore(false);
								adapter.plus = 0;
								if (arr.length == 0 && idx >= adapter.data.size())
									idx--;
							}
							adapter.data.addAll(Arrays.asList(arr));
						}
						// The page counter advances even when the returned items were not
						// appended.
						adapter.data.nextPage();
						adapter.notifyDataSetChanged();
						// The buttons are recomputed for the current page, since idx may have
						// moved above.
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

		} else if (methodType == MimoServiceConnection.ApiMethod.API_LIKE) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// info is the item index sent with the like request.
					int i = (Integer) info;
					adapter.data.get(i).favorited = true;
					if (i == idx) {
						ibtnLike.setEnabled(false);
					}
					// The active user's record from the local database is appended to the item's
					// likes, and like_cnt rises by one.
					UserDetailItem udi = mApp.database.getUserById(id);
					adapter.data.get(i).likes.add(udi);
					adapter.data.get(i).like_cnt++;
					if (i == vPager.getCurrentItem()) {
						// favorited was just set, so this leaves like disabled on the current
						// page.
						ibtnLike.setEnabled(!adapter.data.get(i).favorited);
						for (int j = 0; j < vPager.getChildCount(); j++) {
							TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
									.getChildAt(j).getTag();
							if (holder.pos == i) {
								adapter.setDataLikes(holder,adapter.data.get(i));
								break;
							}
						}
					}
				}
			});
		}else if (methodType == MimoServiceConnection.ApiMethod.API_DELETE_UPDATE) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// This is the same removal path as the 404 case in onDataError.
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
					Toast.makeText(ActHotOnMimoDetail.this, R.string.txt_deleted, Toast.LENGTH_SHORT).show();						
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
				// info is either a page index given when the download started, or an ImageView
				// whose tag holds its ImageDataManager.
				if (info == null) return;
				if (!(info instanceof ImageView)) {
					int pos = (Integer) info;
					for (int i = 0; i < vPager.getChildCount(); i++) {
						TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
								.getChildAt(i).getTag();
						if (holder.pos == pos) {
							// If idmUser holds the image name, the result is taken as the avatar;
							// otherwise it is the large attachment for that page.
							if (idmUser.isImageExist(imgName)) {
								holder.imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
								return;
							}
							adapter.loadImageLarge(holder.imgv, imgName, url);
							break;
						}
					}
				} else {
					ImageView imgv = (ImageView) info;
					// The view's tag must be the ImageDataManager that owns the stored file.
					ImageDataManager idm = (ImageDataManager) imgv.getTag();
					imgv.setImageBitmap(idm.loadImage(imgName));
					imgv.setVisibility(View.VISIBLE);
				}
			}
		});
		
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		// Keeps plus in step with the list's load-more state, then redraws the pages.
		if (!adapter.data.isLoadMore()) {
			adapter.plus = 0;
		} else {
			adapter.plus = 1;
		}
		adapter.notifyDataSetChanged();
		
	}
	@Override
	public void onLiked(ResultObject obj, Object info) {
		// This mirrors the API_LIKE branch of onGetData, but runs directly without runOnUiThread;
		// info is the item index passed to mApp.like.
		final int i = (Integer) info;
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
					adapter.setDataLikes(holder,adapter.data.get(i));
					break;
				}
			}
		}
	}

	@Override
	public void onnLikeFailled(int responseCode, String message, Object info) {
		// Restores the like state of item i and re-enables the button if i is the current page.
		final int i = (Integer) info;
		adapter.data.get(i).favorited = false;
		if (i == idx) {
			ibtnLike.setEnabled(true);
		}
		Toast.makeText(ActHotOnMimoDetail.this, message,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSendComplete(UserTimeline utl, Object info) {
		// A sent reply is added with index 0 to the replies of each list item whose id matches,
		// raising its comment_cnt; the list is created if it was null.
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
	 * Send failures are not handled here.
	 */
	@Override
	public void onSendFailled(int responseCode, String message, Object info) {

		
	}
}
