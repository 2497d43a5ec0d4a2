/*
 * Shows a pull-to-refresh list of celebrity timeline updates, fetched through
 * MimoServiceConnection in pages of 20, and loads further pages when the list is scrolled to its
 * footer. The list data is an ArrayListObservable kept in the application's subActData map under
 * an integer key. The detail screen opened on an item tap gets the same key, so it can look up
 * that same list. The state field records which request is outstanding, and each response carries
 * the state it was sent with; a response whose state no longer matches is dropped. Avatar and
 * attachment images for visible rows are downloaded by AsyncImageStackLoader and placed into their
 * rows in onBitmapReceived.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ActCelebrityTimeline extends Activity implements
		OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback {
	private Button btnBack;
	private ImageButton ibtnNewUpdate, ibtnSearch;
	private View vHeader, vFooter;

	private PullToRefreshListView lstv;

	private MimoApplication mApp;
	private MimoServiceConnection service;
	private TimeLineAdapter adapter;
	private View pgb, pgbEnd, imgvEnd;
	private TextView txtv01;

	/**
	 * Request kinds: each is passed to getCelebrityUpdates as the callback object and held in
	 * state; STATE_DONE means no request is awaited.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_LOAD_PULL = 1;
	private static final int STATE_LOAD_MORE = 2;
	private static final int STATE_LOAD_FIRST = 3;

	/**
	 * Kind of the request last started; a first or pull load overwrites it, and a load-more is
	 * only sent while it equals STATE_DONE.
	 */
	private int state;

	/**
	 * Index returned by mApp.regActivity, handed back to mApp.onDestroyCurrentActivity in finish.
	 */
	private int sIdx;

	public boolean isVietNam;
	private Animation anim;

	private ImageDataManager idmUser, idmTimeline;
	private AsyncImageStackLoader imageLoader;

	protected static final int REQUEST_CODE_DETAIL_UPDATE = 0;

	/**
	 * When true, the next onScroll with rows on screen loads their images once; every successful
	 * response sets it back to true.
	 */
	private boolean isFirst = true;

	/**
	 * key selects this screen's list in mApp.subActData; userId is only forwarded to the detail
	 * screen.
	 */
	private int key, userId;

	/**
	 * Formats the load-more cursor sent to the service; its time zone is set to GMT in onCreate,
	 * so the cursor is in UTC.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.US);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdf1.setTimeZone(TimeZone.getTimeZone("GMT+00"));
		setContentView(R.layout.s_user_update);
		// True only when the device language's ISO 639-2 code is "vie"; it is passed to the
		// adapter.
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");

		idmTimeline = ((MimoApplication) getApplication()).idmTimeline;
		idmUser = ((MimoApplication) getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(R.string.title_celebrity_updates);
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
		userId = getIntent().getIntExtra("userId", -1);

		adapter = new TimeLineAdapter(this, idmTimeline, idmUser, anim, isVietNam);

		// With no key in the intent, a fresh list is stored under the application's current key;
		// otherwise the list stored earlier under the given key is reused, or created if absent.
		if (key == -1) {
			key = mApp.getCurrentKey();
			adapter.data = new ArrayListObservable<UserTimeline>();
			mApp.subActData.put(key, adapter.data);

		} else {
			adapter.data = (ArrayListObservable) mApp.subActData.get(key);
			if (adapter.data == null) {
				adapter.data = new ArrayListObservable<UserTimeline>();
				mApp.subActData.put(key, adapter.data);
			}
		}

		vHeader = LayoutInflater.from(this).inflate(
				R.layout.h_message_error, null);
		txtv01 = (TextView) vHeader.findViewById(R.id.txtv01);

		vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);

		// Footer state: an empty list or one with more pages shows the spinner, and a finished
		// list shows the end image.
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

		// A cached non-empty list is shown at once with no request; otherwise the first load
		// starts, and the footer and adapter are attached when it answers.
		if (adapter.data == null || adapter.data.size() == 0) {
			loadData("-1", STATE_LOAD_FIRST);
		} else {
			pgb.setVisibility(View.GONE);
			lstv.addFooterView(vFooter);
			lstv.setAdapter(adapter);
		}

		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActCelebrityTimeline.this,
						ActNewUpdate.class);
				startActivity(it);
			}

		});

		ibtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActCelebrityTimeline.this,
						ActSearch.class);
				startActivity(it);
			}

		});

		lstv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadData("-1", STATE_LOAD_PULL);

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
				// Load more once the last visible position passes the adapter count, that is, once
				// the footer is on screen. Example: count 20, first visible 15, 6 children gives
				// 21 > 20, so the request uses the last item's created_at. While a load-more is
				// pending, loadData ignores repeats.
				if (adapter.data.isLoadMore()) {
					if (view.getFirstVisiblePosition() + view.getChildCount() > adapter
							.getCount()) {
						loadData(
								adapter.data.get(adapter.data.size() - 1).created_at,
								STATE_LOAD_MORE);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				adapter.scrollState = scrollState;
				if (scrollState == SCROLL_STATE_IDLE) {
					// Header rows are subtracted so that list positions become data indexes.
					loadImage(view.getFirstVisiblePosition() - lstv.getHeaderViewsCount(),
							view.getChildCount());
				}
			}
		});

		lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it = new Intent(ActCelebrityTimeline.this,
						ActCelebrityTimelineDetail.class);
				it.putExtra("pos", position);
				it.putExtra("userId", userId);
				it.putExtra("screenName",
						getIntent().getStringExtra("screenName"));

				// The key lets the detail screen find this same list in subActData.
				it.putExtra("key", key);

				startActivity(it);
			}
		});
		sIdx = mApp.regActivity(this, getIntent());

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
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list is shared through subActData, so the rows are redrawn and the footer is reset
		// on every resume.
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
	public void onGetData(final ResultObject data, int responseCode,
			String responseMessage, MimoServiceConnection.ApiMethod method, Object object) {
		if (method == MimoServiceConnection.ApiMethod.API_FIND_CELEBRITIES) {

			// The object is the state given to getCelebrityUpdates. Example: a pull (state 1)
			// started while the first load (3) was pending, so the first load's reply carries 3
			// and is ignored.
			final int requestState = (Integer) object;

			if (state != requestState) {
				return;
			}
			state = STATE_DONE;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// First and pull loads replace the list; a load-more appends to it.
					if (requestState == STATE_LOAD_FIRST) {
						adapter.data.clear();
						pgb.setVisibility(View.GONE);
					} else if(requestState == STATE_LOAD_PULL) {
						pgb.setVisibility(View.GONE);
						lstv.onRefreshComplete();

						adapter.data.clear();
					}

					UserTimeline[] timelines = ((UserTimelines) data).objData;

					// A page shorter than the requested 20 is the last one, so load-more is turned
					// off and the end image is shown.
					if (timelines.length < 20) {
						pgbEnd.setVisibility(View.GONE);
						imgvEnd.setVisibility(View.VISIBLE);
						adapter.data.setIsLoadMore(false);
					} else {
						adapter.data.setIsLoadMore(true);
						pgbEnd.setVisibility(View.VISIBLE);
						imgvEnd.setVisibility(View.GONE);
					}

					adapter.data.addAll(Arrays.asList(timelines));

					if (adapter.data.size() == 0) {
						if (lstv.getFooterViewsCount() > 0) {
							lstv.removeFooterView(vFooter);
						}

						// A header count of 1 is taken to mean only the list's own header is
						// present, so vHeader is added at most once.
						if (lstv.getHeaderViewsCount() == 1) {
							lstv.addHeaderView(vHeader);
						}

						txtv01.setText(R.string.error_no_update);
					} else {
						if (lstv.getHeaderViewsCount() > 0) {
							lstv.removeHeaderView(vHeader);
						}

						if (lstv.getFooterViewsCount() == 0) {
							lstv.addFooterView(vFooter);
						}
					}

					// Load-more only notifies the adapter so the scroll position stays; other
					// loads set the adapter again after the header and footer changes.
					if (requestState == STATE_LOAD_MORE) {
						adapter.notifyDataSetChanged();
					} else {
						lstv.setAdapter(adapter);
					}

					adapter.data.notifyObservers();

					isFirst = true;
				}
			});

		}

	}

	@Override
	public void onDataError(final int responseCode,
			final String responseMessage, MimoServiceConnection.ApiMethod method, Object object) {
		// Errors reported with code -1 are ignored entirely, and state is left as it was.
		if (responseCode != -1) {
			if (method == MimoServiceConnection.ApiMethod.API_FIND_CELEBRITIES) {
				final int requestState = (Integer) object;
				if (state != requestState) {
					return;
				}
				state = STATE_DONE;

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Pull errors are toasted, first-load errors are shown in the header row,
						// and load-more errors are toasted with isLoadMore unchanged, so reaching
						// the footer again retries.
						if (requestState == STATE_LOAD_PULL) {
							pgb.setVisibility(View.GONE);
							lstv.onRefreshComplete();
							
							Toast.makeText(ActCelebrityTimeline.this, responseMessage,
									Toast.LENGTH_SHORT).show();
						} else if(requestState == STATE_LOAD_FIRST){
							pgb.setVisibility(View.GONE);

							if (lstv.getHeaderViewsCount() == 1) {
								lstv.addHeaderView(vHeader);
								lstv.setAdapter(adapter);
							}

							txtv01.setText(responseMessage);
						}else {
							Toast.makeText(ActCelebrityTimeline.this, responseMessage,
									Toast.LENGTH_SHORT).show();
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
		// Writes the key back into this activity's intent, so it holds the list's key even when
		// the key came from getCurrentKey.
		getIntent().putExtra("key", key);
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}

	@Override
	public void onBitmapReceived(final String imgName, String url,
			String savePath, final Object info) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// info is the data index that loadImage passed to startDownLoadImage.
				Integer position = (Integer) info;
				// shifted by one for the list's pull-to-refresh header row
				int index = position - lstv.getFirstVisiblePosition() + 1;

				// Drops the bitmap if that row has scrolled off screen or the list has since
				// shrunk.
				if (index < 0 || index >= lstv.getChildCount()
						|| position >= adapter.data.size()) {
					return;
				}

				UserTimeline message = adapter.data.get(position);

				View convertView = lstv.getChildAt(index);

				try {
					TimeLineHolder holder = (TimeLineHolder) convertView
							.getTag();

					// Avatars are downloaded under the user id as their name; any other name is an
					// attachment image.
					if (imgName.equals(message.user.id + "")) {

						holder.imgvAvatar
								.setImageBitmap(idmUser.loadImage(imgName));
						holder.imgvAvatar.startAnimation(anim);

					} else {
						holder.imgv.setVisibility(View.VISIBLE);
						holder.imgv
								.setImageBitmap(idmTimeline.loadImage(imgName));
						holder.imgv.startAnimation(anim);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * First and pull loads always ask for the newest 20 with cursor "-1". A load-more converts the
	 * last item's created_at from sdf's format to sdf1's UTC format; if that parse fails, nothing
	 * is sent and state stays STATE_DONE.
	 */
	private void loadData(String timeStamp, int stateload) {
		if (stateload == STATE_LOAD_FIRST) {
			pgb.setVisibility(View.VISIBLE);
			state = stateload;
			service.getCelebrityUpdates("-1", 20, stateload);
		} else if(stateload == STATE_LOAD_PULL){
			state = stateload;
			service.getCelebrityUpdates("-1", 20, stateload);
		} else if (stateload == STATE_LOAD_MORE && state == STATE_DONE) {
			try {
				Date d = sdf.parse(timeStamp);
				String timestampfind = sdf1.format(d);
				state = STATE_LOAD_MORE;
				service.getCelebrityUpdates(timestampfind, 20, stateload);
			} catch (ParseException e) {

			}

		}

	}

	/**
	 * Parses created_at values from the service for use as the load-more cursor.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

	/**
	 * For data indexes in [position, position + length), clamped to the list, this starts at most
	 * one avatar and one attachment download per item. The isDown flags mark items already
	 * requested, so later calls skip them. An attachment is fetched only when there is no
	 * content_embed, the file type is an image, and the file is not already stored.
	 */
	private void loadImage(int position, int length) {
		if (adapter.data == null)
			return;

		for (int i = position; i < position + length; i++) {
			if (i >= 0 && i < adapter.data.size()) {
				UserTimeline message = adapter.data.get(i);

				if (!message.user.isDown) {
					message.user.isDown = true;
					imageLoader.startDownLoadImage(message.user.id + "",
							message.user.profile_image_url,
							idmUser.getImagePath(message.user.id + ""), i);
				}

				if (!message.isDown) {
					if (message.content_embed == null) {
						message.isDown = true;
						String imgName = idmTimeline
								.getImageNamebyURL(message.FILE_ATTACHMENT);

						if (message.fileType == FileType.TYPE_IMAGE
								&& !idmTimeline.isImageExist(imgName)) {

							imageLoader.startDownLoadImage(imgName,
									message.FILE_ATTACHMENT,
									idmTimeline.getImagePath(imgName), i);
						}

					}

				}
			}
		}
		

	}
}
