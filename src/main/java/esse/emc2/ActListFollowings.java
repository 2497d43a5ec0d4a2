/*
 * Shows the accounts that a given screen name follows, fetched from a remote service 20 at a time,
 * with avatars loaded lazily as rows settle on screen. onCreate reuses a list parked in the
 * application's subActData under the intent's key. Otherwise it parks a new empty list there and
 * either requests page one or, for the logged-in user's own name, leaves the work to onResume,
 * which reads the local database. loadData starts requests and guards them with the shared state
 * field; onGetData and onDataError get that state back as info, act only when it still matches,
 * and hop to the UI thread. The footer switches between a spinner and an end marker following the
 * list's load-more flag, and the scroll listener drives both paging and image loads.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.PeopleLikesAdapter;
import esse.emc2.mimo.data.UserHolder;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.ImageDataManager;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Locale;

public class ActListFollowings extends Activity implements OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback {
	public boolean isVietNam;
	/**
	 * Besides tracking progress, these values are sent as the info tag of each list request, which
	 * lets a reply be matched to the load that issued it.
	 */
	private static final int STATE_DONE = 0, STATE_LOAD_FIRST = 1, STATE_LOAD_PULL = 2, STATE_LOAD_MORE = 3;
	/**
	 * state holds the request in flight, or STATE_DONE when there is none; uid is the active
	 * account's local id read from CachePref.
	 */
	private int state, uid;
	private ListView lstv;
	private Animation anim;
	private PeopleLikesAdapter adapter;
	private MimoServiceConnection service;
	private ImageDataManager idmUser;
	private View pgb;
	private Button btnBack;
	private ImageButton ibtnSearch, ibtnNewUpdate;
	private AsyncImageStackLoader imageLoader;
	/**
	 * When true, the first onScroll with visible rows loads their images without waiting for the
	 * list to go idle; each list reply sets it again.
	 */
	private boolean isFirst = true;
	private View vFooter;
	private View pgbEnd, imgvEnd;
	private MimoApplication mApp;
	private String screenName;
	/**
	 * key is the subActData slot holding this screen's list, and sIdx is the index from
	 * regActivity that finish hands back.
	 */
	private int key, sIdx;

	/**
	 * For the own account, when this is not a load-more and paging is off, the list is filled from
	 * the local database and no request is sent if that gives any rows. An empty database result
	 * turns paging on and falls through to a network request. Example: 5 cached followings show at
	 * once with the end marker and nothing is sent.
	 */
	private void loadData(int page, int st) {
		boolean needRequest = true;
		if (st != STATE_LOAD_MORE && mApp.username.equals(screenName) && !adapter.data.isLoadMore()) {
			adapter.data.setIsLoadMore(false);
			this.pgbEnd.setVisibility(View.GONE);
			this.imgvEnd.setVisibility(View.VISIBLE);
			adapter.data.clear();
			adapter.data.addAll(Arrays.asList(mApp.database.getListFollowing(uid)));
			if (adapter.data.size() > 0) {
				adapter.data.setIsLoadMore(false);
				// The footer has to be added before setAdapter on the first fill; later fills only
				// notify the adapter.
				if (lstv.getFooterViewsCount() == 0) {
					lstv.addFooterView(this.vFooter);
					lstv.setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();
				needRequest = false;
			} else
				adapter.data.setIsLoadMore(true);
		}
		if (needRequest) {
			// A pull refresh is ignored while a first load is pending, so the first load's state
			// is not replaced.
			if (st == STATE_LOAD_PULL && state != STATE_LOAD_FIRST) {
				state = st;
				service.getListFollowings(screenName + "", page, 20, st);
			} else if (st == STATE_LOAD_FIRST) {
				pgb.setVisibility(View.VISIBLE);
				state = st;
				service.getListFollowings(screenName + "", page, 20, st);
			} else if (st == STATE_LOAD_MORE && state == STATE_DONE) {
				state = st;
				// onGetData calls nextPage() only after a load-more reply arrives.
				service.getListFollowings(screenName + "", page, 20, st);
			}
		}
	}

	/**
	 * Queues a download for each row in the window that has an image URL and was not started
	 * before. Indices past the end of the list are skipped. isDown is set before the call, so
	 * overlapping scroll callbacks cannot queue the same avatar twice. The row index travels as
	 * info to onBitmapReceived.
	 */
	private void loadImage(int firstIndex, int count) {
		if (adapter.data != null) {
			UserDetailItem user;
			for (int i = firstIndex; i < firstIndex + count; i++) {
				if (i < adapter.data.size()) {
					user = adapter.data.get(i);
					if (!user.isDown && user.profile_image_url != null) {
						user.isDown = true;
						imageLoader.startDownLoadImage(user.id + "", user.profile_image_url, idmUser.getImagePath(user.id + ""), i);
					}
				}
			}
		}
	}

	/**
	 * Turns the row index into a child index relative to the first visible row, and only a row
	 * still on screen whose user id matches the image name gets the bitmap and the fade. Example:
	 * position 12 with first visible 10 updates child 2; if the list has scrolled away from it,
	 * nothing is drawn.
	 */
	@Override
	public void onBitmapReceived(String imgName, String path, String url, Object info) {
		runOnUiThread(new Runnable() {
			public void run() {
				final Integer position = (Integer) info;
				int i = position - lstv.getFirstVisiblePosition();
				if (i >= 0 && i < lstv.getChildCount() && position < adapter.data.size()) {
					UserDetailItem user = adapter.data.get(position);
					View view = lstv.getChildAt(i);
					try {
						UserHolder holder = (UserHolder) view.getTag();
						if (imgName.equals(user.id + "")) {
							holder.imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
							holder.imgvAvatar.startAnimation(anim);
						}
					} catch (Exception e) {
					}
				}
			}
		});

	}

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_list_followers);
		state = STATE_DONE;
		uid = CachePref.getActiveUserId(this);
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		idmUser = ((MimoApplication) getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(R.string.following);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ibtnSearch = (ImageButton) this.findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) this.findViewById(R.id.ibtnNewUpdate);
		pgb = findViewById(R.id.pgb);
		pgb.setVisibility(View.GONE);
		service = new MimoServiceConnection(this, this);
		lstv = (ListView) findViewById(R.id.lstv);
		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setSelector(R.drawable.trans_box);
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ActListFollowings.this, ActNewUpdate.class);
				startActivity(it);
			}
		});
		ibtnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ActListFollowings.this, ActSearch.class);
				startActivity(it);
			}
		});

		// A tapped user is parked in subActData under a fresh key, and only that key is passed to
		// the profile screen.
		adapter = new PeopleLikesAdapter(uid, this, idmUser, service, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				UserDetailItem like = adapter.data.get(arg2);
				int key = mApp.getCurrentKey();
				mApp.subActData.put(key, like);
				Intent it = new Intent(ActListFollowings.this, ActProfileNonMaster.class);
				it.putExtra("key", key);
				startActivity(it);
			}
		});
		lstv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadImage(view.getFirstVisiblePosition(), view.getChildCount());
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (isFirst && firstVisibleItem == 0 && visibleItemCount > 0) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
				// Paging fires once the visible range runs past the adapter count, that is, when
				// the footer shows. The flag is cleared first so further scroll events cannot fire
				// again until a reply sets it.
				if (adapter.data.isLoadMore() && view.getFirstVisiblePosition() + view.getChildCount() > adapter.getCount()) {
					adapter.data.setIsLoadMore(false);
					loadData(adapter.data.getPage() + 1, STATE_LOAD_MORE);
				}
			}
		});
		lstv.setOnItemClickListener(null);
		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		mApp = ((MimoApplication) getApplication());
		// The caller supplies the parked-list key (-1 when missing) and the screen name to show.
		key = getIntent().getIntExtra("key", -1);
		screenName = getIntent().getStringExtra("screenName");
		@SuppressWarnings("unchecked")
		ArrayListObservable<UserDetailItem> arr;
		// Any failure, such as no entry, a wrong type, or get(0) on an empty list, falls back to a
		// fresh list.
		try {
			arr = (ArrayListObservable<UserDetailItem>) mApp.subActData.get(key);
			UserDetailItem item = arr.get(0);
		} catch (Exception e) {
			arr = null;
		}
		if (arr != null && arr.size() != 0) {
			adapter.data = arr;
			// Follow marks on a reused list are refreshed from the local database, so follows
			// recorded since the list was parked show up.
			for (UserDetailItem udi : adapter.data.getAll())
				if (mApp.database.isFollowing(udi.id, uid))
					udi.following = true;
			lstv.addFooterView(vFooter);
			lstv.setAdapter(adapter);
		} else {
			// The new list is stored under a new key, and the intent is rewritten with that key
			// and page 1 before regActivity records it.
			adapter.data = new ArrayListObservable<UserDetailItem>();
			key = mApp.getCurrentKey();
			getIntent().putExtra("key", key);
			getIntent().putExtra("page", 1);
			mApp.subActData.put(key, adapter.data);
			// For the own account, no request is made here; paging is switched off so that
			// onResume's loadData reads the database first.
			if (!mApp.username.equals(screenName))
				loadData(adapter.data.getPage(), STATE_LOAD_FIRST);
			else
				adapter.data.setIsLoadMore(false);
		}
		if (adapter.data.isLoadMore()) {
			this.pgbEnd.setVisibility(View.VISIBLE);
			this.imgvEnd.setVisibility(View.GONE);
		} else {
			this.pgbEnd.setVisibility(View.GONE);
			this.imgvEnd.setVisibility(View.VISIBLE);
		}
		sIdx = mApp.regActivity(this, getIntent());
	};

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
		// Rereads the own list on each return to the screen while paging is off, so follow
		// changes made elsewhere show up.
		if (mApp.username.equals(screenName) && !adapter.data.isLoadMore())
			loadData(adapter.data.getPage(), STATE_LOAD_FIRST);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Errors with code -1 are ignored. A list error counts only if it matches the pending state: a
	 * failed first load closes the screen after the toast, and a failed load-more shows the end
	 * marker while paging stays off. Follow errors clear the sending flag on the row whose index
	 * came as info.
	 */
	public void onDataError(final int errorCode, final String message, MimoServiceConnection.ApiMethod methodType, final Object info) {
		if (errorCode == -1)
			return;
		if (methodType == MimoServiceConnection.ApiMethod.API_LIST_FOLLOWINGS) {
			final int i = (Integer) info;
			if (state == i) {
				state = STATE_DONE;
				runOnUiThread(new Runnable() {
					public void run() {
						ActListFollowings.this.pgb.setVisibility(View.GONE);
						if (errorCode == HttpURLConnection.HTTP_NOT_FOUND)
							Toast.makeText(ActListFollowings.this, R.string.error_cannot_view, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(ActListFollowings.this, message, Toast.LENGTH_SHORT).show();
						if (i == STATE_LOAD_FIRST)
							finish();
						else if (i == STATE_LOAD_MORE) {
							imgvEnd.setVisibility(View.VISIBLE);
							pgbEnd.setVisibility(View.GONE);
						}
					}
				});
			}
		} else if (methodType == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
			runOnUiThread(new Runnable() {
				public void run() {
					Integer i = (Integer) info;
					adapter.data.get(i).isSenting = false;
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void finish() {
		// The index from regActivity is handed back before the activity closes.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}

	/**
	 * A follow reply marks the row, raises the active account's stored friends_count by one and
	 * records the follow locally, all on the calling thread before the redraw. A list reply marks
	 * rows already followed and, for the own account, saves them to the database before the state
	 * check, so even a reply that no longer matches is cached.
	 */
	public void onGetData(final ResultObject data, int code, String message, MimoServiceConnection.ApiMethod methodType, Object info) {
		if (methodType == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
			final Integer i = (Integer) info;
			UserDetailItem u = adapter.data.get(i);
			u.following = true;
			u.isSenting = false;
			UserDetailItem udi = mApp.database.getUserById(uid);
			mApp.database.updateUserbyKeyValue("friends_count", (udi.friends_count + 1), uid);
			mApp.database.insertFollowing(new UserDetailItem[] { u }, uid, true);
			runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		} else if (methodType == MimoServiceConnection.ApiMethod.API_LIST_FOLLOWINGS) {
			final int i = (Integer) info;
			for (UserDetailItem udi : ((UserDetailItems) data).objData)
				if (mApp.database.isFollowing(udi.id, uid))
					udi.following = true;
			if (mApp.username.equals(screenName))
				mApp.database.insertFollowing(((UserDetailItems) data).objData, uid, true);
			if (state == i) {
				state = STATE_DONE;
				runOnUiThread(new Runnable() {
					public void run() {
						isFirst = true;
						// A first load replaces the list and closes the screen if it is empty.
						// Later pages append, and the page counter advances only after a reply
						// arrives, so getPage is unchanged when a page fails.
						if (i == STATE_LOAD_FIRST) {
							adapter.data.clear();
							adapter.data.addAll(Arrays.asList(((UserDetailItems) data).objData));
							if (adapter.data.size() == 0) {
								Toast.makeText(ActListFollowings.this, "@" + screenName + " " + getString(R.string.error_no_following), Toast.LENGTH_LONG).show();
								finish();
							}
							pgb.setVisibility(View.GONE);
							if (lstv.getFooterViewsCount() == 0)
								lstv.addFooterView(vFooter);
							lstv.setAdapter(adapter);
						} else {
							adapter.data.addAll(Arrays.asList(((UserDetailItems) data).objData));
							adapter.notifyDataSetChanged();
							adapter.data.nextPage();
						}
						// A full page of 20 means more may exist, and anything fewer ends paging.
						// Example: 45 followings come as 20, 20 and 5, and the third reply shows
						// the end marker.
						if (((UserDetailItems) data).objData.length == 20) {
							adapter.data.setIsLoadMore(true);
							ActListFollowings.this.pgbEnd.setVisibility(View.VISIBLE);
							ActListFollowings.this.imgvEnd.setVisibility(View.GONE);
						} else {
							adapter.data.setIsLoadMore(false);
							ActListFollowings.this.pgbEnd.setVisibility(View.GONE);
							ActListFollowings.this.imgvEnd.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
	}
}
