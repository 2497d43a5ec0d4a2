/*
 * Shows notification and account settings for one stored user, built in code as a preference
 * screen whose checkboxes and lists mirror bits of that user's notify_status and its
 * notify_interval. For the account that CachePref reports as active, each change is sent to the
 * server through MimoServiceConnection.pushUpdate with a tag, and the control is disabled;
 * onGetData or onDataError later read that tag to apply or drop the change and re-enable the
 * control. For any other account the change goes straight to the local database. onCreate also
 * obtains a GCM registration id, and onResume reloads the user and redraws the controls through
 * setData. Logout removes the user's cached data and switches to another stored user or to the
 * login screen.
 */
package esse.emc2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.welvano.mimovn.GCMIntentService;
import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;
import com.google.android.gcm.GCMRegistrar;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;

public class ActSettingAccount extends PreferenceActivity implements
		OnServiceListener {
	private PreferenceScreen root;
	/**
	 * Database row id of the user being edited, read from the "id" extra; -1 means none was given.
	 */
	private int id;
	/**
	 * Cached row of that user. Listeners read and write notify_status and notify_interval on it,
	 * so each bit edit starts from the latest value; onResume replaces it from the database.
	 */
	private UserDetailItem udi;
	private CheckBoxPreference ckbNewUpdate, ckbReMeLi, ckbPrivateMessage,
			ckbNewFollowers, ckbInstantPhoto;
	private Preference prefLogout;
	/**
	 * Whether replies, mentions and likes come from everyone rather than followers only, so that
	 * re-checking ckbReMeLi restores the earlier lstpReceiveFrom choice.
	 */
	private boolean isEveryOne;
	private ListPreference lstpNotify;
	private ListPreference lstpReceiveFrom;
	private PreferenceScreen prefsEdit;
	private MimoServiceConnection service;
	private MimoApplication mApp;
	/**
	 * GCM registration id, empty until the device is registered; every pushUpdate call sends it.
	 */
	private String did;
	/**
	 * Index returned by regActivity, handed back to the application in finish.
	 */
	private int sIdx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);
		// This activity is also the OnServiceListener, so pushUpdate results arrive in onGetData
		// and onDataError.
		service = new MimoServiceConnection(this, this, false);
		mApp = (MimoApplication) getApplication();
		id = getIntent().getIntExtra("id", -1);
		if (id == -1)
			finish();

		PreferenceCategory notificationPref = new PreferenceCategory(this);
		notificationPref.setTitle(R.string.pref_notification_settings);
		root.addPreference(notificationPref);

		ckbNewUpdate = new CheckBoxPreference(this);
		ckbNewUpdate.setTitle(R.string.pref_new_updates);

		lstpNotify = new ListPreference(this);
		lstpNotify.setTitle(R.string.prev_notify_every);
		lstpNotify.setEntries(R.array.notify_arr_name);
		lstpNotify.setEntryValues(R.array.notify_arr_value);

		// // CheckBox re,me,like
		ckbReMeLi = new CheckBoxPreference(this);
		ckbReMeLi.setTitle(R.string.pref_reply_mention_like);

		lstpReceiveFrom = new ListPreference(this);
		lstpReceiveFrom.setTitle(R.string.pref_receive_update_from);
		lstpReceiveFrom.setEntries(R.array.from_arr_name);
		lstpReceiveFrom.setEntryValues(R.array.from_arr_value);

		// // Private Message
		ckbPrivateMessage = new CheckBoxPreference(this);
		ckbPrivateMessage.setTitle(R.string.pref_private_messages);

		ckbNewFollowers = new CheckBoxPreference(this);
		ckbNewFollowers.setTitle(R.string.pref_new_followers);

		notificationPref.addPreference(ckbNewUpdate);
		notificationPref.addPreference(lstpNotify);
		notificationPref.addPreference(ckbReMeLi);
		notificationPref.addPreference(lstpReceiveFrom);
		notificationPref.addPreference(ckbPrivateMessage);
		notificationPref.addPreference(ckbNewFollowers);

		PreferenceCategory accountPref = new PreferenceCategory(this);
		accountPref.setTitle(R.string.pref_account_settings);
		root.addPreference(accountPref);

		ckbInstantPhoto = new CheckBoxPreference(this);
		ckbInstantPhoto.setTitle(R.string.pref_instant_photo);
		ckbInstantPhoto.setSummary(R.string.pref_instant_photo_hint);

		// A nested screen that carries an Intent opens ActEditAccount for the same id when tapped,
		// so it needs no listener.
		prefsEdit = getPreferenceManager().createPreferenceScreen(this);
		Intent it = new Intent(this, ActEditAccount.class);
		it.putExtra("id", id);
		prefsEdit.setIntent(it);
		prefsEdit.setTitle(R.string.pref_edit_profile);

		prefLogout = new Preference(this);
		prefLogout.setTitle(R.string.pref_logout);

		accountPref.addPreference(ckbInstantPhoto);
		accountPref.addPreference(prefsEdit);
		accountPref.addPreference(prefLogout);

		// === Event Process
		ckbNewUpdate.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				int notify=0;
				// The listener treats isChecked as the user's new choice: checked ORs in the
				// update bit, and unchecked ANDs with 0x1e, which clears bit value 1 and every bit
				// above 0x1f.
				if(ckbNewUpdate.isChecked()){
					notify= udi.notify_status | UserDetailItem.NOTIFY_UPDATE;
				}else
					notify = udi.notify_status & 0x1e;
				// For the active account the box is flipped back and both controls are disabled
				// until the server answers. onGetData with tag 1 flips the box again and saves the
				// status, and onDataError with tag 1 only re-enables. The computed notify is only
				// sent, not stored here.
				if (udi.id == CachePref.getActiveUserId(ActSettingAccount.this)) {
					ckbNewUpdate.setEnabled(false);
					lstpNotify.setEnabled(false);
					ckbNewUpdate.setChecked(!ckbNewUpdate.isChecked());
					service.pushUpdate(did, udi.notify_interval + "",
							notify + "",udi.oauth_token,
							udi.oauth_token_secret,1);

				} else {
					// The assignment inside the argument updates udi and the database row in one
					// step.
					mApp.database.updateUserbyKeyValue("notify_status",
							udi.notify_status = notify, id);
				}
				return false;
			}
		});
		lstpNotify.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The chosen String is passed as the tag, so onGetData stores it as
				// notify_interval and selects it. Returning false keeps the old value shown until
				// then.
				if (udi.id == CachePref.getActiveUserId(ActSettingAccount.this)) {
					ckbNewUpdate.setEnabled(false);
					lstpNotify.setEnabled(false);
					service.pushUpdate(did, (String) newValue,
							udi.notify_status + "", udi.oauth_token,
							udi.oauth_token_secret,newValue);
				} else {
					// parseInt throws on a non-numeric value; the values come from
					// R.array.notify_arr_value.
					mApp.database.updateUserbyKeyValue("notify_interval",
							udi.notify_interval = Integer.parseInt((String) newValue), id);
					lstpNotify.setValue((String) newValue);
				}
				return false;
			}
		});

		ckbReMeLi.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				int notify = 0 ;
				// 0x13 keeps bit values 1, 2 and 16 and clears 4 and 8, so both audience bits are
				// dropped and at most one is set back. Example: status 0x1d gives 0x11, and a
				// checked box then ORs in one audience bit.
				notify = udi.notify_status & 0x13;
				if (ckbReMeLi.isChecked()) {
					if (!isEveryOne) {
						notify = notify | UserDetailItem.NOTIFY_FOLLOW_ONLY;
					} else {
						notify = notify | UserDetailItem.NOTIFY_EVERYONE;
					}
				}
				// Tag 0 marks this change; onGetData toggles the box to the new state and rebuilds
				// the audience bits from isEveryOne.
				if (udi.id == CachePref.getActiveUserId(ActSettingAccount.this)) {
					ckbReMeLi.setEnabled(false);
					lstpReceiveFrom.setEnabled(false);
					ckbReMeLi.setChecked(!ckbReMeLi.isChecked());
					service.pushUpdate(did, udi.notify_interval + "",
							notify + "",udi.oauth_token,
							udi.oauth_token_secret,0);
				} else {
					mApp.database.updateUserbyKeyValue("notify_status",
							udi.notify_status = notify, id);
				}
				return true;
			}
		});

		// "0" selects followers only (bit 4); any other value selects everyone (bit 8). Returning
		// false leaves the shown value to onGetData; an account that is not active sets it here.
		lstpReceiveFrom
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int notify;
						int d = Integer.parseInt((String) newValue);
						notify = udi.notify_status & 0x13;
						if (d == 0) {
							isEveryOne = false;
							notify = notify | UserDetailItem.NOTIFY_FOLLOW_ONLY;

						} else {
							notify = notify | UserDetailItem.NOTIFY_EVERYONE;
							isEveryOne = true;
						}
						// Tag 31 is used here, and isEveryOne is already updated above, so
						// onGetData rebuilds the audience bits to match this choice without
						// toggling ckbReMeLi.
						if (udi.id == CachePref
								.getActiveUserId(ActSettingAccount.this)) {
							ckbReMeLi.setEnabled(false);
							lstpReceiveFrom.setEnabled(false);
							service.pushUpdate(did,
									udi.notify_interval + "", notify + "",
									udi.oauth_token, udi.oauth_token_secret,31);
						} else {
							mApp.database.updateUserbyKeyValue("notify_status",
									udi.notify_status = notify, id);
							lstpReceiveFrom.setValue((String) newValue);
						}
						return false;
					}
				});
		ckbPrivateMessage.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				int notify=0;
				// Unchecking ANDs with 0x1d, which clears bit value 2; tag 2 marks this change for
				// the callbacks.
				if (ckbPrivateMessage.isChecked()) {
					notify = udi.notify_status | UserDetailItem.NOTIFY_PRIVATE_MESSAGE;
				} else {
					notify = udi.notify_status & 0x1d;
				}
				if (udi.id == CachePref.getActiveUserId(ActSettingAccount.this)) {
					ckbPrivateMessage.setEnabled(false);
					ckbPrivateMessage
							.setChecked(!ckbPrivateMessage.isChecked());
					service.pushUpdate(did, udi.notify_interval + "",
							notify + "",udi.oauth_token,
							udi.oauth_token_secret,2);
				} else {
					mApp.database.updateUserbyKeyValue("notify_status",
							udi.notify_status = notify, id);
				}
				return true;
			}
		});
		ckbNewFollowers.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				int notify = 0;
				// Unchecking ANDs with 0x0f, which clears bit value 16 and every higher bit; tag
				// 16 marks this change.
				if (ckbNewFollowers.isChecked()) {
					notify = udi.notify_status | UserDetailItem.NOTIFY_NEW_FOLLOWER;
				} else {
					notify = udi.notify_status & 0x0f;
				}
				if (udi.id == CachePref.getActiveUserId(ActSettingAccount.this)) {
					ckbNewFollowers.setEnabled(false);
					ckbNewFollowers
							.setChecked(!ckbNewFollowers.isChecked());
					service.pushUpdate(did, udi.notify_interval + "",
							notify + "",udi.oauth_token,
							udi.oauth_token_secret,16);
				} else {
					mApp.database.updateUserbyKeyValue("notify_status",
							udi.notify_status = notify, id);
				}
				return true;
			}
		});

		ckbInstantPhoto
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Instant photo is stored only locally, for any account, and returning
						// true lets the checkbox keep its new value.
						mApp.database.updateUserbyKeyValue("instant_photo",
								(Boolean) newValue, id);
						return true;
					}
				});

		prefLogout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The server is told only for the active account with a registration id. Interval
				// "0" and status "0" are sent with a null tag, so onGetData does the local cleanup
				// once the server answers, while dialog 0 shows a wait message.
				if (udi.id == CachePref.getActiveUserId(ActSettingAccount.this)
						&& !did.equals("")) {
					showDialog(0);

					service.pushUpdate(did, "0", "0",udi.oauth_token,
							udi.oauth_token_secret,null);
				} else {
					// Otherwise cleanup happens at once, in the order onGetData uses: followers,
					// followings, timeline, then the user row.
					mApp.database.deleteFollower(udi.id);
					mApp.database.deleteFollowing(udi.id);
					mApp.database.deleteTimelineByUID(udi.id);
					mApp.database.deleteUserbyId(udi.id);

					// Removing the active user needs a replacement: the first user from
					// getListUser(-1) becomes active in CachePref and in the application's token
					// fields. With no user left, all of these are cleared and the login screen is
					// shown.
					if (udi.id == CachePref
							.getActiveUserId(ActSettingAccount.this)) {
						UserDetailItem[] list = mApp.database.getListUser(-1);
						if (list != null && list.length != 0) {
							CachePref.saveUserInfo(ActSettingAccount.this,
									list[0].id, list[0].screen_name,
									list[0].oauth_token,
									list[0].oauth_token_secret);
							mApp.oauth_token = list[0].oauth_token;
							mApp.oauth_token_secret = list[0].oauth_token_secret;
							mApp.username = list[0].screen_name;
						} else {
							mApp.oauth_token = null;
							mApp.oauth_token_secret = null;
							mApp.username = null;
							CachePref.saveUserInfo(ActSettingAccount.this,
									0, null, null, null);
							mApp.showLogin();
						}
					}
					finish();
				}
				return true;
			}
		});
		{ // === Start GCM
			// Loaded here because the registration push below reads it before onResume runs.
			udi = mApp.database.getUserById(id);
			// These GCMRegistrar checks throw when the device or the manifest cannot use GCM.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			did = GCMRegistrar.getRegistrationId(this);
			// Without an id, registration starts and every notification control stays disabled,
			// since each push needs did. setData keeps the lists disabled because it changes them
			// only while their checkbox is enabled.
			if (did.equals("")) {
				// register new did
				Log.v(ActHome.class.getName(), "GCMRegistrar register");
				GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
				lstpNotify.setEnabled(false);
				lstpReceiveFrom.setEnabled(false);
				ckbNewUpdate.setEnabled(false);
				ckbReMeLi.setEnabled(false);
				ckbPrivateMessage.setEnabled(false);
				ckbNewFollowers.setEnabled(false);
				ckbNewUpdate.setEnabled(false);
			} else {
				Log.v(ActHome.class.getName(), "Already registered");
				// The device is registered but not yet marked in CachePref, so the current
				// settings are pushed with udi as the tag. onGetData then only sets the flag,
				// because udi is neither a String nor an Integer.
				if (!CachePref.isRegisGCM(this)) {
					service.pushUpdate(did, udi.notify_interval + "",
							udi.notify_status + "",udi.oauth_token,
							udi.oauth_token_secret,udi);
				}
			}

		}
		sIdx = mApp.regActivity(this, getIntent());
	}

	@Override
	public void finish() {
		// Every finish path, including those in the callbacks, passes through here, so the
		// application always learns that this activity is gone.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.mnHome) {
			// go to home
			mApp.showHome();
		} else
			ret = super.onMenuItemSelected(featureId, item);
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume picks up changes made in ActEditAccount, such as the name used
		// as the title, and isEveryOne is derived again from the stored status.
		udi = mApp.database.getUserById(id);
		isEveryOne = (udi.notify_status & UserDetailItem.NOTIFY_EVERYONE) == UserDetailItem.NOTIFY_EVERYONE;
		setTitle(udi.name);
		setData();
	}

	/**
	 * Maps notify_status bits onto the controls; ckbReMeLi counts as checked when either audience
	 * bit is set.
	 */
	private void setData() {
		ckbNewUpdate.setChecked((udi.notify_status & UserDetailItem.NOTIFY_UPDATE) == UserDetailItem.NOTIFY_UPDATE);
		ckbReMeLi.setChecked((udi.notify_status & UserDetailItem.NOTIFY_FOLLOW_ONLY) == UserDetailItem.NOTIFY_FOLLOW_ONLY
				|| (udi.notify_status & UserDetailItem.NOTIFY_EVERYONE) == UserDetailItem.NOTIFY_EVERYONE);
		ckbPrivateMessage.setChecked((udi.notify_status & UserDetailItem.NOTIFY_PRIVATE_MESSAGE) == UserDetailItem.NOTIFY_PRIVATE_MESSAGE);
		ckbNewFollowers.setChecked((udi.notify_status & UserDetailItem.NOTIFY_NEW_FOLLOWER) == UserDetailItem.NOTIFY_NEW_FOLLOWER);
		ckbInstantPhoto.setChecked(udi.instant_photo);
		// The lists follow their checkbox only while it is enabled, so a pending push keeps both
		// disabled.
		if (ckbNewUpdate.isEnabled())
			lstpNotify.setEnabled(ckbNewUpdate.isChecked());
		if (ckbReMeLi.isEnabled())
			lstpReceiveFrom.setEnabled(ckbReMeLi.isChecked());
		lstpNotify.setValue(udi.notify_interval + "");
		// Shows "0" only when the followers-only bit is set and "1" otherwise, including when
		// neither audience bit is set.
		lstpReceiveFrom.setValue(((udi.notify_status & UserDetailItem.NOTIFY_FOLLOW_ONLY) == UserDetailItem.NOTIFY_FOLLOW_ONLY) ? "0" : "1");
	}

	@Override
	protected void onDestroy() {
		service.destroy();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		// Dialog 0 is the wait dialog shown during a server logout.
		if (id == 0) {
			d = new ProgressDialog(this);
			((ProgressDialog) d)
					.setMessage(getString(R.string.txt_please_wait));
		} else
			d = super.onCreateDialog(id);
		return d;
	}

	@Override
	public void onDataError(int responseCode, final String message,
			ApiMethod methodType, final Object info) {
		// A null tag comes only from the logout push, so a failure closes the dialog and shows the
		// message, and the account stays.
		if (info == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// dismissDialog throws when dialog 0 was never shown, and the empty catch
						// ignores that.
						ActSettingAccount.this.dismissDialog(0);
					} catch (Exception e) {

					}
					Toast.makeText(ActSettingAccount.this, message,
							Toast.LENGTH_SHORT).show();
				}
			});
		} else
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ActSettingAccount.this, message,
							Toast.LENGTH_SHORT).show();
					// A failure leaves udi and the database as they were. Only the controls
					// disabled for this tag are re-enabled, each list only if its checkbox is
					// checked. A String tag is an interval change, and tag 31 is handled like tag
					// 0.
					if (info instanceof String) {
						ckbNewUpdate.setEnabled(true);
						lstpNotify.setEnabled(true);
					} else if (info instanceof Integer) {
						int i = ((Integer) info).intValue();
						if (i == 1) {
							ckbNewUpdate.setEnabled(true);
							if (ckbNewUpdate.isChecked())
								lstpNotify.setEnabled(true);
							else
								lstpNotify.setEnabled(false);
						} else if (i == 0) {
							ckbReMeLi.setEnabled(true);
							if (ckbReMeLi.isChecked())
								lstpReceiveFrom.setEnabled(true);
							else
								lstpReceiveFrom.setEnabled(false);
						} else if (i == 31) {
							ckbReMeLi.setEnabled(true);
							if (ckbReMeLi.isChecked())
								lstpReceiveFrom.setEnabled(true);
							else
								lstpReceiveFrom.setEnabled(false);
						} else if (i == 2) {
							ckbPrivateMessage.setEnabled(true);
						} else if (i == 16)

							ckbNewFollowers.setEnabled(true);
					}
				}
			});
	}

	@Override
	public void onGetData(ResultObject data, int responseCode,
			final String message, ApiMethod methodType, final Object info) {

		// The logout push succeeded: the same cleanup and account switch as the local logout path
		// run here, then the screen closes.
		if (info == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						ActSettingAccount.this.dismissDialog(0);
					} catch (Exception e) {

					}
					mApp.database.deleteFollower(udi.id);
					mApp.database.deleteFollowing(udi.id);
					mApp.database.deleteTimelineByUID(udi.id);
					mApp.database.deleteUserbyId(udi.id);
					if (udi.id == CachePref
							.getActiveUserId(ActSettingAccount.this)) {
						UserDetailItem[] list = mApp.database.getListUser(-1);
						if (list != null && list.length != 0) {
							CachePref.saveUserInfo(ActSettingAccount.this,
									list[0].id, list[0].screen_name,
									list[0].oauth_token,
									list[0].oauth_token_secret);
							mApp.oauth_token = list[0].oauth_token;
							mApp.oauth_token_secret = list[0].oauth_token_secret;
							mApp.username = list[0].screen_name;
						} else {
							mApp.oauth_token = null;
							mApp.oauth_token_secret = null;
							mApp.username = null;
							CachePref.saveUserInfo(ActSettingAccount.this, 0,
									null, null, null);
							mApp.showLogin();
						}
					}
					finish();
				}
			});

		} else
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Any non-null tag that succeeds also marks GCM registration as done.
					CachePref.setRegisGCM(ActSettingAccount.this, true);
					// A String tag carries the new interval, which is saved to the database, the
					// list and udi.
					if (info instanceof String) {
						mApp.database.updateUserbyKeyValue("notify_interval",
								Integer.parseInt((String) info), id);
						ckbNewUpdate.setEnabled(true);
						lstpNotify.setEnabled(true);
						lstpNotify.setValue((String) info);
						udi.notify_interval = Integer.parseInt((String) info);
					} else if (info instanceof Integer) {
						int i = ((Integer) info).intValue();
						if (i == 1) {
							ckbNewUpdate.setEnabled(true);
							// The listener flipped the box back before the push, so toggling here
							// restores the user's choice before the bit is set or cleared and
							// saved. Example: status 0x13 with the box unchecked gives 0x13 & 0x1e
							// = 0x12.
							ckbNewUpdate.setChecked(!ckbNewUpdate.isChecked());
							if (ckbNewUpdate.isChecked()) {
								udi.notify_status = udi.notify_status | UserDetailItem.NOTIFY_UPDATE;
								lstpNotify.setEnabled(true);
							} else {
								udi.notify_status = udi.notify_status & 0x1e;
								lstpNotify.setEnabled(false);
							}
							mApp.database.updateUserbyKeyValue("notify_status",
									udi.notify_status, id);
						} else if (i == 0) {
							ckbReMeLi.setEnabled(true);
							ckbReMeLi.setChecked(!ckbReMeLi.isChecked());
							// The audience bits are rebuilt from isEveryOne, not read back from
							// the pushed value; an unchecked box leaves both bits clear.
							int notify = udi.notify_status & 0x13;
							if (ckbReMeLi.isChecked()) {
								lstpReceiveFrom.setEnabled(true);
								if (!isEveryOne) {
									lstpReceiveFrom.setValue("0");
									notify = notify | UserDetailItem.NOTIFY_FOLLOW_ONLY;
								} else {
									notify = notify | UserDetailItem.NOTIFY_EVERYONE;
									lstpReceiveFrom.setValue("1");
								}
							} else {
								lstpReceiveFrom.setEnabled(false);
							}
							udi.notify_status = notify;
							mApp.database.updateUserbyKeyValue("notify_status",
									udi.notify_status, id);
						} else if (i == 31) {
							ckbReMeLi.setEnabled(true);
							// Tag 31 leaves ckbReMeLi unchanged because the list change never
							// flipped it, and isEveryOne was set before the push.
							int notify = udi.notify_status & 0x13;
							if (ckbReMeLi.isChecked()) {
								lstpReceiveFrom.setEnabled(true);
								if (!isEveryOne) {
									lstpReceiveFrom.setValue("0");
									notify = notify | UserDetailItem.NOTIFY_FOLLOW_ONLY;
								} else {
									notify = notify | UserDetailItem.NOTIFY_EVERYONE;
									lstpReceiveFrom.setValue("1");
								}
							} else {
								lstpReceiveFrom.setEnabled(false);
							}
							udi.notify_status = notify;
							mApp.database.updateUserbyKeyValue("notify_status",
									udi.notify_status, id);
						} else if (i == 2) {
							ckbPrivateMessage.setEnabled(true);
							// The same toggle-then-save pattern as tag 1, using bit value 2 and
							// the 0x1d mask.
							ckbPrivateMessage
									.setChecked(!ckbPrivateMessage.isChecked());
							if (ckbPrivateMessage.isChecked()) {
								udi.notify_status = (udi.notify_status | UserDetailItem.NOTIFY_PRIVATE_MESSAGE);
							} else {
								udi.notify_status = (udi.notify_status & 0x1d);
							}
							mApp.database.updateUserbyKeyValue("notify_status",
									udi.notify_status, id);
						} else if (i == 16) {
							ckbNewFollowers.setEnabled(true);
							// The same toggle-then-save pattern, using bit value 16 and the 0x0f
							// mask.
							ckbNewFollowers.setChecked(!ckbNewFollowers
									.isChecked());
							if (ckbNewFollowers.isChecked()) {
								udi.notify_status = (udi.notify_status | UserDetailItem.NOTIFY_NEW_FOLLOWER);
							} else {
								udi.notify_status = (udi.notify_status & 0x0f);
							}
							mApp.database.updateUserbyKeyValue("notify_status",
									udi.notify_status, id);
						}
					}
				}
			});
	}
}
