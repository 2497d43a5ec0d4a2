/*
 * Shows a paged list of followers for the screen name passed in the intent, with avatars loaded as
 * rows come into view. onCreate either reuses a follower list kept in the application's subActData
 * under the intent's "key" or creates and registers a new one. loadData fills that list from the
 * local database when the screen name is the logged-in user, and otherwise requests a page through
 * the service connection. onGetData and onDataError receive the replies and use the state field to
 * ignore replies that no longer match the outstanding request. The scroll listener starts avatar
 * downloads and next-page requests, and onBitmapReceived puts finished avatars into rows that are
 * still on screen.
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

public class ActListFollowers extends Activity implements OnServiceListener,
	AsyncImageStackLoader.AsyncImageStackLoaderCallback{
	private PeopleLikesAdapter adapter;
	private ListView lstv;
	private Animation anim;
	private MimoServiceConnection service;
	/**
	 * Holds the request type of the one outstanding list request, or STATE_DONE when none is
	 * pending; the type is also sent as the request tag, and a reply whose tag differs from this
	 * value is dropped.
	 */
	private int state;
	private static final int STATE_DONE = 0;
	private static final int STATE_LOAD_FIRST = 1;
	private static final int STATE_LOAD_PULL = 2;
	private static final int STATE_LOAD_MORE = 3;
	// users requested per page
	private static final int NUM_PER_PAGE = 20;
	private View vFooter;
	/**
	 * p is the page to request and type is one of the STATE_ constants. For the logged-in user's
	 * own list, a non-load-more call replaces the list with the followers stored in the database,
	 * and the network is used only if that gives nothing.
	 */
	private void loadData(int p, int type) {
		boolean doNetwork = true;

//		from cache
		if (type != STATE_LOAD_MORE && mApp.username.equals(screenName) && !adapter.data.isLoadMore()) {
			adapter.data.setIsLoadMore(false);
			pgbEnd.setVisibility(View.GONE);
			imgvEnd.setVisibility(View.VISIBLE);

			adapter.data.clear();
			adapter.data.addAll(Arrays.asList(mApp.database.getListFollowers(uid)));
			for (UserDetailItem udi : adapter.data.getAll()) {
				if (mApp.database.isFollowing(udi.id, uid)) {
					udi.following = true;
				}
			}

			if (adapter.data.size() > 0) {
				
				adapter.data.setIsLoadMore(false);
				// The footer is added before setAdapter because older ListView versions take
				// footers only before an adapter is set; after that, a change notice is enough.
				if (lstv.getFooterViewsCount() == 0){
					lstv.addFooterView(vFooter);
					lstv.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				
				doNetwork = false;
			} else {
				// An empty database result turns on load-more so the network branch below runs and
				// later calls can page on.
				adapter.data.setIsLoadMore(true);
			}
		}

		if (doNetwork) {
			// A pull is skipped while a first load is pending, a first load always goes out, and
			// load-more goes out only when nothing is pending, so scrolling cannot stack page
			// requests.
			if (type == STATE_LOAD_PULL && state != STATE_LOAD_FIRST) {
				state = type;
				service.getListFollowers(String.valueOf(screenName), p, NUM_PER_PAGE,
					type);
			} else if (type == STATE_LOAD_FIRST){
				pgb.setVisibility(View.VISIBLE);
				state = type;
				service.getListFollowers(String.valueOf(screenName), p, NUM_PER_PAGE,
					type);
			} else if (type == STATE_LOAD_MORE && state == STATE_DONE) {
				state = type;
				service.getListFollowers(String.valueOf(screenName), p, NUM_PER_PAGE,
					type);
			}
		}
	}

	/**
	 * Queues avatar downloads for rows start to start+count-1, skipping indexes past the data such
	 * as the footer row. With first visible 5 and 8 children, rows 5 to 12 are tried. isDown marks
	 * a user as queued so the same avatar is not requested twice, and the row index is passed as
	 * info for the callback.
	 */
	private void loadImage(int start, int count) {
		if (adapter.data != null){
			UserDetailItem user;
			for (int i = start; i < start + count; i++){
				if (i < adapter.data.size()){
					user = adapter.data.get(i);
					
					if (!user.isDown && user.profile_image_url != null){
						user.isDown = true;
						imageLoader.startDownLoadImage(user.id + "", 
								user.profile_image_url,
								idmUser.getImagePath(user.id + ""),
								i);
					}
				}
			}
		}
	}
	
	/**
	 * The loader may call this off the UI thread, so the view work is posted with runOnUiThread.
	 */
	public void onBitmapReceived(String imgName, String url, String path,
			Object info) {

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Integer position = (Integer) info;

				// Turns the list position into a child index. Position 12 with first visible 10
				// gives child 2; rows scrolled off screen fail the range check and are skipped.
				int i = position - lstv.getFirstVisiblePosition();
				if (i >= 0 && i < lstv.getChildCount() && position < adapter.data.size()) {
					
					UserDetailItem user = adapter.data.get(position);

					View view = lstv.getChildAt(i);
					try {
						UserHolder holder = (UserHolder) view.getTag();

						// The name must still equal this row's user id, since the row may now show
						// a different user.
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

	private MimoApplication mApp;
	private int key;
	private int sIdx;
	private String screenName;
	private Button btnBack;
	private ImageButton ibtnNewUpdate;
	private boolean isFirst = true;
	private View pgbEnd;
	private View imgvEnd;
	private ImageButton ibtnSearch;
	private View pgb;
	public boolean isVietNam;
	private int uid;
	private ImageDataManager idmUser;
	private AsyncImageStackLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.s_list_followers);

		state = STATE_DONE;

		uid = CachePref.getActiveUserId(this);

		// True when the default locale's ISO 639-2 language code is "vie".
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");

		idmUser = ((MimoApplication) getApplication()).idmUser;

		imageLoader = new AsyncImageStackLoader(this);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(R.string.followers);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);

		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActListFollowers.this, ActNewUpdate.class);
				startActivity(it);
			}
		});
		
		ibtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActListFollowers.this, ActSearch.class);
				startActivity(it);
			}
		});

		pgb = findViewById(R.id.pgb);
		pgb.setVisibility(View.GONE);

		// create service
		service = new MimoServiceConnection(this, this);

		lstv = (ListView) findViewById(R.id.lstv);
		lstv.setCacheColorHint(0); // prevent scrolling flickers
		lstv.setDivider(null);
		lstv.setSelector(R.drawable.trans_box);

		// animation
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);

		// create adapter
		adapter = new PeopleLikesAdapter(uid, this, idmUser,
				service, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// The tapped user is stored under a fresh application key, and only that
						// key goes in the intent to the profile screen.
						UserDetailItem like = adapter.data.get(arg2);

						int key = mApp.getCurrentKey();
						mApp.subActData.put(key, like);
						Intent it = new Intent(ActListFollowers.this,
								ActProfileNonMaster.class);
						it.putExtra("key", key);
						startActivity(it);
					}
				});

		lstv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (scrollState == SCROLL_STATE_IDLE) {
					loadImage(view.getFirstVisiblePosition(),
							view.getChildCount());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// No idle scroll event comes before the user first scrolls, so the first callback
				// that shows rows loads their avatars; isFirst is set back to true after each list
				// reply.
				if (isFirst && firstVisibleItem == 0 && visibleItemCount > 0) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}

				// When the visible range passes the adapter's count, the next page is requested.
				// With a count of 20, first visible 15 and 6 children, 21 > 20 triggers it. The
				// flag is cleared first so later onScroll calls do not repeat the request.
				if (adapter.data.isLoadMore() && view.getFirstVisiblePosition()
						+ view.getChildCount() > adapter.getCount()) {
					adapter.data.setIsLoadMore(false);
					loadData(adapter.data.getPage() + 1, STATE_LOAD_MORE);
				}
			}
		});

		lstv.setOnItemClickListener(null);

		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);

		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);

		mApp = (MimoApplication) this.getApplication();
		key = this.getIntent().getIntExtra("key", -1);
		screenName = this.getIntent().getStringExtra("screenName");
		
		ArrayListObservable<UserDetailItem> arr;
		// Any exception from the lookup, the cast or get(0) leaves arr null, so a missing, empty
		// or wrongly typed entry starts a fresh list.
		try{
			arr = (ArrayListObservable<UserDetailItem>) mApp.subActData.get(key);
			UserDetailItem item = arr.get(0);
		} catch (Exception ex){
			arr = null;
		}

		if (arr != null && arr.size() != 0) { // recreate from destroy
			// system memories
			adapter.data = arr;

			for (UserDetailItem udi : adapter.data.getAll()) {
				if (mApp.database.isFollowing(udi.id, uid)) {
					udi.following = true;
				}
			}

			lstv.addFooterView(vFooter);
			lstv.setAdapter(adapter);
		} else {
			adapter.data = new ArrayListObservable<UserDetailItem>();
			// The new key is written back into the intent so a recreated activity finds this same
			// list.
			key = mApp.getCurrentKey();
			this.getIntent().putExtra("key", key);
			this.getIntent().putExtra("page", 1);
			mApp.subActData.put(key, adapter.data);

			// For the user's own list nothing is fetched here; onResume calls loadData, which
			// reads the database.
			if (mApp.username.equals(screenName)) {
				adapter.data.setIsLoadMore(false);
			} else
				loadData(adapter.data.getPage(), ActListFollowers.STATE_LOAD_FIRST);
		}

		// The footer shows a spinner while more pages may follow and an end image otherwise.
		if (adapter.data.isLoadMore()) {
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		} else {
			pgbEnd.setVisibility(View.GONE);
			imgvEnd.setVisibility(View.VISIBLE);
		}
		// The returned index is kept so finish can unregister this activity from the application.
		sIdx = mApp.regActivity(this, this.getIntent());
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
		// Runs on every resume, so the user's own followers are reread from the database each time
		// the screen returns.
		if (mApp.username.equals(screenName) && !adapter.data.isLoadMore())
			loadData(adapter.data.getPage(), STATE_LOAD_FIRST);

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDataError(final int errorCode, final String message,
			MimoServiceConnection.ApiMethod method, final Object info) {
		// An error code of -1 is ignored. For list errors, only the reply matching the pending
		// request is handled; a failed first load closes the screen, and a failed load-more shows
		// the end image.
		if (errorCode == -1) {
		} else if (method == MimoServiceConnection.ApiMethod.API_LIST_FOLLOWERS) {

			final int i = (Integer) info;
			if (state == i) {
				state = STATE_DONE;
			} else
				return;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					pgb.setVisibility(View.GONE);
					if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
						Toast.makeText(ActListFollowers.this,
								R.string.error_cannot_view, Toast.LENGTH_SHORT)
								.show();
					} else
						Toast.makeText(ActListFollowers.this, message,
								Toast.LENGTH_SHORT).show();

					if (i == STATE_LOAD_FIRST) // finish
						finish();
					else if (i == STATE_LOAD_MORE) {
						imgvEnd.setVisibility(View.VISIBLE);
						pgbEnd.setVisibility(View.GONE);
					}
				}
			});
		} else if (method == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
			// Here info is the row index of the follow request, so only that row's sending flag is
			// cleared.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					Integer i = (Integer) info;
					adapter.data.get(i).isSenting = false;
					adapter.notifyDataSetChanged();
				}
			});
		}

	};

	@Override
	public void finish() {
		// Unregisters the index given by regActivity before the activity closes.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the service connection and the image loader together with the activity.
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetData(final ResultObject data, int errorCode,
			String message, MimoServiceConnection.ApiMethod method, final Object info) {
		// A successful follow marks the row as followed, adds one to the active user's
		// friends_count in the database, and stores the new following entry.
		if (method == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
			Integer i = (Integer) info;
			
			UserDetailItem u = adapter.data.get(i);
			u.following = true;
			u.isSenting = false;
			
			UserDetailItem udi = mApp.database.getUserById(uid);
			mApp.database.updateUserbyKeyValue("friends_count", udi.friends_count + 1, uid);
			mApp.database.insertFollowing(new UserDetailItem[]{u}, uid, true);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		} else if (method == MimoServiceConnection.ApiMethod.API_LIST_FOLLOWERS) {
			// Following flags are set and the user's own followers are saved to the database
			// before the stale-reply check, so the database is updated even when the reply is then
			// dropped.
			final int i = (Integer) info;
			for (UserDetailItem udi : ((UserDetailItems) data).objData) {
				if (mApp.database.isFollowing(udi.id, uid)) {
					udi.following = true;
				}
			}
			
			if (mApp.username.equals(screenName))
				mApp.database.insertFollowers(((UserDetailItems) data).objData, uid, true);
			
			if (state == i) {
				state = STATE_DONE;
			} else
				return;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					isFirst = true;
					// A first load replaces the list and closes the screen with a message if it is
					// empty; later loads append and advance the page counter, so the next
					// load-more asks for getPage()+1.
					if (i == STATE_LOAD_FIRST) {
						adapter.data.clear();
						adapter.data.addAll(Arrays.asList(((UserDetailItems) data).objData));
						
						if (adapter.data.size() == 0){
							Toast.makeText(ActListFollowers.this, 
									getString(R.string.error_no_follower) + " " + "@" + screenName,
									Toast.LENGTH_LONG).show();   
									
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
					// A full page of NUM_PER_PAGE users means more may exist. A reply of 20 keeps
					// load-more on, while 7 marks the end.
					if (((UserDetailItems) data).objData.length == NUM_PER_PAGE) {
						adapter.data.setIsLoadMore(true);
						pgbEnd.setVisibility(View.VISIBLE);
						imgvEnd.setVisibility(View.GONE);
					} else {
						adapter.data.setIsLoadMore(false);
						pgbEnd.setVisibility(View.GONE);
						imgvEnd.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
}
