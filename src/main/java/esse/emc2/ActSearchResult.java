/*
 * Shows search results for the "key" text in two child-activity tabs, updates at index 0 and
 * people at index 1, switched by two toggle buttons instead of tab indicators. Each button's click
 * checks itself, unchecks the other and selects its tab, and a checked-change listener swaps the
 * text shadow between black and white. showProgress and offProgress let callers show and hide a
 * shared progress view, and offProgress hides it only for the visible tab.
 */
package esse.emc2;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.ToggleButton;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

public class ActSearchResult extends TabActivity {
	private MimoApplication mApp;
	private TabHost mTabHost;
	private ToggleButton tbtnMessage;
	private ToggleButton tbtnPeople;
	private Button btnBack;
	private ImageButton ibtnNewUpdate;
	private int sIdx;
	private View vProgress;
	/**
	 * Public so that code holding this activity can read the search text.
	 */
	public String searchKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_search_result);
		//init
		mApp = (MimoApplication) getApplication();
		mTabHost = getTabHost();
		searchKey = getIntent().getStringExtra("key");
		btnBack = (Button) findViewById(R.id.btnBack);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		tbtnMessage = (ToggleButton) findViewById(R.id.tbtnMessage);
		tbtnPeople = (ToggleButton) findViewById(R.id.tbtnPeople);
		vProgress = findViewById(R.id.vProgress);
		
		//title
		btnBack.setText(getString(R.string.title_result) + " " + searchKey);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActSearchResult.this, ActNewUpdate.class);
				startActivity(it);
			}
		});
		//init button
		tbtnMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the shadow colour changes here; switching tabs is handled in the click
				// listeners.
				if (isChecked) {
					tbtnMessage.setShadowLayer(1, 1, 1, 0xFF000000);
				}
				else {
					tbtnMessage.setShadowLayer(1, 1, 1, 0xFFFFFFFF);
				}
			}
		});
		tbtnPeople.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tbtnPeople.setShadowLayer(1, 1, 1, 0xFF000000);
				}
				else {
					tbtnPeople.setShadowLayer(1, 1, 1, 0xFFFFFFFF);
				}
			}
		});
		tbtnMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons are set on every click, so exactly one stays checked even when the
				// already-checked button is tapped.
				tbtnPeople.setChecked(false);
				tbtnMessage.setChecked(true);
				if (mTabHost.getCurrentTab() != 0) {
					mTabHost.setCurrentTab(0);
				}
			}
		});
		tbtnPeople.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tbtnPeople.setChecked(true);
				tbtnMessage.setChecked(false);
				if (mTabHost.getCurrentTab() != 1) {
					mTabHost.setCurrentTab(1);
				}
			}
		});
		//add to tab host
		mTabHost.addTab(mTabHost.newTabSpec("inbox")
				.setIndicator("")
				.setContent(new Intent(this, ActSearchResult_Updates.class)));
		mTabHost.addTab(mTabHost.newTabSpec("sent")
				.setIndicator("")
				.setContent(new Intent(this, ActSearchResult_People.class)));
		
		// Runs the change listener to give the first button its checked shadow; the first added
		// tab is already current, so no tab switch is needed.
		tbtnMessage.setChecked(true);
		sIdx = mApp.regActivity(this, getIntent());
	}

	@Override
	public void finish() {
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
		//main menu
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	public void showProgress() {
		vProgress.setVisibility(View.VISIBLE);
	}
	
	public void offProgress(int tabId) {
		// A tab that finishes while it is hidden leaves the progress view showing for the visible
		// tab.
		if (tabId == mTabHost.getCurrentTab()) {
			vProgress.setVisibility(View.INVISIBLE);
		}
	}
}
