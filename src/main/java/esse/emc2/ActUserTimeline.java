/*
 * Shows one user's timeline in a pull-to-refresh list, fetching pages through
 * MimoServiceConnection and filling avatars and image attachments on demand. Each request carries
 * its load state as the callback info, and `state` holds the request in flight, so onGetData and
 * onDataError act only on the latest one. The list is kept in the application's subActData under
 * `key`, so ActUserTimelineDetail, started with the same key, reads the same items. A later
 * onResume refreshes the list and footer from whatever that shared list holds. `isFirst` makes the
 * first scroll callback after each load fetch images for the rows then visible.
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

public class ActUserTimeline extends Activity implements OnServiceListener,
		AsyncImageStackLoader.AsyncImageStackLoaderCallback {
	protected static final int REQUEST_CODE_DETAIL_UPDATE = 0;

	private TimeLineAdapter adapter;

	/**
	 * sIdx is the handle regActivity returns, passed back on finish; state is the STATE_ value of
	 * the request in flight, or STATE_DONE.
	 */
	private int sIdx, state;

	// 0: done; 1: loading refresh; 2: loading more; 3: loading first
	private static final int STATE_DONE = 0;
	private static final int STATE_LOAD_PULL = 1;
	private static final int STATE_LOAD_MORE = 2;
	private static final int STATE_LOAD_FIRST = 3;

	private Button btnBack;
	private ImageButton ibtnSearch, ibtnNewUpdate;

	private PullToRefreshListView lstv;
	private View vHeader;
	private TextView txtv01;
	private View vFooter;
	private View imgvEnd;
	private View pgbEnd;
	private View pgb;

	private MimoApplication mApp;
	private ImageDataManager idmTimeline;
	private ImageDataManager idmUser;
	private MimoServiceConnection service;
	private boolean isFirst = true;
	private AsyncImageStackLoader imageLoader;

	public boolean isVietNam;
	private int key;
	private int userId;

	private Animation anim;

	/**
	 * First and pull loads always ask for page 1 and overwrite `state`, so a pending response with
	 * another state is dropped when it arrives. Load-more only starts from STATE_DONE, so repeated
	 * scroll callbacks near the end send a single request.
	 */
	private void loadData(int page, int loadState) {
		if (loadState == STATE_LOAD_FIRST) {
			pgb.setVisibility(View.VISIBLE);
			state = loadState;
			service.getUserTimelines(String.valueOf(userId), 1, loadState);
		} else if (loadState == STATE_LOAD_PULL) {
			state = loadState;
			service.getUserTimelines(String.valueOf(userId), 1, loadState);
		} else if (loadState == STATE_LOAD_MORE) {
			if (state == STATE_DONE) {
				state = STATE_LOAD_MORE;
				service.getUserTimelines(String.valueOf(userId), page,
						loadState);
			}
		}
	}

	/**
	 * Callers pass data indices, and the loop skips any outside 0..size-1. Each item's isDown
	 * flags are set before the download starts, so a row that scrolls past again is not requested
	 * twice.
	 */
	private void loadImage(int firstVisibleItem, int visibleItemCount) {

		if (adapter.data != null) {
			for (int idx = firstVisibleItem; idx < firstVisibleItem
					+ visibleItemCount; idx++) {
				if (idx >= 0 && idx < adapter.data.size()) {
					UserTimeline item = adapter.data.get(idx);
					if (!item.user.isDown) {
						item.user.isDown = true;
						imageLoader
								.startDownLoadImage(String
										.valueOf(item.user.id),
										item.user.profile_image_url,
										idmUser.getImagePath(String
												.valueOf(item.user.id)), idx);
					}
					// An attachment is fetched only when there is no embedded content, the file
					// type is an image and the file is not already stored; isDown is set even when
					// none of these lead to a download.
					if (!item.isDown && item.content_embed == null) {

						item.isDown = true;
						String imgName = idmTimeline
								.getImageNamebyURL(item.FILE_ATTACHMENT);
						if (item.fileType == FileType.TYPE_IMAGE
								&& !idmTimeline.isImageExist(imgName)) {
							imageLoader.startDownLoadImage(imgName,
									item.FILE_ATTACHMENT,
									idmTimeline.getImagePath(imgName), idx);
						}
					}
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
				// The loader returns the data index passed in loadImage, and adding 1 assumes one
				// header row before the data; for example position 5 with first visible position 3
				// gives child 3. Rows no longer on screen fail the range check and are skipped.
				int idx = position
						- lstv.getFirstVisiblePosition() + 1;
				if (idx >= 0 && idx < lstv.getChildCount() && position < adapter.data.size()) {
					UserTimeline item = adapter.data.get(position);
					View v = lstv.getChildAt(idx);

					try {
						TimeLineHolder h = (TimeLineHolder) v.getTag();
						// An avatar was requested under the user id as its name, so a matching
						// name marks the avatar and any other name marks the attachment.
						if (imgName.equals(String.valueOf(item.user.id))) {
							h.imgvAvatar.setImageBitmap(idmUser
									.loadImage(imgName));
							h.imgvAvatar.startAnimation(anim);
						} else {
							h.imgv.setVisibility(View.VISIBLE);
							h.imgv.setImageBitmap(idmTimeline
									.loadImage(imgName));
							h.imgv.startAnimation(anim);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_user_update);

		final Locale locale = Locale.getDefault();
		isVietNam = locale.getISO3Language().equals("vie");

		idmTimeline = ((MimoApplication) getApplication()).idmTimeline;
		idmUser = ((MimoApplication) getApplication()).idmUser;

		imageLoader = new AsyncImageStackLoader(this);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(getIntent().getStringExtra("screenName"));
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		pgb = findViewById(R.id.pgb);

		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);

		service = new MimoServiceConnection(this, this);

		lstv = (PullToRefreshListView) findViewById(R.id.lstv);
		lstv.setCacheColorHint(0x00000000);
		lstv.setDivider(null);
		lstv.setDrawingCacheEnabled(true);
		lstv.setSelector(R.drawable.trans_box);

		anim = AnimationUtils.loadAnimation(this, R.anim.fade);

		mApp = (MimoApplication) getApplication();

		// Without a key a new list is made and stored under the application's current key; with a
		// key the stored list is reused, or replaced by a new one if none is stored.
		key = getIntent().getIntExtra("key", -1);
		userId = getIntent().getIntExtra("userId", -1);

		adapter = new TimeLineAdapter(this, idmTimeline, idmUser, anim,
				isVietNam);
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

		vHeader = LayoutInflater.from(this).inflate(
				R.layout.h_message_error, null);
		txtv01 = (TextView) vHeader.findViewById(R.id.txtv01);

		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline,
				null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);

		// An empty list shows the spinner footer because a first load follows; otherwise the
		// spinner shows only while more pages remain.
		if (adapter.data.size() == 0) {
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		} else {
			if (!adapter.data.isLoadMore()) {
				pgbEnd.setVisibility(View.GONE);
				imgvEnd.setVisibility(View.VISIBLE);
			} else {
				pgbEnd.setVisibility(View.VISIBLE);
				imgvEnd.setVisibility(View.GONE);
			}
		}
		// In the first-load path the footer and adapter are attached later, by onGetData or
		// onDataError.
		if (adapter.data == null || adapter.data.size() == 0) {
			loadData(1, STATE_LOAD_FIRST);
		} else {
			pgb.setVisibility(View.GONE);
			lstv.addFooterView(vFooter);
			lstv.setAdapter(adapter);
		}

		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActUserTimeline.this,
						ActNewUpdate.class);
				startActivity(it);
			}
		});
		ibtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActUserTimeline.this, ActSearch.class);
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
				// Fires once per load, on the first callback with rows at the top.
				if (isFirst && firstVisibleItem == 0
						&& visibleItemCount > 0) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
				// Asks for the next page once the last visible row index passes the adapter count;
				// loadData drops the request while another is pending.
				if (adapter.data.isLoadMore()
						&& view.getFirstVisiblePosition()
								+ view.getChildCount() > adapter.getCount()) {
					loadData(adapter.data.getPage() + 1, STATE_LOAD_MORE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				adapter.scrollState = scrollState;
				// Subtracting the header count turns list positions into data indices for
				// loadImage.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					loadImage(view.getFirstVisiblePosition() - lstv.getHeaderViewsCount(),
							view.getChildCount());
			}
		});

		lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,
					long id) {
				Intent it = new Intent(ActUserTimeline.this,
						ActUserTimelineDetail.class);
				// The raw list position is passed along with the key, so the detail screen indexes
				// into the same shared list.
				it.putExtra("pos", position);
				it.putExtra("userId", userId);
				it.putExtra("screenName",
						getIntent().getStringExtra("screenName"));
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

		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shared list may have changed while another screen held it, so the rows and footer
		// are redrawn from it.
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
		if (methodType == MimoServiceConnection.ApiMethod.API_USER_TIMELINES) {
			final int i = (Integer) info;
			// A response whose info differs from `state` belongs to a superseded request and is
			// ignored.
			if (state == i) {
				state = STATE_DONE;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (i == STATE_LOAD_PULL) {
							pgb.setVisibility(View.GONE);
							lstv.onRefreshComplete();
							// An error code of -1 gives no toast.
							if (errorCode != -1)
								Toast.makeText(ActUserTimeline.this, message,
										Toast.LENGTH_SHORT).show();
						} else if (i == STATE_LOAD_FIRST) {
							pgb.setVisibility(View.GONE);
							// A header count of 1 means vHeader is not yet added; the adapter is
							// set here because the first-load path had not set it.
							if (lstv.getHeaderViewsCount() == 1) {
								lstv.addHeaderView(vHeader);
								lstv.setAdapter(adapter);
							}
							txtv01.setText(message);
						} else if (errorCode != -1)
							Toast.makeText(ActUserTimeline.this, message,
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

		// The key is written back into the intent so the activity stays bound to the same stored
		// list.
		getIntent().putExtra("key", key);

		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onGetData(final ResultObject data, int errorCode, String message,
			MimoServiceConnection.ApiMethod methodType, Object info) {
		if (methodType == MimoServiceConnection.ApiMethod.API_USER_TIMELINES) {
			final int i = (Integer) info;
			if (state == i) {
				state = STATE_DONE;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// First and pull loads replace the list; load-more keeps it and advances
						// its page counter, which the next load-more reads.
						if (i == STATE_LOAD_FIRST) {
							adapter.data.clear();
							pgb.setVisibility(View.GONE);
						} else {
							if (i == STATE_LOAD_PULL) {
								pgb.setVisibility(View.GONE);
								lstv.onRefreshComplete();
								adapter.data.clear();
							} else
								adapter.data.nextPage();
						}
						UserTimeline[] r = ((UserTimelines) data).objData;
						// A page of fewer than 20 items ends paging: 20 items keep load-more on,
						// 12 show the end marker.
						if (r.length < 20) {
							pgbEnd.setVisibility(View.GONE);
							imgvEnd.setVisibility(View.VISIBLE);
							adapter.data.setIsLoadMore(false);
						} else {
							adapter.data.setIsLoadMore(true);
							pgbEnd.setVisibility(View.VISIBLE);
							imgvEnd.setVisibility(View.GONE);
						}
						adapter.data.addAll(Arrays.asList(r));
						// An empty result swaps the footer for the message header with the
						// no-updates text; otherwise the header is removed and the footer
						// restored.
						if (adapter.data.size() == 0) {
							if (lstv.getFooterViewsCount() > 0)
								lstv.removeFooterView(vFooter);
							if (lstv.getHeaderViewsCount() == 1)
								lstv.addHeaderView(vHeader);
							txtv01.setText(R.string.error_no_update);
						} else {
							if (lstv.getHeaderViewsCount() > 0)
								lstv.removeHeaderView(vHeader);
							if (lstv.getFooterViewsCount() == 0)
								lstv.addFooterView(vFooter);
						}
						// Load-more only redraws; other loads reset the adapter, which also
						// applies the header and footer changes made above.
						if (i == STATE_LOAD_MORE)
							adapter.notifyDataSetChanged();
						else
							lstv.setAdapter(adapter);
						isFirst = true;
					}
				});
			}
		}
	}
}
