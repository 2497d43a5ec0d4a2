/*
 * Shows one user's timeline updates one per page in a swipeable pager. The list comes from the
 * application's shared subActData map under the intent's "key", and the starting page is the
 * intent's "pos". Scroll callbacks move idx and switch the toolbar between like, reply and quote
 * for other users' updates and delete for the active user's own. Once scrolling settles, the
 * current update's likes, replies, large image and avatar are requested. Results arrive through
 * onGetData, onDataError, onLiked and onBitmapReceived, which patch the shared list and redraw the
 * matching visible page.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.MimoApplication.OnLikeListener;
import com.welvano.mimovn.MimoApplication.OnSentMessageListener;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.TimeLineDetailAdapter;
import esse.emc2.mimo.data.TimeLineDetailHolder;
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

import java.net.HttpURLConnection;
import java.util.Arrays;

public class ActUserTimelineDetail extends Activity implements OnServiceListener,AsyncImageStackLoaderCallback,OnLikeListener,OnSentMessageListener{

	private MimoApplication mApp;
	private ViewPager vPager;
	private TimeLineDetailAdapter adapter;
	private ImageDataManager idmUser;
	private ImageDataManager idmTimelineLarge;
	private MimoServiceConnection service;
	/**
	 * Active user's id, compared with each update's author id to choose which toolbar buttons
	 * appear.
	 */
	private int id;
	/**
	 * Owner of the timeline; used when asking the service for further pages.
	 */
	private int userId;
	/**
	 * List shared with the launching screen through subActData; the same object becomes
	 * adapter.data, so edits through either name are the same edits.
	 */
	private ArrayListObservable<UserTimeline> updateReplies;
	
	private ImageButton ibtnLike;
	private ImageButton ibtnQuote;
	private ImageButton ibtnDel;
	private ImageButton ibtnReply;
	private ImageButton ibtnSearch;
	private Button btnBack;
	private ImageButton ibtnNewUpdate;
	
	private AsyncImageStackLoader imageLoader;
	private ImageDataManager idmTimeline;
	/**
	 * Index of the update the toolbar acts on, moved by scroll callbacks and clamped in onCreate.
	 */
	private int idx;
	private int key;
	/**
	 * Set while a next-page request is outstanding so scrolling near the end starts only one;
	 * cleared by the timeline result or a generic error.
	 */
	private boolean isLoadData=false;
	/**
	 * Slot returned by regActivity and handed back to onDestroyCurrentActivity in finish.
	 */
	private int sIdx;
	/**
	 * Last reported pager scroll state; delayed work checks it so it runs only if the pager is
	 * still idle.
	 */
	private int scrollState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.s_detail_upate);
		// The result stays cancelled unless a further page is loaded, which tells the caller that
		// the shared list grew.
		setResult(Activity.RESULT_CANCELED);
		
		service=new MimoServiceConnection(this, this);
		imageLoader=new AsyncImageStackLoader(ActUserTimelineDetail.this);
		btnBack=(Button) findViewById(R.id.btnBack);
		btnBack.setText(getIntent().getStringExtra("screenName"));
		
		ibtnSearch=(ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate=(ImageButton) findViewById(R.id.ibtnNewUpdate);
		ibtnLike=(ImageButton) findViewById(R.id.ibtnLike);
		ibtnReply=(ImageButton) findViewById(R.id.ibtnReply);
		ibtnQuote=(ImageButton) findViewById(R.id.ibtnQuote);
		ibtnDel=(ImageButton) findViewById(R.id.ibtnDel);
		
		ibtnQuote.setVisibility(View.VISIBLE);
		ibtnReply.setVisibility(View.VISIBLE);
		ibtnLike.setVisibility(View.VISIBLE);
		ibtnDel.setVisibility(View.GONE);
		
		vPager=(ViewPager) findViewById(R.id.vPager);
		
		mApp=(MimoApplication) getApplication();	
		idmUser=mApp.idmUser;
		idmTimelineLarge=mApp.idmTimelineLarge;
		idmTimeline=mApp.idmTimeline;
		
		idx=getIntent().getIntExtra("pos", 0);
		key=getIntent().getIntExtra("key", -1);
		userId=getIntent().getIntExtra("userId", -1);
		id=CachePref.getActiveUserId(this);
		
		adapter=new TimeLineDetailAdapter(this,idmTimeline,idmTimelineLarge,idmUser,mApp,imageLoader);
		
		// The cast is unchecked; any exception here leaves updateReplies null, which the check
		// below handles.
		try {
			updateReplies=(ArrayListObservable<UserTimeline>) mApp.subActData.get(key);
		} catch (Exception e) {
			
		}
		// With nothing to show the screen closes at once, before any listener or registration
		// below is set up.
		if(updateReplies==null||updateReplies.size()==0){
			finish();
			return;
		}
		
		adapter.data=updateReplies;
		// plus mirrors isLoadMore as 1 or 0 for the adapter.
		if(!adapter.data.isLoadMore()){
			adapter.plus=0;
		}else{
			adapter.plus=1;
		}
		vPager.setAdapter(adapter);
		vPager.setCurrentItem(idx);
		vPager.setOffscreenPageLimit(1);

		adapter.resetData();
		
		// Clamp into the list, e.g. pos 9 with 5 updates gives idx 4, and a negative pos gives 0.
		if(idx<0){
			idx=0;
		}else if(idx>=adapter.data.size()){
			idx=adapter.data.size()-1;
		}
		
		if(adapter.data.size()!=0)
		{
		
			// Other users' updates get like, reply and quote; the active user's own updates get
			// only delete.
			if(adapter.data.get(idx).user.id!=id){
				ibtnQuote.setVisibility(View.VISIBLE);
				ibtnReply.setVisibility(View.VISIBLE);
				ibtnLike.setVisibility(View.VISIBLE);
				ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
				ibtnDel.setVisibility(View.GONE);
			}else{
				ibtnQuote.setVisibility(View.GONE);
				ibtnReply.setVisibility(View.GONE);
				ibtnLike.setVisibility(View.GONE);
				ibtnDel.setVisibility(View.VISIBLE);
			}
			ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
			
			// The like is shown at once: the button is disabled and favorited set before the
			// request. idx goes along as info and comes back to onLiked or onnLikeFailled to find
			// the same item.
			ibtnLike.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UserTimeline utl=adapter.data.get(idx);
					ibtnLike.setEnabled(false);
					utl.favorited=true;
					mApp.like(utl.id, id, idx);
					
				}
			});
			
			// isDeleting is set first, so the page-scroll handler keeps the button disabled if the
			// user swipes away and back. The update object itself is the info, so the result is
			// matched by lookup in the list and not by position.
			ibtnDel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UserTimeline utl=adapter.data.get(idx);
					utl.isDeleting=true;
					ibtnDel.setEnabled(!utl.isDeleting);
					service.deleteUpdate(utl.id, utl);
				}
			});
			
			ibtnQuote.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Quote and reply read the pager's current item rather than idx.
					int idx=vPager.getCurrentItem();
					UserTimeline utl=adapter.data.get(idx);
					Intent it=new Intent(ActUserTimelineDetail.this,ActNewUpdate.class);
					it.putExtra("quote", utl.text);
					it.putExtra("reply_id", utl.id);
					it.putExtra("reply_user_id", utl.user.id);
					it.putExtra("reply_user_screen_name", utl.user.screen_name);
					// Whatever result comes back, onActivityResult refreshes likes and replies for
					// the current page.
					startActivityForResult(it, 0);
				}
			});
			
			ibtnReply.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int idx=vPager.getCurrentItem();
					UserTimeline utl=adapter.data.get(idx);
					Intent it=new Intent(ActUserTimelineDetail.this,ActNewUpdate.class);
					it.putExtra("reply_id", utl.id);
					it.putExtra("reply_user_id", utl.user.id);
					it.putExtra("reply_user_screen_name", utl.user.screen_name);
					startActivityForResult(it, 0);
				}
			});
			
			ibtnNewUpdate.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it=new Intent(ActUserTimelineDetail.this,ActNewUpdate.class);
					startActivity(it);
				}
			});
			
			ibtnSearch.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it=new Intent(ActUserTimelineDetail.this,ActSearch.class);
					startActivity(it);
				}
			});
			
			
			
			// Each isDown flag is set before its request so revisiting the page does not request
			// again; onDataError clears the likes and replies flags so they can be retried.
			UserTimeline utl=adapter.data.get(idx);
			if(!utl.isDownLikes){
				utl.isDownLikes=true;
				service.getUpdateLikes(utl.id,utl.user.id, utl);
			}
			if(!utl.isDownReplies){
				utl.isDownReplies=true;
				service.getUpdateReplies(utl.id,utl.user.id, utl);
			}
			if(!utl.isDownLarge){
				utl.isDownLarge=true;
				if(utl.fileType==FileType.TYPE_IMAGE ){
					// strip the thumbnail marker to get the full-size image URL
					String url=utl.FILE_ATTACHMENT;
					try {
						// Removes the 12-character thumbnail marker, e.g. ".../thumb_65x65-a.jpg"
						// becomes ".../a.jpg". Without the marker, indexOf gives -1, substring
						// throws, and url keeps the attachment URL unchanged.
						String preurl=utl.FILE_ATTACHMENT.substring(0,utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
						String endurl=utl.FILE_ATTACHMENT.substring(utl.FILE_ATTACHMENT.indexOf("thumb_65x65-")+12);
						url=preurl+endurl;
					} catch (Exception e) {
					}
					
					// Downloads only when no file exists under the name derived from the URL; idx
					// as info lets onBitmapReceived find the page holder.
					String imgName=idmTimelineLarge.getImageNamebyURL(url);
					if(!idmTimelineLarge.isImageExist(imgName)){
						imageLoader.startDownLoadImage(imgName, url,idmTimelineLarge.getImagePath(imgName), idx);
					}
				}
			}
			if(!utl.user.isDown){
				utl.user.isDown=true;
				// The avatar file is named after the author's user id.
				imageLoader.startDownLoadImage(utl.user.id+"", utl.user.profile_image_url,idmUser.getImagePath(utl.user.id+""), idx);
			}
			
			btnBack.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			vPager.setOffscreenPageLimit(1);
			vPager.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int arg0) {

				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
					// onPageScrolled reports the leftmost visible position, so idx follows the
					// drag as it happens.
					idx=arg0;
					// Asks for the next page when within two of the end, e.g. at idx 18 of 20
					// updates. The current size is passed along and returns as info in onGetData.
					if(
						idx>=updateReplies.size()-2&&
						!isLoadData&&
						adapter.data.isLoadMore()
					){	
						isLoadData=true;
						
						service.getUserTimelines(userId+"",adapter.data.getPage()+1, adapter.data.size());
						
					}
					
					// Positions at or past the list size have no update behind them, so all action
					// buttons are hidden.
					if(idx<updateReplies.size()){
						if(adapter.data.get(idx).user.id!=id){
							ibtnQuote.setVisibility(View.VISIBLE);
							ibtnReply.setVisibility(View.VISIBLE);
							ibtnLike.setVisibility(View.VISIBLE);
							ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
							ibtnDel.setVisibility(View.GONE);
						}else{
							ibtnQuote.setVisibility(View.GONE);
							ibtnReply.setVisibility(View.GONE);
							ibtnLike.setVisibility(View.GONE);
							ibtnDel.setVisibility(View.VISIBLE);
							ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
						}
					}else{
						ibtnQuote.setVisibility(View.GONE);
						ibtnReply.setVisibility(View.GONE);
						ibtnLike.setVisibility(View.GONE);
						ibtnDel.setVisibility(View.GONE);
					}
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					scrollState=arg0;
					if(arg0==ViewPager.SCROLL_STATE_IDLE){
						// 400 ms after the pager goes idle, the settled page's downloads start,
						// unless scrolling resumed in the meantime. This repeats the per-page
						// loading done in onCreate.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if(scrollState==ViewPager.SCROLL_STATE_IDLE&&updateReplies.size()>idx){
									UserTimeline utl=updateReplies.get(idx);
									if(!utl.isDownLarge){
										utl.isDownLarge=true;
										if(utl.fileType==FileType.TYPE_IMAGE ){
											String url=utl.FILE_ATTACHMENT;
											try {
												String preurl=utl.FILE_ATTACHMENT.substring(0,utl.FILE_ATTACHMENT.indexOf("thumb_65x65-"));
												String endurl=utl.FILE_ATTACHMENT.substring(utl.FILE_ATTACHMENT.indexOf("thumb_65x65-")+12);
												url=preurl+endurl;
											} catch (Exception e) {
											}
											
											
											String imgName=idmTimelineLarge.getImageNamebyURL(url);
											if(!idmTimelineLarge.isImageExist(imgName)){
												imageLoader.startDownLoadImage(imgName, url,idmTimelineLarge.getImagePath(imgName), idx);
											}
										}
									}
									if(!utl.isDownLikes){
										utl.isDownLikes=true;
										service.getUpdateLikes(utl.id,utl.user.id, utl);
									}
									if(!utl.isDownReplies){
										utl.isDownReplies=true;
										service.getUpdateReplies(utl.id,utl.user.id, utl);
									}
									if(!utl.user.isDown){
										utl.user.isDown=true;
										imageLoader.startDownLoadImage(utl.user.id+"", utl.user.profile_image_url,idmUser.getImagePath(utl.user.id+""), idx);
									}
								}
								
							}
						}, 400);
					}
				}
			});
			// Sent-message callbacks feed onSendComplete; removed again in onDestroy.
			mApp.addSentMessageListener(this);
			sIdx=mApp.regActivity(this,getIntent());
		}
		
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {

		case R.id.mnHome:
			mApp.showHome();
			break;
		default:
			ret = super.onMenuItemSelected(featureId, item);
			break;
		}
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The application holds one like listener, so each resume points it back at this screen.
		mApp.mOnLikeListener=this;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Replies are refetched without checking their flag, so a reply just posted from
		// ActNewUpdate appears; likes are fetched only if not already done.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(scrollState==ViewPager.SCROLL_STATE_IDLE&&adapter.data.size()>idx){
					ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
					UserTimeline utl=adapter.data.get(idx);
					if(!utl.isDownLikes){
						utl.isDownLikes=true;
						service.getUpdateLikes(utl.id,utl.user.id, utl);
					}
					
					utl.isDownReplies=true;
					service.getUpdateReplies(utl.id,utl.user.id, utl);
				}
			}
		});
		
	}
	
	@Override
	public void finish() {
		// Releases this screen's slot in the application before the normal finish.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		mApp.removeSentMessageListener(this);
		// The last index is written back into this activity's intent under "pos".
		getIntent().putExtra("pos", idx);
		service.destroy();
		imageLoader.destroy();
		vPager.removeAllViewsInLayout();
		
		super.onDestroy();
	}

	//----------------------------LoadData-----------------------------------
	private Handler mHandler = new Handler();
	@Override
	public void onDataError(int responseCode, final String message, ApiMethod methodType, final Object info) {
		// A response code of -1 is ignored. Otherwise info is the list index that was sent with
		// the request, or for likes and replies the update itself.
		if(responseCode==-1)
		{
			
		}else{
			// i is -1 unless info is an Integer, as it is for like requests.
			final int i=info instanceof Integer?(Integer) info:-1;
			// Clearing the flag lets the next settled scroll or return from ActNewUpdate request
			// again.
			if(methodType==ApiMethod.API_GET_LIKES_OF_AN_UPDATE){
				((UserTimeline) info).isDownLikes=false;
			}else if(methodType==ApiMethod.API_GET_REPLIES_OF_AN_UPDATE){
				((UserTimeline) info).isDownReplies=false;
			}else if(methodType==ApiMethod.API_LIKE){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.data.get(i).favorited=false;
						if(i==idx){
							ibtnLike.setEnabled(true);
						}
						
						Toast.makeText(ActUserTimelineDetail.this, message, Toast.LENGTH_SHORT).show();
					}
				});
				
			}else if(methodType==ApiMethod.API_DELETE_UPDATE){
				
				// A 404 on delete is handled like a successful delete: the update is removed from
				// the list exactly as in onGetData.
				if(responseCode==HttpURLConnection.HTTP_NOT_FOUND){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final int i=adapter.data.getAll().indexOf(info);
							if(i<0) return;
							// When the last position is current, idx steps back before removal,
							// e.g. 3 updates at idx 2 gives idx 1, so idx stays inside the
							// shortened list.
							if(idx==adapter.data.size()-1){
								idx--;
								vPager.setCurrentItem(idx);
							}
							adapter.data.remove(i);
							// notifyObservers tells other holders of the shared list about the
							// removal.
							adapter.data.notifyObservers();
							if(adapter.data.size()==0){
								finish();
								return;
							}
							adapter.notifyDataSetChanged();
							
							if(adapter.data.get(idx).user.id!=id){
								ibtnQuote.setVisibility(View.VISIBLE);
								ibtnReply.setVisibility(View.VISIBLE);
								ibtnLike.setVisibility(View.VISIBLE);
								ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
								ibtnDel.setVisibility(View.GONE);
							}else{
								ibtnQuote.setVisibility(View.GONE);
								ibtnReply.setVisibility(View.GONE);
								ibtnLike.setVisibility(View.GONE);
								ibtnDel.setVisibility(View.VISIBLE);
								ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
							}
							
							Toast.makeText(ActUserTimelineDetail.this, R.string.txt_deleted, Toast.LENGTH_SHORT).show();
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The delete button is re-enabled only if the failed update is still
							// the current one.
							int i=adapter.data.getAll().indexOf(info);
							((UserTimeline) info).isDeleting=false;
							if(i==idx){
								ibtnDel.setEnabled(true);
							}
							Toast.makeText(ActUserTimelineDetail.this, message, Toast.LENGTH_SHORT).show();							
						}
					});
				}
				
			}else{
				// Any other failing method, including the next-page request, releases isLoadData
				// so scrolling near the end can ask again.
				isLoadData=false;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(ActUserTimelineDetail.this, message, Toast.LENGTH_SHORT).show();
					}
				});
				
			}
		}

	}

	@Override
	public void onGetData(final ResultObject data, int responseCode,String message, final ApiMethod methodType,final Object info) {
		
		if(methodType==ApiMethod.API_GET_LIKES_OF_AN_UPDATE){
			// Lookup by list search, since positions may have shifted since the request was made.
			int i=updateReplies.getAll().indexOf(info);
			if(i<0) return;
			updateReplies.get(i).isDownLikes=true;
			UserDetailItem[] arr=((UserDetailItems)data).objData;
			UserTimeline utl=updateReplies.get(i);
			utl.like_cnt=arr.length;
			utl.likes=new ArrayListObservable<UserDetailItem>(Arrays.asList(arr));
			
			if(arr.length>0){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Only the current page is redrawn. Its view is found among the pager's
						// children by the holder's pos.
						if(i==vPager.getCurrentItem()){
							
							for(int j=0;j<vPager.getChildCount();j++){
								TimeLineDetailHolder holder=(TimeLineDetailHolder) vPager.getChildAt(j).getTag();
								if(holder.pos==i){
									adapter.setDataLikes(holder, adapter.data.get(i));
									break;
								}
							}
							
						}
					}
				});
				
			}
			
		}else if(methodType==ApiMethod.API_GET_REPLIES_OF_AN_UPDATE){
			int i=updateReplies.getAll().indexOf(info);
			if(i<0) return;
			updateReplies.get(i).isDownLikes=true;
			UserTimeline[] arr=((UserTimelines)data).objData;
			UserTimeline utl=updateReplies.get(i);
			utl.comment_cnt=arr.length;
			utl.replies=new ArrayListObservable<UserTimeline>(Arrays.asList(arr));
			
			if(arr.length>0){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(i==vPager.getCurrentItem()){
							
							for(int j=0;j<vPager.getChildCount();j++){
								TimeLineDetailHolder holder=(TimeLineDetailHolder) vPager.getChildAt(j).getTag();
								if(holder.pos==i){
									adapter.setDataReplies(holder, adapter.data.get(i));
									break;
								}
							}
							
						}
					}
				});
				
			}
		}else if(methodType==ApiMethod.API_USER_TIMELINES){
			isLoadData=false;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					setResult(Activity.RESULT_OK);
					UserTimeline[] arr=((UserTimelines)data).objData;
					// info is the list size when the request was sent. If the list has grown
					// since, j counts the extra updates and the response is not appended. Growth
					// under 20 ends paging.
					int i=(Integer) info;
					int j=adapter.data.size()-i;
					
					// When j is 0 the page is appended, and fewer than 20 returned updates mark
					// the end. If none came back while idx sat past the end, idx steps back onto
					// the last update.
					if(j>0){
						if(j<20){
							adapter.data.setIsLoadMore(false);
							adapter.plus=0;
							if(j==0){
								idx--;
							}
						}
					}else{
						if(arr.length<20){
							adapter.data.setIsLoadMore(false);
							adapter.plus=0;
							if(arr.length==0&&idx>=adapter.data.size()){
								idx--;
							}
						}
						adapter.data.addAll(Arrays.asList(arr));
						
					}
					
					// The page counter advances in both branches.
					adapter.data.nextPage();
					adapter.notifyDataSetChanged();
					if(adapter.data.get(idx).user.id!=id){
						ibtnQuote.setVisibility(View.VISIBLE);
						ibtnReply.setVisibility(View.VISIBLE);
						ibtnLike.setVisibility(View.VISIBLE);
						ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
						ibtnDel.setVisibility(View.GONE);
					}else{
						ibtnQuote.setVisibility(View.GONE);
						ibtnReply.setVisibility(View.GONE);
						ibtnLike.setVisibility(View.GONE);
						ibtnDel.setVisibility(View.VISIBLE);
						ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
					}
				}
			});
			
		}else if(methodType==ApiMethod.API_LIKE){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// info is the index that the like click passed to mApp.like.
					int i=(Integer) info;
					adapter.data.get(i).favorited=true;
					if(i==idx){
						ibtnLike.setEnabled(false);
					}
					
					// The active user's record is appended to the local likes instead of fetching
					// the like list again.
					UserDetailItem udi=mApp.database.getUserById(id);
					adapter.data.get(i).likes.add(udi);
					adapter.data.get(i).like_cnt++;
					
					
					if(i==vPager.getCurrentItem()){
						ibtnLike.setEnabled(!adapter.data.get(i).favorited);
						for(int j=0;j<vPager.getChildCount();j++){
							TimeLineDetailHolder holder=(TimeLineDetailHolder) vPager.getChildAt(j).getTag();
							if(holder.pos==i){
								adapter.setDataLikes(holder, adapter.data.get(i));
								break;
							}
						}
					}
				}
			});
			
		}else if(methodType==ApiMethod.API_DELETE_UPDATE){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final int i=adapter.data.getAll().indexOf(info);
					if(i<0) return;
					if(idx==adapter.data.size()-1){
						idx--;
						vPager.setCurrentItem(idx);
					}
					adapter.data.remove(i);
					adapter.data.notifyObservers();
					if(adapter.data.size()==0){
						finish();
						return;
					}
					adapter.notifyDataSetChanged();
					
					if(adapter.data.get(idx).user.id!=id){
						ibtnQuote.setVisibility(View.VISIBLE);
						ibtnReply.setVisibility(View.VISIBLE);
						ibtnLike.setVisibility(View.VISIBLE);
						ibtnLike.setEnabled(!adapter.data.get(idx).favorited);
						ibtnDel.setVisibility(View.GONE);
					}else{
						ibtnQuote.setVisibility(View.GONE);
						ibtnReply.setVisibility(View.GONE);
						ibtnLike.setVisibility(View.GONE);
						ibtnDel.setVisibility(View.VISIBLE);
						ibtnDel.setEnabled(!adapter.data.get(idx).isDeleting);
					}
					
					Toast.makeText(ActUserTimelineDetail.this, R.string.txt_deleted, Toast.LENGTH_SHORT).show();
					
				}
			});
		}
	}
	@Override
	public void onBitmapReceived(final String imgName, final String url,String Path,final Object info) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// info is either an ImageView whose tag holds its ImageDataManager, or a page
				// position passed by this class's own downloads.
				if(info!=null){
					if(info instanceof ImageView){
						ImageView imgv=(ImageView) info;
						ImageDataManager idm=(ImageDataManager) imgv.getTag();
						imgv.setImageBitmap(idm.loadImage(imgName));
						imgv.setVisibility(View.VISIBLE);
					}else{
						
						int pos=(Integer) info;
						for(int i=0;i<vPager.getChildCount();i++){
							TimeLineDetailHolder holder=(TimeLineDetailHolder) vPager.getChildAt(i).getTag();
							if(holder.pos==pos){
								// If a file named imgName exists in the avatar store, the bitmap
								// is that page's avatar; otherwise it is treated as the large
								// attachment image.
								if(idmUser.isImageExist(imgName)){
									holder.imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
								}else{
									adapter.loadImageLarge(holder.imgv, imgName, url);
								}
								break;
							}
						}
					}
					
				}
				
			}
		});
		
	}
	//----------------------------LoadData-----------------------------------
	@Override
	public void onLiked(final ResultObject obj, Object info) {
	// Same handling as the API_LIKE branch of onGetData, reached through the application's like
	// listener.
	int i=(Integer) info;
	adapter.data.get(i).favorited=true;
	if(i==idx){
		ibtnLike.setEnabled(false);
	}
	
	UserDetailItem udi=mApp.database.getUserById(id);
	adapter.data.get(i).likes.add(udi);
	adapter.data.get(i).like_cnt++;
	
	
	if(i==vPager.getCurrentItem()){
		ibtnLike.setEnabled(!adapter.data.get(i).favorited);
		for(int j=0;j<vPager.getChildCount();j++){
			TimeLineDetailHolder holder=(TimeLineDetailHolder) vPager.getChildAt(j).getTag();
			if(holder.pos==i){
				adapter.setDataLikes(holder, adapter.data.get(i));
				break;
			}
		}
	}
			
		

		
	}
	
	@Override
	public void onnLikeFailled(int responseCode, final String message, Object info) {
		final int i=(Integer) info;
		// Undoes the like shown at click time and re-enables the button if that update is still
		// current.
		adapter.data.get(i).favorited=false;
		if(i==idx){
			ibtnLike.setEnabled(true);
		}
		
		Toast.makeText(ActUserTimelineDetail.this, message, Toast.LENGTH_SHORT).show();

	}
	
	@Override
	public void onSendComplete(UserTimeline utl, Object info) {
		// A sent reply goes to the front of the reply list of every update whose id it answers,
		// raising that update's comment count.
		if(utl.in_reply_to_status_id>0){
			for(int i=0;i<adapter.data.size();i++){
				UserTimeline utl2=adapter.data.get(i);
				if(utl2.id==utl.in_reply_to_status_id){
					if(utl2.replies==null){
						utl2.replies=new ArrayListObservable<UserTimeline>();
					}
					utl2.comment_cnt++;
					utl2.replies.add(utl, 0);
					
				}
			}
			
		}
		
		// The pager is refreshed after every completed send, whether or not it was a reply.
		adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onSendFailled(int responseCode, String message,
			Object info) {
		
	}
	
}
