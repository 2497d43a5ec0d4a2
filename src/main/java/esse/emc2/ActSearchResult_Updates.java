/*
 * Shows search results for the key held by the parent ActSearchResult as a pull-to-refresh
 * timeline list, fetching pages of 20 through MimoServiceConnection and downloading avatar and
 * attachment images for rows on screen. loadData starts each request and tags it with a load-state
 * code. onGetData and onDataError post their work to the UI thread, where they return `state` to
 * idle, fill or reset the adapter data and show the error header or the end footer. Scroll events
 * drive loadImage and next-page loads, and onBitmapReceived puts each finished bitmap into the
 * matching visible row.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.controls.PullToRefreshListView;
import esse.emc2.mimo.controls.PullToRefreshListView.OnRefreshListener;
import esse.emc2.mimo.data.TimeLineAdapter;
import esse.emc2.mimo.data.TimeLineHolder;
import esse.emc2.mimo.data.dataitem.Search;
import esse.emc2.mimo.data.dataitem.SearchResult;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.AsyncImageStackLoader.AsyncImageStackLoaderCallback;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;

import java.util.Arrays;
import java.util.Locale;

public class ActSearchResult_Updates extends Activity implements
										OnServiceListener,
										AsyncImageStackLoaderCallback
{
	/**
	 * Load-state codes. The same code goes to searchUpdates as the request tag, so each callback
	 * knows which kind of load it answers; `state` goes back to STATE_IDLE only when that tag
	 * equals the current state.
	 */
	private static final int STATE_LOAD_FIRST = 0;
	private static final int STATE_LOAD_PULL = 1;
	private static final int STATE_LOAD_MORE = 2;
	private static final int STATE_IDLE = -1;
	private int 						state;
	private PullToRefreshListView 		lstv;
	private TimeLineAdapter				adapter;
	private View 						vHeader;
	private TextView 					txtvError;
	
	private MimoServiceConnection 		service;
	private MimoApplication 			mApp;
	private ImageDataManager 			idmUser;
	private ImageDataManager 			idmTimeline;
	private AsyncImageStackLoader 		imageLoader;
	public boolean						isVietNam = false;
	private View 						vFooter;
	private Animation 					anim;
	private String 						key;
	private ActSearchResult 			actParent;
	
	private View 						imgvEnd;
	private View 						pgbEnd;
	
	/**
	 * Set on every data arrival so the next onScroll that shows the first row runs one image pass,
	 * which covers rows filled before any scroll-idle event.
	 */
	public boolean 						isFirst = false;
	
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    lstv = new PullToRefreshListView(this);
	    setContentView(lstv);
	    anim = AnimationUtils.loadAnimation(this, R.anim.fade);
	    
	    // The activity must be hosted inside ActSearchResult; the search key is read from it once
	    // here and used for every page request.
	    actParent = (ActSearchResult)getParent();
		key = actParent.searchKey;
		service = new MimoServiceConnection(this, this);
		mApp = (MimoApplication) getApplication();
		idmUser = mApp.idmUser;
		idmTimeline = mApp.idmTimeline;
		
		imageLoader = new AsyncImageStackLoader(this);
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		adapter = new TimeLineAdapter(this, idmTimeline, idmUser, null, isVietNam);
		
		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setSelector(R.drawable.trans_box);
		
		lstv.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() 
			{
				loadData(STATE_LOAD_PULL);
			}
		});
		
		lstv.setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
				if ( isFirst && firstVisibleItem == 0 && visibleItemCount > 0 )
				{
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				adapter.scrollState = scrollState;
				if ( scrollState == OnScrollListener.SCROLL_STATE_IDLE )
				{
					// Subtracting header views turns list positions into data indexes, e.g. first
					// visible position 3 with one header starts at data index 2; loadImage skips
					// indexes outside the data.
					loadImage(view.getFirstVisiblePosition() - lstv.getHeaderViewsCount(), view.getChildCount());
					
					// A next page is asked for only while more results may exist and the visible
					// range runs past the adapter count, e.g. first position 15 plus 6 children is
					// 21 > 20 items.
					if ( adapter.data.isLoadMore() &&
						view.getFirstVisiblePosition()+view.getChildCount() >
						adapter.getCount() )
						loadData(STATE_LOAD_MORE);
				}
			}
		});
		
		lstv.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// The current result list is parked in the application under a fresh key, and the
				// detail screen gets that key plus the clicked position to find it.
				int key = mApp.getCurrentKey();
				mApp.subActData.put(key, adapter.data);
				Intent it = new Intent(ActSearchResult_Updates.this, ActSearchResult_Detail.class);
				it.putExtra("pos", position);
				it.putExtra("searchKey", actParent.searchKey);
				it.putExtra("screenName", getIntent().getStringExtra("screenName"));
				it.putExtra("key", key);
				startActivity(it);
			}
		});
		LayoutInflater layInf = LayoutInflater.from(this);
		vHeader = layInf.inflate(R.layout.h_message_error, null);
		txtvError = ((TextView)vHeader.findViewById(R.id.txtv01));
		vFooter = layInf.inflate(R.layout.f_timeline, null);
		imgvEnd = vFooter.findViewById(R.id.imgvEnd);
		pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		// Header and footer are inflated before the first load because the callbacks attach them.
		loadData(STATE_LOAD_FIRST);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// While the first load is still pending the parent keeps its progress indicator; otherwise
		// it is hidden and the rows are redrawn.
		if ( state == STATE_LOAD_FIRST )
			actParent.showProgress();
		else
		{
			actParent.offProgress(0);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Walks data indexes fp to fp+count-1 and starts at most one download per avatar and per image
	 * attachment, using the isDown flags so later passes skip them. Each download is tagged with
	 * its data index i, which onBitmapReceived receives back as info. Attachments are fetched only
	 * when there is no embedded content, the file type is an image and no cached copy exists;
	 * errors in that lookup are swallowed.
	 */
	private void loadImage(int fp, int count) {
		if (adapter.data != null) {
			for (int i = fp; i < fp + count; i++) {
				if (i >= 0 && i < adapter.data.size()) {
					UserTimeline update = adapter.data.get(i);
					if ( !update.user.isDown &&
							!idmUser.isImageExist(update.user.id+"") ) {
						update.user.isDown = true;
						imageLoader.startDownLoadImage(update.user.id + "",
								update.user.profile_image_url,
								idmUser.getImagePath(update.user.id + ""), i);
					}

					if (!update.isDown && update.content_embed == null) {
						update.isDown = true;
						
						try 
						{
							String imageName = idmTimeline.getImageNamebyURL(update.FILE_ATTACHMENT);
							if ( imageName != null &&
								imageName.length() > 0 &&
								!idmTimeline.isImageExist(imageName) && update.fileType == FileType.TYPE_IMAGE ) {
								imageLoader.startDownLoadImage(imageName,
										update.FILE_ATTACHMENT,
										idmTimeline.getImagePath(imageName), i);
							}
						} 
						catch (Exception e) {
						}
						
					}
				}
			}
		}
	}
	
	private void loadData(int st)
	{
		if ( st == STATE_LOAD_FIRST )
		{
			state = STATE_LOAD_FIRST;
			actParent.showProgress();
			service.searchUpdates(key, 1, 20, st);
		}
		else if ( st == STATE_LOAD_PULL )
		{
			// A pull while the first load is pending only closes the refresh indicator and sends
			// nothing.
			if ( state == STATE_LOAD_FIRST )
				lstv.onRefreshComplete();
			else
			{
				state = STATE_LOAD_PULL;
				service.searchUpdates(key, 1, 20, st);
			}
		}
		else if ( st == STATE_LOAD_MORE )
		{
			// Only an idle screen may load more, so repeated scroll-idle events during a pending
			// request do not send duplicates; the page number comes from the counter advanced in
			// onGetData.
			if ( state == STATE_IDLE )
			{	
				state = STATE_LOAD_MORE;
				service.searchUpdates(key, adapter.data.getPage(), 20, st);
			}
		}
	}
	
	protected void onDestroy()
	{
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onDataError(final int responseCode, final String message, ApiMethod methodType, final Object info) 
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// info is the load-state code given to searchUpdates.
				int st = (Integer) info;
				if ( st == state )
					state = STATE_IDLE;
				
				Toast.makeText(ActSearchResult_Updates.this, message, Toast.LENGTH_SHORT).show();
				if ( st == STATE_LOAD_PULL )
					lstv.onRefreshComplete();
				// A failed first load still attaches the adapter, with the error text in the
				// header.
				if ( st == STATE_LOAD_FIRST )
				{
					actParent.offProgress(0);
					lstv.addHeaderView(vHeader);
					txtvError.setText(message);
					lstv.setAdapter(adapter);
				}
			}
		});
	}

	@Override
	public void onGetData(ResultObject data, final int responseCode, final String message, ApiMethod methodType, final Object info) 
	{
		// Search results are wrapped as UserTimeline items on the callback thread before being
		// posted.
		SearchResult _data = (SearchResult) data;
		Search[] arr = _data.results;
		final UserTimeline[] arrTimeline = new UserTimeline[ arr.length ];
		int i = 0;
		for (Search t : arr) {
			arrTimeline[i] = new UserTimeline(t);
			i++;
		}
		
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				isFirst = true;
				int st = (Integer) info;
				if ( st == state )
					state = STATE_IDLE;
				if ( st == STATE_LOAD_FIRST )
				{
					actParent.offProgress(0);
					// An empty first result shows the "no result" message with the key in the
					// header and turns off loading more.
					if ( arrTimeline.length == 0 )
					{
						lstv.addHeaderView(vHeader);
						txtvError.setText(getString(R.string.error_search_null)
											+" "+key);
						adapter.data.setIsLoadMore(false);
					}
					lstv.setAdapter(adapter);
				}
				else if ( st == STATE_LOAD_PULL )
				{
					// A pull refresh replaces the list: the header is dropped, the data cleared
					// and the page reset to 1 before the new rows are appended.
					lstv.onRefreshComplete();
					if ( lstv.getHeaderViewsCount() > 1 )
						lstv.removeHeaderView(vHeader);
					adapter.data.clear();
					adapter.data.setPage(1);
				}
				
				// A full page means more may follow: 20 rows advance the page and keep the footer
				// spinner, while 7 rows show the end image and stop further loads.
				if ( arrTimeline.length < 20 )
				{
					adapter.data.setIsLoadMore(false);
					imgvEnd.setVisibility(View.VISIBLE);
					pgbEnd.setVisibility(View.GONE);
				}
				else 
				{
					adapter.data.setIsLoadMore(true);
					imgvEnd.setVisibility(View.GONE);
					pgbEnd.setVisibility(View.VISIBLE);
					adapter.data.nextPage();
				}
				
				adapter.data.addAll(Arrays.asList(arrTimeline));
				
				// The footer is added once, and only after there is at least one row.
				if ( lstv.getFooterViewsCount() == 0 && 
					adapter.data.size() > 0 )
				{
					lstv.addFooterView(vFooter);
				}
				
				// After a first load the adapter was just set, so no change notice is needed.
				if ( st != STATE_LOAD_FIRST )
					adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onBitmapReceived(final String imgName, String url, String path,
			final Object info) 
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// info is the data index from loadImage; it is turned into a child index of the
				// visible rows.
				Integer position = (Integer) info;
				// child index is shifted by one for the list's header view
				int _pos = position - lstv.getFirstVisiblePosition() + 1;
				// Rows scrolled off screen or indexes beyond the data, e.g. after a pull refresh
				// cleared it, are skipped.
				if (_pos < 0 || _pos >= lstv.getChildCount() || position >= adapter.data.size())
					return;

				UserTimeline update = adapter.data.get(position);
				View itemView = lstv.getChildAt(_pos);
				try {
					TimeLineHolder holder = (TimeLineHolder) itemView.getTag();
					// A name equal to the user id marks an avatar; any other name is an
					// attachment.
					if (imgName.equals(update.user.id + "")) {
						holder.imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
						holder.imgvAvatar.startAnimation(anim);
					} 
					else 
					{
						holder.imgv.setVisibility(View.VISIBLE);
						holder.imgv.setImageBitmap(idmTimeline.loadImage(imgName));
						holder.imgv.startAnimation(anim);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
