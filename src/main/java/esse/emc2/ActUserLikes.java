/*
 * Shows a paged list of timeline entries that one user liked. Pages are requested through a
 * service connection, and the results come back through onGetData or onDataError, which apply them
 * on the UI thread. The list lives in the application's subActData map under an integer key, so it
 * outlasts this activity and the detail screen opens the same list. The state field records which
 * request is pending; a callback whose tag does not match it is dropped. Avatars and image
 * attachments are downloaded for visible rows only and are written straight into the matching row
 * views when they arrive.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.controls.PullToRefreshListView;
import esse.emc2.mimo.data.TimeLineAdapter;
import esse.emc2.mimo.data.TimeLineHolder;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.mimo.data.dataitem.UserTimelines;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;

import java.util.Arrays;
import java.util.Locale;

public class ActUserLikes extends Activity implements OnServiceListener,
		AsyncImageStackLoader.AsyncImageStackLoaderCallback {
	private MimoServiceConnection service;
	private PullToRefreshListView lstv;
	private TimeLineAdapter adapter;
	private View vFooter;
	private View imgvEnd;
	private View pgbEnd;
	private View pgb;

	public boolean isVietNam;

	private AsyncImageStackLoader imageLoader;
	private ImageDataManager idmTimeline;
	private ImageDataManager idmUser;
	private ImageButton ibtnSearch;
	private ImageButton ibtnNewUpdate;
	private Button btnBack;
	private MimoApplication mApp;
	/**
	 * True after each load; the first onScroll showing the top of the list then starts image
	 * loading once and clears the flag.
	 */
	private boolean isFirst = true;
	private int sIdx;
	protected static final int REQUEST_CODE_DETAIL_UPDATE = 0;

	private View vHeader;
	private TextView txtv01;

	private String screenName;

	/**
	 * Key into mApp.subActData for this list; -1 from the intent means no list was passed in.
	 */
	private int key;
	private int userId;

	private Animation anim;
	/**
	 * Load type of the pending request, or STATE_DONE. The same constants are sent as the request
	 * tag and compared when the callback returns.
	 */
	private int state;
	private static final int STATE_DONE = 0;
	private static final int STATE_LOAD_PULL = 1;
	private static final int STATE_LOAD_MORE = 2;
	private static final int STATE_LOAD_FIRST = 3;

	/**
	 * First and pull loads always ask for page 1 and overwrite state even while another request is
	 * pending, so the older reply no longer matches and is ignored. Load-more is only sent when
	 * nothing is pending, which keeps repeated scroll events from requesting the same page twice.
	 */
	private void loadData(int page, int loadType) {
		if (loadType == STATE_LOAD_FIRST) {
			pgb.setVisibility(View.VISIBLE);
			state = loadType;
			service.getUserLikes(userId, 1, loadType);
		} else if (loadType == STATE_LOAD_PULL) {
			state = loadType;
			service.getUserLikes(userId, 1, loadType);
		} else if (loadType == STATE_LOAD_MORE && state == STATE_DONE) {
			state = STATE_LOAD_MORE;
			service.getUserLikes(userId, page, loadType);
		}
	}

	/**
	 * Positions are data indices; out-of-range ones such as -1 are skipped. The isDown flags mark
	 * an item as handled, so later scrolls do not request it again.
	 */
	private void loadImage(int firstPosition, int count) {
		if (adapter.data == null)
			return;
		for (int i = firstPosition; i < (firstPosition + count); i++) {
			if (i >= 0 && i < adapter.data.size()) {
				UserTimeline obj = adapter.data.get(i);
				if (!obj.user.isDown) {
					obj.user.isDown = true;
					imageLoader.startDownLoadImage(obj.user.id + "",
							obj.user.profile_image_url,
							idmUser.getImagePath(obj.user.id + ""), i);
				}
				// Attachments are only considered when there is no embedded content. The flag is
				// set even when nothing is downloaded, because the file is not an image or is
				// already on disk.
				if (!obj.isDown && obj.content_embed == null) {
					obj.isDown = true;
					String imageName = idmTimeline
							.getImageNamebyURL(obj.FILE_ATTACHMENT);
					if (obj.fileType == FileType.TYPE_IMAGE
							&& !idmTimeline.isImageExist(imageName))
						imageLoader.startDownLoadImage(imageName,
								obj.FILE_ATTACHMENT,
								idmTimeline.getImagePath(imageName),
								new Integer(i));
				}
			}
		}
	}

	/**
	 * Called by the loader, off the UI thread. info carries the data position that loadImage
	 * passed in.
	 */
	@Override
	public void onBitmapReceived(final String imgName, String imgUrl,
			String imgPath, final Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Integer position = (Integer) info;
				// Child index is offset by one for the pull-to-refresh header
				int p = position - lstv.getFirstVisiblePosition() + 1;
				View view;
				// Rows that have scrolled off screen, or positions beyond the current data, are
				// skipped. Example: position 5 with first visible 3 gives child 3.
				if (p >= 0 && p < lstv.getChildCount() && position < adapter.data.size()) {
					final UserTimeline obj = adapter.data.get(position);
					view = lstv.getChildAt(p);
					TimeLineHolder holder;
					try {
						holder = (TimeLineHolder) view.getTag();
						// Avatars are requested under the user id string, so a matching name means
						// an avatar; any other name is an attachment.
						if (imgName.equals(obj.user.id + "")) {
							holder.imgvAvatar.setImageBitmap(idmUser
									.loadImage(imgName));

							holder.imgvAvatar.startAnimation(anim);
						} else {
							holder.imgv.setVisibility(View.VISIBLE);

							holder.imgv.setImageBitmap(idmTimeline
									.loadImage(imgName));
							holder.imgv.startAnimation(anim);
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
		setContentView(R.layout.s_user_update);
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		idmTimeline = ((MimoApplication) getApplication()).idmTimeline;
		idmUser = ((MimoApplication) getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(ActUserLikes.this);
		btnBack = (Button) findViewById(R.id.btnBack);

		screenName = getIntent().getStringExtra("screenName");
		// String.valueOf turns a missing extra into "null" rather than throwing.
		btnBack.setText(new StringBuilder(String.valueOf(screenName)).append(" ")
				.append(getString(R.string.title_user_likes)).toString());
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pgb = findViewById(R.id.pgb);
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActUserLikes.this, ActNewUpdate.class);
				startActivity(it);
			}
		});
		service = new MimoServiceConnection(this, this);
		lstv = (PullToRefreshListView) findViewById(R.id.lstv);

		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setDrawingCacheEnabled(true);
		lstv.setSelector(R.drawable.trans_box);
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		mApp = (MimoApplication) getApplication();
		key = getIntent().getIntExtra("key", -1);
		userId = getIntent().getIntExtra("userId", -1);
		adapter = new TimeLineAdapter(ActUserLikes.this, idmTimeline, idmUser,
				anim, isVietNam);
		// With no key, a new one is taken from the application and an empty list is stored under
		// it. Otherwise the stored list is reused, and a fresh one replaces it if the entry is
		// gone.
		if (key == -1) {
			key = mApp.getCurrentKey();
			adapter.data = new ArrayListObservable<UserTimeline>();

			mApp.subActData.put(key, adapter.data);
		} else {
			adapter.data = (ArrayListObservable<UserTimeline>) mApp.subActData
					.get(key);
			if (adapter.data == null) {
				adapter.data = new ArrayListObservable<UserTimeline>();
				mApp.subActData.put(key, adapter.data);
			}
		}

		vHeader = LayoutInflater.from(this).inflate(R.layout.h_message_error,
				null);
		txtv01 = (TextView) vHeader.findViewById(R.id.txtv01);

		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		// The footer shows a spinner while more pages remain and the end image once the list is
		// complete.
		if (!adapter.data.isLoadMore()) {
			pgbEnd.setVisibility(View.GONE);
			imgvEnd.setVisibility(View.VISIBLE);
		} else {
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		}

		// An empty list triggers a page-1 fetch, and the adapter is attached in onGetData. Cached
		// data is shown at once with no request.
		if (adapter.data.size() == 0) {
			loadData(1, STATE_LOAD_FIRST);
		} else {

			pgb.setVisibility(View.GONE);
			lstv.addFooterView(vFooter);
			lstv.setAdapter(adapter);
		}

		ibtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActUserLikes.this, ActSearch.class);
				startActivity(it);
			}
		});

		lstv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(1, STATE_LOAD_PULL);
			}
		});

		lstv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (isFirst && firstVisibleItem == 0 && visibleItemCount > 0) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
				// Check load more.
				if (adapter.data.isLoadMore()
						&& ((view.getFirstVisiblePosition()
								+ view.getChildCount() > adapter.getCount()))) {
					loadData(adapter.data.getPage() + 1, STATE_LOAD_MORE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Stored on the adapter for its own use.
				adapter.scrollState = scrollState;
				// Subtracting the header count turns list positions into data indices.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					loadImage(view.getFirstVisiblePosition() - lstv.getHeaderViewsCount(),
							view.getChildCount());
			}

		});

		lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The detail screen gets the raw list position and the same key, so it reads the
				// same list from subActData.
				Intent it = new Intent(ActUserLikes.this,
						ActUserLikesDetail.class);
				it.putExtra("pos", position);
				it.putExtra("userId", userId);
				it.putExtra("screenName", getIntent()
						.getStringExtra("screenName"));
				it.putExtra("key", key);
				startActivity(it);
			}
		});

		sIdx = mApp.regActivity(this, getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			result = true;
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws from the shared list and brings the footer back in line with its load-more flag.
		adapter.notifyDataSetChanged();
		if (adapter.data.isLoadMore()) {
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		} else {
			pgbEnd.setVisibility(View.GONE);
			imgvEnd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDataError(final int errorCode, final String message,
			MimoServiceConnection.ApiMethod methodType, Object info) {
		// Only errors for this API with a code other than -1 are handled.
		if (errorCode != -1
				&& methodType == MimoServiceConnection.ApiMethod.API_USER_LIKES) {
			final int i = (Integer) info;
			// A reply for a request that has since been replaced is ignored.
			if (state == i) {
				state = STATE_DONE;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (i == STATE_LOAD_PULL) {
							pgb.setVisibility(View.GONE);
							lstv.onRefreshComplete();
							if (errorCode != -1)
								Toast.makeText(ActUserLikes.this, message,
										Toast.LENGTH_SHORT).show();
						} else if (i == STATE_LOAD_FIRST) {
							pgb.setVisibility(View.GONE);
							// A count of 1 means only the pull-to-refresh header is present, so
							// the error header is added once. The adapter is then set again after
							// the header is added.
							if (lstv.getHeaderViewsCount() == 1) {
								lstv.addHeaderView(vHeader);
								lstv.setAdapter(adapter);
							}
							txtv01.setText(message);
						} else if (errorCode != -1)
							Toast.makeText(ActUserLikes.this, message,
									Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	public void finish() {
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Writes the list key back into the intent.
		getIntent().putExtra("key", key);
		// Releases the service connection and the image loader.
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetData(ResultObject data, int errorCode, String message,
			MimoServiceConnection.ApiMethod methodType, Object info) {
		if (methodType == MimoServiceConnection.ApiMethod.API_USER_LIKES) {
			final int i = (Integer) info;
			// The same stale-reply rule as in onDataError.
			if (state == i) {
				state = STATE_DONE;
				final UserTimelines timeLines = (UserTimelines) data;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// First and pull loads replace the contents; load-more advances the page
						// counter before appending.
						if (i == STATE_LOAD_FIRST) {
							adapter.data.clear();
							pgb.setVisibility(View.GONE);
						} else if (i == STATE_LOAD_PULL) {
							pgb.setVisibility(View.GONE);
							lstv.onRefreshComplete();
							adapter.data.clear();
						} else {
							adapter.data.nextPage();
						}

						UserTimeline[] obj = timeLines.objData;

						// A page with fewer than 20 items is treated as the last one. Exactly 20
						// keeps paging, so an empty next page ends it.
						if (obj.length < 20) {
							pgbEnd.setVisibility(View.GONE);
							imgvEnd.setVisibility(View.VISIBLE);
							adapter.data.setIsLoadMore(false);
						} else {

							adapter.data.setIsLoadMore(true);
							pgbEnd.setVisibility(View.VISIBLE);
							imgvEnd.setVisibility(View.GONE);
						}
						adapter.data.addAll(Arrays.asList(obj));
						// An empty result removes the footer and shows the header with a message
						// naming the user.
						if (adapter.data.size() == 0) {
							if (lstv.getFooterViewsCount() > 0)
								lstv.removeFooterView(vFooter);
							if (lstv.getHeaderViewsCount() == 1) {
								lstv.addHeaderView(vHeader);
							}
							txtv01.setText(String.format(
									getString(R.string.error_no_like),
									screenName));
						} else {
							if (lstv.getHeaderViewsCount() > 0)
								lstv.removeHeaderView(vHeader);
							if (lstv.getFooterViewsCount() == 0)
								lstv.addFooterView(vFooter);

						}
						// Load-more only notifies the adapter, which keeps the scroll position;
						// the other loads reattach the adapter, which resets the list.
						if (i == STATE_LOAD_MORE)
							adapter.notifyDataSetChanged();
						else
							lstv.setAdapter(adapter);
						// Lets the next onScroll at the top start image loading for the new rows.
						isFirst = true;

					}
				});

			}
		}
	}
}
