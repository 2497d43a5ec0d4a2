/*
 * Hosts a four-tab home screen and keeps the signed-in accounts, their cached profile data and
 * their push registration in step with the server. onCreate reads the active user id from
 * CachePref. With no cached user it fetches the profile; otherwise it resyncs the follow lists and
 * reports the push registration. Toggle buttons act as the tab bar and mirror the current tab.
 * Server replies come back through onGetData and onDataError, keyed by ApiMethod, and write
 * profiles, followers and followings into the application database or set the GCM flag. The
 * account dialog switches the active user, and the registered OnloadUserInfoListener is told of
 * profile loads, errors and account changes.
 */
package esse.emc2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.ToggleButton;

import com.welvano.mimovn.GCMIntentService;
import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;
import com.google.android.gcm.GCMRegistrar;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.AsyncImageStackLoader;

public class ActHome extends TabActivity implements OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback{
	private OnloadUserInfoListener mOnloadUserInfoListener;
    private TabHost mTabHost;
    private ImageButton ibtnSearch,ibtnNewUpdate;
    private ToggleButton tbtnMe,tbtnTimeline,tbtnReplies,tbtnMessage; 
    private View vProgress;
    private MimoApplication mApplication;
    /**
     * Index returned by regActivity in onCreate and handed back to onDestroyCurrentActivity in
     * finish.
     */
    private int sIdx;
    /**
     * Accounts read by loadData; row positions in the account dialog index straight into this
     * array.
     */
    private UserDetailItem[] listUser;
    /**
     * Active user id, re-read from CachePref on resume and replaced after an account switch or a
     * first profile load.
     */
    private int idActive;
    /**
     * Position of the active user inside listUser; it picks the account queued for unregistration
     * on a switch and whose avatar is drawn.
     */
    private int activeIdx = -1;
    public boolean isError = false;
    /**
     * True while a profile request is outstanding; it is cleared on success or on an API_PROFILE
     * error.
     */
    public boolean isLoadData = false;
    /**
     * Follower page counter; it is reset to 1 whenever a fresh follower fetch starts, so that the
     * first reply clears stored followers.
     */
    private int page = 1;

    public void setOnloadUserInfoListener(OnloadUserInfoListener onloadUserInfoListener){
        this.mOnloadUserInfoListener = onloadUserInfoListener;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_home);

        mApplication = (MimoApplication) getApplication();
        
        // The activity is both context and listener, so every reply from this connection arrives
        // in onGetData or onDataError.
        service = new MimoServiceConnection(this, this, false);
        
        int actId = CachePref.getActiveUserId(this);
        idActive = actId;
        udi = mApplication.database.getUserById(actId);
        // With null nothing new is queued; this only retries unregistration of accounts already
        // left in the queue.
        unRegisPush(null);
        
        // A negative id or no database row means no account is signed in yet, so the profile is
        // fetched together with both follow lists.
        if(actId < 0 || udi == null){//chua dang nhap pha nao
        	loadUserInfo(true);
        } else {
        	// With a cached user, follow lists are refetched only if the stored counts differ, and
        	// the GCM id is sent or requested.
        	checkDB(udi);
        	regisGCM(udi);
        }
        
        ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
        ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
        tbtnTimeline = (ToggleButton) findViewById(R.id.tbtnTimeline);
        tbtnReplies = (ToggleButton) findViewById(R.id.tbtnReplies);
        tbtnMe = (ToggleButton) findViewById(R.id.tbtnMe);
        tbtnMessage = (ToggleButton) findViewById(R.id.tbtnMessage);
        vProgress = findViewById(R.id.vProgress);
                
