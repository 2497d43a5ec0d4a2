/*
 * Shows a list of users and lets the user open a profile, search, or view new updates. The list
 * comes from the application's shared subActData map under the intent's "key". If that entry is
 * missing or empty, an empty list is stored under a fresh key instead. Avatars are fetched only
 * for visible rows, and each finished image is matched back to its row on the UI thread. Follow
 * results come back through onGetData and onDataError, which set the item's flags, update the
 * local database and redraw.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.PeopleLikesAdapter;
import esse.emc2.mimo.data.UserHolder;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.AsyncImageStackLoader.AsyncImageStackLoaderCallback;
import esse.emc2.util.ImageDataManager;

import java.util.Locale;

public class ActListContacts extends Activity implements
		OnServiceListener, AsyncImageStackLoaderCallback {

	private MimoApplication mApp;
	private PeopleLikesAdapter adapter;
	private int uid;
	private View vFooter, imgvEnd, pgbEnd, pgb;
	private boolean isFirst = true;
	public boolean isVietNam;
	private ImageDataManager idmUser;
	private AsyncImageStackLoader imageLoader;
	private ImageButton ibtnSearch, ibtnNewUpdate;
	private Button btnBack;
	private MimoServiceConnection service;
	private int key, sIdx;
	
	/**
	 * Requests avatars for rows firstVisibleItem up to but not including firstVisibleItem +
	 * visibleItemCount; for example, 3 and 5 give rows 3 to 7. Indexes past the data size are
	 * skipped, since the child count can include the footer. The row index is passed as the info
	 * that onBitmapReceived gets back.
	 */
	private void loadImage(int firstVisibleItem, int visibleItemCount) {
		if (adapter.data != null) {
			for (int i = firstVisibleItem; i < firstVisibleItem
					+ visibleItemCount; i++) {
				if (i < adapter.data.size()) {
					UserDetailItem user = adapter.data.get(i);
					if (!user.isDown && user.profile_image_url != null) {
						// Set before the request so a later scroll over the same row never starts
						// a second download.
						user.isDown = true;
						imageLoader.startDownLoadImage("" + user.id,
								user.profile_image_url, idmUser
										.getImagePath("" + user.id), i);
					}
				}
			}
		}
	}
	
	private ListView lstv;
	private Animation anim;

	@Override
	public void onBitmapReceived(final String imgName, String imgUrl,
			String imgPath, final Object info) {
		// Runs on the UI thread because the loader may call back from another thread and views may
		// only be touched there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Integer position = (Integer) info;
				// Turns the data position into a child offset; for position 12 with row 10 first
				// visible, child 2 is updated, while rows scrolled out of view are skipped.
				int off = position - lstv.getFirstVisiblePosition();
				if (off >= 0 && off < lstv.getChildCount()) {
					final UserDetailItem user = adapter.data.get(position);
					View v = lstv.getChildAt(off);
					try {
						UserHolder h = (UserHolder) v.getTag();
						// Only sets the bitmap if the row still holds the user the image was
						// fetched for.
						if (imgName.equals("" + user.id)) {
							h.imgvAvatar.setImageBitmap(idmUser
									.loadImage(imgName));
							h.imgvAvatar.startAnimation(anim);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_list_followers);
		uid = CachePref.getActiveUserId(this);
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		idmUser = ((MimoApplication) getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(R.string.title_list_find_friend);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		ibtnNewUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActListContacts.this, ActNewUpdate.class);
				startActivity(it);
			}
		});

		ibtnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActListContacts.this, ActSearch.class);
				startActivity(it);
			}
		});

		pgb = findViewById(R.id.pgb);
		pgb.setVisibility(View.GONE);

		service = new MimoServiceConnection(this, this);
		lstv = (ListView) findViewById(R.id.lstv);
		lstv.setCacheColorHint(0x00000000);
		lstv.setDivider(null);
		lstv.setSelector(R.drawable.trans_box);
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		adapter = new PeopleLikesAdapter(uid, this, idmUser, service,
				new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						UserDetailItem like = adapter.data.get(arg2);
						// mApp is only assigned later in onCreate, but clicks cannot arrive before
						// onCreate returns.
						int key = mApp.getCurrentKey();
						// Hands the clicked user to the profile screen by the same
						// key-in-subActData scheme this screen reads its list from.
						mApp.subActData.put(key, like);
						Intent it = new Intent(ActListContacts.this,
								ActProfileNonMaster.class);
						it.putExtra("key", key);
						startActivity(it);
					}
				});
		lstv.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// onScroll also fires when the list first lays out rows, and no idle state follows
				// until the user scrolls, so isFirst triggers one initial load.
				if (isFirst && (firstVisibleItem == 0 && visibleItemCount > 0)) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads only when scrolling stops, so a fling does not start downloads for every
				// row passing by.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
					loadImage(view.getFirstVisiblePosition(),
							view.getChildCount());
			}
		});
		lstv.setOnItemClickListener(null);
		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);

		mApp = (MimoApplication) getApplication();
		
		key = getIntent().getIntExtra("key", -1);
		ArrayListObservable<UserDetailItem> arr;

		// Any failure falls through to arr = null: a missing entry gives null, an object of
		// another class fails the cast, and get(0) throws on an empty list.
		try {
			arr = (ArrayListObservable<UserDetailItem>) mApp.subActData
					.get(key);
			UserDetailItem item = arr.get(0);
		} catch (Exception e) {
			arr = null;
		}

		if (arr == null || arr.size() == 0)
		{
			adapter.data = new ArrayListObservable<UserDetailItem>();
			// A fresh key and page 1 go into the intent before regActivity is called below, so the
			// registration sees them.
			key = mApp.getCurrentKey();
			getIntent().putExtra("key", key);
			getIntent().putExtra("page", 1);
			mApp.subActData.put(key, adapter.data);

		} else {
			adapter.data = arr;
			// Restores each user's following flag from the local database for the active user.
			for (UserDetailItem udi : adapter.data.getAll()) {
				if (mApp.database.isFollowing(udi.id, uid))
					udi.following = true;
			}
			// The footer is added before setAdapter, which older ListView versions require.
			lstv.addFooterView(vFooter);
			lstv.setAdapter(adapter);
		}

		pgbEnd.setVisibility(View.GONE);
		imgvEnd.setVisibility(View.VISIBLE);
		// The returned index is kept so finish can deregister this exact entry.
		sIdx = mApp.regActivity(this, getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			result = true;
		} else
			result = super.onMenuItemSelected(featureId, item);
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows so flags changed while another screen was in front show up.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDataError(int errorCode, String errorMessage,
			ApiMethod methodType, final Object info) {
		// Errors with code -1 are ignored; for a follow request, info is the row index, and its
		// sending flag is cleared so the row can be used again.
		if (errorCode != -1)
		{
			if (methodType == ApiMethod.API_FOLLOW_FRIEND) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Integer i = (Integer) info;
						adapter.data.get(i).isSenting = false;
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	public void finish() {
		// Deregisters from the application before the activity closes.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Stops the service connection and the image loader so no callbacks reach this destroyed
		// screen.
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetData(ResultObject data, int statusCode,
			String statusMessage, ApiMethod methodType, Object info) {

		if (methodType == ApiMethod.API_FOLLOW_FRIEND) {
			// info is the row index that was sent with the follow request.
			Integer i = (Integer) info;
			UserDetailItem u = adapter.data.get(i);
			u.following = true;
			u.isSenting = false;
			UserDetailItem udi = mApp.database.getUserById(uid);
			// Raises the active user's stored friends count by one, based on the value just read
			// from the database.
			mApp.database.updateUserbyKeyValue("friends_count",
					udi.friends_count + 1, uid);
			mApp.database.insertFollowing(new UserDetailItem[] { u }, uid, true);
			// The item and database changes are made on the callback's thread, and only the
			// adapter refresh is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
