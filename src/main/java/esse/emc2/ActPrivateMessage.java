/*
 * Hosts the private message inbox and sent screens as two tabs, switched by two toggle buttons
 * because the tab indicators are left empty. The parent activity is cast to ActHome, which
 * receives menu selections and progress calls. onResume registers a listener with ActHome that
 * forwards onChange to whichever listener a tab has set through setOnloadUserInfoListener.
 */
package esse.emc2;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.ToggleButton;

import com.welvano.mimovn.R;

public class ActPrivateMessage extends TabActivity {	
	// Implicit Listener
	private ActHome.OnloadUserInfoListener mOnloadUserInfoListener;
	/**
	 * Called by a tab to receive the onChange calls passed on from ActHome; a later call replaces
	 * the earlier listener.
	 */
	public void setOnloadUserInfoListener(
			ActHome.OnloadUserInfoListener onloadUserInfoListener) {
		mOnloadUserInfoListener = onloadUserInfoListener;
	}
	// Components
	private TabHost mTabHost;
	private ToggleButton tbtnSent, tbtnInbox;
	private ActHome actHome;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_private_message);
		// getParent must be an ActHome, or the cast fails at creation.
		actHome = (ActHome) getParent();
		mTabHost = getTabHost();
		tbtnInbox = (ToggleButton) findViewById(R.id.tbtnInbox);
		tbtnSent = (ToggleButton) findViewById(R.id.tbtnSent);
		
		tbtnInbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each button checks itself and unchecks the other, so the pair acts like radio
				// buttons, and the tab changes only when a different one is chosen. Index 0 is the
				// inbox because the tabs are added in that order.
				tbtnInbox.setChecked(true);
				tbtnSent.setChecked(false);
				
				if (mTabHost.getCurrentTab() != 0) {
					mTabHost.setCurrentTab(0);
				}
			}
		});
	
		tbtnSent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tbtnSent.setChecked(true);
				tbtnInbox.setChecked(false);
				
				if (mTabHost.getCurrentTab() != 1) {
					mTabHost.setCurrentTab(1);
				}
			}
		});
		
		tbtnSent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked button gets white text with a black shadow, and an unchecked one gets
				// black text with a white shadow.
				if (isChecked) {
					tbtnSent.setShadowLayer(1, 1, 1, Color.BLACK);
					tbtnSent.setTextColor(Color.WHITE);
					
					
				} else {
					tbtnSent.setShadowLayer(1, 1, 1, Color.WHITE);
					tbtnSent.setTextColor(Color.BLACK);
				}
			}
		});
		
tbtnInbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tbtnInbox.setShadowLayer(1, 1, 1, Color.BLACK);
					tbtnInbox.setTextColor(Color.WHITE);
					
					
				} else {
					tbtnInbox.setShadowLayer(1, 1, 1, Color.WHITE);
					tbtnInbox.setTextColor(Color.BLACK);
				}
			}
		});
		
		/** Setting tab1 indicator and tab1 view content */
		TabHost.TabSpec inboxSpec = mTabHost.newTabSpec("inbox").setIndicator("").setContent(
				new Intent(this, ActPrivateMessageInbox.class));

		/** Setting tab2 indicator and tab2 view content */
		TabHost.TabSpec sentSpec = mTabHost.newTabSpec("sent").setIndicator("").setContent(
				new Intent(this, ActPrivateMessageSent.class));

		/** Adding tabs to the TabHost to make it visible */
		mTabHost.addTab(inboxSpec);
		mTabHost.addTab(sentSpec);
		// Checked after the listeners are attached, so the inbox button gets its checked styling
		// at start.
		tbtnInbox.setChecked(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers with ActHome on every resume so its onChange is passed on.
		// onChange is dropped until a tab has called setOnloadUserInfoListener.
		actHome.setOnloadUserInfoListener(new ActHome.OnloadUserInfoListener() {
			
			@Override
			public void onloadUserInfoError(int errorCode, String message) {
				
			}
			
			@Override
			public void onloadUserInfo() {
				
			}
			
			@Override
			public void onChange() {
					if(mOnloadUserInfoListener != null){
						mOnloadUserInfoListener.onChange();
					}
				
			}
		});
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return actHome.onMenuItemSelected(featureId, item);
	}
	
	public void showProgress() {
		actHome.showProgress();
	}

	/**
	 * Called with a tab index; only the current tab turns off ActHome's progress, so a tab
	 * finishing in the background does not hide it.
	 */
	public void offProgress(int tabIdx) {
		if (tabIdx == mTabHost.getCurrentTab()) {
			actHome.offProgress(2);
		}
	}
}
