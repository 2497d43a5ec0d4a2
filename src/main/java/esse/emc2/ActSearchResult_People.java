/*
 * Shows the people matching the parent screen's search key. It requests pages of 20 users through
 * a service connection and lists them through an adapter. Avatars are downloaded for rows on
 * screen, and tapping a row opens that user's profile. Each search request carries its load state
 * as the info object, and the callbacks compare it with the single state field to return to idle.
 * Service callbacks hand their view work to runOnUiThread.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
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

public class ActSearchResult_People extends Activity implements OnServiceListener,AsyncImageStackLoader.AsyncImageStackLoaderCallback
{

	private ActSearchResult actParent;
	private View vHeader , vFooter;
	private ListView lstv;
	private PeopleLikesAdapter adapter;
	private MimoServiceConnection service;
	private TextView txtvError;
	private String key;
	public boolean isVietNam = false;
	private AsyncImageStackLoader imageLoader;
	private ImageDataManager idmUser;
	private MimoApplication mApp;
	/**
	 * Set on every search result. The next onScroll with the top row laid out clears it and loads
	 * avatars for the first screen, since onScrollStateChanged only fires once the user scrolls.
	 */
	public boolean isFirst = false;
	private int uid;
	private Animation anim;
	private View imgvEnd, pgbEnd;

	/**
	 * state holds the kind of search request in flight, or STATE_IDLE when none is pending.
	 */
	private static final int STATE_IDLE = -1,STATE_LOAD_FIRST = 0,STATE_LOAD_PULL = 1,
			STATE_LOAD_MORE = 2;
	private int state;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		lstv = new ListView(this);
		setContentView(lstv);

		uid = CachePref.getActiveUserId(this);

		anim = AnimationUtils.loadAnimation(this,R.anim.fade);

		// The activity must run as a child of ActSearchResult, because the search key and the
		// progress display come from that parent.
		actParent = (ActSearchResult) getParent();
		key = actParent.searchKey;

		service = new MimoServiceConnection(this,this);

		mApp = (MimoApplication) getApplication();

		idmUser = mApp.idmUser;

		imageLoader = new AsyncImageStackLoader(this);

		isVietNam = Locale.getDefault().getISO3Language().equals("vie");

		adapter = new PeopleLikesAdapter(uid,this,idmUser,service,
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view,int position,long id)
					{
						UserDetailItem like = adapter.data.get(position);

						// The clicked user is parked in the application's subActData under a fresh
						// key, and only that key travels in the Intent for the profile screen to
						// look up. This local key hides the search key field.
						int key = mApp.getCurrentKey();
						mApp.subActData.put(key,like);
						Intent it = new Intent(ActSearchResult_People.this,
								ActProfileNonMaster.class);
						it.putExtra("key",key);
						startActivity(it);
					}
				});

		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setSelector(R.drawable.trans_box);

		lstv.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScroll(AbsListView view,int firstVisibleItem,
					int visibleItemCount,int totalItemCount)
			{
				if (isFirst && firstVisibleItem == 0
						&& visibleItemCount > 0)
				{
					isFirst = false;
					loadImage(firstVisibleItem,visibleItemCount);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState)
			{
				if (scrollState == SCROLL_STATE_IDLE)
				{
					// getChildCount counts header and footer children too, so loadImage skips
					// indexes past the data size.
					loadImage(view.getFirstVisiblePosition(),view.getChildCount());
					// loadMore
					if (adapter.data.isLoadMore()
							&& view.getFirstVisiblePosition()
									+ view.getChildCount() > adapter.getCount())
					{
						// Fires when the visible range runs past the adapter's count, which means
						// rows beyond its items, such as the footer, are showing. For example,
						// first visible 15 plus 6 children gives 21, which is more than 20 items.
						loadData(STATE_LOAD_MORE);
					}

				}
			}

		});

		LayoutInflater layInf = LayoutInflater.from(this);
		vHeader = layInf.inflate(R.layout.h_message_error,null);
		txtvError = (TextView) vHeader.findViewById(R.id.txtv01);
		vFooter = layInf.inflate(R.layout.f_timeline,null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);

		loadData(STATE_LOAD_FIRST);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// While the first search is still pending, the parent keeps its spinner. Otherwise the
		// rows are redrawn, so that changes made to the shared items while away are shown.
		if (state == STATE_LOAD_FIRST)
		{
			actParent.showProgress();
		} else
		{
			actParent.offProgress(1);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Goes through list positions start to start+count-1 and starts at most one download per user
	 * whose avatar is not cached. isDown stops repeat requests, and the position i is passed as
	 * info so onBitmapReceived can find the row.
	 */
	private void loadImage(int start,int count)
	{
		if (adapter.data != null)
		{
			for (int i = start; i < start + count; i++)
			{
				if (i < adapter.data.size())
				{
					UserDetailItem user = adapter.data.get(i);
					if (!user.isDown
							&& !idmUser.isImageExist(user.id
									+ ""))
					{
						user.isDown = true;
						imageLoader.startDownLoadImage(user.id
								+ "",user.profile_image_url,
								idmUser.getImagePath(user.id
										+ ""),i);
					}
				}
			}

		}
	}

	/**
	 * A first load always sends page 1. A pull refresh is dropped while the first load is pending,
	 * and load-more is sent only when idle, using the adapter's current page. st is echoed back as
	 * the callback's info.
	 */
	private void loadData(int st)
	{
		if (st == STATE_LOAD_FIRST)
		{
			state = st;
			actParent.showProgress();
			service.searchPeople(key,1,20,st);
		} else if (st == STATE_LOAD_PULL)
		{
			if (state != STATE_LOAD_FIRST)
			{
				state = st;
				service.searchPeople(key,1,20,st);
			}
		} else if (st == STATE_LOAD_MORE)
		{
			if (state == STATE_IDLE)
			{
				state = st;
				service.searchPeople(key,adapter.data.getPage(),20,st);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}

	@Override
	public void onDataError(int responseCode,final String message,
			MimoServiceConnection.ApiMethod methodType,final Object info)
	{
		// For follow calls the info is the row index, so a failure only clears that row's sending
		// flag.
		if (methodType == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Integer i = (Integer) info;
					adapter.data.get(i).isSenting = false;
					adapter.notifyDataSetChanged();
				}
			});
		} else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A reply resets state only if it matches the request in flight. A failed
					// first load shows the message in a header and attaches the adapter so that
					// header appears.
					int st = (Integer) info;

					if (st == state)
					{
						state = STATE_IDLE;
					}

					Toast.makeText(ActSearchResult_People.this,message,
							Toast.LENGTH_SHORT).show();
					if (st == STATE_LOAD_FIRST)
					{
						lstv.addHeaderView(vHeader);
						txtvError.setText(message);
						lstv.setAdapter(adapter);
					}
				}
			});
		}
	}

	@Override
	public void onGetData(ResultObject data,int responseCode,String message,
			MimoServiceConnection.ApiMethod methodType,final Object info)
	{
		if (methodType == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND)
		{
			// Runs on the callback thread. It marks the user as followed, adds one to the active
			// user's friends_count in the local database and records the following there before
			// redrawing.
			Integer i = (Integer) info;
			final UserDetailItem u = adapter.data.get(i);
			u.following = true;
			u.isSenting = false;
			UserDetailItem udi = mApp.database.getUserById(uid);

			mApp.database.updateUserbyKeyValue("friends_count",
					udi.friends_count + 1,uid);
			mApp.database.insertFollowing(new UserDetailItem[] { u },uid,true);

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					adapter.notifyDataSetChanged();
				}
			});
		} else if (methodType == MimoServiceConnection.ApiMethod.API_SEARCH_PEOPLE)
		{
			final UserDetailItem[] arrTimeline = ((UserDetailItems) data).objData;
			// Results are flagged as followed from the local database, off the UI thread.
			for (UserDetailItem udi : arrTimeline)
			{
				if (mApp.database.isFollowing(udi.id,uid))
				{
					udi.following = true;
				}
			}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					isFirst = true;
					int st = (Integer) info;

					if (st == state)
					{
						state = STATE_IDLE;
					}

					if (st == STATE_LOAD_FIRST)
					{
						actParent.offProgress(1);
						// An empty first page shows the no-results text with the key and turns off
						// load-more. Otherwise the footer is added only once.
						if (arrTimeline.length == 0)
						{
							lstv.addHeaderView(vHeader);
							txtvError.setText(getString(R.string.error_search_null)
									+ " " + key);
							adapter.data.setIsLoadMore(false);
						} else if (lstv.getFooterViewsCount() == 0)
						{
							lstv.addFooterView(vFooter);
						}

						lstv.setAdapter(adapter);
					} else if (st == STATE_LOAD_PULL)
					{
						// Before the refreshed page is appended, the list is emptied and the page
						// reset to 1.
						if (lstv.getHeaderViewsCount() > 1)
						{
							lstv.removeHeaderView(vHeader);
						}
						adapter.data.clear();
						adapter.data.setPage(1);

						if (lstv.getFooterViewsCount() == 0
								&& adapter.data.size() > 0)
						{
							lstv.addFooterView(vFooter);
							lstv.setAdapter(adapter);
						}
					}
					// A short page is the last one, so the end marker is shown. A full page of 20
					// advances the page, so the next load-more asks for the following one.
					if (arrTimeline.length < 20)
					{
						adapter.data.setIsLoadMore(false);
						imgvEnd.setVisibility(View.VISIBLE);
						pgbEnd.setVisibility(View.GONE);
					} else
					{
						adapter.data.setIsLoadMore(true);
						imgvEnd.setVisibility(View.GONE);
						pgbEnd.setVisibility(View.VISIBLE);
						adapter.data.nextPage();
					}
					adapter.data.addAll(Arrays.asList(arrTimeline));

					// The first load is drawn by setAdapter above, so only later loads need the
					// notify.
					if (st != STATE_LOAD_FIRST)
					{
						adapter.notifyDataSetChanged();
					}
				}
			});
		}

	}

	@Override
	public void onBitmapReceived(final String imgName,String url,String Path,
			final Object info)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Integer position = (Integer) info;
				// Turns the list position into a child index. For example, position 12 with first
				// visible 9 gives child 3. Rows off screen are skipped, and the name check keeps a
				// late bitmap off a reused row.
				int i = position.intValue()
						- lstv.getFirstVisiblePosition();

				if ((i >= 0) && (i < lstv.getChildCount()))
				{
					UserDetailItem user = adapter.data.get(position);
					View view = lstv.getChildAt(i);
					try
					{
						UserHolder holder = (UserHolder) view.getTag();

						if (imgName.equals(user.id + ""))
						{
							holder.imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
							holder.imgvAvatar.startAnimation(anim);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

}
