/*
 * Serves as the launcher entry point: it routes to a screen and finishes itself. A notification
 * tap carrying tabIdx, with registration complete, clears the stack and opens the home screen on
 * that tab. Otherwise saved OAuth tokens resume the registration wizard at its stored step, and
 * without tokens the welcome screen opens.
 */
package com.welvano.mimovn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import esse.emc2.ActChangeUsername;
import esse.emc2.ActHome;
import esse.emc2.ActWelcome;
import esse.emc2.ActWizardAddAvatar;
import esse.emc2.ActWizardAuthenticate;
import esse.emc2.ActWizardFindFriend;
import esse.emc2.ActWizardFollowFriend;
import esse.emc2.ActWizardWhotoFollow;
import esse.emc2.mimo.cache.CachePref;

public class MimoVN extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(MimoVN.class.getName(), "Start Mimo activity");


		int registrationProgress = CachePref.getRegistrationProgress(getApplicationContext());
		MimoApplication mApplication = (MimoApplication) getApplication();
		// -1 means the launch did not come from a message notification; those intents carry 0 to
		// 3.
		int tabId = getIntent().getIntExtra("tabIdx", -1);
		// A notification tap while registration is unfinished falls through to the token check, so
		// the wizard resumes instead of the tab.
		if(tabId != -1 && registrationProgress == CachePref.REGISTRATION_PROGRESS_0_NONE){
			mApplication.clearAll();
			Intent it = new Intent(this, ActHome.class);
			it.putExtra("tabIdx", tabId);		
			startActivity(it);
			finish();
		}else if(mApplication.oauth_token != null 
				&& mApplication.oauth_token_secret != null
				&& mApplication.oauth_token.length() > 0
				&& mApplication.oauth_token_secret.length() > 0 ){
			// Reached only when both tokens are non-null and non-empty; a pair with one side
			// missing counts as logged out.
			Intent it;
			// resume the registration wizard at the saved step
			switch (registrationProgress) {
			case CachePref.REGISTRATION_PROGRESS_0_NONE:
				it = new Intent(this, ActHome.class);
				break;
			case CachePref.REGISTRATION_PROGRESS_1_FIND_FRIENDS:
				it = new Intent(this, ActWizardFindFriend.class);
				break;
			case CachePref.REGISTRATION_PROGRESS_2_FOLLOW_FRIENDS:
				it = new Intent(this, ActWizardFollowFriend.class);
				break;
			case CachePref.REGISTRATION_PROGRESS_3_PEOPLE_TO_FOLLOW:
				it = new Intent(this, ActWizardWhotoFollow.class);
				break;
			case CachePref.REGISTRATION_PROGRESS_4_ADD_AVATAR:
				it = new Intent(this, ActWizardAddAvatar.class);
				break;
			case CachePref.REGISTRATION_PROGRESS_5_AUTHENTICATE_ACCOUNT:
				it = new Intent(this, ActWizardAuthenticate.class);
				break;
			case CachePref.REGISTRATION_PROGRESS_6_CHANGE_USERNAME:
				it = new Intent(this, ActChangeUsername.class);
				break;
			// Any stored progress value outside the known steps falls back to the home screen.
			default:
				it = new Intent(this, ActHome.class);
				break;
			}
			startActivity(it);
			finish();
		}else{
			Intent it = new Intent(this, ActWelcome.class);
			startActivity(it);
			finish();
		}
	}

}
