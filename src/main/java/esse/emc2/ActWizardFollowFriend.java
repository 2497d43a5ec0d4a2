/*
 * Shows the users matched by the address-book import so the user can follow them, then moves on to
 * ActWizardWhotoFollow. The user list is taken from MimoApplication.subActData using the "key"
 * extra set by the previous step. Follow state is marked from the local database, and avatars are
 * loaded lazily for the visible rows only. Follow requests are sent from PeopleLikesAdapter
 * through the shared MimoServiceConnection. Their replies come back to this activity's callbacks,
 * which update the row with the position passed as info, the local database, and the list display.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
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
import esse.emc2.util.ImageDataManager;

import java.util.Locale;

public class ActWizardFollowFriend extends Activity implements
		OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback {
	private Animation anim;
	private Button btnNext;
	public boolean isVietNam;
	private MimoApplication mApp;
	private MimoServiceConnection service;

	private ListView lstv;
	private PeopleLikesAdapter adapter;
	private View vFooter;
	private View imgvEnd;
	private View pgbEnd;
	private int key;
	/**
	 * Registration index returned by mApp.regActivity; finish passes it back so the application
	 * can drop this activity.
	 */
	private int sIdx;

	private AsyncImageStackLoader imageLoader;
	private ImageDataManager idmUser;
	private int uid;
	private String screenName;
	private String oauth_token;
	private String oauth_token_secret;
	/**
	 * Ensures the automatic first image load from onScroll happens only once.
	 */
	private boolean isFirst=true;
	private boolean isAdd=false;
	/**
	 * Walks the visible window. For example, a first position of 5 and a count of 4 cover items 5
	 * to 8, skipping any index at or past the data size. Each item's isDown flag ensures one
	 * download per avatar, and the list position is passed as info so onBitmapReceived can find
	 * the row.
	 */
	private void loadImage(int firstVisiblePosition, int childCount) {
		if (adapter.data == null) {
			return;
		}
		for (int i = firstVisiblePosition; i < firstVisiblePosition
				+ childCount; i++) {
			if (i < adapter.data.size()) {
				UserDetailItem userItem = adapter.data.get(i);
				if (!userItem.isDown && userItem.profile_image_url != null) {
					userItem.isDown = true;
					imageLoader.startDownLoadImage(userItem.id + "",
							userItem.profile_image_url, idmUser.getImagePath(userItem.id+""), i);
				}
			}
		}
	}

	@Override
	public void onBitmapReceived(final String imgName, String imgUrl,
			String imgPath, final Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Integer position = (Integer) info;
				// Converts the adapter position into a child index. A row scrolled off screen
				// gives an index outside 0 to childCount-1 and is skipped.
				int i = position - lstv.getFirstVisiblePosition();
				if (i >= 0 && i < lstv.getChildCount()) {
					UserDetailItem userItem = adapter.data.get(position);
					View childView = lstv.getChildAt(i);
					try {
						UserHolder holder = (UserHolder) childView.getTag();
						// Row views are recycled, so the bitmap is applied only if the name still
						// matches the item at this position.
						if (imgName.equals(userItem.id + "")) {
							holder.imgvAvatar.setImageBitmap(idmUser
									.loadImage(imgName));
							holder.imgvAvatar.startAnimation(anim);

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
		setContentView(R.layout.s_wirardfollowfriend);
		isAdd=getIntent().getBooleanExtra("isAdd", false);
		if(!isAdd)
		{
			CachePref.changeRegistrationProgress(this, CachePref.REGISTRATION_PROGRESS_2_FOLLOW_FRIENDS);
			uid=CachePref.getActiveUserId(this);
			screenName=CachePref.getActiveUserScreenName(this);
			oauth_token=CachePref.getOauthToken(this);
			oauth_token_secret=CachePref.getOauthTokenScecret(this);
		}
		else
		{
			uid=getIntent().getIntExtra("id", -1);
			screenName=getIntent().getStringExtra("screenName"); 
			oauth_token=getIntent().getStringExtra("oauth_token"); 
			oauth_token_secret=getIntent().getStringExtra("oauth_token_secret"); 
		}
		String loc=Locale.getDefault().getISO3Language();
		// Compares against the three-letter ISO 639 code for Vietnamese returned by
		// getISO3Language.
		isVietNam=loc.equals("vie");

		idmUser = ((MimoApplication) getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);
		btnNext=(Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActWizardFollowFriend.this,
						ActWizardWhotoFollow.class).putExtra("isAdd", isAdd).putExtra("id", uid).putExtra("screenName", screenName).
						putExtra("oauth_token", oauth_token).putExtra("oauth_token_secret", oauth_token_secret);
				startActivity(it);
				finish();
				
			}
		});
		service = new MimoServiceConnection(this,this);
		lstv = (ListView) findViewById(R.id.lstvContent);
		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setSelector(R.drawable.trans_box);
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);

		adapter = new PeopleLikesAdapter(uid,this, idmUser, service, null);
		adapter.oauth_token=oauth_token;
		adapter.oauth_token_secret=oauth_token_secret;
		lstv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Images load only when scrolling stops, so fast flings do not queue downloads for
				// rows that pass by.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadImage(view.getFirstVisiblePosition(),
							view.getChildCount());

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (isFirst) {
					// The idle callback does not fire until the user scrolls, so the first layout
					// with visible rows triggers the initial load.
					if (firstVisibleItem==0&&visibleItemCount>0) {
						isFirst=false;
						loadImage(firstVisibleItem, visibleItemCount);
					}

				}
			}
		});
		lstv.setOnItemClickListener(null);
		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		mApp = (MimoApplication) getApplication();
		ArrayListObservable<UserDetailItem> arr=null;
		key = getIntent().getIntExtra("key", -1);
		try {
			arr=(ArrayListObservable<UserDetailItem>) mApp.subActData
					.get(key);
			// Reading element 0 throws on a missing key (null), an empty list, or a wrong type;
			// the catch turns every such case into null.
			UserDetailItem test=arr.get(0);
		} catch (Exception e) {
			arr=null;
		}
			// With no data, an empty list is registered under a new key, and the intent is updated
			// so the state can be found again. The adapter is not attached in this branch.
			if (arr == null||arr.size()==0) {
				adapter.data = new ArrayListObservable<UserDetailItem>();
				
				key = mApp.getCurrentKey();
				getIntent().putExtra("key", key);
				getIntent().putExtra("page", 1);
				mApp.subActData.put(key, adapter.data);
			} else {
				adapter.data =arr;
				// Marks users the local database already records as followed by uid, so their rows
				// show the following state.
				for (UserDetailItem udi:adapter.data.getAll()) {
					if (mApp.database.isFollowing(udi.id, uid)) {
						udi.following = true;
					}
				}
				// The footer is added before setAdapter, the order ListView requires for header
				// and footer views.
				lstv.addFooterView(vFooter);
				lstv.setAdapter(adapter);
			}
		
		// The footer shows the end marker rather than a spinner, because the whole list was
		// delivered at once.
		pgbEnd.setVisibility(View.GONE);
		imgvEnd.setVisibility(View.VISIBLE);
		sIdx = mApp.regActivity(this, getIntent());
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows so follow state changed while the activity was paused is shown.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDataError(final int errorCode, final String message,
			ApiMethod methodType, final Object info) {
		// An error code of -1 is ignored without touching any row.
		if (errorCode == -1) {
			return;
		}
		if (methodType == ApiMethod.API_FOLLOW_FRIEND) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Integer i = (Integer) info;
					// info is the row position given with the follow request; clearing isSenting
					// lets that row accept another attempt.
					adapter.data.get(i).isSenting=false;
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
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

	@Override
	public void onGetData(ResultObject data, int responseCode, String message,
			ApiMethod methodType, Object info) {
		if (methodType == ApiMethod.API_FOLLOW_FRIEND) {
			Integer i = (Integer) info;
			final UserDetailItem u = adapter.data.get(i);
			u.following = true;
			u.isSenting=false;
			UserDetailItem udi = mApp.database.getUserById(uid);
			// Reads the user's current friends_count and writes it back plus one, so the local
			// count matches the new follow.
			mApp.database.updateUserbyKeyValue(
					"friends_count",
					udi.friends_count + 1, uid);
			mApp.database.insertFollowing(new UserDetailItem[] { u },
					uid, true);
			
			// The data and database were updated on the callback's thread; only the redraw is
			// posted to the UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();					
				}
			});		
		} 
	}
}
