/*
 * Shows the search screen: a text box with a user-name dropdown drawn from the local database, and
 * a list of hot updates and people to follow, framed by a header and footer of shortcut buttons.
 * onCreate either builds a new HotAndPeopleAdapter or reuses one stored in mApp.subActData under
 * the intent's "key". It then asks the service for hot updates, first from cache and then from the
 * network. Each hot-updates reply in onGetData triggers the matching people-to-follow request from
 * the same source. Images for visible rows are fetched by loadImage when scrolling stops, and
 * onBitmapReceived sets them on the ImageView that was passed along as the request's info.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.HotAndPeopleAdapter;
import esse.emc2.mimo.data.TimeLineHolder;
import esse.emc2.mimo.data.UserHolder;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.mimo.data.dataitem.UserTimelines;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;

import java.util.Arrays;
import java.util.Locale;

public class ActSearch extends Activity implements OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback {
	private MimoApplication mApp;
	private LayoutInflater layInf;
	private boolean isVietNam;
	private ImageDataManager idmUser;
	private ImageDataManager idmTimeline;
	private AsyncImageStackLoader imageLoader;
	/**
	 * Index returned by mApp.regActivity, handed back in finish so the application can drop this
	 * screen's registration.
	 */
	private int sIdx;
	private MimoServiceConnection service;
	private int uid;
	//VIEWS
	private Button btnBack;
	private ListView lstv;
	private View vHeader;
	private View vFooter;
	private AutoCompleteTextView edtSearch;
	private ImageButton ibtnNewUpdate;
	private ImageButton ibtnSearch;
	private Button btnFindFriends;
	private Button btnPeopleNearby;
	private Button btnCelebrity;
	//Adapter
	private HotAndPeopleAdapter adapter;
	//flag
	private boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_search);
		uid = CachePref.getActiveUserId(this);
		mApp = (MimoApplication) getApplication();
		service = new MimoServiceConnection(this, this);
		imageLoader = new AsyncImageStackLoader(this);
		idmUser = mApp.idmUser;
		idmTimeline = mApp.idmTimeline;
		layInf = LayoutInflater.from(this);
		// "vie" is the ISO 639-2 code for Vietnamese, so this is true only under a Vietnamese
		// default locale.
		isVietNam = (Locale.getDefault().getISO3Language().equals("vie")) ? true : false;
		//init view
		vHeader = layInf.inflate(R.layout.h_search, null);
		vFooter = layInf.inflate(R.layout.f_search, null);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnFindFriends = (Button) vHeader.findViewById(R.id.btnFindFriends);
		btnPeopleNearby = (Button) vFooter.findViewById(R.id.btnPeopleNearby);
		btnCelebrity = (Button) vFooter.findViewById(R.id.btnCelebrity);
		lstv = (ListView) findViewById(R.id.lstv);
		edtSearch = (AutoCompleteTextView) findViewById(R.id.edtSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		btnFindFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it =new Intent(ActSearch.this, ActFindFriends.class);
				startActivity(it);
			}
		});
		//action search
		ibtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyperson = edtSearch.getText().toString();
				if (keyperson.length() > 0) {
					Intent it = new Intent(ActSearch.this, ActSearchResult.class);
					it.putExtra("key", keyperson);
					startActivity(it);
				}
			}
		});
		edtSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Action 1 is KeyEvent.ACTION_UP, so the search starts once on key release rather
				// than also on press; other keys and empty text fall through to false so the view
				// handles them normally.
				if (event.getAction() == 1) {
					if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH) {
						String keyperson = edtSearch.getText().toString();
						if (keyperson.length() > 0) {
							Intent it = new Intent(ActSearch.this, ActSearchResult.class);
							it.putExtra("key", keyperson);
							startActivity(it);
							return true;
						}
					}
				}
				return false;
			}
		});
		//searchview
		edtSearch.setAdapter(new UserListAdapter(this, null, mApp));
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActSearch.this, ActNewUpdate.class);
				startActivity(it);
			}
		});
		//init listview
		int key = getIntent().getIntExtra("key", -1);
		if (key == -1) {
			adapter = new HotAndPeopleAdapter(this, idmTimeline, idmUser, isVietNam, service, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?>arg0, View arg1, int pos, long arg3) {
					//set data
					UserDetailItem like = adapter.peoples.get(pos);
					int key = mApp.getCurrentKey();
					mApp.subActData.put(key, like);
					//start
					Intent it = new Intent(ActSearch.this, ActProfileNonMaster.class);
					it.putExtra("key", key);
					startActivity(it);
				}
			});
			// The new adapter is stored and its key written back into this intent, so a later
			// onCreate with the same intent takes the else branch and keeps the loaded lists.
			key = mApp.getCurrentKey();
			mApp.subActData.put(key, adapter);
			getIntent().putExtra("key", key);
		}
		else {
			adapter = (HotAndPeopleAdapter)mApp.subActData.get(key);
		}
		// Cached hot updates are requested before the network call further down, so stored content
		// can fill the list while the fresh request is running.
		service.getHotOnMimoFromCache(1, 20, null);
		// Header and footer are added before setAdapter, which older Android versions require.
		lstv.addHeaderView(vHeader, null, false);
		lstv.addFooterView(vFooter, null, false);
		lstv.setAdapter(adapter);
		lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?>arg0, View arg1, int position, long arg3) {
				// Position 0 is the header, so position 1 gives -1 and opens the full hot list.
				// Later positions index hotnews up to hotNewsCount; anything past that opens the
				// people-to-follow list. Without hot news, position 1 is the people header.
				int pos = position - (adapter.hotNewsCount > 0 ? 2 : 1);
				if (pos == -1) {
					//hot on mimo - list
					int key = mApp.getCurrentKey();
					mApp.subActData.put(key, adapter.hotnews);
					//start
					Intent it = new Intent(ActSearch.this, ActHotOnMimo.class);
					it.putExtra("key", key);
					startActivity(it);
				}
				else if (pos < adapter.hotNewsCount) {
					//set data
					int key = mApp.getCurrentKey();
					mApp.subActData.put(key, adapter.hotnews);
					//hot on mimo - pages
					Intent it = new Intent(ActSearch.this, ActHotOnMimoDetail.class);
					it.putExtra("key", key);
					it.putExtra("pos", pos);
					startActivity(it);
				}
				else {
					//set data
					int key = mApp.getCurrentKey();
					mApp.subActData.put(key, adapter.peoples);
					//people to follow
					Intent it = new Intent(ActSearch.this, ActDetailUpdateLikes.class);
					it.putExtra("key", key);
					// The title is passed as a string resource id, an int extra, not as text.
					it.putExtra("title", R.string.people_to_follow);
					startActivity(it);
				}
			}
		});
		lstv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView arg0, int pos, int num, int total) {
				// onScroll fires as soon as rows are laid out, so this covers the first screen,
				// which gets no idle scroll-state event until the user scrolls.
				if (isFirst && pos == 0 && num > 0) {
					isFirst = false;
					loadImage(pos, num);
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				loadImage(view.getFirstVisiblePosition(), view.getChildCount());
			}
		});
		//title
		btnBack.setText(R.string.search_title);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btnPeopleNearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//start people nearby activity
				Intent it = new Intent(ActSearch.this, ActPeopleNearby.class);
				startActivity(it);
			}
		});
		btnCelebrity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//start celebrity timeline activity
				Intent it = new Intent(ActSearch.this, ActCelebrityTimeline.class);
				// -1 is the same no-stored-data value this activity checks for its own "key".
				it.putExtra("key", -1);
				startActivity(it);
			}
		});
		//load hot updates and register
		service.getHotOnMimo(1, 20, null);
		sIdx = mApp.regActivity(this, getIntent());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		//main menu
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void loadImage(int offset, int limit) {
		// Stops at whichever comes first: the visible count or the adapter's count.
		for (int i = offset; i < offset + limit && i < adapter.getCount(); i++) {
			// The child index is shifted by one, so with the list at the top child 0, the header,
			// is skipped; a missing child ends the loop.
			View v = lstv.getChildAt(i - offset + 1);
			if (v == null) break;
			Object obj = v.getTag();
			if (obj instanceof TimeLineHolder) {
				TimeLineHolder holder = (TimeLineHolder)obj;
				// holder.pos is the row's index into hotnews, while the view's list position
				// includes the header rows.
				UserTimeline timeline = adapter.hotnews.get(holder.pos);
				//node user
				if (!timeline.user.isDown) {
					// The flag is set before the request, so later scrolls never ask for the same
					// avatar again.
					timeline.user.isDown = true;
					imageLoader.startDownLoadImage(timeline.user.id + "", timeline.user.profile_image_url,
							idmUser.getImagePath(timeline.user.id + ""), holder.imgvAvatar);
				}
				//node timeline
				if (!timeline.isDown && timeline.content_embed == null) {
					timeline.isDown = true;
					try {
						String imgname = idmTimeline.getImageNamebyURL(timeline.FILE_ATTACHMENT);
						// file type 0 is an image attachment
						if (imgname != null && imgname.length() > 0 && !(idmTimeline.isImageExist(imgname)) && 
								timeline.fileType == FileType.TYPE_IMAGE) {
							imageLoader.startDownLoadImage(imgname, timeline.FILE_ATTACHMENT,
									idmTimeline.getImagePath(imgname), holder.imgvAttach);
						}
					} catch (Exception e) {}
				}
			}
			else if (obj instanceof UserHolder) {
				//node user
				UserHolder holder = (UserHolder)obj;
				UserDetailItem user = adapter.peoples.get(holder.pos);
				if (!user.isDown) {
					user.isDown = true;
					imageLoader.startDownLoadImage(user.id + "", user.profile_image_url,
							idmUser.getImagePath(user.id + ""), holder.imgvAvatar);
				}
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
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onBitmapReceived(final String strImgName, String strUrl, String strImgPath, final Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView imgv = (ImageView)info;
				if (imgv != null) {
					// Avatars are saved under the user id and attachments under a name derived
					// from their URL, so the user store is checked first and the timeline store is
					// the fallback.
					if (idmUser.isImageExist(strImgName)) {
						imgv.setImageBitmap(idmUser.loadImage(strImgName));
					}
					else {
						imgv.setImageBitmap(idmTimeline.loadImage(strImgName));
					}
				}
			}
		});
	}
	
	@Override
	public void onDataError(int erroCode, final String erroMessage, MimoServiceConnection.ApiMethod apiMethod, Object info) {
		// An error code of -1 produces no toast and no state change.
		if (erroCode != -1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (apiMethod == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
						// For follow requests, info is the Integer index into peoples, so this
						// clears that person's pending flag.
						adapter.peoples.get((Integer) info).isSenting = false;
						adapter.notifyDataSetChanged();
					}
					Toast.makeText(ActSearch.this, erroMessage, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onGetData(final ResultObject result, int responseCode, String message, final MimoServiceConnection.ApiMethod apiMethod, final Object info) {
		// Follow success marks the person and saves them to the following table on the calling
		// thread, and only the adapter refresh is posted to the UI thread.
		if (apiMethod == MimoServiceConnection.ApiMethod.API_FOLLOW_FRIEND) {
			Integer pos = (Integer)info;
			UserDetailItem user = adapter.peoples.get(pos);
			user.following = true;
			user.isSenting = false;
			mApp.database.insertFollowing(new UserDetailItem[]{user}, uid, true);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		else if (apiMethod == MimoServiceConnection.ApiMethod.API_FIND_HOT_UPDATES) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isFirst = true;
					adapter.hotnews.clear();
					try {
						// If result is not a UserTimelines or has no data, the exception is
						// swallowed and the list stays empty.
						adapter.hotnews.addAll(Arrays.asList(((UserTimelines)(result)).objData));
					} catch (Exception e) {}
					adapter.notifyDataSetChanged();
					if (!result.isFromCache)
					{
						// 20 is the page size requested above; a network page shorter than that
						// means there is nothing more to load, and cached results never change
						// this flag.
						if (adapter.hotnews.size() < 20) {
							adapter.hotnews.setIsLoadMore(false);
						}
					}
					adapter.hotnews.notifyObservers();
				}
			});
			// The people request follows the source of the hot updates: a network reply leads to a
			// network request and a cached reply to a cache read, so each source yields both
			// lists.
			if (!result.isFromCache) {
				service.getPeopleMayYouLike(mApp.oauth_token, mApp.oauth_token_secret, null);
			}
			else {
				service.getPeopleMayYouLikeFromCache(null);
			}
		}
		else if (apiMethod == MimoServiceConnection.ApiMethod.API_FIND_PEOPLE_TO_FOLLOW) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isFirst = true;
					adapter.peoples.clear();
					try {
						adapter.peoples.addAll(Arrays.asList(((UserDetailItems)(result)).objData));
					} catch (Exception e) {}
					adapter.notifyDataSetChanged();
					adapter.hotnews.notifyObservers();
					// People to follow are a single batch, so load-more is always turned off after
					// they arrive.
					adapter.peoples.setIsLoadMore(false);
					adapter.peoples.notifyObservers();
				}
			});
		}
	}
	
	public class UserListAdapter extends CursorAdapter implements Filterable {
		private MimoApplication mApp;
		public UserListAdapter(Context context, Cursor cursor, MimoApplication mimo) {
			super(context, cursor);
			mApp = mimo;
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
		    final LayoutInflater inflater = LayoutInflater.from(context);
		    final TextView view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		    view.setTextColor(0xFF686968);
		    // Column 2 of the user cursor supplies the text for the row, the bound value and the
		    // text placed into the box on selection.
		    view.setText(cursor.getString(2));		    
		    return view;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view).setText(cursor.getString(2));
		}
		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(2);
		}
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// The constraint argument is not used; the query reads the box's current text, and the
			// cursor returned here replaces the adapter's current one.
			return mApp.database.getListUser(edtSearch.getText().toString());
		}
	}
}
