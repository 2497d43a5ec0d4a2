/*
 * Runs the first step of the friend-finding wizard, where the user can upload the device address
 * book to find friends or skip ahead. Credentials come either from cached preferences or from
 * intent extras, depending on the "isAdd" flag. The Find button shows a progress dialog and starts
 * a background task that sends the contacts as CSV through MimoServiceConnection. The result
 * arrives through the OnServiceListener callbacks. On success the matched users are parked in the
 * application's shared map under a fresh key, and that key is handed to ActWizardFollowFriend.
 */
package esse.emc2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.CSVString;
import esse.emc2.util.ContactList;
import esse.emc2.util.ContactListHelper;

import java.util.Arrays;

public class ActWizardFindFriend extends Activity implements OnServiceListener {
	private Button btnSkip;
	private Button btnFindFriends;
	private MimoApplication mApp;
	private int id;
	private String screenName;
	private String oauth_token;
	private String oauth_token_secret;
	private MimoServiceConnection service;
	/**
	 * Kept so onDestroy can cancel an import that is still running.
	 */
	private AsyncTask<Boolean, Void, CSVString> asyncTaskContact;
	/**
	 * Counts import failures so onDataError retries exactly once; reset to 0 on each Find click.
	 */
	private int count=0;
	/**
	 * Built on the first Find click and reused on later clicks, so the address book is read only
	 * once per activity instance.
	 */
	private CSVString csvString;
	private ContactList list;
	private static final int DIALOG_QUESTION_DILOG=101;
	private boolean isAdd=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_wirardfindfriend);
		// When isAdd is false, the user is in the registration wizard, so progress is recorded and
		// credentials come from CachePref; otherwise the caller supplies them as extras.
		isAdd=getIntent().getBooleanExtra("isAdd", false);
		if(!isAdd)
		{
			CachePref.changeRegistrationProgress(this, CachePref.REGISTRATION_PROGRESS_1_FIND_FRIENDS);
			id=CachePref.getActiveUserId(this);
			screenName=CachePref.getActiveUserScreenName(this);
			oauth_token=CachePref.getOauthToken(this);
			oauth_token_secret=CachePref.getOauthTokenScecret(this);
		}
		else
		{
			id=getIntent().getIntExtra("id", -1);
			screenName=getIntent().getStringExtra("screenName"); 
			oauth_token=getIntent().getStringExtra("oauth_token"); 
			oauth_token_secret=getIntent().getStringExtra("oauth_token_secret"); 
		}
		// Both constructor arguments are this: the activity is the context and also the listener
		// that receives onGetData/onDataError.
		service=new MimoServiceConnection(this,this);

		mApp=(MimoApplication)getApplication();
		btnSkip=(Button) findViewById(R.id.btnSkip);
		btnFindFriends=(Button) findViewById(R.id.btnFindFriends);

		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showDialog(DIALOG_QUESTION_DILOG);
			}
		});
		btnFindFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog 0 is the progress dialog built in onCreateDialog; it is dismissed only in
				// onGetData or after the second failure in onDataError.
				showDialog(0);
				asyncTaskContact = new AsyncTask<Boolean, Void, CSVString>() {
					@Override
					protected CSVString doInBackground(Boolean... params) {
						if (csvString == null) {
							list = ContactListHelper.getContacts(ActWizardFindFriend.this);
							csvString = ContactListHelper.convertContacttoCsv(list);
						}
						count=0;
						// Only starts the request; its outcome arrives through the listener
						// callbacks, so the returned CSV is not used further.
						service.importAddressBookContact(csvString, null, oauth_token, oauth_token_secret, list);
						return csvString;
					}

					
				};
				asyncTaskContact.execute(true);

			}
		});

		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if(id==DIALOG_QUESTION_DILOG)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.txt_skip_follow);
			builder.setNegativeButton(R.string.detail_message_delele_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This answer does not leave the step; it runs the same path as pressing Find.
					btnFindFriends.performClick();
				}
			});
			builder.setPositiveButton(R.string.detail_message_delele_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The qualified ActWizardFindFriend.this.id is needed because the dialog-id
					// parameter of onCreateDialog shadows the field.
					Intent it = new Intent(ActWizardFindFriend.this,
							ActWizardWhotoFollow.class).putExtra("isAdd", isAdd).putExtra("id", ActWizardFindFriend.this.id).
							putExtra("screenName", screenName).putExtra("oauth_token", oauth_token).putExtra("oauth_token_secret", oauth_token_secret);
					startActivity(it);
					

					finish();
				}
			});
			return builder.create();
		}
		
		if(id==0)//progress
		{
			ProgressDialog dialog=new ProgressDialog(this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			return dialog;
		}
		return super.onCreateDialog(id);
	}
	@Override
	protected void onDestroy() {
		if(asyncTaskContact!=null)
		{
			asyncTaskContact.cancel(true);
		}
		service.destroy();
		super.onDestroy();
	}

	@Override
	public void onDataError(final int responseCode, final String message, ApiMethod methodType,
			Object info) {
		// First failure: resend the same CSV and contacts. Second failure (count already 1): stop
		// waiting and show the server message.
		if(count==0)
		{
			count++;
            service.importAddressBookContact(csvString, null, oauth_token, oauth_token_secret, list);
		}
		else
		{
		// The listener may run off the main thread, so dialog and toast work is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissDialog(0);
				Toast.makeText(ActWizardFindFriend.this, message, Toast.LENGTH_SHORT).show();
			}
		});
		}
	}

	@Override
	public void onGetData(final ResultObject data, int responseCode, String message, ApiMethod methodType, Object info) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissDialog(0);
				// Assumes a successful import always yields UserDetailItems.
				final UserDetailItem[] arr = ((UserDetailItems)data).objData;
				Intent it = new Intent(ActWizardFindFriend.this,
						ActWizardFollowFriend.class).putExtra("isAdd", isAdd).putExtra("id", id).
						putExtra("screenName", screenName).putExtra("oauth_token", oauth_token).putExtra("oauth_token_secret", oauth_token_secret);
				// The key is sent as an extra so the next activity can fetch this list from
				// mApp.subActData, instead of putting the array in the intent.
				int key=mApp.getCurrentKey();
				it.putExtra("key", key);
				mApp.subActData.put(key, new ArrayListObservable<UserDetailItem>(Arrays.asList(arr)));
				startActivity(it);
				finish();	
				
			}
		});
	
	}
}
