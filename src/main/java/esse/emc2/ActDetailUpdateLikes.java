/*
 * Shows a list of users, either reusing a list stored in the application's subActData under the
 * intent's "key" or, when no key is given, storing a new list under a fresh key and asking the
 * service for people to suggest. The service answers through onGetData and onDataError: a list
 * result replaces the rows, and a follow result marks one row as followed and updates the local
 * database. Avatars load lazily for the rows on screen through AsyncImageStackLoader, and
 * onBitmapReceived maps the returned position back to a visible row.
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
import android.widget.TextView;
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
import java.util.Locale;

public class ActDetailUpdateLikes extends Activity implements OnServiceListener,AsyncImageStackLoader.AsyncImageStackLoaderCallback{
	private MimoApplication mApp;
	private PeopleLikesAdapter adapter;
	private MimoServiceConnection service;
	
	private ListView lstv;
	private TextView txtv;
	private ImageButton ibtnSearch;
	private ImageButton ibtnNewUpdate;
	private int uid;
	private Button btnBack;
	public boolean isVietNam;
	private View pgb;
	private View vFooter;
	private View vHeader;
	
	private boolean isFirst = true;
	private ImageDataManager idmUser;
	private AsyncImageStackLoader imageLoader;
	private Animation anim;
	private int key;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_detail_upate_replies);
		uid = CachePref.getActiveUserId(this);
		// ISO 639-2 "vie" is Vietnamese, so this is true only when the device language is
		// Vietnamese.
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		idmUser = ((MimoApplication)getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		// The "title" extra is a string resource id, not text; R.string.likes is used when it is
		// absent.
		String s = getString(getIntent().getIntExtra("title", R.string.likes));
		btnBack.setText(s);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		pgb = findViewById(R.id.pgb);
		// The spinner is shown only when a fresh request starts in onCreate and is hidden again by
		// either service callback.
		pgb.setVisibility(View.GONE);
		service = new MimoServiceConnection(this, this);
		
		lstv = (ListView) findViewById(R.id.lstv);
		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setSelector(R.drawable.trans_box);
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActDetailUpdateLikes.this, ActNewUpdate.class);
				startActivity(it);
			}
		});
		
		ibtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActDetailUpdateLikes.this, ActSearch.class);
				startActivity(it);
			}
		});
		
		// A clicked user is stored under a new key in subActData and only that key goes into the
		// intent, so the profile screen reads the object from the application. mApp is assigned
		// later in onCreate, which is fine because clicks only arrive after onCreate returns.
		adapter = new PeopleLikesAdapter(uid, this, idmUser, service, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				UserDetailItem like = adapter.data.get(arg2);
				int key = mApp.getCurrentKey();
				mApp.subActData.put(key, like);
				Intent it = new Intent(ActDetailUpdateLikes.this, ActProfileNonMaster.class);
				it.putExtra("key", key);
				startActivity(it);
			}
		});
		lstv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// With no scrolling there is no idle event, so the first onScroll that has rows
				// laid out starts the avatar load for the first screen once; onGetData sets
				// isFirst back to true for new data.
				if(isFirst && firstVisibleItem == 0 && visibleItemCount > 0) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Avatars are requested only once scrolling stops, which avoids starting downloads
				// for rows that fly past.
				if(scrollState == SCROLL_STATE_IDLE) {
					loadImage(view.getFirstVisiblePosition(), view.getChildCount());
				}
			}
		});
		
		// Row clicks are handled by the listener given to the adapter, not by the ListView.
		lstv.setOnItemClickListener(null);
		mApp = (MimoApplication) getApplication();
		
		// -1 means the screen was opened without stored data. The new key is written back into the
		// intent so regActivity at the end of onCreate sees it, and the adapter's own list object
		// is stored so later rows added in onGetData show under that key.
		key = getIntent().getIntExtra("key", -1);
		if(key == -1) {
			key = mApp.getCurrentKey();
			getIntent().putExtra("key", key);
			mApp.subActData.put(key, adapter.data);
			pgb.setVisibility(View.VISIBLE);
			service.getPeopleMayYouLike(mApp.oauth_token, mApp.oauth_token_secret, null);
		} else {
			adapter.data = (ArrayListObservable<UserDetailItem>) mApp.subActData.get(key);
		}
		// Follow flags come from the local database, not the server data.
		for (UserDetailItem udi : adapter.data.getAll()) {
			if(mApp.database.isFollowing(udi.id, uid)) {
				udi.following  = true;
			}
		}
		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);
		View pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		pgbEnd.setVisibility(View.GONE);
		// An empty list gets an error header that is only attached in onDataError; a non-empty
		// list is shown at once. The footer goes in before setAdapter because older ListView
		// versions reject header or footer views added after an adapter is set.
		if(adapter.data.size()==0) {
			vHeader = LayoutInflater.from(this).inflate(R.layout.h_message_error, null);
			txtv = (TextView) vHeader.findViewById(R.id.txtv01);
		} else {
			lstv.addFooterView(vFooter);
			lstv.setAdapter(adapter);
		}
		// The index returned here is handed back to onDestroyCurrentActivity in finish.
		sIdx = mApp.regActivity(this, getIntent());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	};
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	};
	
	/**
	 * Visible counts include footer or header rows, so indexes at or past the data size are
	 * skipped. isDown marks a row as requested so scrolling back does not fetch it twice, and the
	 * row index travels as the request's info.
	 */
	private void loadImage(int fistVisibleItem, int visibleItemCount) {
		if(adapter.data != null) {
			for (int i = fistVisibleItem; i < fistVisibleItem + visibleItemCount; i++) {
				if(i < adapter.data.size()) {
					UserDetailItem userItem = adapter.data.get(i);
					if(!userItem.isDown && userItem.profile_image_url != null) {
						userItem.isDown = true;
						imageLoader.startDownLoadImage(userItem.id + "" , userItem.profile_image_url, idmUser.getImagePath(userItem.id + ""),i);
					}
				}
			}
		}
	}
	
	private int sIdx;
	public void finish() {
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
	 * Loader callbacks are moved to the UI thread. Position 5 with row 3 first on screen gives
	 * child 2; rows off screen are ignored, and the name must match that row's user id so a reused
	 * view does not get another user's avatar.
	 */
	public void onBitmapReceived(final String imgName, String imageUrl, String imagePath, final Object info) {
		runOnUiThread(new Runnable() {
			public void run() {
				final Integer position = (Integer) info;
				int i = position.intValue() - lstv.getFirstVisiblePosition();
				if (i < 0 || i >= lstv.getChildCount())
					return;
				UserDetailItem userItem = adapter.data.get(position);
				View view = lstv.getChildAt(i);
				
				try {
					UserHolder holder = ((UserHolder)view.getTag());
					if (imgName.equals(userItem.id +"")) {
						holder.imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
						holder.imgvAvatar.startAnimation(anim);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onDataError(int errorCode, final String errorMessage, MimoServiceConnection.ApiMethod methodType, final Object info) {
		// An error code of -1 is dropped with no message.
		if(errorCode == -1)
			return;
		// A failed follow only clears the sending flag of the row whose index came back as info.
		if(methodType == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Integer i = (Integer) info;
					adapter.data.get(i).isSenting = false;
					adapter.notifyDataSetChanged();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ActDetailUpdateLikes.this, errorMessage, Toast.LENGTH_SHORT).show();
					// The error header is added only once and only while the list is empty, then
					// the adapter is set after it.
					if(lstv.getHeaderViewsCount() == 0 && adapter.data.size() == 0) { 
						lstv.addHeaderView(vHeader);
						txtv.setText(errorMessage);
						lstv.setAdapter(adapter);
					}
					pgb.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onGetData(final ResultObject data, int responseCode, String message, MimoServiceConnection.ApiMethod methodType, final Object info) {
		// Database updates run on the callback thread: the active user's friends_count goes up by
		// one and the followed user is recorded, before the row is redrawn on the UI thread.
		if(methodType == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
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
		} else {
			if(((UserDetailItems)data).objData != null && ((UserDetailItems)data).objData.length > 0)
				for (UserDetailItem userDetailItem : ((UserDetailItems)data).objData) {
					if(mApp.database.isFollowing(userDetailItem.id, uid)) {
						userDetailItem.following = true;
					}
				}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isFirst = true;
					pgb.setVisibility(View.GONE);
					adapter.data.clear();
					// If objData is null, Arrays.asList throws; the exception is swallowed and the
					// list stays empty.
					try {
						adapter.data.addAll(Arrays.asList(((UserDetailItems)data).objData));
					} catch (Exception e) {
					}
					
					lstv.addFooterView(vFooter);
					lstv.setAdapter(adapter);
				}
			});
		}
	}
	
}
