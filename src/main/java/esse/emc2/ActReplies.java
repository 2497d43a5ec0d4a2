/*
 * Shows the user's replies as a paged, pull-to-refresh list inside a parent ActHome, which owns
 * the progress indicator and menus. onResume compares the stored token with the application's
 * oauth_token and, when they differ, tokenChange rebuilds the list and starts a first-page request
 * through MimoServiceConnection. Results come back in onGetData or onDataError, where the request
 * tag is checked against the single state field, so only the pending request's reply changes the
 * list, on the UI thread. Scrolling triggers load-more and avatar or attachment downloads, and
 * each finished image reaches onBitmapReceived, which puts it into its row if that row is still on
 * screen.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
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
import esse.emc2.util.ImageDataManager;

import java.util.Arrays;
import java.util.Locale;

public class ActReplies extends Activity implements OnServiceListener , AsyncImageStackLoader.AsyncImageStackLoaderCallback {
	/**
	 * STATE_DONE means no request is pending, and the other values name the kind of request
	 * awaiting a reply. All stay below 4 so a tag of mode + loadSeq * 4 can be split back into the
	 * mode.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_LOAD_FIRST = 1;
	private static final int STATE_LOAD_PULL = 2;
	private static final int STATE_LOAD_MORE = 3;
	protected static final int REQUEST_CODE_DETAIL_REPLY = 0;
	private MimoServiceConnection service;
	private TimeLineAdapter adapter;
	private PullToRefreshListView lstv;
	private View vFooter, vHeader;
	private View imgvEnd, pgbEnd;
	private ActHome actParent;
	private int state;
	private TextView txtvNoRecord01;
	private TextView txtvNoRecord02;
	private boolean isFirst = true;
	private AsyncImageStackLoader imageLoader;
	/**
	 * Set in onCreate when the default locale's ISO3 language is "vie", and handed to the adapter.
	 */
	public boolean isVietNam;
	private android.view.animation.Animation anim;
	private ImageDataManager idmUser, idmTimeline;
	/**
	 * Holds the oauth_token the current list was built for, and onResume and onChange rebuild
	 * whenever the application's token differs from it.
	 */
	private String token = "";
	/**
	 * Bumped on each rebuild so replies to older requests decode to no state: a load-more sent
	 * with loadSeq 1 has tag 7, and after a rebuild to loadSeq 2 it decodes to 7 - 8 = -1, so it
	 * is ignored.
	 */
	private int loadSeq;

	/**
	 * The mode, offset by loadSeq * 4, is passed to the service as the request tag and comes back as obj in
	 * onGetData/onDataError. A pull during the first load only stops the refresh spinner.
	 * Load-more starts only when nothing is in flight, so repeated scroll callbacks send at most
	 * one request.
	 */
	private void loadData(int page, int mode) {
		if (mode == STATE_LOAD_FIRST) {
			actParent.showProgress();
			state = mode;
			lstv.setVisibility(View.INVISIBLE);
			service.getReplies(page, mode + loadSeq * 4);
		} else if (mode == STATE_LOAD_PULL) {
			if (state == STATE_LOAD_FIRST) {
				lstv.onRefreshComplete();
			} else {
				state = mode;
				service.getReplies(page, mode + loadSeq * 4);
			}
		} else if (mode == STATE_LOAD_MORE) {
			if (state == STATE_DONE) {
				state = mode;
				service.getReplies(page, mode + loadSeq * 4);
			}
		}
	}

	/**
	 * Walks rows first to first + count - 1, skipping indices outside the data, and starts at most
	 * one avatar and one attachment download per item, using the isDown flags. The data index is
	 * passed as the callback object so onBitmapReceived can find the row.
	 */
	private void loadImage(int first, int count) {
		if (adapter.data != null) {
			for (int i = first; i < first + count; i++) {
				if (i >= 0 && i < adapter.data.size()) {
					UserTimeline tweet = adapter.data.get(i);
					if (!tweet.user.isDown) {
						if (tweet.user.profile_image_url != null) {
							tweet.user.isDown = true;
							imageLoader.startDownLoadImage(tweet.user.id + "", tweet.user.profile_image_url, idmUser.getImagePath(tweet.user.id + ""), i);
						}
					}
					if (!tweet.isDown) {
						// The flag is set before the try, so an item whose attachment name lookup
						// throws is not tried again.
						tweet.isDown = true;
						try {
							String fileName = idmTimeline.getImageNamebyURL(tweet.FILE_ATTACHMENT);
							// Only names with an image extension are fetched, and files already on
							// disk are not downloaded again.
							if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".gif") || fileName.endsWith(".jpeg")) {
								if (fileName != null && fileName.length() > 0) {
									if (!idmTimeline.isImageExist(fileName)) {
										imageLoader.startDownLoadImage(fileName, tweet.FILE_ATTACHMENT, idmTimeline.getImagePath(fileName), i);
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	@Override
	public void onBitmapReceived(final String imgName, String url, String filePath, final Object obj) {
		runOnUiThread(new Runnable() {

			public void run() {
				Integer i = (Integer) obj;
				// +1 skips the list's header row
				int index = i - lstv.getFirstVisiblePosition() + 1;
				if (index >= 0 && index < lstv.getChildCount()) {
					try {
						UserTimeline tweet = adapter.data.get(i);
						View v = lstv.getChildAt(index);
						TimeLineHolder holder = (TimeLineHolder) v.getTag();
						// Avatars are downloaded under the user id as their name and attachments
						// under their file name, so the name tells which view gets the bitmap.
						if (imgName.equals(tweet.user.id + "")) {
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
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		idmTimeline = ((MimoApplication) getApplication()).idmTimeline;
		idmUser = ((MimoApplication) getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);
		// Passes this activity as the listener, so service results arrive in onGetData and
		// onDataError.
		service = new MimoServiceConnection(this, this);
		// The progress, account and settings calls all go through the ActHome hosting this
		// activity.
		actParent = (ActHome) getParent();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.mnAbout) {
			startActivity(new Intent(this, ActAbout.class));
		} else if (item.getItemId() == R.id.mnAccounts) {
			actParent.showDialogAccount();
		} else if (item.getItemId() == R.id.mnFindFriends) {
			Intent it = new Intent(this, ActFindFriends.class);
			startActivity(it);
		} else if (item.getItemId() == R.id.mnSettings) {
			actParent.showSettings();
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	/**
	 * Builds a new list view, headers, footer, adapter and listeners from scratch, then starts the
	 * first page. It must run before any loadData or scroll callback, because lstv and adapter are
	 * unset until then.
	 */
	private void tokenChange() {
		lstv = new PullToRefreshListView(this);
		setContentView(lstv);
		token = ((MimoApplication) getApplication()).oauth_token;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		LayoutInflater inflater = LayoutInflater.from(this);
		vHeader = inflater.inflate(R.layout.h_message_no_record, null);
		txtvNoRecord01 = (TextView) vHeader.findViewById(R.id.txtv01);
		txtvNoRecord02 = (TextView) vHeader.findViewById(R.id.txtv02);
		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setLayoutParams(params);
		lstv.setSelector(R.drawable.trans_box);
		txtvNoRecord01.setText(R.string.txt_no_reply_01);
		txtvNoRecord02.setText(R.string.txt_no_reply_02);
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		lstv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(1, STATE_LOAD_PULL);	
			}
		});
		adapter = new TimeLineAdapter(this, idmTimeline, idmUser, anim, isVietNam);
		lstv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// No idle scroll event comes until the user scrolls, so the first screen's images
				// are requested here once after each fresh list, and onGetData sets isFirst back
				// to true.
				if (isFirst && firstVisibleItem == 0 && visibleItemCount > 0) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
				if (adapter.data.isLoadMore()) {
					// List positions include header and footer rows while the adapter count does
					// not, so the sum passes it as the end of the list comes into view. loadData
					// drops repeats while a request is pending.
					if (view.getFirstVisiblePosition() + view.getChildCount() > adapter.getCount()) {
						loadData(adapter.data.getPage() + 1, STATE_LOAD_MORE);
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				adapter.scrollState = scrollState;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Subtracting the header count turns list positions into data indices.
					loadImage(view.getFirstVisiblePosition() - lstv.getHeaderViewsCount(), view.getChildCount());
				}
			}
		});
		lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (adapter.data.size() != 0) {
					((MimoApplication) getApplication()).replies = adapter.data;					
					if (pos >= 0) {
						Intent it = new Intent(ActReplies.this,ActRepliesDetail.class);
						it.putExtra("pos", pos);
						startActivityForResult(it, REQUEST_CODE_DETAIL_REPLY);
					}
				}
			}
		});
		vFooter = inflater.inflate(R.layout.f_timeline, null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		imgvEnd.setVisibility(View.GONE);
		// On older Android versions headers and footers must be added before setAdapter, which is
		// why onGetData calls setAdapter again after re-adding one.
		lstv.addHeaderView(vHeader);
		lstv.addFooterView(vFooter);
		lstv.setAdapter(adapter);
		lstv.setVisibility(View.GONE);
		// The sequence is bumped before the request so the request carries the new tag.
		loadSeq++;
		loadData(1, STATE_LOAD_FIRST);
		actParent.showProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is replaced on each resume, and onChange rebuilds only when the token
		// really changed.
		actParent.setOnloadUserInfoListener(new ActHome.OnloadUserInfoListener() {

			@Override
			public void onloadUserInfoError(int errorCode, String error) {

			}

			@Override
			public void onloadUserInfo() {

			}

			@Override
			public void onChange() {
				if (!token.equals(((MimoApplication) getApplication()).oauth_token)) {
					tokenChange();
				}
			}

		});
		if (!token.equals(((MimoApplication) getApplication()).oauth_token)) {
			tokenChange();
		} else {
			// With the same token, the parent's progress indicator is restored to match whether
			// the first load is still pending.
			if (state == STATE_LOAD_FIRST) {
				actParent.showProgress();
			} else {
				actParent.offProgress(STATE_LOAD_FIRST);
			}
		}
		// The adapter is null only if tokenChange has never run.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// The footer shows a spinner while more pages may follow and an end marker otherwise.
		if (adapter != null && adapter.data.isLoadMore()) {
			pgbEnd.setVisibility(View.VISIBLE);
			imgvEnd.setVisibility(View.GONE);
		} else if (pgbEnd != null) {
			pgbEnd.setVisibility(View.GONE);
			imgvEnd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDataError(int error, final String message, MimoServiceConnection.ApiMethod methodType, Object obj) {
		if (methodType == MimoServiceConnection.ApiMethod.API_REPLIES) {
			// Replies whose decoded mode is not the pending state, including stale ones from
			// before a rebuild, are dropped without touching state.
			int a = (Integer) obj - loadSeq * 4;
			if (state == a) {
				// State is reset on the calling thread before the UI work is posted, so a new
				// request may start at once.
				state = STATE_DONE;
				final int i = a;
				runOnUiThread(new Runnable() {

					public void run() {
						// A failed pull or first load removes the footer. A failed load-more only
						// hides the spinner and keeps isLoadMore, so scrolling to the end asks
						// again.
						if (i == STATE_LOAD_PULL) {
							lstv.onRefreshComplete();
							if (lstv.getFooterViewsCount() > 0) {
								lstv.removeFooterView(vFooter);
							}
						} else if (i == STATE_LOAD_FIRST) {
							lstv.setVisibility(View.VISIBLE);
							actParent.offProgress(STATE_LOAD_FIRST);
							if (lstv.getFooterViewsCount() > 0) {
								lstv.removeFooterView(vFooter);
							}
						} else if (i == STATE_LOAD_MORE) {
							pgbEnd.setVisibility(View.GONE);
						}
						Toast.makeText(ActReplies.this, message, Toast.LENGTH_SHORT).show();
					}

				});
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the image loader and the service connection before the activity goes away.
		imageLoader.destroy();
		service.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onGetData(final ResultObject data, int responseCode, String message, MimoServiceConnection.ApiMethod methodType, Object obj) {
		if (methodType == MimoServiceConnection.ApiMethod.API_REPLIES) {
			int a = (Integer) obj - loadSeq * 4;
			if (state == a) {
				state = STATE_DONE;
				final int i = a;
				runOnUiThread(new Runnable() {

					public void run() {
						if (i == STATE_LOAD_PULL) {
							// Pull and first load reset the page to 1 and replace the list, while
							// load-more moves to the next page and appends.
							adapter.data.setPage(1);
							lstv.onRefreshComplete();
						} else if (i == STATE_LOAD_FIRST) {
							lstv.setVisibility(View.VISIBLE);
							lstv.onRefreshComplete();
							adapter.data.setPage(1);
							actParent.offProgress(STATE_LOAD_FIRST);
						} else {
							adapter.data.nextPage();
						}
						if (i != STATE_LOAD_MORE) {
							isFirst = true;
							lstv.setVisibility(View.VISIBLE);
							if (adapter.data == null) {
								adapter.data = new ArrayListObservable<UserTimeline>();
							}
							adapter.data.clear();
							adapter.data.addAll(Arrays.asList(((UserTimelines) data).objData));
							// An empty result turns off load-more, shows the empty-list header and
							// removes the footer.
							if (adapter.data.size() == 0) {
								adapter.data.setIsLoadMore(false);
								// only the refresh header is attached, so add the empty-list header back
								if (lstv.getHeaderViewsCount() == 1) {
									lstv.addHeaderView(vHeader);
									lstv.setAdapter(adapter);
								}
								vHeader.setVisibility(View.VISIBLE);
								if (lstv.getFooterViewsCount() > 0) {
									lstv.removeFooterView(vFooter);
								}
							} else {
								// More than one header means the empty-list header is still
								// attached beside the refresh header.
								if (lstv.getHeaderViewsCount() > 1) {
									lstv.removeHeaderView(vHeader);
								}
								vHeader.setVisibility(View.GONE);
								if (lstv.getFooterViewsCount() == 0) {
									lstv.addFooterView(vFooter);
									lstv.setAdapter(adapter);
								}
								// A page of fewer than 20 items is taken as the last one: 20 items
								// leave load-more on, 19 show the end marker.
								if (adapter.data.size() < 20) {
									adapter.data.setIsLoadMore(false);
								} else {
									if (adapter.data.size() > 0) {
										adapter.data.setIsLoadMore(true);
									}
								}
							}
							// Invalidated rather than changed, because the whole list was
							// replaced.
							adapter.notifyDataSetInvalidated();
						} else {
							UserTimeline[] userTimeArray  = ((UserTimelines)data).objData;
							// For an appended page the same rule uses the size of that page, not
							// the list's total.
							if (userTimeArray.length < 20) {
								adapter.data.setIsLoadMore(false);
							} else {
								adapter.data.setIsLoadMore(true);
							}
							adapter.data.addAll(Arrays.asList(userTimeArray));
							adapter.notifyDataSetChanged();
						}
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
