/*
 * Shows the replies of an update using a TimeLineAdapter whose list is taken from the
 * application's subActData under the intent's "key"; onCreate makes no request itself. Tapping a
 * reply opens ActTimelineDetailReply with that same key and the row position. Scrolling loads
 * author avatars and image attachments for rows on screen, and onBitmapReceived puts each bitmap
 * into the matching visible row. Reply results from the service are applied only when the
 * request's info token equals the current state, after which state returns to STATE_DONE.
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
import android.widget.ListView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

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

public class ActDetailUpdateReplies extends Activity implements OnServiceListener,AsyncImageStackLoader.AsyncImageStackLoaderCallback{
private MimoApplication mApp;
	private TimeLineAdapter adapter;
	private MimoServiceConnection service;
	private long updateId;
	private int key;
	private int userId;
	private ListView lstv;
	private ImageButton ibtnSearch;
	private ImageButton ibtnNewUpdate;
	private Button btnBack;
	public boolean isVietNam;
	private View pgb;
	
	private boolean isFirst = true;
	private ImageDataManager idmUser;
	private ImageDataManager idmTimeline;
	private AsyncImageStackLoader imageLoader;
	private Animation anim;
	
    /**
     * state holds the token of the reply request in progress; callbacks carry a token in info and
     * are acted on only when it matches.
     */
    private static final int STATE_DONE=0x00;
	private static final int STATE_LOAD_PULL = 0x2;
	private int state;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_detail_upate_replies);
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		idmTimeline = ((MimoApplication)getApplication()).idmTimeline;
		idmUser = ((MimoApplication)getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText(R.string.replies);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		pgb = findViewById(R.id.pgb);
		pgb.setVisibility(View.GONE);
		service = new MimoServiceConnection(this, this);
		lstv = (ListView) findViewById(R.id.lstv);
		lstv.setCacheColorHint(0);
		lstv.setDivider(null);
		lstv.setDrawingCacheEnabled(true);
		lstv.setSelector(R.drawable.trans_box);
		anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActDetailUpdateReplies.this, ActNewUpdate.class);
				startActivity(it);
			}
		});
		
		ibtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActDetailUpdateReplies.this, ActSearch.class);
				startActivity(it);
			}
		});
		
		adapter = new TimeLineAdapter(this, idmTimeline , idmUser, anim,isVietNam);
		lstv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The first onScroll with rows on screen starts loading images once, since no idle
				// event comes before the user scrolls.
				if(isFirst && firstVisibleItem == 0 && visibleItemCount > 0) {
					isFirst = false;
					loadImage(firstVisibleItem, visibleItemCount);
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter receives the scroll state as well.
				adapter.scrollState = scrollState;
				if(scrollState == SCROLL_STATE_IDLE) {
					loadImage(view.getFirstVisiblePosition(), view.getChildCount());
				}
			}
		});
		
		// The detail screen gets the shared list key plus the row position, not the reply itself,
		// so both screens work on the same stored list.
		lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent it = new Intent(ActDetailUpdateReplies.this, ActTimelineDetailReply.class);
				it.putExtra("pos", arg2);
				it.putExtra("key", key);
				startActivity(it);
			}
		});
		mApp = (MimoApplication) getApplication();
		
		// Unlike the likes screen, a key is expected here; there is no fallback when the extra is
		// missing.
		key = getIntent().getIntExtra("key", -1);
		updateId = getIntent().getLongExtra("updateId", -1);
		userId = getIntent().getIntExtra("userId", -1);
		
		adapter.data = (ArrayListObservable<UserTimeline>) mApp.subActData.get(key);
		
		View vFooter = LayoutInflater.from(this).inflate(R.layout.f_timeline, null);
		View pgbEnd = vFooter.findViewById(R.id.pgbEnd);
		pgbEnd.setVisibility(View.GONE);
		// The footer is added before setAdapter, as older ListView versions require.
		lstv.addFooterView(vFooter);
		lstv.setAdapter(adapter);
		sIdx = mApp.regActivity(this, getIntent());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	};
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	};
	
	/**
	 * Each row can start two downloads: the author avatar, named by user id, and the attachment,
	 * named from its URL. Each has its own isDown flag, set before the request so a row is asked
	 * for once, and the row index is passed as the request's info.
	 */
	private void loadImage(int fistVisibleItem, int visibleItemCount) {
		if(adapter.data != null) {
			for (int i = fistVisibleItem; i < fistVisibleItem + visibleItemCount; i++) {
				if(i < adapter.data.size()) {
					UserTimeline userTimeline = adapter.data.get(i);
					if(!userTimeline.user.isDown && userTimeline.user.profile_image_url != null) {
						userTimeline.user.isDown = true;
						imageLoader.startDownLoadImage(userTimeline.user.id + "" , userTimeline.user.profile_image_url, idmUser.getImagePath(userTimeline.user.id + ""),i);
					}
					if(!userTimeline.isDown) {
						userTimeline.isDown = true;
						try {
							// Only names ending in .png, .jpg, .gif or .jpeg are fetched, and only
							// when not already stored; any exception, for example with no
							// attachment URL, is swallowed and the loop moves to the next row.
							String imageName = idmTimeline.getImageNamebyURL(userTimeline.FILE_ATTACHMENT);
							if(!imageName.endsWith(".png") && !imageName.endsWith(".jpg") && !imageName.endsWith(".gif") && !imageName.endsWith(".jpeg"))
								continue;
							if(imageName != null && imageName.length() > 0 && !idmTimeline.isImageExist(imageName)) {
								imageLoader.startDownLoadImage(imageName, userTimeline.FILE_ATTACHMENT,idmTimeline.getImagePath(imageName),i);
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
	
	private int sIdx;
	public void finish() {
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}
	
	public void onBitmapReceived(final String imgName, String imageUrl, String imagePath, final Object info) {
		runOnUiThread(new Runnable() {
			public void run() {
				final Integer position = (Integer) info;
				// Child index is position minus first visible. For example, position 4 with row 2
				// first on screen gives child 2.
				int i = position.intValue() - lstv.getFirstVisiblePosition();
				if (i < 0 || i >= lstv.getChildCount())
					return;
				UserTimeline userTimeline = adapter.data.get(position);
				View view = lstv.getChildAt(i);
				
				try {
					TimeLineHolder holder = ((TimeLineHolder)view.getTag());
					// A name equal to the author's id is the avatar; any other name is the
					// attachment, whose image view is made visible before the bitmap is set.
					if (imgName.equals(userTimeline.user.id +"")) {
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
		});
	}

	@Override
	public void onDataError(int errorCode, final String errorMessage, MimoServiceConnection.ApiMethod methodType, Object info) {
		// An error code of -1 is dropped with no message.
		if(errorCode == -1)
			return;
		if(methodType == MimoServiceConnection.ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
			int i = (Integer) info;
			// A stale error whose token differs from state is ignored; a matching one ends the
			// request and shows its message.
			if(state == i) {
				state = STATE_DONE;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ActDetailUpdateReplies.this, errorMessage, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	public void onGetData(final ResultObject data, int responseCode, String message, MimoServiceConnection.ApiMethod methodType, Object info) {
		if(methodType == MimoServiceConnection.ApiMethod.API_GET_REPLIES_OF_AN_UPDATE) {
			int i = (Integer) info;
			// A matching result replaces the shared list's contents in place, so the screen that
			// stored it under this key sees the new replies too.
			if(state == i) {
				state = STATE_DONE;
				runOnUiThread(new Runnable() {
					@SuppressWarnings("unchecked")
					public void run() {
						adapter.data.clear();
						adapter.data.addAll(Arrays.asList(((UserTimelines)data).objData));
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
}
