/*
 * Shows the list of private messages the user has sent, inside a parent `ActPrivateMessage` that
 * owns the progress indicator and the menu. `tokenChange` builds the list, header, footer and
 * adapter, then starts a first load through `MimoServiceConnection`. The service answers on
 * `onGetData` or `onDataError`, which update the adapter on the UI thread. The `state` field
 * allows only one load at a time. A request tag that mixes the load type with `loadSeq` lets
 * responses from before a token change be ignored. Avatars are fetched by `AsyncImageStackLoader`
 * when scrolling stops, and `onBitmapReceived` patches the row still on screen.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.controls.PullToRefreshListView;
import esse.emc2.mimo.data.dataitem.UserMessage;
import esse.emc2.mimo.data.dataitem.UserMessages;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.ImageDataManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ActPrivateMessageSent extends Activity implements OnServiceListener,
		AsyncImageStackLoader.AsyncImageStackLoaderCallback {
	/**
	 * The adapter registers itself as an observer of its own list, so any notification from `data`
	 * becomes `notifyDataSetChanged`.
	 */
	static class TimeLineAdapter extends BaseAdapter implements Observer {

		ImageDataManager idmTimeLine, idmUser;
		private LayoutInflater layInf;
		public ArrayListObservable<UserMessage> data = new ArrayListObservable<UserMessage>();
		/**
		 * Written by the activity's `onScrollStateChanged`; the initial 0 equals
		 * `SCROLL_STATE_IDLE`, so rows built before any scroll load avatars directly.
		 */
		private int scrollState = 0;
		private boolean isVietNam;

		/**
		 * The context is cast to `ActPrivateMessageSent` to read its locale flag, so passing any
		 * other `Activity` throws `ClassCastException`.
		 */
		public TimeLineAdapter(Activity context, ImageDataManager timelineImages, ImageDataManager userImages,
				Animation anim) {
			data.addObserver(this);
			layInf = LayoutInflater.from(context);
			this.idmTimeLine = timelineImages;
			this.idmUser = userImages;
			this.isVietNam=((ActPrivateMessageSent)context).isVietNam;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the message; callers read messages from `data` directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TimeLineHolder viewHolder;
			// A recycled row keeps its holder in the tag, so the view lookups happen only once per
			// inflated row.
			if (convertView == null) {
				convertView = layInf.inflate(R.layout.i_message, null);
				viewHolder = new TimeLineHolder();
				viewHolder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
				viewHolder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
				viewHolder.txtv03 = (TextView) convertView.findViewById(R.id.txtv03);
				viewHolder.imgvAvatar = (ImageView) convertView.findViewById(R.id.imgvAvatar);
				convertView.setDrawingCacheEnabled(true);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (TimeLineHolder) convertView.getTag();
			}
			final UserMessage message = data.get(position);
			// When idle, the cached avatar is read on the UI thread. While scrolling, the row
			// first shows the default image and the cache read moves to an `AsyncTask`.
			if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Avatars are cached under the recipient id written as a decimal string, the same
				// key `loadImage` and `onBitmapReceived` use.
				if (idmUser.isImageExist(new StringBuilder().append(message.recipient_id).toString())) {
					viewHolder.imgvAvatar.setImageBitmap(idmUser.loadImage(new StringBuilder().append(
							message.recipient_id).toString()));
				} else
					viewHolder.imgvAvatar.setImageResource(R.drawable.ic_default);
			} else {
				viewHolder.imgvAvatar.setImageResource(R.drawable.ic_default);
				// While scrolling, load cached images off the UI thread
				new AsyncTask<TimeLineHolder, Void, Bitmap[]>() {
					private TimeLineHolder holder;

					@Override
					protected Bitmap[] doInBackground(TimeLineHolder... params) {
						holder = params[0];
						Bitmap[] arr = new Bitmap[2];
						if (idmUser.isImageExist(new StringBuilder().append(message.recipient_id).toString()))
							arr[0] = idmUser.loadImage(new StringBuilder().append(message.recipient_id).toString());

						try {
							// Any exception from the name lookup is swallowed and leaves `arr[1]`
							// null, so the avatar result is still returned.
							final String imageName = idmTimeLine.getImageNamebyURL(message.url).toLowerCase();
							if (imageName != null && imageName.length() > 0 && idmTimeLine.isImageExist(imageName))
								arr[1] = idmTimeLine.loadImage(imageName);
						} catch (Exception e) {
						}
						return arr;
					}

					@Override
					protected void onPostExecute(Bitmap[] result) {
						// The bitmap goes to the holder passed to `execute`, not to a fresh lookup
						// of the row.
						if (result[0] == null)
							holder.imgvAvatar.setImageResource(R.drawable.ic_default);
						else
							holder.imgvAvatar.setImageBitmap(result[0]);
					}
				}.execute(viewHolder);
			}

			viewHolder.txtv01.setText(message.recipient_screen_name);
			if(isVietNam)
				viewHolder.txtv02.setText(message.days_ago);
			else
				viewHolder.txtv02.setText(message.days_ago_en);
			viewHolder.txtv03.setText(message.text);

			// The first data row gets the header-style background and every later row the
			// middle-panel one, so a recycled row must always be reset here.
			if (position != 0)
				convertView.setBackgroundResource(R.drawable.bg_follow_panel_middle_xml);
			else
				convertView.setBackgroundResource(R.drawable.btn_profile_header_xml);

			return convertView;
		}

		@Override
		public void update(Observable observable, Object data) {
			notifyDataSetChanged();
		}
	}

	static class TimeLineHolder {
		public TextView txtv01;
		public TextView txtv02;
		public TextView txtv03;
		public ImageView imgvAvatar;
	}

	private ActPrivateMessage actParent;
	private ImageDataManager idmTimeline, idmUser;
	private TimeLineAdapter adapter;
	private View vHeader;
	private View vFooter;
	private View imgvEnd, pgbEnd;
	private PullToRefreshListView lstv;
	private TextView txtvNoRecord01, txtvNoRecord02;
	private Animation anim;
	private AsyncImageStackLoader imageLoader;
	/**
	 * Load types stay below 4, which keeps them distinct inside a request tag of `loadType +
	 * loadSeq * 4`.
	 */
	private static final int STATE_DONE = 0, STATE_LOAD_FIRST = 1, STATE_LOAD_PULL = 2, STATE_LOAD_MORE = 3;
	private int state;
	private MimoServiceConnection service;
	private boolean isFirst = true;
	private String token = "";
	/**
	 * Raised on each token change. With `loadSeq` 2, a load-more request is tagged 3 + 8 = 11, and
	 * its reply decodes to 11 - 8 = 3. If a later token change raises `loadSeq` to 3, that stale
	 * reply decodes to -1, matches no state and is dropped.
	 */
	private int loadSeq;
	public boolean isVietNam;

	/**
	 * A first load always starts and replaces the current state. A pull while a first load runs
	 * only closes the pull indicator. Load-more starts only when nothing else is in flight.
	 */
	private void loadData(int page, int loadType) {

		if (loadType == STATE_LOAD_FIRST) {
			actParent.showProgress();
			state = loadType;
			lstv.setVisibility(View.INVISIBLE);
			service.getSentMessage(page, loadType + loadSeq * 4);
		} else if (loadType == STATE_LOAD_PULL) {

			if (state == STATE_LOAD_FIRST)
				lstv.onRefreshComplete();
			else {
				state = loadType;
				service.getSentMessage(page, loadType + loadSeq * 4);
			}
		} else if (loadType == STATE_LOAD_MORE) {

			if (state == STATE_DONE) {
				state = loadType;
				service.getSentMessage(page, loadType + loadSeq * 4);
			}
		}
	}

	/**
	 * Out-of-range indices are skipped. The recipient's `isDown` flag stops a second download
	 * request for the same user object, and the data index is passed as the callback info.
	 */
	private void loadImage(int start, int count) {
		if (adapter.data != null) {
			for (int i = start; i < start + count; i++) {
				if (i >= 0 && i < adapter.data.size()) {
					final UserMessage message = adapter.data.get(i);
					if (message.recipient != null && !message.recipient.isDown) {
						message.recipient.isDown = true;
						imageLoader.startDownLoadImage(new StringBuilder().append(message.recipient_id).toString(),
								message.recipient.profile_image_url, idmUser.getImagePath(new StringBuilder().append(
										message.recipient_id).toString()), i);
					}
				}
			}
		}

	}

	/**
	 * Called from the loader's thread, so all view work is posted to the UI thread.
	 */
	@Override
	public void onBitmapReceived(String imgName, String imageUrl, String imagePath, Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Integer position = (Integer) info;
				// Turns the data index into a child index using one leading row before the data;
				// for example, position 5 with first visible position 3 gives child 3. Rows
				// scrolled off screen fail the range check and are ignored.
				int i = position - lstv.getFirstVisiblePosition() + 1;
				if (i >= 0 && i < lstv.getChildCount() && position < adapter.data.size()) {
					final UserMessage message = adapter.data.get(position);
					View childView = lstv.getChildAt(i);
					try {
						TimeLineHolder viewHolder = (TimeLineHolder) childView.getTag();
						// The row may have been recycled for another recipient, so the image is
						// applied only if the name still matches this position's recipient id.
						if (imgName.equals(new StringBuilder().append(message.recipient_id).toString())) {
							viewHolder.imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
							viewHolder.imgvAvatar.startAnimation(anim);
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
		// Vietnamese, by its ISO 639-2 code "vie", selects `days_ago`; any other language uses
		// `days_ago_en`.
		isVietNam = Locale.getDefault().getISO3Language().equals("vie") ? true : false;
		idmTimeline = ((MimoApplication) this.getApplication()).idmTimeline;
		idmUser = ((MimoApplication) this.getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);
		service = new MimoServiceConnection(this, this);
		// This activity must be hosted inside an `ActPrivateMessage`; the cast fails otherwise,
		// and every progress and menu call goes through `actParent`.
		actParent = (ActPrivateMessage) getParent();
	}

	/**
	 * Called from `onResume` and from the parent's `onChange` when the stored token no longer
	 * matches the application's. It rebuilds the list and adapter and then starts a first load, so
	 * the views exist only after the first call.
	 */
	private void tokenChange() {
		token = ((MimoApplication) this.getApplication()).oauth_token;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		LayoutInflater inflater = LayoutInflater.from(this);
		vHeader = inflater.inflate(R.layout.h_message_no_record, null);
		txtvNoRecord01 = (TextView) vHeader.findViewById(R.id.txtv01);
		txtvNoRecord02 = (TextView) vHeader.findViewById(R.id.txtv02);
		lstv = new PullToRefreshListView(this);
		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setDrawingCacheEnabled(true);
		lstv.setLayoutParams(lp);
		lstv.setSelector(R.drawable.trans_box);
		txtvNoRecord01.setText(R.string.txt_no_sent_01);
		txtvNoRecord02.setText(R.string.txt_no_sent_02);
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		lstv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadData(1, STATE_LOAD_PULL);
			}
		});
		lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(adapter.data.size()!=0){
					MimoApplication mApp = (MimoApplication) ActPrivateMessageSent.this.getApplication();
					int key = mApp.getCurrentKey();
					// The message list goes to the detail screen through the application's shared
					// map under a fresh key, and the intent carries that key with the tapped
					// position.
					mApp.subActData.put(key, adapter.data);
					Intent intent = new Intent(ActPrivateMessageSent.this, ActPrivateMessageDetail.class);
					intent.putExtra("pos", position);
					intent.putExtra("key", key);
					intent.putExtra("isInbox", false);
					startActivity(intent);
				}
			}
		});
		adapter = new TimeLineAdapter(this, idmTimeline, idmUser, anim);
		lstv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// `isFirst`, reset by each non-paging response, lets the first visible rows
				// request avatars once without waiting for scrolling to stop.
				if(isFirst && firstVisibleItem==0 && visibleItemCount>0)
				{
					isFirst=false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
				// The header and footer add children, so the first visible position plus the child
				// count goes past the adapter count once the footer is reached. That triggers the
				// next page, which `loadData` starts only when idle.
				if (adapter.data.isLoadMore()
						&& (view.getFirstVisiblePosition() + view.getChildCount() > adapter.getCount())) {
					adapter.data.setIsLoadMore(true);
					loadData(adapter.data.getPage() + 1, STATE_LOAD_MORE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				adapter.scrollState = scrollState;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Subtracting the header count turns list positions into data indices for
					// `loadImage`.
					loadImage(view.getFirstVisiblePosition() - lstv.getHeaderViewsCount(), view.getChildCount());
				}
			}
		});

		vFooter = inflater.inflate(R.layout.f_timeline, null);

		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		imgvEnd.setVisibility(View.GONE);

		// Header and footer are added before `setAdapter`, which older Android list views require.
		lstv.addHeaderView(vHeader);
		lstv.addFooterView(vFooter);
		lstv.setAdapter(adapter);
		lstv.setVisibility(View.GONE);

		// Raising `loadSeq` before the request makes any reply tagged for the previous token
		// decode to a non-matching type.
		loadSeq++;
		loadData(1, STATE_LOAD_FIRST);
		actParent.showProgress();
		setContentView(lstv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		actParent.setOnloadUserInfoListener(new ActHome.OnloadUserInfoListener() {
			@Override
			public void onloadUserInfoError(int errCode, String errMsg) {
			}

			@Override
			public void onloadUserInfo() {
			}

			@Override
			public void onChange() {
				if (!token.equals(((MimoApplication) ActPrivateMessageSent.this.getApplication()).oauth_token))
					tokenChange();
			}
		});
		// When the token is unchanged, the parent's progress indicator is synced to whether a
		// first load is still running.
		if (!token.equals(((MimoApplication) this.getApplication()).oauth_token))
			tokenChange();
		else {
			if (state == STATE_LOAD_FIRST) {
				actParent.showProgress();
			} else {
				actParent.offProgress(1);
			}
		}
		if(adapter != null)
			adapter.notifyDataSetChanged();
		// The footer shows a spinner while more pages are expected, and the end marker otherwise.
		// The `pgbEnd` check covers a resume before the views have been built.
		if(adapter != null && adapter.data.isLoadMore()){
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		} else if (pgbEnd != null) {
			pgbEnd.setVisibility(View.GONE);
			imgvEnd.setVisibility(View.VISIBLE);
		}
			
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		return actParent.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onDataError(int errorCode, String message, MimoServiceConnection.ApiMethod methodType, Object info) {
		// An error code of -1 returns without touching `state` or the UI.
		if (errorCode == -1)
			return;
		if (methodType == MimoServiceConnection.ApiMethod.API_SENT_MESSAGE) {
			final int loadType = (Integer) info - loadSeq * 4;
			// Only the reply for the load now in flight is handled; it resets `state` so further
			// loads can start.
			if (state == loadType) {
				state = STATE_DONE;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loadType == STATE_LOAD_PULL)
							lstv.onRefreshComplete();
						else if (loadType == STATE_LOAD_FIRST) {
							// After a failed first load, the footer is removed so no load-more
							// spinner remains on an empty list.
							if (lstv.getFooterViewsCount() > 0)
								lstv.removeFooterView(vFooter);
							lstv.setVisibility(View.VISIBLE);
							actParent.offProgress(1);
						} else if (loadType == STATE_LOAD_MORE)
							pgbEnd.setVisibility(View.GONE);
						Toast.makeText(ActPrivateMessageSent.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		imageLoader.destroy();
		service.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetData(final ResultObject data, int code, String message,
			MimoServiceConnection.ApiMethod methodType, Object info) {
		if (methodType == MimoServiceConnection.ApiMethod.API_SENT_MESSAGE) {
			final int loadType = (Integer) info - loadSeq * 4;
			if (state == loadType) {
				state = STATE_DONE;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A pull or first load replaces the list from page 1, while a load-more
						// only advances the page counter before appending.
						if (loadType == STATE_LOAD_PULL) {
							adapter.data.clear();
							adapter.data.setPage(1);
							lstv.onRefreshComplete();
						} else if (loadType == STATE_LOAD_FIRST) {
							lstv.setVisibility(View.VISIBLE);
							lstv.onRefreshComplete();
							adapter.data.clear();
							adapter.data.setPage(1);
							actParent.offProgress(1);
						} else {
							adapter.data.nextPage();
						}

						if (loadType != STATE_LOAD_MORE) {
							isFirst=true;
							lstv.setVisibility(View.VISIBLE);
							UserMessages tl = (UserMessages) data;
							adapter.data.addAll(Arrays.asList(tl.objData));
							// An empty result turns paging off and shows the no-record header; it
							// is re-added only when one header is present, so it is never added
							// twice.
							if (adapter.data.size() == 0) {

								adapter.data.setIsLoadMore(false);

								if (lstv.getHeaderViewsCount() == 1)
									lstv.addHeaderView(vHeader);
								if (lstv.getFooterViewsCount() > 0)
									lstv.removeFooterView(vFooter);
							} else {
								if (lstv.getHeaderViewsCount() > 0)
									lstv.removeHeaderView(vHeader);
								if (lstv.getFooterViewsCount() == 0)
									lstv.addFooterView(vFooter);
								// Pages are treated as 20 items; a first page with fewer than 20
								// is taken as the last page.
								if (adapter.data.size() < 20) {
									adapter.data.setIsLoadMore(false);
								} else if (adapter.data.size() > 0) {
									adapter.data.setIsLoadMore(true);
								}
							}
							// Invalidated rather than just changed, since the whole content was
							// replaced.
							adapter.notifyDataSetInvalidated();
						} else {
							UserMessage[] arr = ((UserMessages) data).objData;
							// A short page ends paging, and a full page of 20 keeps it on.
							if (arr.length < 20)
								adapter.data.setIsLoadMore(false);
							else
								adapter.data.setIsLoadMore(true);
							adapter.data.addAll(Arrays.asList(arr));
							adapter.notifyDataSetChanged();
						}
						// The footer is synced with the paging flag after every successful load.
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
	}
}
