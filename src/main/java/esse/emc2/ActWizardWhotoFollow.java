/*
 * Shows a pull-to-refresh list of users fetched with getPeopleMayYouLike, then hands the same
 * identity and tokens on to the avatar step. onCreate gathers the credentials, wires the list and
 * sends the first request through the service connection. Results come back through onGetData or
 * onDataError, which update the shared adapter list and views on the UI thread. Avatars load
 * lazily: loadImage starts downloads for visible rows, and onBitmapReceived finds the matching row
 * view by position and fades in the bitmap.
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
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.controls.PullToRefreshListView;
import esse.emc2.mimo.data.PeopleLikesAdapter;
import esse.emc2.mimo.data.UserHolder;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.ImageDataManager;

import java.util.Arrays;
import java.util.Locale;

public class ActWizardWhotoFollow extends Activity implements OnServiceListener,
		AsyncImageStackLoader.AsyncImageStackLoaderCallback {

	private PullToRefreshListView lstv;
	private PeopleLikesAdapter adapter;
	private MimoServiceConnection service;

	private View pgb;
	private View vHeader;
	private View vFooter;
	private TextView txtv;

	private String oauth_token;
	private String oauth_token_secret;
	private String screenName;
	private int id;

	private Button btnNext;
	public boolean isVietNam;
	private int key;
	/**
	 * True until the first onScroll showing row 0 starts avatar downloads; onGetData resets it so
	 * a freshly loaded list gets its first images too.
	 */
	private boolean isFirst = true;
	private Animation anim;
	private ImageDataManager idmUser;
	private AsyncImageStackLoader imageLoader;
	/**
	 * False in the registration flow, where credentials come from CachePref; true when they arrive
	 * as intent extras. Passed on to the next step.
	 */
	private boolean isAdd = false;
	private MimoApplication mApp;

	/**
	 * Starts downloads for adapter positions firstPosition to firstPosition+count-1, skipping
	 * indices outside the data list, so a negative start or a count past the end is harmless. Each
	 * request carries its position as info, which onBitmapReceived uses to find the row.
	 */
	private void loadImage(int firstPosition, int count) {
		if (this.adapter.data == null) {
			return;
		}
		UserDetailItem user;
		for (int i = firstPosition; i < firstPosition + count; i++) {
			if (i >= 0 && i < this.adapter.data.size()) {
				user = this.adapter.data.get(i);
				// isDown is set before the request so rows already queued are not requested again
				// on later scrolls; rows without a URL are skipped.
				if (!user.isDown && user.profile_image_url != null) {
					user.isDown = true;
					this.imageLoader.startDownLoadImage(user.id + "",
							user.profile_image_url,
							this.idmUser.getImagePath(user.id + ""), i);
				}
			}
		}
	}

	/**
	 * Touches views, so the work is posted to the UI thread. A row gets the bitmap only while it
	 * is still on screen and its item id still matches imgName, since the list may have been
	 * reloaded meanwhile.
	 */
	public void onBitmapReceived(final String imgName, String url,
			String imagePath, Object info) {

		runOnUiThread(new Runnable() {
			public void run() {
				Integer position = (Integer) info;
				// list child index, shifted by the pull-to-refresh header
				int i = position - lstv.getFirstVisiblePosition() + 1;
				// For example, position 4 with first visible list position 5 gives child 0: the
				// header takes list slot 0, so item 4 sits at list slot 5.
				if (i >= 0 && i < lstv.getChildCount() && position < adapter.data.size()) {
					UserDetailItem m = adapter.data
							.get(position);
					View v = lstv.getChildAt(i);

					try {
						UserHolder h = (UserHolder) v.getTag();

						if (imgName.equals(m.id + "")) {

							h.imgvAvatar.setImageBitmap(idmUser
									.loadImage(imgName));
							h.imgvAvatar.startAnimation(anim);

						}
					} catch (Exception eee) {
						eee.printStackTrace();
					}
				}
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_wirardwhotofollow);

		// isAdd selects where credentials come from; without it the stored registration progress
		// is first advanced to the people-to-follow step.
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		if (!isAdd) {
			CachePref.changeRegistrationProgress(this, CachePref.REGISTRATION_PROGRESS_3_PEOPLE_TO_FOLLOW);
			id = CachePref.getActiveUserId(this);
			screenName = CachePref.getActiveUserScreenName(this);
			oauth_token = CachePref.getOauthToken(this);
			oauth_token_secret = CachePref.getOauthTokenScecret(this);
		} else {
			id = getIntent().getIntExtra("id", -1);
			screenName = getIntent().getStringExtra("screenName");
			oauth_token = getIntent().getStringExtra("oauth_token");
			oauth_token_secret = getIntent().getStringExtra("oauth_token_secret");
		}

		isVietNam = Locale.getDefault().getISO3Language().equals("vie");

		this.idmUser = ((MimoApplication) this.getApplication()).idmUser;
		this.imageLoader = new AsyncImageStackLoader(this);

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Forwards the same identity, tokens and isAdd, then finishes this screen so Back
				// does not return to it.
				Intent it = new Intent(ActWizardWhotoFollow.this,
						ActWizardAddAvatar.class)
						.putExtra("isAdd", isAdd)
						.putExtra("id", id)
						.putExtra("screenName", screenName)
						.putExtra("oauth_token", oauth_token)
						.putExtra("oauth_token_secret", oauth_token_secret);

				startActivity(it);
				finish();
			}
		});

		pgb = findViewById(R.id.pgb);
		pgb.setVisibility(View.GONE);

		this.service = new MimoServiceConnection(this, this);

		this.lstv = (PullToRefreshListView) findViewById(R.id.lstv);

		this.lstv.setCacheColorHint(0);
		this.lstv.setDivider(null);
		this.lstv.setSelector(R.drawable.trans_box);

		anim = AnimationUtils.loadAnimation(this, R.anim.fade);

		adapter = new PeopleLikesAdapter(-1, this, idmUser, service, null);

		adapter.oauth_token = oauth_token;
		adapter.oauth_token_secret = oauth_token_secret;

		this.lstv
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						service.getPeopleMayYouLike(oauth_token,
								oauth_token_secret, null);
					}
				});

		this.lstv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Subtracting header rows turns list positions into adapter positions, e.g.
					// first visible 5 with one header starts loading at item 4.
					loadImage(view.getFirstVisiblePosition() - lstv.getHeaderViewsCount(),
							view.getChildCount());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// No idle scroll event follows the first layout, so the first callback showing row
				// 0 loads the visible avatars once.
				if (isFirst && firstVisibleItem == 0 && visibleItemCount > 0) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
			}
		});
		this.lstv.setOnItemClickListener(null);

		mApp = (MimoApplication) this.getApplication();
		// Puts the adapter's list into the application's subActData under a fresh key and records
		// the key in the intent, so code holding the key reaches this same list object.
		key = mApp.getCurrentKey();
		this.getIntent().putExtra("key", key);
		mApp.subActData.put(key, this.adapter.data);

		// The progress bar stays up until onGetData or onDataError hides it.
		pgb.setVisibility(View.VISIBLE);
		this.service.getPeopleMayYouLike(oauth_token, oauth_token_secret, null);

		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);
		View pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		pgbEnd.setVisibility(View.GONE);

		// With an empty list the adapter is not attached yet; the error header is only prepared
		// here and gets its text in onDataError. Otherwise the footer and adapter are attached
		// right away.
		if (adapter.data.size() == 0) {
			vHeader = LayoutInflater.from(this).inflate(
					R.layout.h_message_error, null);
			txtv = (TextView) vHeader.findViewById(R.id.txtv01);
		} else {
			lstv.addFooterView(vFooter);
			lstv.setAdapter(adapter);
		}

	}

	@Override
	protected void onDestroy() {
		// Releases the service connection and image loader before the activity goes away.
		this.service.destroy();
		this.imageLoader.destroy();
		super.onDestroy();
	}

	@Override
	public void onDataError(int errorCode, final String message,
			MimoServiceConnection.ApiMethod methodType, final Object info) {
		// An errorCode of -1 is ignored entirely.
		if (errorCode != -1) {
			// For a follow request info is the row's index; clearing isSenting returns that row to
			// its normal state.
			if (methodType == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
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
						Toast.makeText(ActWizardWhotoFollow.this, message,
								Toast.LENGTH_SHORT).show();
						lstv.onRefreshComplete();
						// A header count of 1 means only the pull-to-refresh header is present, so
						// the error header is added at most once and only when there is nothing to
						// show; the adapter is set after the header so both appear.
						if (lstv.getHeaderViewsCount() == 1
								&& adapter.data.size() == 0) {
							lstv.addHeaderView(vHeader);
							txtv.setText(message);
							lstv.setAdapter(adapter);
						}
						pgb.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	@Override
	public void onGetData(ResultObject data, int responseCode, String message,
			MimoServiceConnection.ApiMethod methodType, final Object info) {
		if (methodType == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
			// The follow result marks the row at index info as followed; only the list refresh
			// runs on the UI thread.
			Integer i = (Integer) info;
			UserDetailItem u = adapter.data.get(i);
			u.following = true;
			u.isSenting = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any other result is a fresh list: isFirst is reset so the new rows get
					// avatars, and the old items are replaced.
					isFirst = true;
					lstv.onRefreshComplete();
					pgb.setVisibility(View.GONE);

					adapter.data.clear();
					try {
						// If data is not a UserDetailItems or its array is null, the exception is
						// swallowed and the list stays empty.
						adapter.data.addAll(Arrays.asList(((UserDetailItems) data).objData));
					} catch (Exception e) {
					}
					// The footer is added only once, and an error header left from an earlier
					// failure is removed once a result arrives.
					if (lstv.getFooterViewsCount() == 0) {
						lstv.addFooterView(vFooter);
					}

					if (lstv.getHeaderViewsCount() > 1) {
						lstv.removeHeaderView(vHeader);
					}

					lstv.setAdapter(adapter);

				}
			});
		}
	}
}
