/*
 * Shows the active account's profile, read from the local database, inside a parent ActHome, and
 * sends each button to another screen. loadData loads every stored user, picks the one whose id
 * matches the active id, fills the text views and the account-picker adapter, and starts the
 * avatar download. When no users are stored it hides the content and asks the parent to fetch user
 * info. The listener registered in onResume then reloads the data when that fetch finishes.
 * Choosing another account in the dialog saves its credentials, unregisters push for the previous
 * account and copies its token fields into the application object.
 */
package esse.emc2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.ImageDataManager;

public class ActMe extends Activity implements AsyncImageStackLoader.AsyncImageStackLoaderCallback{
	protected static final int REQUEST_CODE_ADD_ACCOUNT = 0;
	protected static final int REQUEST_CODE_SETTINGS	= 1;
	/**
	 * Id passed to showDialog and matched in onCreateDialog; the dialog lists the accounts through
	 * adapter.
	 */
	protected static final int DIALOG_ACCOUNTS = 0;
	
	
	private TextView txtvName;
	private TextView txtvScreenName;
	private TextView txtvDes;
	private TextView txtvAge;
	private ImageView imgvAvatar;
	private Button btnFollowers;
	private Button btnFollowing;
	private Button btnEditProfile;
	private Button btnUpdate;
	private Button btnLikes;
	private Button btnFind;
	private Button btnPeopleToFollow;
	private Button btnAccounts;
	private Button btnSettings;
	
	private View vParent;
	private ActHome actParent;
	private MimoApplication mApp;
	