        // Each toggle checks only itself and switches tab only when needed; indexes 0 to 3 follow
        // the addTab order below.
        tbtnTimeline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tbtnTimeline.setChecked(true);
	        	tbtnReplies.setChecked(false);        	
	        	tbtnMe.setChecked(false);
	        	tbtnMessage.setChecked(false);
				if(mTabHost.getCurrentTab()!=0)mTabHost.setCurrentTab(0);
			}		
		});
        
        tbtnReplies.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        	tbtnTimeline.setChecked(false);
	        	tbtnReplies.setChecked(true);        	
	        	tbtnMe.setChecked(false);
	        	tbtnMessage.setChecked(false);
	        	if(mTabHost.getCurrentTab()!=1)mTabHost.setCurrentTab(1);
			}
		});
        
        tbtnMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        	tbtnTimeline.setChecked(false);
	        	tbtnReplies.setChecked(false);        	
	        	tbtnMe.setChecked(false);
	        	tbtnMessage.setChecked(true);
	        	if(mTabHost.getCurrentTab()!=2)mTabHost.setCurrentTab(2);
			}
		});
        
        tbtnMe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        	tbtnTimeline.setChecked(false);
	        	tbtnReplies.setChecked(false);        	
	        	tbtnMe.setChecked(true);
	        	tbtnMessage.setChecked(false);
	        	if(mTabHost.getCurrentTab()!=3)mTabHost.setCurrentTab(3);
			}
		});
        
        ibtnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActHome.this, ActSearch.class);
				startActivity(it);
			}
		});
        
        ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On the private message tab (index 2) the compose button writes a private
				// message; on any other tab it opens a new update.
				if(mTabHost.getCurrentTab() == 2){
					Intent it = new Intent(ActHome.this, ActSendPrivateMessage.class);
					startActivity(it);
				} else {
					Intent it = new Intent(ActHome.this, ActNewUpdate.class);
					startActivity(it);
				}  
				
			}
		});
              
        mTabHost = getTabHost();
        
        // The add order fixes the tab indexes 0 timeline, 1 replies, 2 message, 3 me, which every
        // toggle handler, showMe, showHome and offProgress rely on; indicators are empty because
        // the toggles are the visible tab bar.
        mTabHost.addTab(mTabHost.newTabSpec("timeline").setIndicator("").setContent(new Intent(this, ActTimeline.class)));
        mTabHost.addTab(mTabHost.newTabSpec("replies").setIndicator("").setContent(new Intent(this, ActReplies.class)));
        mTabHost.addTab(mTabHost.newTabSpec("message").setIndicator("").setContent(new Intent(this, ActPrivateMessage.class)));
        mTabHost.addTab(mTabHost.newTabSpec("me").setIndicator("").setContent(new Intent(this, ActMe.class)));
        
        // The optional tabIdx extra picks the starting tab, defaulting to 0; a value outside 0 to
        // 3 leaves every toggle as it was in the layout.
        int tabidx = getIntent().getIntExtra("tabIdx", 0);
 	   if(tabidx==0){
   		tbtnTimeline.setChecked(true);
   		tbtnReplies.setChecked(false);        	
   		tbtnMe.setChecked(false);
   		tbtnMessage.setChecked(false);
 	   } else if(tabidx==1){
 		  tbtnTimeline.setChecked(false);
    		tbtnReplies.setChecked(true);        	
    		tbtnMe.setChecked(false);
    		tbtnMessage.setChecked(false);
 	   } else if(tabidx==2){
 		  tbtnTimeline.setChecked(false);
    		tbtnReplies.setChecked(false);        	
    		tbtnMe.setChecked(false);
    		tbtnMessage.setChecked(true);
 	   } else if(tabidx==3){
 		  tbtnTimeline.setChecked(false);
   		tbtnReplies.setChecked(false);        	
   		tbtnMe.setChecked(true);
   		tbtnMessage.setChecked(false);
 	   }
        
        mTabHost.setCurrentTab(getIntent().getIntExtra("tabIdx", 0));
	   sIdx = mApplication.regActivity(this, getIntent());
    }
    
    
