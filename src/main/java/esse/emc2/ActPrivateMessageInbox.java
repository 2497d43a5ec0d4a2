/*
 * Shows the user's received private messages in a pull-to-refresh list hosted inside a parent
 * ActPrivateMessage activity, paging them in from the service and filling in sender avatars
 * lazily. onResume builds the list through tokenChange whenever the application's OAuth token
 * differs from the one last used, and tokenChange issues the first page load. Service replies
 * arrive in onGetData or onDataError, which act only on a reply matching the current state and
 * load sequence, then update the adapter's observable list, header and footer on the UI thread.
 * Scrolling requests further pages and avatar downloads, whose results return through
 * onBitmapReceived.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.AsyncImageStackLoader.AsyncImageStackLoaderCallback;
import esse.emc2.util.ImageDataManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ActPrivateMessageInbox extends Activity implements
		OnServiceListener, AsyncImageStackLoaderCallback {

	// Layout
	private PullToRefreshListView lstv;
	/**
	 * Header holding the two "no record" texts; onGetData keeps it in the list only while the
	 * inbox is empty and removes it once messages arrive.
	 */
	private View vHeader;
	private View vFooter;
	private TextView txtvNoRecord01;
	private TextView txtvNoRecord02;
	/**
	 * Footer parts: pgbEnd is shown while more pages may exist and imgvEnd once the last page is
	 * in, as switched in onGetData and onResume.
	 */
	private View imgvEnd, pgbEnd;
	// Connection
	private MimoServiceConnection service;
	// Animantion
	private Animation anim;
	// Data
	private TimeLineAdapter adapter;
	/**
	 * Request states stored in state; the values 1 to 3 stay below 4, which lets loadSeq * 4 be
	 * added to form a tag and subtracted again without overlap.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_LOAD_FIRST = 1;
	private static final int STATE_LOAD_PULL = 2;
	private static final int STATE_LOAD_MORE = 3;
	private int state;
	private ImageDataManager idmTimeline;
	private ImageDataManager idmUser;
	/**
	 * Set again after every first or pull load so the next onScroll that shows row 0 starts avatar
	 * downloads for the first screen, since no idle scroll event has happened yet.
	 */
	private boolean isFirst = true;
	/**
	 * Token the current list was built for; onResume and the parent's onChange rebuild the list
	 * when the application's token no longer matches it.
	 */
	private String token = "";
	/**
	 * Incremented by each tokenChange, so replies tagged under an older list decode to a negative
	 * load type and match no state.
	 */
	private int loadSeq;
	private AsyncImageStackLoader imageLoader;
	private ActPrivateMessage actParent;
	// Resource Data
	public boolean isVietNam;

	/** ******************************************* Tool **************************************************** */

	private void loadData(int page, int loadType) {
		// state records the one request in flight and is set before the call; the load type, offset by
		// loadSeq * 4, is the request tag, so replies can be matched to it in onGetData and onDataError.
		if (loadType == STATE_LOAD_FIRST) {
			actParent.showProgress();
			state = loadType;
			lstv.setVisibility(View.INVISIBLE);
			service.getReceivedMessage(page, loadType + loadSeq * 4);
		} else if (loadType == STATE_LOAD_PULL) {
			if (state == STATE_LOAD_FIRST) {
				lstv.onRefreshComplete();
			} else {
				state = loadType;
				service.getReceivedMessage(page, loadType + loadSeq * 4);
			}
		} else if (loadType == STATE_LOAD_MORE) {
			if (state == STATE_DONE) {
				state = loadType;
				service.getReceivedMessage(page, loadType + loadSeq * 4);
			}
		}
	}

	/**
	 * Starts one avatar download per visible row whose sender is not yet marked isDown; the flag
	 * is set before the call so later scrolls skip it, and the data index i travels as the info
	 * that onBitmapReceived gets back.
	 */
	private void loadImage(int firstVisibleItem, int visibleItemCount) {
		if (adapter.data != null)
			for (int i = firstVisibleItem; i < firstVisibleItem
					+ visibleItemCount; i++) {
				// Guards the range because callers pass ListView positions adjusted for the
				// header, which can run past the data at the footer or go below zero.
				if (i >= 0 && i < adapter.data.size()) {
					final UserMessage userMessage = adapter.data.get(i);
					if (!userMessage.sender.isDown) {
						userMessage.sender.isDown = true;
						imageLoader.startDownLoadImage(
								userMessage.sender_id + "",
								userMessage.sender.profile_image_url,
								idmUser.getImagePath(userMessage.sender_id
										+ ""), i);
					}
				}
			}
	}

	public void onBitmapReceived(final String imgName, String imageUrl,
			String imagePath, final Object info) {
		runOnUiThread(new Runnable() {
			public void run() {
				// info is the data index handed to startDownLoadImage; for example index 5 with
				// first visible position 3 maps to child 5 - 3 + 1 = 3.
				Integer pos = (Integer) info;

				// +1 accounts for the list header row
				pos = pos - lstv.getFirstVisiblePosition() + 1;

				// Rows scrolled out of view are skipped; getView reads the saved file when the row
				// is drawn again.
				if (pos >= 0 && pos < lstv.getChildCount() && (Integer) info < adapter.data.size()) {

					final UserMessage userMessage = adapter.data.get((Integer) info);
					View v = lstv.getChildAt(pos);
					try {
						TimeLineHolder holder = (TimeLineHolder) v.getTag();

						// The child at that slot may have been recycled for another sender, so the
						// image is applied only when the name still equals this row's sender id.
						if (imgName.equals(userMessage.sender_id + "")) {
							holder.imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
							holder.imgvAvatar.startAnimation(anim);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});
	}

	/** ******************************************* Ham goi **************************************************** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Decides whether rows show days_ago or days_ago_en; the adapter copies this flag in its
		// constructor, so it has to be set before tokenChange runs.
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");

		idmTimeline = ((MimoApplication) getApplication()).idmTimeline;
		idmUser = ((MimoApplication) getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);
		service = new MimoServiceConnection(this, this);
		// Lay witget hien thong bao
		actParent = (ActPrivateMessage) getParent();

	}

	/**
	 * Rebuilds the whole list, header, footer and adapter, then starts a first load with a new
	 * loadSeq; onResume calls it the first time and after any token change.
	 */
	private void tokenChange() {
		token = ((MimoApplication) getApplication()).oauth_token;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		vHeader = layoutInflater.inflate(R.layout.h_message_no_record, null);
		txtvNoRecord01 = (TextView) vHeader.findViewById(R.id.txtv01);
		txtvNoRecord02 = (TextView) vHeader.findViewById(R.id.txtv02);

		lstv = new PullToRefreshListView(this);
		lstv.setCacheColorHint(Color.TRANSPARENT);
		lstv.setBackgroundColor(Color.TRANSPARENT);
		lstv.setHeaderDividersEnabled(false);
		lstv.setDivider(null);
		lstv.setDrawingCacheEnabled(true);
		lstv.setLayoutParams(lp);
		lstv.setSelector(R.drawable.trans_box);

		txtvNoRecord01.setText(R.string.txt_no_inbox_01);
		txtvNoRecord02.setText(R.string.txt_no_inbox_02);

		anim = AnimationUtils.loadAnimation(this, R.anim.fade);

		lstv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				loadData(1, STATE_LOAD_PULL);
			}
		});

		adapter = new TimeLineAdapter(this, idmTimeline, idmUser, anim);
		lstv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long id) {
				// The check stops a tap on the no-record header from opening details for an empty
				// list.
				if (adapter.data.size() != 0) {
					MimoApplication mApp = (MimoApplication) getApplication();
					// Dua mangs vao key
					int key = mApp.getCurrentKey();
					// The whole message list is handed over through the application map under a
					// fresh key, and the detail screen receives only that key plus the clicked
					// ListView position.
					mApp.subActData.put(key, adapter.data);

					// Start
					Intent it = new Intent(ActPrivateMessageInbox.this,
							ActPrivateMessageDetail.class);
					it.putExtra("pos", pos);
					it.putExtra("key", key);
					it.putExtra("isInbox", true);
					startActivity(it);
				}
			}
		});

		lstv.setOnScrollListener(new OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (isFirst && firstVisibleItem == 0 && (visibleItemCount > 0)) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
				// Sau khi Scroll

				if (adapter.data.isLoadMore()
						&& ((view.getFirstVisiblePosition() + view
								.getChildCount()) > adapter.getCount())) {
					adapter.data.setIsLoadMore(true);
					loadData(adapter.data.getPage() + 1, STATE_LOAD_MORE);
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter reads this to choose between drawing avatars directly when idle and
				// loading them in an AsyncTask while the list moves.
				adapter.scrollState = scrollState;
				// The header count is subtracted to turn ListView positions into data indexes for
				// loadImage.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
					loadImage(view.getFirstVisiblePosition() - lstv.getHeaderViewsCount(),
							view.getChildCount());
			}
		});

		vFooter = layoutInflater.inflate(R.layout.f_timeline, null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		imgvEnd.setVisibility(View.GONE);
		lstv.addHeaderView(vHeader);
		lstv.addFooterView(vFooter);
		lstv.setAdapter(adapter);
		lstv.setVisibility(View.GONE);
		loadSeq++;
		loadData(1, STATE_LOAD_FIRST);
		actParent.showProgress();
		setContentView(lstv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The parent may change the token while this activity stays resumed; onChange then
		// rebuilds the list just as onResume would.
		actParent.setOnloadUserInfoListener(new ActHome.OnloadUserInfoListener() {

			public void onloadUserInfoError(int errorCode, String errorMessage) {

			}

			public void onloadUserInfo() {

			}

			public void onChange() {
				if (!token.equals(((MimoApplication) getApplication()).oauth_token))
					tokenChange();

			}
		});
		if (!token.equals(((MimoApplication) getApplication()).oauth_token))
			tokenChange();
		else if (state == STATE_LOAD_FIRST) {
			actParent.showProgress();
		} else
			actParent.offProgress(0);

		// Adapter and footer views exist only after tokenChange has run, hence the null checks
		// before syncing the footer with isLoadMore.
		if (adapter != null && adapter.data.isLoadMore()) {
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		} else if (pgbEnd != null) {
			pgbEnd.setVisibility(View.GONE);
			imgvEnd.setVisibility(View.VISIBLE);
		}

		if (adapter != null) adapter.notifyDataSetChanged();

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return actParent.onMenuItemSelected(featureId, item);
	}

	public void onDataError(int errorCode, final String errorMessage,
			ApiMethod methodType, Object info) {
		// Only errors for the received-message call with a code other than -1 are handled, and
		// only when the decoded load type equals state, as in onGetData.
		if (errorCode != -1
				&& methodType == ApiMethod.API_RECEIVED_MESSAGE) {
			final int loadType = (Integer) info - loadSeq * 4;
			if (state == loadType) {
				state = STATE_DONE;
				runOnUiThread(new Runnable() {

					public void run() {
						if (loadType == STATE_LOAD_PULL) {
							lstv.onRefreshComplete();
						} else if (loadType == STATE_LOAD_FIRST) {
							// On a failed first load the footer is removed so neither the spinner
							// nor the end marker shows under an empty list.
							if (lstv.getFooterViewsCount() > 0) {
								lstv.removeFooterView(vFooter);
							}
							lstv.setVisibility(View.VISIBLE);
							actParent.offProgress(0);
						} else if (loadType == STATE_LOAD_MORE) {
							pgbEnd.setVisibility(View.GONE);
						}
						Toast.makeText(ActPrivateMessageInbox.this, errorMessage,
								Toast.LENGTH_SHORT).show();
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

	public void onGetData(final ResultObject data, int errorCode, String message,
			ApiMethod methodType, Object info) {
		if (methodType == ApiMethod.API_RECEIVED_MESSAGE) {
			// Example: with loadSeq 2 a load-more reply carries tag 3 + 8 = 11 and decodes to 3;
			// after a rebuild sets loadSeq to 3 the same reply decodes to -1 and is dropped.
			final int loadType = (Integer) info - loadSeq * 4;
			if (state == loadType) {
				// Reset before posting to the UI thread, so a new load may start as soon as this
				// reply is taken.
				state = STATE_DONE;
				runOnUiThread(new Runnable() {

					public void run() {

						if (loadType == STATE_LOAD_PULL) {
							// Pull and first loads replace the list with page 1; a load-more reply
							// advances the page counter and appends.
							adapter.data.setPage(1);
							adapter.data.clear();
							lstv.onRefreshComplete();
						} else if (loadType == STATE_LOAD_FIRST) {
							lstv.setVisibility(View.VISIBLE);
							lstv.onRefreshComplete();
							adapter.data.clear();
							adapter.data.setPage(1);
							actParent.offProgress(0);
						} else {
							adapter.data.nextPage();
						}
						if (loadType != STATE_LOAD_MORE) {
							isFirst = true;
							lstv.setVisibility(View.VISIBLE);
							adapter.data.addAll(Arrays.asList(((UserMessages) data).objData));
							// An empty first or pull result stops paging and shows the no-record
							// header instead of the footer.
							if (adapter.data.size() == 0) {
								adapter.data.setIsLoadMore(false);
								if (lstv.getHeaderViewsCount() == 1)
									lstv.addHeaderView(vHeader);

								if (lstv.getFooterViewsCount() > 0) {
									lstv.removeFooterView(vFooter);
								}

							} else {
								if (lstv.getHeaderViewsCount() > 0)
									lstv.removeHeaderView(vHeader);

								if (lstv.getFooterViewsCount() == 0) {
									lstv.addFooterView(vFooter);
								}
								// Pages hold at most 20 messages, so a replaced list of fewer than
								// 20 is taken to be the last page, and load more stays off.
								if (adapter.data.size() < 20) {
									adapter.data.setIsLoadMore(false);
								} else if (adapter.data.size() > 0) {
									adapter.data.setIsLoadMore(true);
								}

							}
							// Invalidated rather than changed because the rows were replaced, not
							// just appended to.
							adapter.notifyDataSetInvalidated();
						} else {

							UserMessage[] arr = ((UserMessages) data).objData;

							// A load-more page shorter than 20 ends paging; for example 7 new
							// messages hide the spinner and show the end marker.
							if (arr.length < 20) {
								adapter.data.setIsLoadMore(false);
							} else {
								adapter.data.setIsLoadMore(true);
							}

							adapter.data.addAll(Arrays.asList(arr));
							adapter.notifyDataSetChanged();
						}

						// Neu co nhieu du lieu hien may cham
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

	/** ***************************** 3. Custom Adapter ******************************************** */
	static class TimeLineAdapter extends BaseAdapter implements Observer {
		private LayoutInflater layInf;
		private int scrollState = 0;
		ImageDataManager idmTimeLine;
		ImageDataManager idmUser;
		public ArrayListObservable<UserMessage> data = new ArrayListObservable<UserMessage>();

		private boolean isVietNam;

		public TimeLineAdapter(Activity activity,
				ImageDataManager timelineManager, ImageDataManager userManager,
				Animation anim) {
			data.addObserver(this);
			layInf = LayoutInflater.from(activity);
			idmTimeLine = timelineManager;
			idmUser = userManager;
			isVietNam = ((ActPrivateMessageInbox) activity).isVietNam;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final TimeLineHolder holder;

			if (convertView == null) {
				convertView = layInf.inflate(R.layout.i_message, null);
				holder = new TimeLineHolder();

				holder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
				holder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
				holder.txtv03 = (TextView) convertView.findViewById(R.id.txtv03);
				holder.imgvAvatar = (ImageView) convertView.findViewById(R.id.imgvAvatar);

				convertView.setDrawingCacheEnabled(true);
				convertView.setTag(holder);
			} else {
				holder = (TimeLineHolder) convertView.getTag();
			}

			// set data
			final UserMessage userMessage = data.get(position);

			// When idle the avatar is read from disk on the UI thread; while scrolling the row
			// first shows the default image and an AsyncTask reads the file off the UI thread.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

				if (idmUser.isImageExist(userMessage.sender_id + "") == true) {
					holder.imgvAvatar.setImageBitmap(idmUser.loadImage(userMessage.sender_id
							+ ""));
				} else {
					holder.imgvAvatar.setImageResource(R.drawable.ic_default);
				}
			} else {
				holder.imgvAvatar.setImageResource(R.drawable.ic_default);
				new AsyncTask<TimeLineHolder, Void, Bitmap[]>() {
					private TimeLineHolder holder;

					@Override
					protected Bitmap[] doInBackground(TimeLineHolder... params) {
						holder = params[0];
						Bitmap[] arr = new Bitmap[2];
						if (idmUser.isImageExist(userMessage.sender_id + "")) {
							arr[0] = idmUser.loadImage(userMessage.sender_id + "");
						}

						try {
							// An exception from resolving or loading the timeline image is
							// swallowed so it cannot stop the avatar result from being returned.
							String name = idmTimeLine.getImageNamebyURL(userMessage.url)
									.toLowerCase();

							if (name != null && name.length() > 0 && idmTimeLine.isImageExist(name)) {
								arr[1] = idmTimeLine.loadImage(name);
							}

						} catch (Exception e) {

						}
						return arr;
					}

					@Override
					protected void onPostExecute(Bitmap[] result) {
						if (result[0] == null) {
							holder.imgvAvatar.setImageResource(R.drawable.ic_default);
						} else {
							holder.imgvAvatar.setImageBitmap(result[0]);
						}
					}

				}.execute(holder);

			}

			holder.txtv01.setText(userMessage.sender_screen_name);
			if (isVietNam)
				holder.txtv02.setText(userMessage.days_ago);
			else
				holder.txtv02.setText(userMessage.days_ago_en);

			holder.txtv03.setText(userMessage.text);

			// The first data row takes the header-style background and every other row the middle
			// panel background.
			if (position != 0) {
				convertView.setBackgroundResource(R.drawable.bg_follow_panel_middle_xml);
			} else {
				convertView.setBackgroundResource(R.drawable.btn_profile_header_xml);
			}

			return convertView;
		}

		/**
		 * Relays notifications from the observable list to the ListView.
		 */
		public void update(Observable observable, Object arg) {
			notifyDataSetChanged();
		}
	}

	/**
	 * *************************** 4. Holder *******************************************
	 */
	static class TimeLineHolder {
		/**
		 * Holder cached as each row's tag; getView reuses it for recycled rows and
		 * onBitmapReceived reads it to reach the avatar view.
		 */
		TextView txtv01;
		TextView txtv02;
		TextView txtv03;
		ImageView imgvAvatar;
	}
}
