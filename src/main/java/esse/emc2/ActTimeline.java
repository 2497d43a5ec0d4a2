/*
 * Shows the signed-in user's friends timeline in a pull-to-refresh list inside a parent ActHome,
 * filled from a local database cache and from a remote service. tokenChange builds the list for
 * the current account from cached rows and then asks the service for newer entries; pulling down
 * fetches entries newer than the first isOnline entry, and scrolling past the end reads older rows
 * from the database before asking the service. Replies reach onGetData, which writes them to the
 * database, sets gap flags and then swaps the list contents on the UI thread. When there are no
 * entries, the list switches to a suggested-people adapter. The state field names the outstanding
 * request, and only replies that still match it update the screen.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.MimoApplication.OnSentMessageListener;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.controls.PullToRefreshListView;
import esse.emc2.mimo.data.PeopleAdapter;
import esse.emc2.mimo.data.TimeLineAdapter;
import esse.emc2.mimo.data.TimeLineHolder;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.mimo.data.dataitem.UserTimelines;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.AsyncImageStackLoader.AsyncImageStackLoaderCallback;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ActTimeline extends Activity implements
		OnServiceListener, AsyncImageStackLoaderCallback, OnSentMessageListener {

	/**
	 * Appended to numeric ids to turn them into the string keys used for cached image names.
	 */
	private static final String EMPTY = "";
	/**
	 * Values for state: STATE_DONE means no timeline or people request is pending, and each other
	 * value names the request in flight; a reply updates the UI only if its recorded state still
	 * equals this field.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_LOAD_FIRST = 1;
	private static final int STATE_LOAD_PULL = 2;
	private static final int STATE_LOAD_MORE = 3;
	private static final int STATE_LOAD_PEOPLE = 4;
	/**
	 * Passed to startActivityForResult for the detail screen, though onActivityResult reacts to
	 * any RESULT_OK without checking the request code.
	 */
	protected static final int REQUEST_CODE_DETAIL_UPDATE = 0;

	/**
	 * While true, the next onScroll that shows position 0 starts image loading once; it is set
	 * back to true whenever new data arrives.
	 */
	private boolean isFirst = true;
	/**
	 * True while the list shows pAdapter's suggested people instead of the timeline; loadImage,
	 * onBitmapReceived and the reply handlers branch on it.
	 */
	private boolean peopleLikeState = false;
	public boolean isLoadMoreFromDB = false;
	/**
	 * Starts at STATE_LOAD_FIRST, so onResume shows the progress indicator until the first reply
	 * arrives.
	 */
	private int state = STATE_LOAD_FIRST;
	/**
	 * Token the list was last built for; onResume rebuilds everything when it differs from the
	 * application's oauth_token, and the initial empty value forces a first build.
	 */
	private String token = "";
	private TimeLineAdapter adapter;
	private PullToRefreshListView lstv;
	private PeopleAdapter pAdapter;
	private ImageDataManager idmTimeline;

	private ImageDataManager idmUser;
	private MimoServiceConnection service;
	private AsyncImageStackLoader imageLoader;
	private ActHome actParent;
	private Animation anim;
	/**
	 * Writes the time bounds sent to the service; onCreate sets it to GMT.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Parses the created_at strings of entries so loadData can re-emit them through sdf1.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	/**
	 * True when the default locale's ISO3 language code is "vie"; it is handed to TimeLineAdapter.
	 */
	public boolean isVietNam;

	private View vFooter, vPeopleToLike;
	private View imgvEnd, pgbEnd;
	private Button btnFindFriends;
	private View vHeader, vHeaderError;
	private TextView txtv01;
	/**
	 * Active user id from CachePref; a negative value makes this screen ask the parent to load
	 * user info instead of requesting a timeline.
	 */
	private int uid;
	private MimoApplication mApp;
	private ProgressBar pgbHeader;

	/**
	 * Builds the request window and sends one page of 20 entries: preTime is the timeStamp
	 * reformatted into GMT, or "-1" when it is absent, and greTime is lastTime or null. A StateObj
	 * holding uid and type goes with the request so that onGetData and onDataError can match the
	 * reply. First and pull loads always send and overwrite state; a load-more request is sent
	 * only when state is STATE_DONE, so a load-more never starts over a pending request.
	 */
	private void loadData(String timeStamp, Date lastTime, int type,
			boolean isShowProcess) {
		String preTime = "-1", greTime = null;
		if (lastTime != null)
			greTime = sdf1.format(lastTime);
		if (timeStamp != null) {
			try {
				// If the string does not parse, preTime stays "-1".
				Date d = sdf.parse(timeStamp);
				preTime = sdf1.format(d);
			} catch (ParseException e) {
			}
		}
		StateObj so = new StateObj();
		so.id = uid;
		so.state = type;
		if (type == STATE_LOAD_FIRST) {
			if (isShowProcess)
				actParent.showProgress();
			state = type;
			service.getFriendsTimeLines(preTime, greTime, 20, so);
		} else if (type == STATE_LOAD_PULL) {
			state = type;
			service.getFriendsTimeLines(preTime, greTime, 20, so);
		} else if (type == STATE_LOAD_MORE && state == STATE_DONE) {
			pgbEnd.setVisibility(View.VISIBLE);
			state = type;
			service.getFriendsTimeLines(preTime, greTime, 20, so);
		}
	}

	/**
	 * Walks positions firstIndex to firstIndex+count-1 and skips any outside the current data.
	 * Each position starts at most one avatar download and one attachment download, because the
	 * isDown flag is set before queuing. The position is passed as the loader's info so
	 * onBitmapReceived can find the row again.
	 */
	private void loadImage(int firstIndex, int count) {
		if (adapter.data != null)
			for (int i = firstIndex; i < firstIndex + count; i++) {
				// In people mode, indexes refer to pAdapter.data and only avatars are fetched.
				if (peopleLikeState && i >= 0 && i < pAdapter.data.size()) {
					UserDetailItem u = pAdapter.data.get(i);
					if (!u.isDown
							&& !idmUser.isImageExist(u.id + EMPTY)) {
						u.isDown = true;
						imageLoader.startDownLoadImage(u.id + EMPTY,
								u.profile_image_url, idmUser
										.getImagePath(u.id + EMPTY), i);
					}
				} else if (i >= 0 && i < adapter.data.size()) {
					UserTimeline userTimeline = adapter.data.get(i);
					if (!userTimeline.user.isDown
							&& !idmUser.isImageExist(userTimeline.user.id
									+ EMPTY)) {
						userTimeline.user.isDown = true;
						imageLoader.startDownLoadImage(
								userTimeline.user.id + EMPTY,
								userTimeline.user.profile_image_url,
								idmUser.getImagePath(userTimeline.user.id
										+ EMPTY), i);
					}
					// Attachments are fetched only for items without content_embed whose fileType
					// is an image; the name derived from the URL doubles as the cache key.
					if (!userTimeline.isDown
							&& userTimeline.content_embed == null) {
						userTimeline.isDown = true;
						try {
							String imageName = idmTimeline
									.getImageNamebyURL(userTimeline.FILE_ATTACHMENT);
							if (imageName != null && imageName.length() > 0
									&& !idmTimeline.isImageExist(imageName))
								if (userTimeline.fileType == FileType.TYPE_IMAGE)
									imageLoader.startDownLoadImage(imageName,
											userTimeline.FILE_ATTACHMENT,
											idmTimeline.getImagePath(imageName),
											i);
						} catch (Exception e) {
						}
					}
				}
			}
	}

	/**
	 * Posts to the UI thread because it touches list rows. info is the data position, which is
	 * converted to a child index. For example, position 5 with first visible position 3 gives
	 * offset 3. Only rows currently on screen are patched. An image name equal to the row's user
	 * id means an avatar; any other name is the attachment.
	 */
	@Override
	public void onBitmapReceived(final String imgName, String url,
			String filePath, final Object info) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Integer position = (Integer) info;
				// +1 accounts for the pull-to-refresh header row
				int offset = position - lstv.getFirstVisiblePosition() + 1;
				// Suggested-people rows are not patched one by one; the whole adapter is redrawn.
				if (peopleLikeState)
					pAdapter.notifyDataSetChanged();
				else if (offset >= 0 && offset < lstv.getChildCount()
						&& position < adapter.data.size()) {
					UserTimeline userTimeline = adapter.data.get(position);
					View view = lstv.getChildAt(offset);
					try {
						TimeLineHolder holder = (TimeLineHolder) view.getTag();
						if (imgName.equals(userTimeline.user.id + EMPTY)) {
							holder.imgvAvatar.setImageBitmap(idmUser
									.loadImage(imgName));
							holder.imgvAvatar.startAnimation(anim);
						} else {
							holder.imgv.setVisibility(View.VISIBLE);
							holder.imgv.setImageBitmap(idmTimeline
									.loadImage(imgName));
							holder.imgv.startAnimation(anim);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen works on the same list object published as mApp.timelines, so a redraw
		// shows its changes.
		if (resultCode == RESULT_OK) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Prepares adapters, header, footer and error views, but not the list itself. The list is
	 * created by initListView through tokenChange, which the first onResume always reaches because
	 * token starts empty.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sdf1.setTimeZone(TimeZone.getTimeZone("GMT+00"));
		token = "";
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		idmTimeline = ((MimoApplication) getApplication()).idmTimeline;
		idmUser = ((MimoApplication) getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);
		// This activity is the listener, so service replies arrive in onGetData and onDataError.
		service = new MimoServiceConnection(this, this, false);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Header shown above the suggested-people list.
		vHeader = inflater.inflate(R.layout.h_timeline_no_update, null);
		btnFindFriends = (Button) vHeader.findViewById(R.id.btnFindFriends);
		pgbHeader = (ProgressBar) vHeader.findViewById(R.id.pgb);
		vPeopleToLike = vHeader.findViewById(R.id.vPeopleToLike);
		pgbHeader.setVisibility(View.INVISIBLE);
		// Error view attached as a footer when a load fails; txtv01 shows the message.
		vHeaderError = LayoutInflater.from(this).inflate(
				R.layout.h_message_error, null);
		txtv01 = (TextView) vHeaderError.findViewById(R.id.txtv01);
		btnFindFriends.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActTimeline.this, ActFindFriends.class);
				startActivity(it);
			}
		});
		pAdapter = new PeopleAdapter(this, idmUser, service,
				new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Stores the tapped person under a fresh key in mApp.subActData and passes
						// only the key to the profile screen.
						UserDetailItem like = pAdapter.data.get(position);
						int key = mApp.getCurrentKey();
						mApp.subActData.put(key, like);
						Intent it = new Intent(ActTimeline.this,
								ActProfileNonMaster.class);
						it.putExtra("key", key);
						startActivity(it);
					}
				});

		anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		adapter = new TimeLineAdapter(this, idmTimeline, idmUser, anim,
				isVietNam);
		// Footer holding the loading spinner pgbEnd and the end marker imgvEnd.
		vFooter = inflater.inflate(R.layout.f_timeline, null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		imgvEnd.setVisibility(View.GONE);

		// Assumes this activity is hosted inside ActHome.
		actParent = (ActHome) getParent();
		mApp = (MimoApplication) getApplication();
		// Registers for onSendComplete; onDestroy removes the registration.
		mApp.addSentMessageListener(this);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean r = true;
		if (item.getItemId() == R.id.mnAbout) {
			startActivity(new Intent(this, ActAbout.class));
		} else if (item.getItemId() == R.id.mnAccounts) {
			actParent.showDialogAccount();
		} else if (item.getItemId() == R.id.mnFindFriends) {
			Intent it = new Intent(this, ActFindFriends.class);
			startActivity(it);
		} else if (item.getItemId() == R.id.mnSettings) {
			actParent.showSettings();
		} else
			r = super.onMenuItemSelected(featureId, item);
		return r;
	}

	/**
	 * Creates a new list on each call, wiring refresh, scroll and click listeners. Callers must
	 * set it as the content view and attach an adapter and footers afterwards. The listeners read
	 * fields at call time, so they always see the current adapter.
	 */
	private void initListView() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		lstv = new PullToRefreshListView(this);
		lstv.setCacheColorHint(Color.TRANSPARENT);
		lstv.setDivider(null);
		lstv.setLayoutParams(lp);
		lstv.setSelector(R.drawable.trans_box);
		lstv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A uid of 0 is treated as not yet read and is fetched again from CachePref.
				if (uid == 0)
					uid = CachePref.getActiveUserId(ActTimeline.this);
				if (uid < 0)
					actParent.loadUserInfo(true);
				else if (adapter.data.size() == 0)
					loadData(null, null, STATE_LOAD_PULL, false);
				else {
					// The lower bound for new entries is the time of the first entry flagged
					// isOnline. For example, if items 0 and 1 are unflagged and item 2 is flagged,
					// item 2's time is used. If none is flagged, null is sent.
					int i = 0;
					for (; i < adapter.data.size(); i++) {
						if (adapter.data.get(i).isOnline)
							break;
					}
					loadData(
							null,
							i == adapter.data.size() ? null : new Date(
									adapter.data.get(i).time),
							STATE_LOAD_PULL, false);
				}
			}
		});
		lstv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Triggers the first image load once the top of the list is on screen.
				if (isFirst && firstVisibleItem == 0 && visibleItemCount > 0) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
				// Fires when the last shown child lies past the adapter count, meaning the footer
				// is visible. For example, a count of 20, first visible 15 and 7 children gives 22
				// > 20. isLoadMore is cleared at once so that further scroll events cannot start a
				// second task.
				if (adapter.data.isLoadMore() && adapter.getCount() != 0
						&& view.getFirstVisiblePosition() + view.getChildCount() > adapter
								.getCount()) {
					adapter.data.setIsLoadMore(false);
					new AsyncTask<TimeLineAdapter, Void, ArrayList<UserTimeline>>() {

						@Override
						protected ArrayList<UserTimeline> doInBackground(
								TimeLineAdapter... params) {
							ArrayList<UserTimeline> arr = null;
							// Holds the list's lock while reading the database against its last
							// entry.
							synchronized (adapter.data) {
								// The database is read only when no gap bound is pending;
								// otherwise arr stays null and onPostExecute goes straight to the
								// service.
								if (mApp.lastTime == null) {
									arr = mApp.database
											.getTimeline(
													adapter.data
															.get(adapter.data
																	.size() - 1).time,
													uid, 20);
									if (arr != null && arr.size() > 0) {
										// A trailing gap row marks where cached rows stop being
										// contiguous: its time becomes the lower bound for the
										// network request, and the row itself is dropped.
										if (arr.get(arr.size() - 1).isGap) {
											mApp.lastTime = new Date(arr.get(
													arr.size() - 1).time);
											arr.remove(arr.size() - 1);
										}
									} else
										mApp.lastTime = null;
								}
								return arr;
							}
						}

						@Override
						protected void onPostExecute(
								ArrayList<UserTimeline> arr) {
							if (arr != null && arr.size() > 0)
								adapter.data.addAll(arr);
							// A null result, a short page or a page ending in a gap falls back to
							// the service. For example, 12 cached rows are appended, then a
							// request asks for entries older than the last item's created_at and
							// newer than mApp.lastTime.
							if (arr == null || arr.size() < 20
									|| arr.get(arr.size() - 1).isGap) {
								if (arr != null && arr.size() > 0)
									adapter.notifyDataSetChanged();
								loadData(adapter.data.get(adapter.data.size() - 1).created_at,
										mApp.lastTime, STATE_LOAD_MORE, false);
							} else
								adapter.notifyDataSetChanged();
							// Re-enabled here; loadData's STATE_DONE check still keeps network
							// load-mores from overlapping.
							adapter.data.setIsLoadMore(true);
						}

					}.execute(adapter);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Images load only when scrolling stops; the header count is subtracted so list
				// positions become data indexes.
				adapter.scrollState = scrollState;
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					loadImage(view.getFirstVisiblePosition() - lstv.getHeaderViewsCount(),
							view.getChildCount());
				}
			}
		});
		lstv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((MimoApplication) getApplication()).timelines = adapter.data;
				if (position >= 0) {
					Intent it = new Intent(ActTimeline.this,
							ActTimelineDetail.class);
					it.putExtra("pos", position);
					startActivityForResult(it, REQUEST_CODE_DETAIL_UPDATE);
				}
			}
		});
	}

	/**
	 * Rebuilds the screen for the active account with a fresh list and empty data. If the user id
	 * is unknown, it waits for the parent's user-info load. Otherwise it shows the newest 20
	 * cached entries and pulls newer ones from their time, or runs a first load with a progress
	 * indicator when the cache is empty.
	 */
	private void tokenChange() {
		uid = CachePref.getActiveUserId(this);
		initListView();
		try {
			setContentView(lstv);
		} catch (Exception e) {
			// If the list cannot become the content view, the activity closes.
			finish();
		}
		peopleLikeState = false;
		token = ((MimoApplication) getApplication()).oauth_token;
		adapter.data.clear();
		adapter.data.setIsLoadMore(false);
		adapter.notifyDataSetChanged();
		if (uid < 0) {
			actParent.showProgress();
			// Avoids starting a second user-info load while the parent is already loading.
			if (!actParent.isLoadData)
				actParent.loadUserInfo(true);
		} else {
			adapter.data.addAll(mApp.database.getTimeline(0, uid, 20));
			mApp.timelines = adapter.data;
			if (adapter.data.size() > 0) {
				actParent.offProgress(0);
				adapter.data.setIsLoadMore(true);
				lstv.setAdapter(adapter);
				lstv.addFooterView(vFooter);
				adapter.notifyDataSetChanged();
				mApp.lastTime = new Date(adapter.data.get(0).time);
				loadData(null, mApp.lastTime, STATE_LOAD_PULL, false);
			} else {
				loadData(null, null, STATE_LOAD_FIRST, true);
			}
		}
	}

	/**
	 * Registers callbacks with the parent on each resume, rebuilds the list if the account token
	 * changed, and then syncs the footer and progress indicator with the current state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uid = CachePref.getActiveUserId(this);
		actParent
				.setOnloadUserInfoListener(new ActHome.OnloadUserInfoListener() {

					@Override
					public void onloadUserInfo() {
						uid = CachePref.getActiveUserId(ActTimeline.this);
						if (adapter.data == null || adapter.data.size() <= 0) {
							adapter.data.addAll(mApp.database.getTimeline(0,
									uid, 20));
							mApp.timelines = adapter.data;
							if (adapter.data != null && adapter.data.size() > 0) {
								actParent.offProgress(0);
								adapter.data.setIsLoadMore(true);
								setContentView(lstv);
								lstv.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								mApp.lastTime = new Date(
										adapter.data.get(0).time);
								loadData(null, mApp.lastTime, STATE_LOAD_PULL,
										false);
							} else {
								loadData(null, null, STATE_LOAD_FIRST, true);
							}
						}
					}

					@Override
					public void onloadUserInfoError(int code, String message) {
						Toast.makeText(ActTimeline.this, message,
								Toast.LENGTH_SHORT).show();
						actParent.offProgress(0);
						lstv.onRefreshComplete();
						if (lstv.getFooterViewsCount() == 1)
							try {
								lstv.removeFooterView(vFooter);
							} catch (Exception ex) {
							}
						try {
							if (lstv.getFooterViewsCount() == 0)
								lstv.addFooterView(vHeaderError);
							lstv.setAdapter(adapter);
							setContentView(lstv);
						} catch (Exception e) {
						}
						lstv.setVisibility(View.VISIBLE);
						txtv01.setText(message);
					}

					@Override
					public void onChange() {
						if (!token
								.equals(((MimoApplication) getApplication()).oauth_token))
							tokenChange();
					}
				});
		// A changed account token rebuilds the screen before the checks below read adapter.data.
		if (token == null
				|| !token
						.equals(((MimoApplication) getApplication()).oauth_token)) {
			tokenChange();
		}
		if (!peopleLikeState)
			if (adapter.data.isLoadMore()) {
				pgbEnd.setVisibility(View.VISIBLE);
				imgvEnd.setVisibility(View.GONE);
			} else {
				pgbEnd.setVisibility(View.GONE);
				imgvEnd.setVisibility(View.VISIBLE);
			}
		// A first load still pending with no data keeps the progress indicator; an idle, empty
		// timeline with no parent load running restarts the first load; any other case just
		// redraws and hides the indicator.
		if (state == STATE_LOAD_FIRST
				&& (adapter.data == null || adapter.data.size() == 0))
			actParent.showProgress();
		else if (!peopleLikeState && !actParent.isLoadData
				&& state == STATE_DONE && adapter.data.size() == 0) {
			removeAllFooterView();
			adapter.notifyDataSetChanged();
			actParent.showProgress();
			loadData(null, null, STATE_LOAD_FIRST, true);
		} else if (!peopleLikeState) {
			adapter.notifyDataSetChanged();
			actParent.offProgress(0);
		} else {
			actParent.offProgress(0);
		}
	}

	/**
	 * Timeline and people failures are applied only if their request still matches state: info is
	 * a StateObj for timelines and the Integer state for people. A follow failure reads info as an
	 * index into pAdapter.data and clears that person's sending flag.
	 */
	@Override
	public void onDataError(int errorCode, String message,
			ApiMethod methodType, Object info) {
		if (methodType == ApiMethod.API_FRIENDS_TIMELINES
				|| methodType == ApiMethod.API_FIND_PEOPLE_TO_FOLLOW) {
			int i;
			if (methodType == ApiMethod.API_FRIENDS_TIMELINES)
				i = ((StateObj) info).state;
			else
				i = (Integer) info;
			if (state == i) {
				final int runState = i;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (runState == STATE_LOAD_PULL) {
							lstv.onRefreshComplete();
						} else if (runState == STATE_LOAD_FIRST) {
							actParent.offProgress(0);
							lstv.addFooterView(vHeaderError);
							lstv.setAdapter(adapter);
							lstv.setVisibility(View.VISIBLE);
							// More than one footer means the loading footer is still attached next
							// to the error footer, so it is removed.
							if (lstv.getFooterViewsCount() > 1) {
								try {
									lstv.removeFooterView(vFooter);
								} catch (Exception ex) {
								}
							}
							txtv01.setText(message);
						} else if (runState == STATE_LOAD_MORE) {
							pgbEnd.setVisibility(View.GONE);
							adapter.data.setIsLoadMore(false);
						} else if (runState == STATE_LOAD_PEOPLE) {
							actParent.offProgress(0);
							lstv.addFooterView(vHeaderError);
							lstv.setAdapter(adapter);
							lstv.setVisibility(View.VISIBLE);
							if (lstv.getFooterViewsCount() > 1) {
								try {
									lstv.removeFooterView(vFooter);
								} catch (Exception ex) {
								}
							}
							txtv01.setText(message);
						}
						// Resetting to STATE_DONE lets later load-more requests go out.
						state = STATE_DONE;
						Toast.makeText(ActTimeline.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else if (methodType == ApiMethod.API_FOLLOW_FRIEND) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Integer i = (Integer) info;
					UserDetailItem u = pAdapter.data.get(i);
					u.isSenting = false;
					pAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		mApp.removeSentMessageListener(this);
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}

	/**
	 * Removes the loading footer and then the error footer, each only while some footer remains;
	 * removal errors are ignored.
	 */
	private void removeAllFooterView() {
		if (lstv.getFooterViewsCount() > 0)
			try {
				lstv.removeFooterView(vFooter);
			} catch (Exception ex) {
			}
		if (lstv.getFooterViewsCount() > 0)
			try {
				lstv.removeFooterView(vHeaderError);
			} catch (Exception ex) {

			}
	}

	/**
	 * Handles three reply types. A follow reply updates the person and the database before
	 * redrawing on the UI thread. A people reply replaces pAdapter.data and shows the people list.
	 * A timeline reply writes the entries to the database for the requesting user, sets gap flags,
	 * and updates the screen only if state and uid still match the request.
	 */
	@Override
	public void onGetData(final ResultObject data, int code, String message,
			ApiMethod methodType, Object info) {
		if (methodType == ApiMethod.API_FOLLOW_FRIEND) {
			Integer i = (Integer) info;
			UserDetailItem u = pAdapter.data.get(i);
			u.following = true;
			u.isSenting = false;
			// Saved on the calling thread; only the redraw is posted to the UI thread.
			mApp.database.insertFollowing(new UserDetailItem[] { u }, uid, true);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					pAdapter.notifyDataSetChanged();
				}
			});
		} else if (methodType == ApiMethod.API_FIND_PEOPLE_TO_FOLLOW) {
			// Set before posting, so a later reply check sees the people request as finished.
			state = STATE_DONE;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					isFirst = true;
					if (((UserDetailItems) data).objData == null)
						pAdapter.data = new ArrayListObservable<UserDetailItem>();
					else
						pAdapter.data = new ArrayListObservable<UserDetailItem>(
								Arrays.asList(((UserDetailItems) data).objData));
					removeAllFooterView();
					if (pAdapter.getCount() == 0) {
						vPeopleToLike.setVisibility(View.GONE);
						if (lstv.getFooterViewsCount() > 0)
							try {
								lstv.removeFooterView(vFooter);
							} catch (Exception ex) {
							}
					} else {
						vPeopleToLike.setVisibility(View.VISIBLE);
						lstv.addFooterView(vFooter);
					}
					// If adding the header fails, a new list is built and the footers and header
					// are added again.
					try {
						lstv.addHeaderView(vHeader);
					} catch (Exception e) {
						initListView();
						setContentView(lstv);
						if (pAdapter.getCount() > 0)
							lstv.addFooterView(vFooter);
						lstv.addHeaderView(vHeader);
					}
					lstv.setAdapter(pAdapter);

					imgvEnd.setVisibility(View.VISIBLE);
					pgbEnd.setVisibility(View.GONE);
					actParent.offProgress(0);
				}
			});
		} else if (methodType == ApiMethod.API_FRIENDS_TIMELINES) {
			ArrayList<UserTimeline> arr = new ArrayList<UserTimeline>(
					Arrays.asList(((UserTimelines) data).objData));
			final StateObj so = (StateObj) info;
			// Rows are cached even when the reply turns out to be stale and skips the screen
			// update.
			mApp.database.insertTimeline(((UserTimelines) data).objData,
					so.id, true);
			// For a load-more, the old last entry's gap flag is cleared. A full page of 20 marks
			// its own last entry as a gap, since older rows may remain. A short page reads the
			// next 20 rows from the database after the last list item, keeps load-more enabled
			// only if a gap bound was pending, and clears the bound.
			if (state == STATE_LOAD_MORE) {
				mApp.database
						.setGap(adapter.data.get(adapter.data.size() - 1).id,
								so.id, false);
				if (arr.size() == 20)
					mApp.database.setGap(arr.get(arr.size() - 1).id, so.id,
							true);
				else {
					if (mApp.lastTime == null) {
						adapter.data.setIsLoadMore(false);
					} else {
						adapter.data.setIsLoadMore(true);
					}
					mApp.lastTime = null;
					arr = mApp.database.getTimeline(
							adapter.data.get(adapter.data.size() - 1).time, so.id,
							20);
				}
			} else {
				// For first and pull loads, a full page marks its last entry as a gap. A shorter
				// page joins the cached rows, so the list is re-read from the database at its
				// current length. For example, a list of 20 plus 3 new entries re-reads 20 rows,
				// giving 3 new and 17 old.
				if (arr.size() > 0)
					mApp.database.setGap(arr.get(0).id, so.id, true);
				if (arr.size() == 20)
					mApp.database.setGap(arr.get(arr.size() - 1).id, so.id,
							true);
				else if (adapter.data.size() > 0) {
					mApp.database.setGap(adapter.data.get(0).id, so.id, false);
					mApp.lastTime = null;
					arr = mApp.database.getTimeline(0, so.id, adapter.data
							.size());
				}
			}
			final ArrayList<UserTimeline> arrData = arr;
			// Only a reply for the current request and user reaches the UI.
			if (state == so.state && uid == so.id)
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						state = STATE_DONE;
						isFirst = true;
						if (so.state == STATE_LOAD_FIRST) {
							// An empty first load switches to suggested people and returns before
							// the footer update.
							if (arrData.size() == 0) {
								state = STATE_LOAD_PEOPLE;
								peopleLikeState = true;
								service.getPeopleMayYouLike(
										mApp.oauth_token,
										mApp.oauth_token_secret,
										STATE_LOAD_PEOPLE);
								return;
							} else {
								adapter.data.clear();
								adapter.data.addAll(arrData);
								lstv.onRefreshComplete();
								peopleLikeState = false;
								lstv.removeAllViewsInLayout();
								lstv.addFooterView(vFooter);
								lstv.setAdapter(adapter);
								actParent.offProgress(0);
							}

						} else if (so.state == STATE_LOAD_PULL) {
							lstv.onRefreshComplete();
							if (arrData.size() > 0) {
								// Leaving people mode swaps the header, footer and adapter back;
								// an empty list just gets the footer and adapter; otherwise the
								// contents are replaced in place.
								if (peopleLikeState) {
									adapter.data.clear();
									adapter.data.addAll(arrData);
									peopleLikeState = false;
									removeAllFooterView();
									lstv.removeHeaderView(vHeader);
									lstv.addFooterView(vFooter);
									lstv.setAdapter(adapter);
								} else if (adapter.data.size() == 0) {
									removeAllFooterView();
									lstv.addFooterView(vFooter);
									adapter.data.addAll(arrData);
									lstv.setAdapter(adapter);
								} else {
									adapter.data.clear();
									adapter.data.addAll(arrData);
									adapter.notifyDataSetChanged();
								}
							} else {
								if (adapter.data.size() == 0) {
									state = STATE_LOAD_PEOPLE;
									peopleLikeState = true;
									service.getPeopleMayYouLike(
											mApp.oauth_token,
											mApp.oauth_token_secret,
											STATE_LOAD_PEOPLE);
									return;
								}
							}
						} else {
							// Load-more results are appended to the end.
							adapter.data.addAll(arrData);
							adapter.notifyDataSetChanged();
						}

						// The footer shows the spinner while more entries can load and the end
						// marker once they cannot.
						if (adapter.data.isLoadMore()) {
							imgvEnd.setVisibility(View.GONE);
							pgbEnd.setVisibility(View.VISIBLE);
						} else {
							imgvEnd.setVisibility(View.VISIBLE);
							pgbEnd.setVisibility(View.GONE);
						}
					}
				});
		}
	}

	/**
	 * Inserts the user's new post at position 0, queues its image attachment with info 0 so it
	 * matches the new top row, and leaves people mode if it was showing.
	 */
	@Override
	public void onSendComplete(UserTimeline utl, Object info) {
		adapter.data.add(utl, 0);

		if (utl.content_embed == null) {
			utl.isDown = true;
			try {
				String imageName = idmTimeline
						.getImageNamebyURL(utl.FILE_ATTACHMENT);
				if (imageName != null && imageName.length() > 0
						&& !idmTimeline.isImageExist(imageName))
					if (utl.fileType == FileType.TYPE_IMAGE)
						imageLoader.startDownLoadImage(imageName,
								utl.FILE_ATTACHMENT,
								idmTimeline.getImagePath(imageName), 0);
			} catch (Exception e) {
			}
		}
		if (peopleLikeState) {
			peopleLikeState = false;
			removeAllFooterView();
			lstv.removeHeaderView(vHeader);
			lstv.addFooterView(vFooter);
			lstv.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();
	}

	/**
	 * A failed send changes nothing on this screen.
	 */
	@Override
	public void onSendFailled(int responseCode, String message, Object info) {
	}

	/** Request context: the user id and load state a timeline request was made for. */
	class StateObj {
		/**
		 * User id at request time, compared with uid when the reply arrives.
		 */
		int id;
		/**
		 * Load state at request time, compared with the activity's state when the reply arrives.
		 */
		int state;
	}

}
