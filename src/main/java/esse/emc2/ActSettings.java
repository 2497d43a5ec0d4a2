/*
 * Builds the settings screen in code rather than from XML: one category lists the stored accounts
 * plus an "add account" entry, and a second category links to the terms and about screens. Each
 * entry is a child screen that carries an Intent, so tapping it starts the matching activity. The
 * hierarchy is rebuilt on every resume from the active user id held in cached preferences, so the
 * list is current when the user returns from adding or editing an account. The index returned when
 * the activity registers with the application in onCreate is handed back in finish.
 */
package esse.emc2;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;

public class ActSettings extends PreferenceActivity {

	private UserDetailItem[] listUser;
	private PreferenceScreen root;
	private MimoApplication mApp;
	/**
	 * Active user id, re-read from cached preferences on each resume and passed to the database
	 * query for the account list.
	 */
	private int idActive;
	/**
	 * Index returned by regActivity; finish passes it back so the application can drop this
	 * activity.
	 */
	private int sIdx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root starts empty; it is filled in onResume, which always follows onCreate.
		root = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);
		// Set up front so a caller that started this screen for a result gets RESULT_OK however
		// the screen is closed.
		setResult(RESULT_OK);
		mApp = (MimoApplication) getApplication();
		sIdx = mApp.regActivity(this, getIntent());
	}

	private void createPreferenceHierarchy() {

		// Required because this runs on every resume; without it each return to the screen would
		// add another copy of both categories.
		root.removeAll();
		// Inline preferences
		listUser = mApp.database.getListUser(idActive);
		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.pref_title_accounts);
		root.addPreference(inlinePrefCat);
		// Each user becomes a child screen whose Intent carries the user's id as the "id" extra
		// for ActSettingAccount. An empty list leaves only the "add account" entry in this
		// category.
		for (UserDetailItem udi : listUser) {

			PreferenceScreen intentPref = getPreferenceManager()
					.createPreferenceScreen(this);
			Intent it = new Intent(this, ActSettingAccount.class);
			it.putExtra("id", udi.id);
			intentPref.setIntent(it);
			intentPref.setTitle(udi.screen_name);
			intentPref.setSummary(udi.name);
			inlinePrefCat.addPreference(intentPref);

		}
		PreferenceScreen prefAccount = getPreferenceManager()
				.createPreferenceScreen(this);
		prefAccount.setIntent(new Intent(this, ActAddAccount.class));
		prefAccount.setTitle(R.string.pref_title_add_account);
		prefAccount.setSummary(R.string.pref_hint_add_account);
		inlinePrefCat.addPreference(prefAccount);

		PreferenceCategory prefCatInfo = new PreferenceCategory(this);
		prefCatInfo.setTitle(R.string.pref_title_info);
		root.addPreference(prefCatInfo);
		PreferenceScreen prefTerms = getPreferenceManager()
				.createPreferenceScreen(this);
		prefTerms.setIntent(new Intent(this, ActTerm.class));
		prefTerms.setTitle(R.string.pref_title_terms);
		prefCatInfo.addPreference(prefTerms);
		PreferenceScreen prefAbout = getPreferenceManager()
				.createPreferenceScreen(this);
		prefAbout.setIntent(new Intent(this, ActAbout.class));
		prefAbout.setTitle(R.string.pref_title_about);
		prefCatInfo.addPreference(prefAbout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read before rebuilding, so the account query uses the id that is current now.
		idActive = CachePref.getActiveUserId(this);
		createPreferenceHierarchy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		// The home item is handled here; every other item goes to the default handling.
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			result = true;
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	public void finish() {
		// Unregister first, using the index saved in onCreate, then let the framework finish.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}
}
