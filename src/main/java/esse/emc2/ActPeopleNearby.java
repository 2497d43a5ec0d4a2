/*
 * Shows users near the device's location in a list, with avatars loaded as rows appear, follow
 * actions and links to profiles. onCreate either restores a list stored in the application's
 * subActData under the intent's "key", or starts a search through loadData, which asks every
 * location provider for a fix and then calls service.getPeopleNearby. Results and errors come back
 * through onGetData and onDataError. These act only when the request's state still equals the
 * field state, and they fill the shared list on the UI thread. loadImage requests avatars as rows
 * become visible, and onBitmapReceived sets each one if its row is still on screen.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActPeopleNearby extends Activity implements OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback {
	// State
	private static final int STATE_DONE = 0;
	/**
	 * Passed as the request info to getPeopleNearby and echoed back in the reply, so replies can
	 * be matched against state; loadData acts only for this value.
	 */
	private static final int STATE_LOAD_FIRST = 1;
	
	// Components
	private Button btnBack;
	private ImageButton ibtnSearch, ibtnNewUpdate;
	private ListView lstv;
	private View pgb, vFooter;
	
	// Operation
	private PeopleLikesAdapter adapter;
	private Animation anim;
	private AsyncImageStackLoader imageLoader;
	private MimoServiceConnection service;
	private ImageDataManager idmUser;
	private LocationListener nearbyListener;
	public boolean isVietNam;
	
	// Activity tracker
	private int key;
	private MimoApplication mApp;
	/**
	 * Index returned by regActivity, handed back to the application in finish.
	 */
	private int sIdx;
	/**
	 * Load state of the pending nearby search; set back to STATE_DONE when its reply or error
	 * arrives, so a second reply carrying the same state is ignored.
	 */
	private int state;
	private int uid;
	/**
	 * Lets the first onScroll with visible rows load their avatars once; set back to true whenever
	 * new results are shown.
	 */
	private boolean isFirst = true;
	
	
	// Private functions
	private void loadData(final int page, final int st) {
		// Only STATE_LOAD_FIRST starts a search; for any other st the method does nothing.
		if (st == 1) {
			pgb.setVisibility(View.VISIBLE);
		
			// State is set before any listener is registered, so a reply that arrives right after
			// the first fix already matches it.
			this.state = st;
			final LocationManager locationManager = (LocationManager) ActPeopleNearby.this.getSystemService(Context.LOCATION_SERVICE);
			// Passing false lists disabled providers too, which lets the disabled count below
			// reach the list size, not counting the passive provider.
			final List<String> arr = locationManager.getProviders(false);

			// Search with the first location fix, or with 0,0 once every provider is disabled
			LocationListener locationListener = new LocationListener() {
				private int count = 0;
				public void onLocationChanged(Location location) {
					service.getPeopleNearby(location.getLatitude(), location.getLongitude(), st);
					
					// One listener is registered for all providers, so removing it here stops
					// updates from every provider after the first fix.
					locationManager.removeUpdates(this);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {}

				public void onProviderEnabled(String provider) {}

				public void onProviderDisabled(String provider) {
					if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
						count++;
					
					// With three providers besides passive, the third disabled callback triggers a search at 0,0.
					if (count == arr.size() - (arr.contains(LocationManager.PASSIVE_PROVIDER) ? 1 : 0)) {
						service.getPeopleNearby(0.0, 0.0, st);
						
						locationManager.removeUpdates(this);
					}
				}
			};
			
			// Kept so onDestroy can unregister the listener if neither a fix nor the disabled
			// count has removed it yet.
			this.nearbyListener = locationListener;
			for (String s : arr) {
				// A minimum time and distance of 0 ask each provider for an update as soon as it
				// has one.
				locationManager.requestLocationUpdates(s, 0, 0, locationListener);
			}
		}
	}
	

	/**
	 * Requests avatars for the rows from startPosition to startPosition+count-1 that exist in the
	 * list; e.g. start 3 and count 4 with five items checks only positions 3 and 4.
	 */
	private void loadImage(int startPosition, int count) {
		if (adapter.data != null) {
			for (int i = startPosition; i < startPosition + count; i++) {
				if (i < adapter.data.size()) {
					UserDetailItem userItem = adapter.data.get(i);
					if (!userItem.isDown && userItem.profile_image_url != null) {
						// Set before the download starts so later scroll events never request the
						// same avatar twice; the file name is the user id and the list position
						// travels as the callback info.
						userItem.isDown = true;
						imageLoader.startDownLoadImage(
								""+userItem.id, 
								userItem.profile_image_url, 
								idmUser.getImagePath("" + userItem.id),
								i);
					}
				}
			}
		}
	}

	
	// Interface Listener
	@Override
	public void onBitmapReceived(final String imgName, String imgUrl, final String imgPath, final Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Integer position = (Integer) info;
				// Maps the list position to a child index; e.g. position 7 with first visible 5
				// gives child 2, and rows scrolled off screen are skipped.
				int offset = position.intValue() - lstv.getFirstVisiblePosition();
				if (offset >= 0 && offset < lstv.getChildCount()) {
					UserDetailItem userItem = adapter.data.get(position);
					View view = lstv.getChildAt(offset);
					try {
						UserHolder holder = (UserHolder) view.getTag();
						// The bitmap is set only when its name still matches the id of the item
						// now at that position, since the list may have been refilled after the
						// request.
						if (imgName.equals("" + userItem.id)) {
							holder.imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
							holder.imgvAvatar.startAnimation(anim);
						}
					} catch (Exception ex) {}
				}
			}
		});
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_list_followers);

		// Getting Activity tracker
		this.state = STATE_DONE;
		this.uid = CachePref.getActiveUserId(this);
		this.isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		
		// Init operation objects
		idmUser = ((MimoApplication) getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);
		
		// Init Component
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(R.string.people_nearby);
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
				Intent it = new Intent(ActPeopleNearby.this, ActNewUpdate.class);
				startActivity(it);
			}
		});
		
		ibtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActPeopleNearby.this, ActSearch.class);
				startActivity(it);
			}
		});
		
		pgb = findViewById(R.id.pgb);
		pgb.setVisibility(View.GONE);
		
		service = new MimoServiceConnection(this, this);
		
		lstv = (ListView) findViewById(R.id.lstv);
		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setSelector (R.drawable.trans_box);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		
		// Clicking a row stores the chosen user in the application's subActData under a fresh key
		// and passes only that key to the profile screen.
		adapter = new PeopleLikesAdapter(uid, this, idmUser, service, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UserDetailItem like = adapter.data.get(position);
				int key = mApp.getCurrentKey();
				mApp.subActData.put(key, like);
				Intent it = new Intent(ActPeopleNearby.this, ActProfileNonMaster.class);
				it.putExtra("key", key);
				startActivity(it);
				
			}});
		lstv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (isFirst) {
					// The first scroll callback with rows on screen loads their avatars, since no
					// idle state change happens before the user scrolls.
					if (firstVisibleItem == 0 && visibleItemCount > 0) {
						isFirst = false;
						loadImage(firstVisibleItem, visibleItemCount);
						return;
					}
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// After that, avatars are loaded only when scrolling stops, for the rows visible
				// at that moment.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadImage(view.getFirstVisiblePosition(), view.getChildCount());
				}
			}
		});
		lstv.setOnItemClickListener(null);
		
		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);
		
		// Init obj
		View imgvEnd, pgbEnd;
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		
		// The footer shows its end image with its spinner hidden.
		pgbEnd.setVisibility(View.GONE);
		imgvEnd.setVisibility(View.VISIBLE);
		
		mApp = (MimoApplication) getApplication();
		key = getIntent().getIntExtra("key", -1);
		
		boolean dataState = false;
		
		ArrayListObservable<UserDetailItem> arr = null;
		
		// Without a key this is a fresh start: the adapter's list is registered under a new key
		// and the search begins.
		if (key == -1) {
			key = mApp.getCurrentKey();
			getIntent().putExtra("key", key);
			mApp.subActData.put(key, adapter.data);
			
			this.loadData(adapter.data.getPage(), STATE_LOAD_FIRST);
		}
		else {
			arr = (ArrayListObservable<UserDetailItem>) mApp.subActData.get(key);
			adapter.data = arr;
			dataState = true;
		}
		
		// On a fresh start dataState stays false, so this branch replaces the list and key without
		// starting a second search. A restored but empty list is replaced the same way and
		// searched again from page 1, while a restored non-empty list is shown at once.
		if (!dataState || arr.size() == 0) {
			adapter.data = new ArrayListObservable<UserDetailItem>();
			key = mApp.getCurrentKey();
			getIntent().putExtra("key", key);
			getIntent().putExtra("page", 1);
			mApp.subActData.put(key, adapter.data);
			if (dataState) this.loadData(1, STATE_LOAD_FIRST);
		}
		else {
			lstv.addFooterView(vFooter);
			lstv.setAdapter(adapter);
		}
		
		// The returned index is handed back to the application in finish.
		sIdx = mApp.regActivity(this, this.getIntent());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			result = true;
		}
		else
			result = super.onMenuItemSelected(featureId, item);
			
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Update GUI
		adapter.notifyDataSetChanged();
	}


	@Override
	public void onDataError(final int errorCode, final String message, MimoServiceConnection.ApiMethod methodType,
			final Object info) {
		
		// An error code of -1 is ignored entirely.
		if (errorCode == -1)
			return;
						
		// Handle nearby search
		if (methodType == MimoServiceConnection.ApiMethod.API_FIND_NEARBY) {
			final int reqState = (Integer) info;
			// Only the error for the pending search state is shown; on a failed first load the
			// screen closes, since it has nothing to display.
			if (this.state == reqState) {
				this.state = STATE_DONE;	
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pgb.setVisibility(View.GONE);
						Toast.makeText(ActPeopleNearby.this, message, Toast.LENGTH_SHORT).show();
						if (reqState == STATE_LOAD_FIRST){
							finish();
						}
					}});
			}
		}
		// Handle Follow
		else if (methodType == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// info is the row position sent with the follow request; clearing the sending
					// flag and redrawing shows the row without it.
					Integer position = (Integer) info;
					UserDetailItem userItem = adapter.data.get(position.intValue());
					userItem.isSenting = false;
					adapter.notifyDataSetChanged();
				}
			});
		}
	}


	@Override
	public void finish() {
		// The application is told before the activity finishes, using the index from regActivity.
		mApp.onDestroyCurrentActivity(sIdx);
		
		super.finish();
	}


	@Override
	protected void onDestroy() {
		// Unregisters the location listener in case neither a fix nor the disabled count removed
		// it, so no search starts after the activity is gone.
		if (nearbyListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(nearbyListener);
		}
		service.destroy();
		imageLoader.destroy();
		
		super.onDestroy();
	}
	

	@Override
	public void onGetData(final ResultObject data, int resultCode, String message, MimoServiceConnection.ApiMethod methodType,
			Object info) {
		
		if (methodType == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
			Integer position = (Integer) info;
			UserDetailItem u = adapter.data.get(position.intValue());
			u.following = true;
			u.isSenting = false;
			
			// The new follow is recorded in the local database for this user id.
			mApp.database.insertFollowing(new UserDetailItem[]{u}, uid, true);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		else if (methodType == MimoServiceConnection.ApiMethod.API_FIND_NEARBY) {
			final int reqState = (Integer) info;
			
			UserDetailItems objData = (UserDetailItems) data;
			// Follow flags are looked up in the database on the calling thread, before the results
			// reach the UI thread.
			for (UserDetailItem udi : objData.objData) {
				if (mApp.database.isFollowing(udi.id, uid)) {
					udi.following = true;
				}
			}
			
			if (this.state == reqState) {
				this.state = STATE_DONE;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isFirst = true;
						
						// The list is cleared and refilled rather than replaced, so the same
						// object stays registered in subActData under this screen's key.
						adapter.data.clear();
						adapter.data.addAll(Arrays.asList(((UserDetailItems)data).objData));
						
						// An empty result shows a message and closes the screen.
						if (adapter.data.size() == 0) {
							Toast.makeText(ActPeopleNearby.this, getString(R.string.error_no_people_nearby), Toast.LENGTH_LONG).show();
							finish();
						}
						
						pgb.setVisibility(View.GONE);
						
						// The footer is added only once, since onCreate may already have added it
						// for a restored list.
						if(lstv.getFooterViewsCount() == 0) {
							lstv.addFooterView(vFooter);
						}
						
						// The first load attaches the adapter; other states only refresh it.
						if (reqState == STATE_LOAD_FIRST)
							lstv.setAdapter(adapter);
						else {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}
}
