/*
 * Shows another user's profile: a header with avatar, names, counts and a follow button, a list of
 * that user's recent timeline entries, and a footer likes button. The profile comes from the
 * application's subActData map under the intent's "key" extra, or else from the screen name after
 * "@" in the intent's data URI, looked up in the local database and then fetched with getProfile.
 * Replies arrive in onGetData and onDataError, which update the shared data object and database,
 * then post UI changes with runOnUiThread. The isLoadFollow and isLoadData flags stop a second
 * follow request or block request while one is pending. When the profile is the active user's own,
 * control is handed to mApp.showMe.
 */
package esse.emc2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.ProfileTimeLineAdapter;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.mimo.data.dataitem.UserTimelines;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;

import java.util.Arrays;
import java.util.Locale;

public class ActProfileNonMaster extends Activity implements OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback {

	/**
	 * Four managed dialog ids; the spin button picks BLOCK or UNBLOCK by data.blocked, and the
	 * matching -ING id while isLoadData is set, whose third item does nothing.
	 */
	protected static final int DIALOG_UNBLOCK = 1;
	protected static final int DIALOG_UNBLOCKING = 3;
	private static final int DIALOG_BLOCK = 0;
	private static final int DIALOG_BLOCKING = 2;
	private ListView lstv;
	private Button btnBack;
	private View vProgress;
	private Button btnUpdate;
	private Button btnFollowers;
	private Button btnFollowing;
	private Button btnLikes;
	private ImageButton ibtnSearch;
	private ImageButton ibtnNewUpdate;
	private ImageView imgvAvatar;
	private ImageButton ibtnSpin;
	private Button btnFollow;
	private TextView txtvFollowing;
	private TextView txtvName;
	private TextView txtvScreenName;
	private TextView txtvAge;
	private TextView txtvDes;
	private MimoServiceConnection service;
	/**
	 * Profile on screen; it can be null until an API_PROFILE reply arrives, and every click
	 * handler assumes it is set.
	 */
	private UserDetailItem data;
	/**
	 * True while a block or unblock request is pending; onGetData's block branch and onDataError's
	 * last branch clear it.
	 */
	private boolean isLoadData = false;
	/**
	 * True while a follow or unfollow request is pending; setDataUI leaves the follow button
	 * untouched while it is set so the "sending" state is not overwritten.
	 */
	private boolean isLoadFollow = false;
	private AsyncImageStackLoader imageLoader;
	private ImageDataManager idmUser;
	private ImageDataManager idmTimeline;
	private ProfileTimeLineAdapter adapter;
	private Button btnSend;
	/**
	 * Active user's id, used for the database follow queries and to detect the user's own profile.
	 */
	private int id;
	/**
	 * Active user's screen name; onCreate declares a local of the same name, so this field is
	 * reached there only through ActProfileNonMaster.this.
	 */
	private String screenName;
	private Drawable dPlus;
	private Drawable dVerified;
	private boolean isVietNam;
	private View lnlUpdate;
	private MimoApplication mApp;
	/**
	 * Slot in mApp.subActData holding data; replaced when a profile is adopted from an API_PROFILE
	 * reply.
	 */
	private int key;
	/**
	 * Registration index from mApp.regActivity, handed back in finish.
	 */
	private int sIdx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_profile_non_master);
		mApp = (MimoApplication) getApplication();
		imageLoader = new AsyncImageStackLoader(this);
		idmUser = mApp.idmUser;
		idmTimeline = mApp.idmTimeline;
		Resources res = getResources();
		
		// Both values come from CachePref before any view is built, so the self-profile checks
		// below can compare against them.
		id = CachePref.getActiveUserId(this);
		screenName = CachePref.getActiveUserScreenName(this);
		
		dPlus = res.getDrawable(R.drawable.ic_plus);
		dVerified = res.getDrawable(R.drawable.ic_veryfied);
		// Compares the three-letter ISO language code of the default locale with "vie"; the
		// adapter receives the result.
		isVietNam = Locale.getDefault().getISO3Language().equals("vie");

		adapter = new ProfileTimeLineAdapter(this, idmUser, idmTimeline, isVietNam);

		lstv = (ListView) findViewById(R.id.lstv);
		vProgress = findViewById(R.id.vProgress);
		btnBack = (Button) findViewById(R.id.btnBack);
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);

		LayoutInflater layInf = LayoutInflater.from(this);
		// Header and footer are inflated without a parent because the list view takes ownership
		// when they are added.
		View vHeader = layInf.inflate(R.layout.h_profile_non_master, null);
		View vFooter = layInf.inflate(R.layout.f_profile_non_master, null);
		
		// Both views are added before setAdapter, which older Android versions require for header
		// views; the header sits at list position 0.
		lstv.addFooterView(vFooter);
		lstv.addHeaderView(vHeader);
		lstv.setAdapter(adapter);

		// Set after setAdapter but before any reply can arrive; onResume, loadImage and the
		// timeline reply all read adapter.data without a null check.
		adapter.data = new ArrayListObservable<UserTimeline>();
		imgvAvatar = (ImageView) vHeader.findViewById(R.id.imgvAvatar);
		btnUpdate = (Button) vHeader.findViewById(R.id.btnUpdate);
		btnFollowers = (Button) vHeader.findViewById(R.id.btnFollowers);
		btnFollowing = (Button) vHeader.findViewById(R.id.btnFollowing);
		btnLikes = (Button) vFooter.findViewById(R.id.btnLike);
		
		btnSend = (Button) vHeader.findViewById(R.id.btnSend);
		btnFollow = (Button) vHeader.findViewById(R.id.ibtnFollow);
		ibtnSpin = (ImageButton) vHeader.findViewById(R.id.ibtnSpin);
		txtvFollowing = (TextView) vHeader.findViewById(R.id.txtvFollowing);

		txtvName = (TextView) vHeader.findViewById(R.id.txtvName);
		txtvScreenName = (TextView) vHeader.findViewById(R.id.txtvScreenName);
		txtvDes = (TextView) vHeader.findViewById(R.id.txtvDes);
		txtvAge = (TextView) vHeader.findViewById(R.id.txtvAge);
		lnlUpdate = vHeader.findViewById(R.id.lnlUpdate);
		
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActProfileNonMaster.this, ActNewUpdate.class);
				ActProfileNonMaster.this.startActivity(it);
			}
		});
		
		// A missing extra gives -1; if the map yields nothing for that slot, data is null and the
		// URI path further down takes over.
		key = getIntent().getIntExtra("key", -1);
		service = new MimoServiceConnection(this, this);
		data = (UserDetailItem) mApp.subActData.get(key);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// showDialog builds each id's dialog once and reuses it, so the menu's third label follows
		// which id is chosen, not later state changes.
		ibtnSpin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!data.blocked) {
					showDialog(isLoadData ? DIALOG_BLOCKING : DIALOG_BLOCK);
				} else {
					showDialog(isLoadData ? DIALOG_UNBLOCKING : DIALOG_UNBLOCK);
				}
			}
		});
		
		btnLikes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActProfileNonMaster.this, ActUserLikes.class);
				it.putExtra("key", -1);
				it.putExtra("userId", data.id);
				// Likes and timeline screens get the screen name with "@", while the following and
				// followers screens below get it bare.
				it.putExtra("screenName", "@" + data.screen_name);
				ActProfileNonMaster.this.startActivity(it);
			}
		});
		
		btnFollowing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActProfileNonMaster.this, ActListFollowings.class);
				it.putExtra("key", -1);
				it.putExtra("screenName", data.screen_name);
				ActProfileNonMaster.this.startActivity(it);
			}
		});

		btnFollowers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActProfileNonMaster.this, ActListFollowers.class);
				it.putExtra("key", -1);
				it.putExtra("screenName", data.screen_name);
				ActProfileNonMaster.this.startActivity(it);
			}
		});

		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Guards against a null list before storing it in subActData; the lnlUpdate
				// handler below has no such guard.
				if (adapter.data == null) {
					adapter.data = new ArrayListObservable<UserTimeline>();
				}
				// The adapter's list object itself is placed in a fresh subActData slot, so the
				// timeline screen reads the same entries without another fetch.
				int key = mApp.getCurrentKey();

				mApp.subActData.put(key, adapter.data);
				Intent it = new Intent(ActProfileNonMaster.this, ActUserTimeline.class);
				it.putExtra("key", key);
				it.putExtra("userId", data.id);
				it.putExtra("screenName", "@" + data.screen_name);
				ActProfileNonMaster.this.startActivity(it);
			}
		});
		
		lnlUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int key = mApp.getCurrentKey();

				mApp.subActData.put(key, adapter.data);
				Intent it = new Intent(ActProfileNonMaster.this, ActUserTimeline.class);
				it.putExtra("key", key);
				it.putExtra("userId", data.id);
				it.putExtra("screenName", "@" + data.screen_name);
				ActProfileNonMaster.this.startActivity(it);
			}
		});
		
		ibtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActProfileNonMaster.this, ActSearch.class);
				ActProfileNonMaster.this.startActivity(it);
			}
		});

		btnFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is disabled and its icon cleared before the request, and isLoadFollow
				// drops any click that still arrives while a reply is pending; either callback
				// re-enables it.
				Button btn = (Button) v;
				data.isSenting = true;
				btn.setEnabled(false);
				btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				btn.setText(R.string.txt_sending);
				if (!isLoadFollow) {
					isLoadFollow = true;
					// The current data.following chooses the request, so the same button follows
					// or unfollows.
					if (!data.following) {
						service.followFriend(data.id, "1", null);
					} else {
						service.unFollowFriend(data.id, null);
					}
				}
			}
		});
		
		lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Positions count the header as 0, so the shift maps the first timeline entry to 0
				// and ignores a tap on the header.
				position--;
				if (position >= 0) {
					int key = mApp.getCurrentKey();
					mApp.subActData.put(key, adapter.data);
					// Integer division of the loaded count by 20; for example, 45 entries give
					// page 2 and 19 entries give page 0.
					int page = adapter.data.size() / 20;
					Intent it = new Intent(ActProfileNonMaster.this, ActUserTimelineDetail.class);
					it.putExtra("pos", position);
					it.putExtra("page", page);
					it.putExtra("userId", data.id);
					it.putExtra("screenName", "@" + data.screen_name);
					it.putExtra("key", key);
					ActProfileNonMaster.this.startActivity(it);
				}
			}
		});
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActProfileNonMaster.this, ActNewUpdate.class);
				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_TEXT, "@"+data.screen_name+" " );
				// The composer is prefilled with "@name " so the message starts by addressing this
				// user.
				ActProfileNonMaster.this.startActivityForResult(it, 0);
			}
		});
		
		String screenName;
		// When both a cached profile and a data URI are present, the URI's name wins; the part
		// after the first "@" is taken, so ".../@alice" gives "alice". A cached profile with
		// another name is dropped.
		if (data != null && getIntent().getData() != null) {
			screenName = getIntent().getData().toString().split("@")[1];
			if (!data.screen_name.equals(screenName)) {
				data = null;
			}
		}
		// Registered before any finish call below, because finish passes sIdx back to the
		// application.
		sIdx = mApp.regActivity(this, getIntent());
		if (data == null) {
			// With neither a cached profile nor a URI there is nothing to show, so the screen
			// closes.
			if (getIntent().getData() == null) {
				finish();
				return;
			}
			screenName = getIntent().getData().toString().split("@")[1];
			// The database may also lack this user, leaving data null; the API_PROFILE reply then
			// supplies it.
			data = mApp.database.getFollowerByScreenName(screenName);
			// The list stays hidden behind the progress view until setDataUI runs, while the title
			// and send button already show the name.
			lstv.setVisibility(View.GONE);
			vProgress.setVisibility(View.VISIBLE);
			btnSend.setText(getString(R.string.non_master_profile_send_to)+" @"+screenName);
			btnBack.setText("@"+screenName);
			// A case-insensitive match with the active user sends them to their own profile screen
			// instead.
			if (ActProfileNonMaster.this.screenName.equalsIgnoreCase(screenName)) {
				btnFollow.setVisibility(View.GONE);
				mApp.showMe();
				finish();
			} else {
				service.getProfile(screenName, screenName);
				// A cached profile is not replaced by the reply, so its timeline is asked for here.
				if (data != null)
					service.getUserTimelines("" + data.id, 1, null);
			}
		} else {
			// A cached profile is drawn at once, then refreshed with getProfile and the first
			// timeline page.
			screenName = data.screen_name;
			if (ActProfileNonMaster.this.screenName.equalsIgnoreCase(screenName)) {
				btnFollow.setVisibility(View.GONE);
				mApp.showMe();
				finish();
			} else {
				setDataUI();
				service.getProfile("" + data.id, null);
				service.getUserTimelines("" + data.id, 1, null);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflates the shared sub-screen menu; true makes it visible.
		inflater.inflate(R.menu.sub_menu, menu);
		 
		return true;
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// Only mnHome is handled here; every other item goes to the superclass and its result is
    	// returned.
    	boolean result = true;
        switch (item.getItemId())
        {
            case R.id.mnHome:
                mApp.showHome();
                break;
                
            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        return result;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_BLOCK) {
			// Items are SMS follow, private message and block, matched by index 0, 1 and 2; index
			// 2 starts a block only if no block request is pending.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_select_action).setItems(new String[] { getString(R.string.txt_follow_sms), getString(R.string.txt_send_message), getString(R.string.txt_block) }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						sendSMS();
					} else if (which == 1) {
						sendMessage();
					} else if (which == 2) {
						if (!isLoadData) {
							isLoadData = true;
							service.blockUser(data.id, null);
						}
					}
				}
			}).create();
		} else if (id == DIALOG_UNBLOCK) {
			// Same layout as the block dialog, with index 2 sending an unblock request under the
			// same isLoadData guard.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_select_action).setItems(new String[] { getString(R.string.txt_follow_sms), getString(R.string.txt_send_message), getString(R.string.txt_unblock) }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						sendSMS();
					} else if (which == 1) {
						sendMessage();
					} else if (which == 2) {
						if (!isLoadData) {
							isLoadData = true;
							service.unBlockUser(data.id, null);
						}
					}
				}
			}).create();
		} else if (id == DIALOG_BLOCKING) {
			// Shown while a request is pending; only indexes 0 and 1 do anything, so the third
			// item cannot start a second request.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_select_action).setItems(new String[] { getString(R.string.txt_follow_sms), getString(R.string.txt_send_message), getString(R.string.txt_blocking) }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						sendSMS();
					} else if (which == 1) {
						sendMessage();
					}
				}
			}).create();
		} else if (id == DIALOG_UNBLOCKING) {
			dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_select_action).setItems(new String[] { getString(R.string.txt_follow_sms), getString(R.string.txt_send_message), getString(R.string.txt_unblocking) }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						sendSMS();
					} else if (which == 1) {
						sendMessage();
					}
				}
			}).create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void sendMessage() {
		// Opens the private message composer addressed by the bare screen name.
		Intent it = new Intent(this, ActSendPrivateMessage.class);
		it.putExtra("name", data.screen_name);
		startActivity(it);
	}

	private void sendSMS() {
		// Opens an SMS composer for a fixed address with the body "theo " plus the screen name,
		// through a chooser so the user picks the messaging app.
		Uri smsuri = Uri.parse("sms:8045");
		Intent intent = new Intent(Intent.ACTION_VIEW, smsuri);
		intent.putExtra("sms_body", "theo " + data.screen_name);
		startActivity(Intent.createChooser(intent, getString(R.string.txt_follow_sms)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The timeline shortcut row is shown only when entries are loaded; the API_USER_TIMELINES
		// reply sets the same visibility when entries arrive.
		if(adapter.data.size() > 0){
			lnlUpdate.setVisibility(View.VISIBLE);
		}else{
			lnlUpdate.setVisibility(View.GONE);
		}
	}

	public void loadImage() {

		// Only the first five entries are examined; with 3 entries count is 3.
		int count = Math.min(adapter.data.size(), 5);
		for (int i = 0; i < count; i++) {
			UserTimeline update = adapter.data.get(i);
			// isDown marks a user object whose avatar download has started, so each object starts
			// at most one download.
			if (!update.user.isDown) {
				update.user.isDown = true;
				imageLoader.startDownLoadImage("" + update.user.id, update.user.profile_image_url, idmUser.getImagePath("" + update.user.id), null);
			}
			// Attachments are considered only for entries without embedded content; the entry is
			// flagged even when no download follows, so it is not re-checked.
			if (!update.isDown && update.content_embed == null) {
				update.isDown = true;
				String imageName = idmTimeline.getImageNamebyURL(update.FILE_ATTACHMENT);
				// Downloads run only for image attachments not already on disk; passing null as
				// info makes onBitmapReceived refresh the list instead of the avatar.
				if (update.fileType == FileType.TYPE_IMAGE && !idmTimeline.isImageExist(imageName)) {
					imageLoader.startDownLoadImage(imageName, update.FILE_ATTACHMENT, idmTimeline.getImagePath(imageName), null);
				}
			}
		}
	}

	@Override
	public void finish() {
		// Every finish path, including those in onCreate before any data is shown, unregisters
		// this screen from the application first.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// The service connection and image loader are released only here, so replies or downloads
		// can arrive after finish until onDestroy runs.
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}

	@Override
	public void onDataError(int responseCode, String message, ApiMethod methodType, Object info) {
		// A response code of -1 is ignored entirely: no flags are reset and no message is shown.
		if (responseCode != -1) {
			if (methodType == ApiMethod.API_FOLLOW_FRIEND) {
				// A failed follow restores the unfollowed state and re-enables the button, using a
				// fixed error text when the server message is empty.
				data.following = false;
				data.isSenting = false;
				isLoadFollow = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnFollow.setEnabled(true);
						btnFollow.setCompoundDrawablesWithIntrinsicBounds(dPlus, null, null, null);
						btnFollow.setBackgroundResource(R.drawable.btn_invite_blue_xml);
						btnFollow.setText(R.string.btn_follow);
						String sm = message;
						if (sm == null || sm.length() == 0) {
							sm = getString(R.string.error_cannot_follow);
						}
						Toast.makeText(ActProfileNonMaster.this, sm, Toast.LENGTH_SHORT).show();
					}
				});
			} else if (methodType == ApiMethod.API_UNFOLLOW_FRIEND) {
				// A failed unfollow restores the followed state; the server message is shown as
				// is.
				data.following = true;
				data.isSenting = false;
				isLoadFollow = false;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						btnFollow.setEnabled(true);
						btnFollow.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						btnFollow.setBackgroundResource(R.drawable.btn_unfollow_xml);
						btnFollow.setText(R.string.txt_unfollow);
						Toast.makeText(ActProfileNonMaster.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			} else if (methodType == ApiMethod.API_PROFILE) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(ActProfileNonMaster.this, message, Toast.LENGTH_SHORT).show();
						// Without any profile there is nothing to show, so the screen closes;
						// otherwise the cached profile is drawn.
						if (data == null) {
							finish();
						} else {
							setDataUI();
						}
					}
				});
			} else {
				// Any other failed method clears the block guard so the dialog can offer the
				// action again.
				isLoadData = false;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(ActProfileNonMaster.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	public void setDataUI(){
		System.out.println("setDataUI: 1");
		// Requires data to be non-null; it reveals the list and hides the progress view, so it is
		// the point where loading ends.
		lstv.setVisibility(View.VISIBLE);
		vProgress.setVisibility(View.GONE);
		btnSend.setText(getString(R.string.non_master_profile_send_to)+" @"+data.screen_name);
		btnBack.setText("@"+data.screen_name);
		txtvName.setText(data.name);

		System.out.println("setDataUI: 2");
		if (data.verified) {
			txtvName.setCompoundDrawablesWithIntrinsicBounds(null, null, dVerified, null);
		} else {
			txtvName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		// The gender suffix is added only for the two known values; for example, "@alice - "
		// followed by the female label.
		String gen = "";
		if(data.gender == UserDetailItem.FEMALE){
			gen = " - "+getString(R.string.female);
		}else if(data.gender == UserDetailItem.MALE){
			gen = " - "+getString(R.string.male);
		}
		txtvScreenName.setText("@" + data.screen_name+gen);
		System.out.println("setDataUI: 3");
		String age = "";
		// Location is rendered as HTML, so markup inside it is interpreted rather than shown.
		if (data.location != null) {
			age = data.location;
		}
		System.out.println("setDataUI: 3 1");
		txtvAge.setText(Html.fromHtml(age));
		System.out.println("setDataUI: 3 2");
		String des = "";
		if (data.description != null && data.description.length() > 0) {
			des = data.description;
		}
		System.out.println("setDataUI: 3 3");
		// The URL goes on a new line after the description, then links, email addresses and phone
		// numbers in the rendered text are turned into clickable spans.
		if (data.url != null && data.url.length() > 0) {
			des += "<br/>" + data.url;
		}
		System.out.println("setDataUI: 3 4");
		txtvDes.setText(Html.fromHtml(des));
		System.out.println("setDataUI: 3 5");
		Linkify.addLinks(txtvDes, Linkify.WEB_URLS);
		System.out.println("setDataUI: 3 5 1");
		Linkify.addLinks(txtvDes, Linkify.EMAIL_ADDRESSES);
		System.out.println("setDataUI: 3 5 2");
		Linkify.addLinks(txtvDes, Linkify.PHONE_NUMBERS);
		System.out.println("setDataUI: 3 6");
		// The follow state is read again from the database rather than trusted from the cached
		// object.
		data.following = mApp.database.isFollowing(data.id, id);
		System.out.println("setDataUI: 4");
		if(!isLoadFollow){
			if (data.following) {
				btnFollow.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
				btnFollow.setBackgroundResource(R.drawable.btn_unfollow_xml);
				btnFollow.setText(R.string.txt_unfollow);
			} else{
				btnFollow.setCompoundDrawablesWithIntrinsicBounds(dPlus, null, null, null);
				btnFollow.setBackgroundResource(R.drawable.btn_invite_blue_xml);
				btnFollow.setText(R.string.btn_follow);
			}
		}
		
		// Each count button shows a bold label above its number, for example the followers label
		// over 12.
		btnUpdate.setText(Html.fromHtml("<b>" + getString(R.string.btn_profile_bar_left) + "</b><br />" + data.statuses_count));
		btnFollowers.setText(Html.fromHtml("<b>" + getString(R.string.btn_profile_bar_middle) + "</b><br />" + data.followers_count));
		btnFollowing.setText(Html.fromHtml("<b>" + getString(R.string.btn_profile_bar_right) + "</b><br />" + data.friends_count));
		System.out.println("setDataUI: 5");
		// Says whether this user follows the active user, based on the local follower rows.
		if (mApp.database.isFollower(data.id, id)) {
			txtvFollowing.setText("@" + data.screen_name + " " + getString(R.string.txt_following_you));
		} else {
			txtvFollowing.setText("@" + data.screen_name + " " + getString(R.string.txt_not_following_you));
		}
		System.out.println("setDataUI: 6");
		// imgvAvatar is passed as info so onBitmapReceived puts the result into the avatar; any
		// copy already on disk is shown immediately meanwhile.
		imageLoader.startDownLoadImage("" + data.id, data.profile_image_url, idmUser.getImagePath("" + data.id), imgvAvatar);
		if (idmUser.isImageExist("" + data.id)) {
			imgvAvatar.setImageBitmap(idmUser.loadImage("" + data.id));
		}
		
		System.out.println("setDataUI: 7");
	}

	@Override
	public void onGetData(final ResultObject data, int responseCode, String message, ApiMethod methodType, Object info) {
		if (methodType == ApiMethod.API_FOLLOW_FRIEND) {
			isLoadData = false;
			this.data.following = true;
			this.data.isSenting = false;
			// The shown follower count is adjusted locally instead of refetched, and the active
			// user's friends_count is raised by one from the stored row.
			this.data.followers_count++;
			isLoadFollow  = false;
			UserDetailItem udi = mApp.database.getUserById(id);
			mApp.database.updateUserbyKeyValue("friends_count",udi.friends_count+1, id);
			// The new followee is stored as a following row for the active user.
			mApp.database.insertFollowing(new UserDetailItem[] { this.data }, id, true);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					btnFollow.setEnabled(true);
					btnFollowers.setText(Html.fromHtml("<b>" + getString(R.string.btn_profile_bar_middle) + "</b><br />" + ActProfileNonMaster.this.data.followers_count));
					btnFollow.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					btnFollow.setBackgroundResource(R.drawable.btn_unfollow_xml);
					btnFollow.setText(R.string.txt_unfollow);
				}
			});
		} else if (methodType == ApiMethod.API_UNFOLLOW_FRIEND) {
			isLoadData = false;
			this.data.following = false;
			this.data.isSenting = false;
			// Unfollowing removes the following row and this user's stored timeline rows for the
			// active user, and lowers the stored friends_count by one.
			this.data.followers_count--;
			isLoadFollow  = false;
			mApp.database.deleteFollowing(this.data.id, id);
			mApp.database.deleteTimelineByID_UID(this.data.id, id);
			UserDetailItem udi = mApp.database.getUserById(id);
			mApp.database.updateUserbyKeyValue("friends_count",udi.friends_count-1, id);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					btnFollow.setEnabled(true);
					btnFollowers.setText(Html.fromHtml("<b>" + getString(R.string.btn_profile_bar_middle) + "</b><br />" + ActProfileNonMaster.this.data.followers_count));
					btnFollow.setCompoundDrawablesWithIntrinsicBounds(dPlus, null, null, null);
					btnFollow.setBackgroundResource(R.drawable.btn_invite_blue_xml);
					btnFollow.setText(R.string.btn_follow);
				}
			});
		} else if (methodType == ApiMethod.API_PROFILE) {
			UserDetailItem udi = (UserDetailItem) data;
			// A profile found through the URI without cache is adopted, placed in subActData, and
			// its first timeline page is requested.
			if (ActProfileNonMaster.this.data == null) {
				ActProfileNonMaster.this.data = udi;
				// The slot is one below the value getCurrentKey returns.
				key = mApp.getCurrentKey()-1;
				mApp.subActData.put(key, ActProfileNonMaster.this.data);
				service.getUserTimelines("" + ActProfileNonMaster.this.data.id, 1, null);
			}else{
				// An existing profile keeps its other fields; only the three counts and the URL
				// are taken from the reply.
				ActProfileNonMaster.this.data.friends_count = udi.friends_count;
				ActProfileNonMaster.this.data.statuses_count = udi.statuses_count;
				ActProfileNonMaster.this.data.followers_count = udi.followers_count;
				ActProfileNonMaster.this.data.url = udi.url;
			}
			// Stored following and follower rows are rewritten only when they already exist.
			ActProfileNonMaster.this.data.following = mApp.database.isFollowing(ActProfileNonMaster.this.data.id, id);
			if (ActProfileNonMaster.this.data.following) {
				mApp.database.updateFollowing(new UserDetailItem[] { ActProfileNonMaster.this.data }, id);
			}
			if (mApp.database.isFollower(ActProfileNonMaster.this.data.id, id)) {
				mApp.database.updateFollowers(new UserDetailItem[] { ActProfileNonMaster.this.data }, id);
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// If the fetched id is the active user's own, the follow button is hidden and
					// the own-profile screen is opened, but this screen stays open.
					if(ActProfileNonMaster.this.data.id == id){
						btnFollow.setVisibility(View.GONE);
						mApp.showMe();
					}
					// The intent's key is updated so later reads of the extra find the adopted
					// profile's slot.
					getIntent().putExtra("key", key);
					setDataUI();
				}
			});
			
		} else if (methodType == ApiMethod.API_USER_TIMELINES) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The reply replaces the whole list with page 1, so earlier entries are
					// discarded, and the shortcut row follows whether the page is empty.
					UserTimeline[] arr = ((UserTimelines) data).objData;
					if (arr.length == 0) {
						lnlUpdate.setVisibility(View.GONE);
					}else{
						lnlUpdate.setVisibility(View.VISIBLE);
					}
					adapter.data.clear();
					adapter.data.addAll(Arrays.asList(arr));
					adapter.notifyDataSetChanged();
				}
			});

		} else {
			isLoadData = false;
			// Every other method is treated as a block or unblock reply; the reply is cast to
			// UserDetailItem and the stored timeline rows for its id get the new blocked flag.
			UserDetailItem user = (UserDetailItem) data;
			if (methodType == ApiMethod.API_BLOCK_FRIEND) {
				this.data.blocked = true;
				mApp.database.updateTimeline(user.id, true);
			} else {
				this.data.blocked = false;
				mApp.database.updateTimeline(user.id, false);
			}
			// Only rows already cached are rewritten, as in the API_PROFILE branch; an upsert would
			// list a stranger as a follower and a following.
			if (mApp.database.isFollower(this.data.id, id))
				mApp.database.updateFollowers(new UserDetailItem[] { this.data }, id);
			if (mApp.database.isFollowing(this.data.id, id))
				mApp.database.updateFollowing(new UserDetailItem[] { this.data }, id);
		}
	}

	@Override
	public void onBitmapReceived(final String imgName, String url, String path, final Object info) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Null info means a timeline image from loadImage, so the list is redrawn; any
				// non-null info is taken as the avatar request from setDataUI and the stored image
				// replaces the avatar.
				if (info == null) {
					adapter.notifyDataSetChanged();
				} else {
					imgvAvatar.setImageBitmap(idmUser.loadImage(imgName));
				}
			}
		});
	}
}
