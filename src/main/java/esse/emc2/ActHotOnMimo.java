/*
 * Shows a paged list of hot timeline updates fetched from MimoServiceConnection in pages of 20,
 * with pull-to-refresh, load-more on scroll, and lazy downloads of avatar and attachment images.
 * The list lives in the application's subActData map under key, so the detail screen works on the
 * same data, and this activity observes it to keep the footer and list in step. Each request
 * carries its state as info, and the service callbacks ignore any response whose state no longer
 * matches the field. The callbacks then post their UI work to the main thread.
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
import java.util.Observable;
import java.util.Observer;

public class ActHotOnMimo extends Activity implements OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback, Observer {
	/**
	 * Request states are passed to the service as info and echoed back in the callbacks.
	 * STATE_DONE means no request is pending, and it is the only state from which a load-more may
	 * start.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_LOAD_PULL = 1;
	private static final int STATE_LOAD_MORE = 2;
	private static final int STATE_LOAD_FIRST = 3;

	protected static final int REQUEST_CODE_DETAIL_UPDATE = 0;

	private PullToRefreshListView lstv;
	public boolean isVietNam;
	private MimoServiceConnection service;
	private MimoApplication mApp;
	private AsyncImageStackLoader imageLoader;
	private ImageDataManager idmTimeline, idmUser;
	private ImageButton ibtnSearch, ibtnNewUpdate;
	private Button btnBack;
	private TimeLineAdapter adapter;
	private TextView txtv01;
	private Animation anim;
	private View vFooter;
	private View imgvEnd;
	private View pgbEnd;

	private View vHeader;

	private View pgb;
	/**
	 * Gates a one-time image load for the first screen of rows after each new data set; onGetData
	 * sets it back to true.
	 */
	private boolean isFirst = true;

	private int state;

	/**
	 * Key of the shared list in mApp.subActData, also handed to the detail activity.
	 */
	private int key;
	/**
	 * Registration index returned by regActivity and handed back to the application in finish.
	 */
	private int sIdx;

	/**
	 * First and pull loads always fetch page 1 and overwrite state, so a late reply to an earlier
	 * request is dropped. Load-more runs only when nothing is pending, so repeated scroll events
	 * don't send duplicate page requests. The page argument is used only for load-more.
	 */
	private void loadData(int page, int st) {
		if (st == STATE_LOAD_FIRST) {
			this.pgb.setVisibility(View.VISIBLE);
			state = st;
			service.getHotOnMimo(1, 20, st);
		} else if (st == STATE_LOAD_PULL) {
			state = st;
			service.getHotOnMimo(1, 20, st);
		} else if (st == STATE_LOAD_MORE && state == STATE_DONE) {
			state = STATE_LOAD_MORE;
			service.getHotOnMimo(page, 20, st);
		}
	}

	/**
	 * Visits indexes start to start+count-1 and skips any outside the list. The isDown flags are
	 * set before the request so a row is never queued twice. Avatars are cached under the user id.
	 * Attachments are fetched only for image-type items without embedded content that are not
	 * already on disk. The row index travels as info to onBitmapReceived.
	 */
	private void loadImage(int start, int count) {
		if (adapter.data != null) {
			for (int i = start; i < start + count; i++) {
				if (i >= 0 && i < adapter.data.size()) {
					UserTimeline t = adapter.data.get(i);
					if (!t.user.isDown) {
						t.user.isDown = true;
						imageLoader.startDownLoadImage("" + t.user.id, t.user.profile_image_url, idmUser.getImagePath("" + t.user.id), i);
					}
					if (!t.isDown && t.content_embed == null) {
						t.isDown = true;
						String fName = idmTimeline.getImageNamebyURL(t.FILE_ATTACHMENT);
						if (t.fileType == FileType.TYPE_IMAGE && !idmTimeline.isImageExist(fName))
							imageLoader.startDownLoadImage(fName, t.FILE_ATTACHMENT, idmTimeline.getImagePath(fName), i);
					}
				}
			}
		}

	}

	@Override
	public void onBitmapReceived(final String imgName, final String imageUrl, final String imagePath, final Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Integer index = (Integer) info;
				// Converts the data index to a child position offset by one row. For example,
				// index 5 with first visible position 3 gives child 3. Images for rows off screen
				// are not applied here.
				int i = index - lstv.getFirstVisiblePosition() + 1;
				if (i >= 0 && i < lstv.getChildCount() && index < adapter.data.size()) {
					UserTimeline t = adapter.data.get(index);
					View view = lstv.getChildAt(i);
					try {
						TimeLineHolder holder = (TimeLineHolder) view.getTag();
						// A name equal to the user id marks an avatar; any other name is an
						// attachment.
						if (imgName.equals("" + t.user.id)) {
							holder.imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
							holder.imgvAvatar.startAnimation(anim);
						} else {
							holder.imgv.setVisibility(View.VISIBLE);
							holder.imgv.setImageBitmap(idmTimeline.loadImage(imgName));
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
		// Language check passed to the adapter.
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		this.idmTimeline = ((MimoApplication) getApplication()).idmTimeline;
		this.idmUser = ((MimoApplication) getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(R.string.search_hot);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pgb = findViewById(R.id.pgb);
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		ibtnSearch.setVisibility(View.GONE);
		service = new MimoServiceConnection(this, this);
		lstv = (PullToRefreshListView) findViewById(R.id.lstv);

		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setDrawingCacheEnabled(true);
		lstv.setSelector(R.drawable.trans_box);
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		mApp = (MimoApplication) getApplication();
		key = getIntent().getIntExtra("key", -1);
		adapter = new TimeLineAdapter(this, idmTimeline, idmUser, anim, isVietNam);
		// -1 means a fresh screen: take a new key from the application and register an empty list
		// under it. Otherwise reuse the list already stored under the key, or create one if that
		// entry is missing.
		if (key == -1) {
			key = mApp.getCurrentKey();
			adapter.data = new ArrayListObservable<UserTimeline>();
			mApp.subActData.put(key, adapter.data);
		} else {
			adapter.data = ((ArrayListObservable<UserTimeline>) mApp.subActData.get(key));
			if (adapter.data == null) {
				adapter.data = new ArrayListObservable<UserTimeline>();
				mApp.subActData.put(key, adapter.data);
			}
		}
		// Observing the shared list lets changes made elsewhere refresh this screen; the observer
		// is removed in onDestroy.
		adapter.data.addObserver(this);
		vHeader = LayoutInflater.from(this).inflate(R.layout.h_message_error, null);
		txtv01 = (TextView) vHeader.findViewById(R.id.txtv01);
		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		// The footer shows a spinner while the list is empty or more pages remain, and the end
		// marker once loading is over.
		if (adapter.data.size() == 0) {
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		} else if (!adapter.data.isLoadMore()) {
			pgbEnd.setVisibility(View.GONE);
			imgvEnd.setVisibility(View.VISIBLE);
		} else {
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		}
		// An empty list triggers a first load behind the full-screen progress bar. Otherwise the
		// footer is added before setAdapter, which older ListView versions require.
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
				Intent it = new Intent(ActHotOnMimo.this, ActNewUpdate.class);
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
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (isFirst && firstVisibleItem == 0 && visibleItemCount > 0) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
				// Fires once the last visible position passes the adapter count, which means the
				// footer is in view. For example, first position 15 with 6 children gives 21,
				// which is more than 20 items, so page 2 is requested.
				if (adapter.data.isLoadMore() && view.getFirstVisiblePosition() + view.getChildCount() > adapter.getCount()) {
					loadData(adapter.data.getPage() + 1, STATE_LOAD_MORE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter reads the scroll state. When scrolling stops, header rows are
				// subtracted so list positions become data indexes for loadImage.
				adapter.scrollState = scrollState;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadImage(view.getFirstVisiblePosition() - lstv.getHeaderViewsCount(), view.getChildCount());
				}
			}
		});
		lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(ActHotOnMimo.this, ActHotOnMimoDetail.class);
				// The detail screen finds the same shared list through key.
				it.putExtra("key", key);
				it.putExtra("pos", position);
				startActivity(it);

			}
		});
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
		// The shared list may have changed while another activity was in front, so the list and
		// footer are refreshed.
		adapter.notifyDataSetChanged();
		if (adapter.data.isLoadMore()) {
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		} else {
			pgbEnd.setVisibility(View.GONE);
			imgvEnd.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onDataError(int errorCode, final String message, final MimoServiceConnection.ApiMethod methodType, Object info) {
		// An error code of -1 returns without touching state or the UI.
		if (errorCode == -1)
			return;
		if (methodType == MimoServiceConnection.ApiMethod.API_FIND_HOT_UPDATES) {
			final int state = (Integer) info;
			// Only the error for the current request is shown. Resetting to STATE_DONE lets a
			// later scroll retry load-more.
			if (this.state == state) {
				this.state = STATE_DONE;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (state == STATE_LOAD_PULL) {
							ActHotOnMimo.this.pgb.setVisibility(View.GONE);
							ActHotOnMimo.this.lstv.onRefreshComplete();
							Toast.makeText(ActHotOnMimo.this, message, Toast.LENGTH_SHORT).show();
						} else if (state == STATE_LOAD_FIRST) {
							ActHotOnMimo.this.pgb.setVisibility(View.GONE);
							// A count of exactly one means the error header is not yet attached,
							// so it is added once and the adapter is set again.
							if (ActHotOnMimo.this.lstv.getHeaderViewsCount() == 1) {
								ActHotOnMimo.this.lstv.addHeaderView(vHeader);
								ActHotOnMimo.this.lstv.setAdapter(adapter);
							}
							ActHotOnMimo.this.txtv01.setText(message);
						} else {
							Toast.makeText(ActHotOnMimo.this, message, Toast.LENGTH_SHORT).show();
						}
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
		adapter.data.deleteObserver(this);
		// Writing the key back means a later instance started with this intent reuses the stored
		// list instead of registering a new one.
		getIntent().putExtra("key", key);
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetData(final ResultObject data, int resultCode, String message, MimoServiceConnection.ApiMethod methodType, Object info) {
		if (methodType == MimoServiceConnection.ApiMethod.API_FIND_HOT_UPDATES) {
			final int state = (Integer) info;
			// Replies to superseded requests are ignored, as in onDataError.
			if (this.state == state) {
				this.state = STATE_DONE;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// First and pull loads replace the list. Load-more advances the list's
						// page counter via nextPage before appending.
						if (state == STATE_LOAD_FIRST) {
							adapter.data.clear();
							ActHotOnMimo.this.pgb.setVisibility(View.GONE);
						} else if (state == STATE_LOAD_PULL) {
							ActHotOnMimo.this.pgb.setVisibility(View.GONE);
							lstv.onRefreshComplete();
							adapter.data.clear();
						} else {
							adapter.data.nextPage();
						}
						UserTimelines values = (UserTimelines) data;
						UserTimeline[] dataValues = values.objData;
						// A short page ends paging. For example, 13 items turn load-more off and
						// show the end marker. Exactly 20 keeps it on, even if the next page comes
						// back empty.
						if (dataValues.length < 20) {
							pgbEnd.setVisibility(View.GONE);
							imgvEnd.setVisibility(View.VISIBLE);
							adapter.data.setIsLoadMore(false);
						} else {
							adapter.data.setIsLoadMore(true);
							pgbEnd.setVisibility(View.VISIBLE);
							imgvEnd.setVisibility(View.GONE);
						}
						adapter.data.addAll(Arrays.asList(dataValues));
						// An empty result swaps the footer for the message header. Otherwise the
						// header is removed and the footer is attached once.
						if (adapter.data.size() == 0) {
							if (lstv.getFooterViewsCount() > 0)
								lstv.removeFooterView(vFooter);
							if (lstv.getHeaderViewsCount() == 1)
								lstv.addHeaderView(vHeader);
							txtv01.setText(R.string.error_no_update);
						} else {
							if (lstv.getHeaderViewsCount() > 0)
								lstv.removeHeaderView(vHeader);
							if (lstv.getFooterViewsCount() == 0) {
								lstv.addFooterView(vFooter);
							}
						}
						// Load-more only notifies, so the scroll position is kept; first and pull
						// loads set the adapter again. isFirst is re-armed so the next scroll
						// loads images for the new first screen.
						if (state == STATE_LOAD_MORE)
							adapter.notifyDataSetChanged();
						else
							lstv.setAdapter(adapter);
						isFirst = true;
					}
				});
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (!adapter.data.isLoadMore()) {
			pgbEnd.setVisibility(View.GONE);
			imgvEnd.setVisibility(View.VISIBLE);
		} else {
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();

	}
}