	/**
	 * idActive comes from CachePref; activeIdx indexes listUser and stays -1 until loadData finds
	 * at least one user.
	 */
	private int idActive;
	private int activeIdx = -1;
	private UserDetailItem[] listUser;
	private DialogAdapter adapter;
	private AsyncImageStackLoader imageLoader;
	private ImageDataManager idm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_user);
		// The same ImageDataManager is shared with DialogAdapter and loadImage, so avatar files
		// saved for the dialog are also found for the profile view.
		idm = (((MimoApplication)getApplication()).idmUser);
		
		vParent = findViewById(R.id.vParent);
		
		txtvName	= (TextView) findViewById(R.id.txtvName);
		txtvScreenName = (TextView) findViewById(R.id.txtvScreenName);
		txtvDes = (TextView) findViewById(R.id.txtvDes);
		txtvAge = (TextView) findViewById(R.id.txtvAge);
		imgvAvatar = (ImageView) findViewById(R.id.imgvAvatar);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		btnFollowers = (Button) findViewById(R.id.btnFollowers);
		btnFollowing = (Button) findViewById(R.id.btnFollowing);
		btnEditProfile = (Button) findViewById(R.id.btnEditProfile);
		btnLikes = (Button) findViewById(R.id.btnLike);
		btnFind = (Button) findViewById(R.id.btnFind);
		btnPeopleToFollow = (Button) findViewById(R.id.btnPeopleToFollow);
		btnAccounts = (Button) findViewById(R.id.btnAccounts);
		btnSettings = (Button) findViewById(R.id.btnSettings);
		
		// Assumes the activity is hosted by an ActHome; actParent is dereferenced in onCreate,
		// loadData and every listener callback.
		actParent = (ActHome) getParent();
		mApp = (MimoApplication) getApplication();
		
		btnAccounts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_ACCOUNTS);
			}
		});
		
		btnFind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it =  new Intent(ActMe.this, ActFindFriends.class);
				startActivity(it);
			}
		});
		
		btnSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActMe.this, ActSettings.class);
				startActivityForResult(it, REQUEST_CODE_SETTINGS);
			}
		});
		
		btnEditProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it =  new Intent(ActMe.this, ActEditAccount.class);
				it.putExtra("id", idActive);
				startActivity(it);
			}
		});
		
		btnLikes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it =  new Intent(ActMe.this, ActUserLikes.class);
				// Likes and updates pass the screen name with an "@" prefix, while following and
				// followers pass it bare.
				it.putExtra("key", -1);
				it.putExtra("userId", CachePref.getActiveUserId(ActMe.this));
				it.putExtra("screenName", "@"+mApp.username);
				startActivity(it);
			}
		});
		
		btnPeopleToFollow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it =  new Intent(ActMe.this, ActDetailUpdateLikes.class);
				// Passes the string resource id as an int extra, not the resolved text.
				it.putExtra("title", R.string.people_to_follow);
				startActivity(it);
			}
		});
		
		btnFollowing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it =  new Intent(ActMe.this, ActListFollowings.class);
				it.putExtra("key", -1);
				it.putExtra("screenName", mApp.username);
				startActivity(it);
			}
		});
		
		btnFollowers.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActMe.this, ActListFollowers.class);
				it.putExtra("key", -1);
				it.putExtra("screenName", mApp.username);
				startActivity(it);
			}
		});
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActMe.this, ActUserTimeline.class);
				it.putExtra("key", -1);
				it.putExtra("userId", CachePref.getActiveUserId(ActMe.this));
				it.putExtra("screenName", "@"+mApp.username);
				startActivity(it);
			}
		});
		
		// Must run before loadData, which hands imageLoader to the adapter and calls loadImage.
		imageLoader = new AsyncImageStackLoader(this);
		idActive = CachePref.getActiveUserId(this);
		loadData(idActive);
			
		// Requests user info with false when the parent has not loaded yet; loadData passes true
		// instead when it also shows the progress.
		if(!actParent.isLoadData)
			actParent.loadUserInfo(false);
	}
	
	/**
	 * Reads all stored users for the active id and either fills the profile or, when none are
	 * returned, hands control to the parent's loading and progress.
	 */
	private void loadData(int idActive){
		listUser = mApp.database.getListUser(idActive);
		
		if(listUser != null && listUser.length != 0){
			vParent.setVisibility(View.VISIBLE);
			
			// Reattaches the same listener that onCreate already set.
			btnAccounts.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_ACCOUNTS);
				}
			});
			
			// Defaults to the first user, so an active id absent from the list still shows
			// someone; if ids repeat, the loop keeps the last match.
			activeIdx = 0;
			for(int i = 0; i < listUser.length; i++){
				if(listUser[i].id == idActive)
					activeIdx = i;
			}
			
			txtvName.setText(listUser[activeIdx].name);
			
			// gender: 2 = female, 1 = male
			String gen = "";
			if(listUser[activeIdx].gender == UserDetailItem.FEMALE)
				gen = " - "+getString(R.string.female);
			else if(listUser[activeIdx].gender == UserDetailItem.MALE)
				gen = " - "+getString(R.string.male);
			txtvScreenName.setText("@"+listUser[activeIdx].screen_name
					+ gen);
			if(listUser[activeIdx].location != null)
				txtvAge.setText(Html.fromHtml(listUser[activeIdx].location));
			else 
				txtvAge.setText(null);
			
			String t = null;
			if(listUser[activeIdx].description != null)
				t = listUser[activeIdx].description;
			if(t != null && listUser[activeIdx].url != null)
				t += "<br \\>";
			if(listUser[activeIdx].url != null)
				t = (t == null) ? listUser[activeIdx].url : t + listUser[activeIdx].url;
			if(t != null)
				txtvDes.setText(Html.fromHtml(t));
			else 
				txtvDes.setText(null);
			// Runs after setText so the rendered description and url become clickable links.
			Linkify.addLinks(txtvDes, Linkify.ALL);
			
			// Each counter button shows a bold label, a line break, then the count from the stored
			// user.
			btnUpdate.setText(Html.fromHtml("<b>"
					+getString(R.string.btn_profile_bar_left)+"</b><br />" 
					+listUser[activeIdx].statuses_count));
			btnFollowers.setText(Html.fromHtml("<b>"
					+getString(R.string.btn_profile_bar_middle)+"</b><br />"
					+listUser[activeIdx].followers_count));
			btnFollowing.setText(Html.fromHtml("<b>"
					+getString(R.string.btn_profile_bar_right)+"</b><br />"
					+listUser[activeIdx].friends_count));
			// The adapter is built once; later calls only swap its array, and a visible dialog
			// refreshes only through a later notifyDataSetChanged.
			if(adapter == null)
				adapter = new DialogAdapter(this, listUser, imageLoader, idm);
			else adapter.data = listUser;
			loadImage();
		}else {
			// With no users, the progress is always shown, but a new request starts only if the
			// parent is not already loading.
			if(!actParent.isLoadData){
				actParent.showProgress();
				actParent.loadUserInfo(true);
			} else actParent.showProgress();
			vParent.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shows any cached avatar at once, then always starts a download with imgvAvatar as the info
	 * object, which routes the result through onBitmapReceived to this view.
	 */
	private void loadImage(){
		if(idm.isImageExist(listUser[activeIdx].id+""))
			imgvAvatar.setImageBitmap(idm.loadImage(listUser[activeIdx].id+""));
		
		imageLoader.startDownLoadImage(listUser[activeIdx].id+"", 
				listUser[activeIdx].profile_image_url, 
				idm.getImagePath(listUser[activeIdx].id+""), 
				imgvAvatar);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the loader before the activity is torn down so callbacks stop reaching destroyed
		// views.
		imageLoader.destroy();
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Re-registered on every resume so the parent's load results reach this instance.
		actParent.setOnloadUserInfoListener(new ActHome.OnloadUserInfoListener() {
			
			@Override
			public void onloadUserInfoError(int code, String message) {
				Toast.makeText(ActMe.this, message, Toast.LENGTH_SHORT).show();
				actParent.offProgress(3);
			}
			
			@Override
			public void onloadUserInfo() {
				actParent.offProgress(3);
				idActive = CachePref.getActiveUserId(ActMe.this);
				loadData(idActive);
				
			}
			
			@Override
			public void onChange() {
				// Keeps the previous id so a change of active account can be detected after
				// reloading.
				int id = idActive;
				
				idActive = CachePref.getActiveUserId(ActMe.this);
				loadData(idActive);
				// Fetches fresh info when the active id changed, or when listUser is null and the
				// parent is idle; for example, id 5 both before and after with listUser null and
				// isLoadData false shows the progress and calls loadUserInfo(true). An empty array
				// is not null and does not trigger this.
				if(idActive != id || (listUser == null && !actParent.isLoadData)){
					
					if(idActive == id)
						actParent.showProgress();
					
					actParent.loadUserInfo(true);
				}else {
					if(listUser == null && actParent.isLoadData)
						actParent.showProgress();
					else actParent.offProgress(3);
				}
			}
		});
		
		// Same reload-and-decide steps as onChange, run on each resume in case another screen
		// switched accounts.
		int id = idActive;
		
		idActive = CachePref.getActiveUserId(this);
		loadData(idActive);
		if(idActive != id || (listUser == null && !actParent.isLoadData)){
			
			if(idActive == id)
				actParent.showProgress();
			
			actParent.loadUserInfo(true);
		}else {
			if(listUser == null && actParent.isLoadData)
				actParent.showProgress();
			else actParent.offProgress(3);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu entries reuse the button clicks so both paths behave the same.
		if(item.getItemId() == R.id.mnAbout){
			startActivity(new Intent(this, ActAbout.class));
		}else if(item.getItemId() == R.id.mnAccounts)
			btnAccounts.performClick();
		else if(item.getItemId() == R.id.mnFindFriends)
			btnFind.performClick();
		else if(item.getItemId() == R.id.mnSettings)
			btnSettings.performClick();
		else return super.onMenuItemSelected(featureId, item);
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time for an id and then reuses the dialog, so the
		// adapter captured here must be refreshed rather than replaced.
		if(id == DIALOG_ACCOUNTS)
			return new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_select_account)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Tapping the account that is already active does nothing.
					if(idActive != listUser[which].id){
						CachePref.saveUserInfo(ActMe.this, 
								listUser[which].id, 
								listUser[which].screen_name, 
								listUser[which].oauth_token, 
								listUser[which].oauth_token_secret);
						
						// Must run before activeIdx changes, because it unregisters push for the
						// account being left.
						actParent.unRegisPush(listUser[activeIdx]);
						activeIdx = which;
						idActive = listUser[activeIdx].id;
						mApp.oauth_token = listUser[activeIdx].oauth_token;
						mApp.oauth_token_secret = listUser[activeIdx].oauth_token_secret;
						mApp.username = listUser[activeIdx].screen_name;
						
						// Clears the stored GCM-registration flag before the new account's data
						// and info are loaded.
						CachePref.setRegisGCM(ActMe.this, false);
						loadData(idActive);
						actParent.loadUserInfo(false);
						adapter.notifyDataSetChanged();
					}
				}
			})
			.setPositiveButton(R.string.btn_add_account, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(new Intent(ActMe.this, ActAddAccount.class), REQUEST_CODE_ADD_ACCOUNT);
				}
			})
			.create();
		// Ids other than DIALOG_ACCOUNTS fall through to the default handling.
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful result reloads users from the database; after adding an account the picker
		// opens again so the new entry can be chosen.
		if(resultCode == RESULT_OK){
			loadData(idActive);
			if(requestCode == REQUEST_CODE_ADD_ACCOUNT)
				showDialog(DIALOG_ACCOUNTS);
		}
		// The list is refreshed whatever the result code, since the adapter may already hold a
		// swapped array.
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Row views cached in each convertView's tag so recycled rows skip findViewById.
	 */
	static class DialogHolder{
		ImageView imgvAvatar;
		ImageView imgv;
		TextView txtv01;
		TextView txtv02;
	}
	
	/**
	 * Adapter for the account picker: one row per stored user with avatar, name, screen name, an
	 * active-account marker and a verified icon.
	 */
	static class DialogAdapter extends BaseAdapter{
		private LayoutInflater layInf;
		public UserDetailItem[] data;
		AsyncImageStackLoader imageLoader;
		ImageDataManager idm;
		private Drawable dVerified;
		
		public DialogAdapter(Context context, UserDetailItem[] data,
				AsyncImageStackLoader imageLoader, ImageDataManager idm) {
			super();
			layInf = LayoutInflater.from(context);
			this.data = data;
			this.imageLoader = imageLoader;
			this.idm = idm;
			dVerified = context.getResources().getDrawable(R.drawable.ic_veryfied);
		}


		@Override
		public int getCount() {
			return data == null? 0 : data.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the user; the dialog click handler indexes listUser
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DialogHolder holder;
			if(convertView == null){
				holder = new DialogHolder();
				convertView = layInf.inflate(R.layout.i_duser, null);
				
				holder.imgvAvatar = (ImageView) convertView.findViewById(R.id.imgvAvatar);
				holder.imgv = (ImageView) convertView.findViewById(R.id.imgv);
				holder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
				holder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
				
				convertView.setTag(holder);
			}else {
				holder = (DialogHolder) convertView.getTag();
			}
			
			final UserDetailItem udi = data[position];
			
			holder.txtv01.setText(udi.name);
			holder.txtv02.setText("@"+udi.screen_name);
			// Reset first because a recycled row may still show another user's avatar.
			holder.imgvAvatar.setImageResource(R.drawable.ic_default);
			// Queues a download with null info; a null info makes onBitmapReceived call
			// notifyDataSetChanged, which re-runs getView and picks up the saved file through
			// isImageExist.
			new AsyncTask<UserDetailItem, Void, String>() {
				protected String doInBackground(UserDetailItem... params) {
					UserDetailItem udi = params[0];
					imageLoader.startDownLoadImage(udi.id+"", 
							udi.profile_image_url, 
							idm.getImagePath(udi.id+""), 
							null);
					return "";
				};
			}.execute(udi);
			if(idm.isImageExist(udi.id+""))
				holder.imgvAvatar.setImageBitmap(idm.loadImage(udi.id+""));
			
			// is_active controls the marker image, and INVISIBLE keeps the row layout stable.
			if(udi.is_active)
				holder.imgv.setVisibility(View.VISIBLE);
			else holder.imgv.setVisibility(View.INVISIBLE);
			
			if(udi.verified)
				holder.txtv01.setCompoundDrawablesWithIntrinsicBounds(null, null, dVerified, null);
			else holder.txtv01.setCompoundDrawables(null, null, null, null);
			
			return convertView;
		}

	}



	/**
	 * Loader callback, posted to the UI thread: null info refreshes the dialog list, otherwise
	 * info is the profile ImageView and gets the active user's image whatever imgName arrived.
	 */
	@Override
	public void onBitmapReceived(final String imgName, final String url,
			final String Path, final Object info) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(info == null)
					adapter.notifyDataSetChanged();
				else ((ImageView)info).setImageBitmap(idm.loadImage(listUser[activeIdx].id+""));
			};
		});
		
	}
}