private MimoServiceConnection service;
private UserDetailItem udi;
	    
    /**
     * With no stored registration id, registration starts with the sender id and its result is
     * handled elsewhere. Otherwise the id, the user's notify settings and tokens go to the server,
     * with udi as info so the reply sets the GCM flag for that user.
     */
    public void regisGCM(UserDetailItem udi){
    	GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
		
        if (regId.equals("")) {
		    // Registers the application when no registration id is stored yet.
            Log.v(ActHome.class.getName(), "GCMRegistrar register");
            GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
        } else {
        	Log.v(ActHome.class.getName(), "Already registered");
        	service.pushUpdate(regId, udi.notify_interval+"", udi.notify_status+"", udi.oauth_token, udi.oauth_token_secret, udi);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
    
    /**
     * Uses the managed dialog, which onCreateDialog builds around the adapter made by loadData.
     */
    public void showDialogAccount(){
    	showDialog(DIALOG_ACCOUNTS);    	
    }
    
    /**
     * The result returns to onActivityResult under REQUEST_CODE_SETTINGS.
     */
    public void showSettings(){
    	startActivityForResult(new Intent(this, ActSettings.class), REQUEST_CODE_SETTINGS);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // What happens when a menu item is selected
        boolean ret = true;
        if (item.getItemId() == R.id.mnAbout) {
        	startActivity(new Intent(this, ActAbout.class));
        }
        else if (item.getItemId() == R.id.mnAccounts) {
        	showDialogAccount();
        }
        else if (item.getItemId() == R.id.mnFindFriends) {
        	Intent it = new Intent(this, ActFindFriends.class);
        	startActivity(it);
        }
        else if (item.getItemId() == R.id.mnSettings) {
        	showSettings();
        }        
        else {
            ret = super.onMenuItemSelected(featureId, item);
        }

        return ret;
    }

    
    /**
     * Re-reads the active id on every resume so that listUser and activeIdx match CachePref after
     * returning from other screens.
     */
    protected void onResume() {
    	super.onResume();
    	idActive = CachePref.getActiveUserId(this);
    	loadData(idActive);
    };
    
    private ActMe.DialogAdapter adapter;
    
	/**
	 * Only RESULT_OK is handled. loadData runs before notifyDataSetChanged, so the adapter exists
	 * even if onResume has not run yet. After adding an account the dialog is shown again so the
	 * new row appears.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			loadData(idActive);
			if (requestCode == REQUEST_CODE_ADD_ACCOUNT)
				showDialog(DIALOG_ACCOUNTS);

			if(mOnloadUserInfoListener != null){
					mOnloadUserInfoListener.onChange();
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Request codes and the dialog id are separate namespaces, so sharing the value 0 does not
	 * clash.
	 */
	protected static final int REQUEST_CODE_ADD_ACCOUNT = 0;
	protected static final int REQUEST_CODE_SETTINGS = 1;
	protected static final int DIALOG_ACCOUNTS = 0;
	
	/**
	 * Optionally queues an account, then unregisters every queued account except the active one by
	 * sending interval and status "0" with its tokens and its Integer id as info, so a success
	 * deletes that queue row. The active account's row is dropped instead. With no registration id
	 * the queue is kept for a later try.
	 */
	public void unRegisPush(UserDetailItem udi){
		if(udi!=null){
			mApplication.database.insertUserUnregis(udi);
		}
		UserDetailItem[] data = mApplication.database.getListUserUnregis();
		// An empty queue returns before any GCM checks.
		if(data.length==0) return;
		GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (!regId.equals("")) {
        	int id = CachePref.getActiveUserId(this);
        		for(UserDetailItem item : data){
        			if(item.id != id){
        				service.pushUpdate(regId, 0+"", 0+"", item.oauth_token, item.oauth_token_secret, item.id);
        			} else {
        				mApplication.database.deleteUserUnregis(id);
        			}
        		}
        }
	}
	
	/**
	 * Finds the position of idActive in the fresh list and stays at 0 when nothing matches; for
	 * ids [5, 9, 12] and idActive 9, activeIdx becomes 1. The adapter is built once and later only
	 * given the new array.
	 */
	private void loadData(int idActive){
		listUser = mApplication.database.getListUser(idActive);
		activeIdx = 0;
		for(int i=0; i<listUser.length; i++){
			if(listUser[i].id == idActive){
				activeIdx = i;
			}
			
		}
		if(activeIdx==-1) activeIdx = 0;
		if (adapter == null) {
			adapter = new ActMe.DialogAdapter(this, listUser, new AsyncImageStackLoader(this),
                    mApplication.idmUser);
        } else {
            adapter.data = listUser;
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DIALOG_ACCOUNTS)
			return super.onCreateDialog(id);
		
		return new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_select_account)
				.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Picking the current account does nothing. Credentials are saved
								// first because loadUserInfo reads the screen name from CachePref.
								// The old account is queued while activeIdx still points at it.
								// The GCM flag stays false until a push update succeeds, and
								// loadUserInfo(false) makes onGetData run checkDB instead of a
								// full refetch.
								if (idActive != listUser[which].id){
									CachePref.saveUserInfo(ActHome.this, listUser[which].id, listUser[which].screen_name,
											listUser[which].oauth_token,listUser[which].oauth_token_secret);
									 unRegisPush(listUser[activeIdx]);
									activeIdx = which;
									idActive = listUser[activeIdx].id;
									mApplication.oauth_token = listUser[activeIdx].oauth_token;
									mApplication.oauth_token_secret = listUser[activeIdx].oauth_token_secret;
									mApplication.username = listUser[activeIdx].screen_name;
									CachePref.setRegisGCM(ActHome.this, false);
									loadData(idActive);
									loadUserInfo(false);
									
									adapter.notifyDataSetChanged();
									if(mOnloadUserInfoListener != null){
										mOnloadUserInfoListener.onChange();
									}
								}
							}
						})
				.setPositiveButton(R.string.btn_add_account,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// The new account comes back through onActivityResult, which
								// reloads the list and reopens this dialog.
								startActivityForResult(
										new Intent(ActHome.this,
												ActAddAccount.class),
										REQUEST_CODE_ADD_ACCOUNT);
							}
						}).create();
	}

	public void finish() {
		// Removes this activity from the application's registry before the normal finish.
		mApplication.onDestroyCurrentActivity(sIdx);
		super.finish();
	}
	
	public void showMe(){
		tbtnTimeline.setChecked(false);
    	tbtnReplies.setChecked(false);        	
    	tbtnMe.setChecked(true);
    	tbtnMessage.setChecked(false);
        mTabHost.setCurrentTab(3);
	}
	
	public void showHome(){
		tbtnTimeline.setChecked(true);
    	tbtnReplies.setChecked(false);        	
    	tbtnMe.setChecked(false);
    	tbtnMessage.setChecked(false);
        mTabHost.setCurrentTab(0);
	}
	
	public void showProgress(){
		vProgress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only the tab that is showing can hide the spinner, so a background tab finishing its load
	 * leaves a visible tab's spinner alone.
	 */
	public void offProgress(int tabIdx){
		if(tabIdx == mTabHost.getCurrentTab()){
			vProgress.setVisibility(View.INVISIBLE);
		}		
	}

	
	@Override
	protected void onDestroy() {
		// Closes the service connection, then clears the large timeline image cache.
		service.destroy();
		super.onDestroy();
		mApplication.idmTimelineLarge.DeleteCache();
	}


	/**
	 * The boolean travels with the request as info and returns in onGetData. There, true fetches
	 * both follow lists and false only compares counts through checkDB.
	 */
	public void loadUserInfo(boolean isLoadListFollow){
		isLoadData = true;
		String screenName = CachePref.getActiveUserScreenName(this);
		service.getProfile(screenName, isLoadListFollow);
	}
	
	@Override
	public void onDataError(final int responseCode, final String message, ApiMethod methodType, Object info) {
		
			// A responseCode of -1 is ignored for every method.
			if(responseCode != -1){
				if(methodType == ApiMethod.API_PROFILE){
					isLoadData = false;
					// isError is set only when there is no cached profile to fall back on; the
					// listener is called on the UI thread.
					if(udi==null) {
						isError = true;
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(mOnloadUserInfoListener != null){
								mOnloadUserInfoListener.onloadUserInfoError(responseCode, message);
							}
						}
					});
				} else if(methodType == ApiMethod.API_PUSH_UPDATE){
					// Only a failed registration of the active user clears the GCM flag; a failed
					// unregistration (Integer info) leaves its queue row for a retry.
					if(info instanceof UserDetailItem){
						UserDetailItem udi = (UserDetailItem) info;
						if(udi.id == CachePref.getActiveUserId(this)){
							CachePref.setRegisGCM(this, false);
						}
					}
				}
			}
		
	}
	
	/**
	 * Followers are paged in groups of 40 from page 1 with the counter reset, while followings are
	 * fetched in one request sized to friends_count. The result is always false.
	 */
	private boolean checkDB(UserDetailItem udi) {
		boolean isReturn = false;

		// refetch the follow lists when the cached counts differ from the profile
		if (mApplication.database
				.getFollowersCount(udi.id) != udi.followers_count) {
			service.getListFollowers(udi.screen_name, 1,
					40, udi.id);
			page = 1;
		}

		if (mApplication.database
				.getFollowingCount(udi.id) != udi.friends_count) {
			service.getListFollowings(udi.screen_name, 1,
					udi.friends_count, udi.id);
		}
		return isReturn;
	}

	@Override
	public void onGetData(final ResultObject data, int responseCode,
			String message, ApiMethod methodType, final Object info) {
		if(methodType == ApiMethod.API_PROFILE){
			isError = true;
			final UserDetailItem udi = (UserDetailItem) data;
			// info is the Boolean passed by loadUserInfo.
			final boolean isLoad = (Boolean)info;
			
			if(isLoad){
				service.getListFollowers(udi.screen_name, 1, 40, udi.id);
				page = 1;
				service.getListFollowings(udi.screen_name, 1, udi.friends_count, udi.id);
			} else {
				checkDB(udi);
			}
			
			final int id = CachePref.getActiveUserId(this);
			// If an active user exists and the profile belongs to another id, the added account is
			// only stored. Otherwise the profile becomes udi and, on the UI thread, gets the
			// application tokens. When no user was active it also becomes the active one; then GCM
			// is registered and the listener told.
			if(id>=0 && id != udi.id){//da dang nhap nhung dang nhap them
				mApplication.database.updateUser(new UserDetailItem[]{udi});
				isLoadData = false;
			} else {//chua dang nhap pha nao
				this.udi = udi;				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isLoadData = false;
						udi.oauth_token = mApplication.oauth_token;
						udi.oauth_token_secret = mApplication.oauth_token_secret;
						if(id<0) {
							CachePref.saveUserActiveId(ActHome.this, udi.id);
							mApplication.database.updateUser(new UserDetailItem[]{udi}, id);
							idActive = udi.id;
							mApplication.username = udi.screen_name;
						} else {
							mApplication.database.updateUser(new UserDetailItem[]{udi});
						}
						regisGCM(udi);
						 if(mOnloadUserInfoListener != null){
						 mOnloadUserInfoListener.onloadUserInfo();
						 }
					}
				});
								
			}
		} else if(methodType == ApiMethod.API_LIST_FOLLOWERS){
			// Page 1 deletes the stored followers of uid first. A full page of 40 asks for the
			// next page, so 95 followers arrive as 40, 40 and 15 and the third page stops. Later
			// pages use the screen name and id of udi.
			int uid = (Integer)info;
			UserDetailItems obj = (UserDetailItems) data;
			if(page == 1){
				mApplication.database.deleteFollower(uid);
			}
			if(obj.objData.length== 40){
				page++;
				service.getListFollowers(udi.screen_name, page, 40, udi.id);
			}
			mApplication.database.insertFollowers(obj.objData, udi.id, true);
		} else if(methodType == ApiMethod.API_LIST_FOLLOWINGS){
			int uid = (Integer)info;
			UserDetailItems obj = (UserDetailItems) data;
			
			// Followings come in one request, so each reply replaces all stored rows for uid.
			mApplication.database.deleteFollowing(uid);
			mApplication.database.insertFollowing(obj.objData, udi.id, true);
		} else if(methodType == ApiMethod.API_PUSH_UPDATE){
			// Integer info comes from unRegisPush, so the queue row is deleted. A UserDetailItem
			// comes from regisGCM and marks the GCM flag true only for the active user.
			if(info instanceof Integer){
				mApplication.database.deleteUserUnregis((Integer)info);
			} else {
			UserDetailItem udi = (UserDetailItem) info;
			if(udi.id == CachePref.getActiveUserId(this)){
				CachePref.setRegisGCM(this, true);
			}
			}
		}
	}
	
	/**
	 * Callbacks for screens that show user info: a profile loaded, a profile load failed, or the
	 * account list or active account changed.
	 */
	interface OnloadUserInfoListener{
		 public void onloadUserInfo();
		 public void onloadUserInfoError(int errCode, String errMgs);
		 public void onChange();
	 }
	/**
	 * The loader may call back off the UI thread, so the work is posted. Null info refreshes the
	 * account list rows; otherwise info is an ImageView that gets the active user's avatar, looked
	 * up in the idmUser cache by the id as a string.
	 */
	@Override
	public void onBitmapReceived(String imgName, String url, String path,
			final Object info) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(info == null){
					adapter.notifyDataSetChanged();
				} else {
					((ImageView) info).setImageBitmap(mApplication.idmUser.loadImage(listUser[activeIdx].id+""));
				}
			}
		});
	}

}
