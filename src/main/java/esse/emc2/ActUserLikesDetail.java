/*
 * Shows a set of updates one per page in a ViewPager and lets the user like, quote, reply to or
 * delete the update on the current page. The list is looked up in the application's subActData
 * under the "key" extra, and the adapter draws from it. The shared field idx tracks the current
 * page. For that page, likes, replies, the large image and the avatar are fetched lazily.
 * Scrolling near the end requests the next page of user likes. Service results arrive through
 * onGetData and onDataError, which update the items and the buttons on the UI thread. The screen
 * registers with the application in onCreate and unregisters in finish and onDestroy.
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
 * Implements the service, image-loader, like and sent-message callbacks, so every network result
 * for this screen comes back through the methods below.
 */
public class ActUserLikesDetail extends Activity implements OnServiceListener,
		AsyncImageStackLoaderCallback, OnLikeListener, OnSentMessageListener {
	private Button btnBack;
	private ImageButton ibtnSearch;
	private ImageButton ibtnNewUpdate;
	private ImageButton ibtnDel;
	private ImageButton ibtnQuote;
	private ImageButton ibtnReply;
	private ImageButton ibtnLike;

	/**
	 * The list shown by the pager; it is also assigned to adapter.data, so an item changed through
	 * either name is the same object.
	 */
	private ArrayListObservable<UserTimeline> updateReplies;
	private ViewPager vPager;

	/**
	 * Index of the current page; onPageScrolled updates it, and the like and delete handlers read
	 * it.
	 */
	private int idx;
	/**
	 * The user whose likes are paged in by getUserLikes; -1 when the extra is missing.
	 */
	private int userId;
	/**
	 * The active user's id; when it equals an update's author, the delete button replaces quote,
	 * reply and like.
	 */
	private int id;

	private ImageDataManager idmTimeline;
	private ImageDataManager idmTimelineLarge;
	private ImageDataManager idmUser;

	private AsyncImageStackLoader imageLoader;
	private TimeLineDetailAdapter adapter;
	private MimoApplication mApp;
	private MimoServiceConnection service;
	/**
	 * Key of the list in mApp.subActData; -1 when the extra is missing.
	 */
	private int key;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_detail_upate);

		// Stays canceled unless a further page of likes is loaded, which sets RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		service = new MimoServiceConnection(this, this);

		imageLoader = new AsyncImageStackLoader(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(getIntent().getStringExtra("screenName") + " "
				+ getString(R.string.title_user_likes));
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

				Intent it = new Intent(ActUserLikesDetail.this,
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
		userId = getIntent().getIntExtra("userId", -1);
		id = CachePref.getActiveUserId(this);

		adapter = new TimeLineDetailAdapter(this, idmTimeline, idmTimelineLarge,
				idmUser, mApp, imageLoader);

		// The stored value is cast unchecked to a list of UserTimeline.
		try {
			updateReplies = (ArrayListObservable<UserTimeline>) mApp.subActData
					.get(key);
		} catch (Exception e) {
		}

		adapter.data = updateReplies;

		// plus is 1 while more pages may load and 0 otherwise; it is set back to 0 once a short or
		// empty page arrives.
		if (!adapter.data.isLoadMore()) {
			adapter.plus = 0;
		} else {
			adapter.plus = 1;
		}

		vPager.setAdapter(adapter);

		vPager.setCurrentItem(idx);

		vPager.setOffscreenPageLimit(1);

		// Clamps idx into the list so get(idx) below stays in range; a "pos" of 7 with 5 items
		// gives idx 4.
		if (idx < 0) {
			idx = 0;
		} else if (idx >= adapter.data.size()) {
			idx = adapter.data.size() - 1;
		}

		// An empty list has nothing to show, so the screen closes at once.
		if (adapter.data.size() == 0) {
			finish();
			return;
		}

		UserTimeline utl = adapter.data.get(idx);
		// Each isDown flag is set before its request goes out, so revisiting the page never
		// repeats a request. onDataError clears the likes and replies flags so a failed fetch is
		// retried.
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
				// the large image URL is the thumbnail URL without the "thumb_65x65-" part
				String url = utl.FILE_ATTACHMENT;
				// If the marker is absent, indexOf returns -1 and substring(0, -1) throws; the
				// catch then leaves url as the original attachment URL. The 12 skipped characters
				// are the length of "thumb_65x65-".
				try {
					String preurl = utl.FILE_ATTACHMENT.substring(0,
							utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
					String endurl = utl.FILE_ATTACHMENT
							.substring(utl.FILE_ATTACHMENT
									.indexOf("thumb_65x65-") + 12);
					url = preurl + endurl;
				} catch (Exception e) {
				}
				String imgName = idmTimelineLarge.getImageNamebyURL(url);
				if (!idmTimelineLarge.isImageExist(imgName)) {
					// idx is passed as info so onBitmapReceived can find the page holder whose pos
					// matches.
					imageLoader.startDownLoadImage(imgName, url,
							idmTimelineLarge.getImagePath(imgName), idx);
				}
			}
		}

		if (!utl.user.isDown) {
			utl.user.isDown = true;
			// Avatars are cached under the user id as text, and idmUser uses that name to tell
			// them apart from large images.
			imageLoader.startDownLoadImage(utl.user.id + "",
					utl.user.profile_image_url,
					idmUser.getImagePath(utl.user.id + ""), idx);
		}

		adapter.resetData();

		// Updates by others get quote, reply and like; the active user's own updates get only
		// delete, disabled while a delete is in progress.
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

		// Marks the item liked and disables the button before the request completes. idx travels
		// as info, and onLiked, onnLikeFailled or the API_LIKE branches read it back as an Integer
		// index; a failure reverts both changes.
		ibtnLike.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UserTimeline utl = adapter.data.get(idx);
				ibtnLike.setEnabled(false);
				utl.favorited = true;
				mApp.like(utl.id, id, idx);
			}
		});

		// Quote and reply read the pager's own current item rather than idx. They start
		// ActNewUpdate for a result, so onActivityResult reloads replies afterwards.
		ibtnQuote.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int idx = vPager.getCurrentItem();

				UserTimeline utl = adapter.data.get(idx);
				Intent it = new Intent(ActUserLikesDetail.this,
						ActNewUpdate.class);
				it.putExtra("quote", utl.text);
				it.putExtra("reply_id", utl.id);
				it.putExtra("reply_user_id", utl.user.id);
				it.putExtra("reply_user_screen_name", utl.user.screen_name);
				startActivityForResult(it, 0);
			}
		});

		// The item object itself is the info here. The delete callbacks locate it with indexOf, so
		// a shift in positions before the reply arrives still removes the right update.
		ibtnDel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UserTimeline utl = adapter.data.get(idx);
				utl.isDeleting = true;
				ibtnDel.setEnabled(!utl.isDeleting);
				service.deleteUpdate(utl.id, utl);

			}
		});

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ibtnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActUserLikesDetail.this, ActSearch.class);
				startActivity(it);
			}
		});

		ibtnReply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int idx = vPager.getCurrentItem();
				UserTimeline utl = adapter.data.get(idx);
				Intent it = new Intent(ActUserLikesDetail.this,
						ActNewUpdate.class);
				it.putExtra("reply_id", utl.id);
				it.putExtra("reply_user_id", utl.user.id);
				it.putExtra("reply_user_screen_name", utl.user.screen_name);
				startActivityForResult(it, 0);
			}
		});

		vPager.setOffscreenPageLimit(1);
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// arg0 is the index of the leftmost visible page, which becomes the current index.
				idx = arg0;

				// Requests the next page when within the last two items. With 20 items, reaching
				// idx 18 asks for getPage()+1 and passes 20 as info, which becomes start in the
				// API_USER_LIKES handler. isLoadData keeps this to one request at a time.
				if (idx >= updateReplies.size() - 2 && !isLoadData) {
					if (adapter.data.isLoadMore()) {
						isLoadData = true;
						service.getUserLikes(userId, adapter.data
								.getPage() + 1, adapter.data.size());
					}
				}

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
				// On idle, waits 400 ms and checks again that scrolling is still idle. A quick run
				// of swipes therefore starts downloads only for the page where it stops.
				scrollState = arg0;
				if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {

							// Repeats the onCreate fetches for the page that is now current,
							// guarded by the same isDown flags.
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
															+ 12);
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
									imageLoader.startDownLoadImage(utl.user.id
											+ "", utl.user.profile_image_url,
											idmUser.getImagePath(utl.user.id
													+ ""), idx);
								}
							}
						}
					}, 400);
				}
			}
		});

		// Registers for sent-message callbacks so new replies appear in onSendComplete. sIdx is
		// kept for onDestroyCurrentActivity in finish.
		mApp.addSentMessageListener(this);

		sIdx = mApp.regActivity(this, getIntent());

	}

	private int sIdx;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.mnHome:
			mApp.showHome();
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Routes results of mApp.like to onLiked and onnLikeFailled on this screen while it is
		// resumed.
		mApp.mOnLikeListener = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Posted to the handler so it runs after the result is delivered. It acts only when the
		// pager is idle on a valid item.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (scrollState == ViewPager.SCROLL_STATE_IDLE && adapter.data.size() > idx) {
					ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
					UserTimeline utl = adapter.data.get(idx);
					if (!utl.isDownLikes) {
						utl.isDownLikes = true;
						service.getUpdateLikes(utl.id, utl.user.id, utl);
					}

					// replies are always reloaded, a new one may have been sent
					utl.isDownReplies = true;
					service.getUpdateReplies(utl.id, utl.user.id, utl);
				}
			}

		});
	}

	/**
	 * Also reached from the paths that close the screen when the list becomes empty, so the
	 * application unregisters this screen on each of them.
	 */
	public void finish() {
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		mApp.removeSentMessageListener(this);
		// Writes the last page index and key back into the launching Intent's extras.
		getIntent().putExtra("pos", idx);
		getIntent().putExtra("key", key);
		service.destroy();
		imageLoader.destroy();
		vPager.removeAllViewsInLayout();
		super.onDestroy();
	}

	@Override
	public void onDataError(int responseCode, final String message, final ApiMethod methodType, final Object info) {
		// Results with responseCode -1 are ignored entirely, leaving flags and buttons as they
		// were.
		if (responseCode != -1) {
			// info is the index of the update that the request was made for, or for likes, replies
			// and a delete the update itself.
			if (methodType == ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
				((UserTimeline) info).isDownLikes = false;
			} else if (methodType == ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
				((UserTimeline) info).isDownReplies = false;
			} else if (methodType == ApiMethod.API_LIKE) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						int i = (Integer) info;
						adapter.data.get(i).favorited = false;
						if (i == idx) {
							ibtnLike.setEnabled(true);
						}
						Toast.makeText(ActUserLikesDetail.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
			} else if (methodType == ApiMethod.API_DELETE_UPDATE) {
				// A 404 on delete is handled like a successful delete: the update is removed from
				// the list.
				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							final int i = adapter.data.getAll().indexOf(info);
							if (i < 0) return;

							// When the last item is current, idx steps back first so it still
							// points inside the shorter list. With 3 items and idx 2, idx becomes
							// 1, one item is removed, and 2 remain.
							if (idx == adapter.data.size() - 1) {
								idx--;
								vPager.setCurrentItem(idx);
							}

							adapter.data.remove(i);
							// notifyObservers lets any other observer of this list see the removal
							// before the pager is refreshed.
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

							Toast.makeText(ActUserLikesDetail.this,
									R.string.txt_deleted, Toast.LENGTH_SHORT)
									.show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Any other delete error keeps the item and re-enables its delete
							// button if it is on the current page.
							int i = adapter.data.getAll().indexOf(info);
							((UserTimeline) info).isDeleting = false;
							if (i == idx) {
								ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
							}
							Toast.makeText(ActUserLikesDetail.this, message,
									Toast.LENGTH_SHORT).show();
						}
					});
				}

			} else {
				// Covers failed page loads as well, so clearing isLoadData lets the next scroll
				// near the end try again.
				isLoadData = false;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(ActUserLikesDetail.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});

			}
		}

	}

	@Override
	public void onGetData(final ResultObject data, final int responseCode,
			String message, ApiMethod methodType, final Object info) {
		if (methodType == ApiMethod.API_GET_LIKES_OF_AN_UPDATE) {
			// The item is found by indexOf on the object passed as info. An item no longer in the
			// list is ignored.
			final int i = updateReplies.getAll().indexOf(info);
			if (i < 0) return;
			updateReplies.get(i).isDownLikes = true;

			final UserDetailItem[] arr = ((UserDetailItems) data).objData;
			UserTimeline utl = updateReplies.get(i);

			// like_cnt is taken from the number of likes returned rather than counted up, so it
			// matches the fetched list.
			utl.like_cnt = arr.length;

			utl.likes = new ArrayListObservable<UserDetailItem>(
					Arrays.asList(arr));

			if (arr.length > 0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Only the visible page is redrawn, by finding the pager child whose
						// holder pos equals i. Other pages pick up the new likes when the adapter
						// draws them.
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

			final UserTimeline[] arr = ((UserTimelines) data).objData;
			UserTimeline utl = updateReplies.get(i);

			// As with likes, comment_cnt becomes the length of the fetched replies.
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
		} else if (methodType == ApiMethod.API_USER_LIKES) {
			isLoadData = false;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setResult(Activity.RESULT_OK);
					UserTimeline[] utls = ((UserTimelines) data).objData;
					// start is the list size when the request was sent.
					final int start = (Integer) info;

					// A positive l means the list already grew after the request was sent, so this
					// page is not appended. Growth under 20 ends further loading.
					int l = adapter.data.size() - start;
					if (l > 0) {
						if (l < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus = 0;
							if (l == 0) {
								idx--;
							}
						}
					} else {
						// A page shorter than 20 is taken as the last one. An empty page also
						// moves idx back one when it is past the last item.
						if (utls.length < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus = 0;

							if (utls.length == 0 && idx >= adapter.data.size()) {
								idx--;
							}
						}
						adapter.data.addAll(Arrays.asList(utls));
					}

					// The page counter advances in every case, so the next request asks for the
					// page after this one.
					adapter.data.nextPage();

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

				}
			});
		} else if (methodType == ApiMethod.API_LIKE) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					int i = (Integer) info;
					// Mirrors onLiked for like results that arrive through the service rather than
					// the application.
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

					Toast.makeText(ActUserLikesDetail.this,
							R.string.txt_deleted, Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	private int scrollState;
	private boolean isLoadData = false;

	@Override
	public void onBitmapReceived(final String imgName, final String url, String Path,
			final Object info) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// An Integer info is a page index. The image is an avatar if idmUser holds a file
				// by that name; otherwise it is the page's large image. An ImageView info carries
				// its ImageDataManager in its tag.
				if (info != null) {
					if (!(info instanceof ImageView)) {
						int pos = (Integer) info;
						for (int i = 0; i < vPager.getChildCount(); i++) {
							TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
									.getChildAt(i).getTag();
							if (holder.pos == pos) {
								if (idmUser.isImageExist(imgName)) {
									holder.imgvAvatar.setImageBitmap(idmUser
											.loadImage(imgName));
								} else {
									adapter.loadImageLarge(holder.imgv, imgName, url);
								}
								break;
							}

						}
					} else {
						ImageView imgv = (ImageView) info;
						ImageDataManager imgm = (ImageDataManager) imgv
								.getTag();
						imgv.setImageBitmap(imgm.loadImage(imgName));
						imgv.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Applies a confirmed like to the item at the index sent with the request. It appends the
	 * active user from the database to likes, adds one to like_cnt and redraws the visible page.
	 */
	@Override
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
	 * Reverts the optimistic like set in the like button's handler and shows the server message.
	 */
	@Override
	public void onnLikeFailled(int responseCode, final String message,
			final Object info) {
		int i = (Integer) info;
		adapter.data.get(i).favorited = false;
		if (i == idx) {
			ibtnLike.setEnabled(true);
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSendComplete(UserTimeline utl, Object info) {
		// A new reply is put at the front of the replies of each loaded update it answers,
		// creating the list if needed and adding one to comment_cnt. Updates that are not replies
		// only trigger a redraw.
		if (utl.in_reply_to_status_id > 0) {
			for (int i = 0; i < adapter.data.size(); i++) {
				UserTimeline utl2 = adapter.data.get(i);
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
	 * Nothing is changed here, because this screen adds replies only after onSendComplete.
	 */
	@Override
	public void onSendFailled(int responseCode, String message, Object info) {

	}

}
