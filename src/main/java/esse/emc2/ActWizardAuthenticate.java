/*
 * Runs the wizard step that shows the user's activation code, sends it by SMS and then moves to
 * the home screen. The credentials come from preferences, or from intent extras in add mode. If
 * the stored user has no activation code, the profile is fetched first and the SMS button stays
 * disabled until onGetData stores the user, shows the code and enables the button. Sending starts
 * from dialog 1. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * handles each sent result and moves on to the home screen only on success.
 */
package esse.emc2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;

import java.util.List;

/**
 * define activity for authenticating the set of activities regarding with wizard
 * 
 *
 */
public class ActWizardAuthenticate extends Activity implements OnServiceListener {
	private MimoApplication mApp;
	private Button btnDone, btnSendSMS;
	private TextView txtv;
	private UserDetailItem udi;
	private MimoServiceConnection service;
	private BroadcastReceiver bSMS;
	/**
	 * The PendingIntent attached to each SMS and the receiver's filter share this action string,
	 * so they must stay equal.
	 */
	public static final String ACTION_SMS_SENT = "com.mimo.SMS_SENT_ACTION";
	private String oauth_token, oauth_token_secret, screenName;
	private int actId;
	private boolean isAdd = false;
	/**
	 * Dialog ids: 0 is the progress dialog, 1 is the SMS confirmation and this one is the question
	 * shown by the Done button.
	 */
	private static final int DIALOG_QUESTION_DILOG = 101;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_wirardauthenticate);
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		service = new MimoServiceConnection(this, this);
		btnDone = (Button)findViewById(R.id.btnNext);
		btnSendSMS = (Button)findViewById(R.id.btnSendSMS);
		txtv = (TextView)findViewById(R.id.txtv);
		mApp = (MimoApplication)getApplication();
		if(!isAdd){
			CachePref.changeRegistrationProgress(this, CachePref.REGISTRATION_PROGRESS_5_AUTHENTICATE_ACCOUNT);
			actId = CachePref.getActiveUserId(this);
			screenName = CachePref.getActiveUserScreenName(this);
			oauth_token = CachePref.getOauthToken(this);
			oauth_token_secret = CachePref.getOauthTokenScecret(this);
		}else{
			// In add mode a missing id extra gives -1 here.
			actId = getIntent().getIntExtra("id", -1);
			screenName = getIntent().getStringExtra("screenName");
			oauth_token = getIntent().getStringExtra("oauth_token");
			oauth_token_secret = getIntent().getStringExtra("oauth_token_secret");
		}
		udi = mApp.database.getUserById(actId);
		// A code that is already stored is shown at once; otherwise progress dialog 0 stays up
		// until the profile callback or the error callback dismisses it.
		if(udi != null && udi.active_code != null){
			txtv.setText(String.format(getString(R.string.txt_authenticate), udi.active_code));
		}else{
			btnSendSMS.setEnabled(false);
			showDialog(0);
			service.getProfile(screenName, oauth_token, oauth_token_secret, null);
		}
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Done does not leave directly; it first asks through the question dialog.
				showDialog(DIALOG_QUESTION_DILOG);
			}
		});
		btnSendSMS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dialog 1 opens only once a code is known, because its text reads
				// udi.active_code.
				if(udi != null && udi.active_code != null){
					showDialog(1);
				}
			}
		});
		bSMS = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = null;
				boolean error = true;
				// Only RESULT_OK clears error; a code not listed here leaves message null and
				// error true.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					message = "Message sent!";

					error = false;
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					message = "Error.";
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					message = "Error: No service.";
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					message = "Error: Null PDU.";
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					message = "Error: Radio off.";
					break;
				}
				// On success the progress is reset to none, in registration mode only, and the
				// home screen opens with the same isAdd flag.
				if(error == false){
					if(!isAdd){
						CachePref.changeRegistrationProgress(ActWizardAuthenticate.this, CachePref.REGISTRATION_PROGRESS_0_NONE);
					}
					Intent it = new Intent(ActWizardAuthenticate.this, ActHome.class).putExtra("isAdd",isAdd);
					startActivity(it);
					finish();
				}
				// Progress dialog 0, shown by the Activate button, is dismissed whether or not
				// sending worked.
				dismissDialog(0);
				Toast.makeText(ActWizardAuthenticate.this, message, Toast.LENGTH_SHORT)
						.show();
			}
		};
		// The receiver stays registered for the activity's whole life, matching the unregister
		// call in onDestroy.
		registerReceiver(bSMS, new IntentFilter(ACTION_SMS_SENT));
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.txt_please_wait));
			progressDialog.setCancelable(false);
			break;
		case 1:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.dialog_title_activate);
			dialog.setContentView(R.layout.d_active_sms);
			TextView txtv = (TextView) dialog.findViewById(R.id.txtv);
			Button btnActivate = (Button) dialog.findViewById(R.id.btnActive);
			Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
			// Managed dialogs are built once per id, so this text holds the code as it was the
			// first time dialog 1 was shown.
			txtv.setText("?xn " + udi.active_code + "\n" + getString(R.string.txt_to));
			btnActivate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(1);
					showDialog(0);
					// send the activation code by SMS; the result arrives in bSMS
					SmsManager sms = SmsManager.getDefault();
					// divideMessage splits text longer than one SMS into parts, and each part is
					// sent separately with the same broadcast, so the receiver can run once per
					// part.
					List<String> m = sms.divideMessage("?xn " + udi.active_code);
					String sphone_number = "8045";
					for (String message : m) {
						// getBroadcast with request code 0 and an equal intent gives the same
						// PendingIntent for every part.
						sms.sendTextMessage(sphone_number, null, message, PendingIntent.getBroadcast(ActWizardAuthenticate.this, 0, new Intent(ACTION_SMS_SENT), 0), null);
					}
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(1);
				}
			});
			break;
		case DIALOG_QUESTION_DILOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.txt_dialog_authenticate);
			// The negative button opens the SMS dialog by clicking the SMS button, but only while
			// that button is enabled.
			builder.setNegativeButton(R.string.detail_message_delele_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(btnSendSMS.isEnabled()){
						btnSendSMS.performClick();
					}
				}
			});
			// The positive button leaves without sending: in registration mode it resets the
			// progress and opens home, and in add mode it only finishes.
			builder.setPositiveButton(R.string.detail_message_delele_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(!isAdd){
						CachePref.changeRegistrationProgress(ActWizardAuthenticate.this, CachePref.REGISTRATION_PROGRESS_0_NONE);
						Intent it = new Intent(ActWizardAuthenticate.this, ActHome.class);
						startActivity(it);
					}
					finish();
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	/**
	 * Returns the media store DATA column from the first row for the Uri.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };

		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		cursor.moveToFirst();

		return cursor.getString(column_index);
	}
	@Override
	protected void onDestroy() {
		// The receiver must be unregistered here because it was registered in onCreate.
		unregisterReceiver(bSMS);
		service.destroy();
		super.onDestroy();
	}
	@Override
	public void onDataError(int responseCode, String message,
			MimoServiceConnection.ApiMethod methodType, Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Every error shows the same activation-code error text, ignoring the message
				// passed in.
				Toast.makeText(ActWizardAuthenticate.this, R.string.error_active_code, Toast.LENGTH_SHORT).show();
				dismissDialog(0);
			}
		});
	}
	@Override
	public void onGetData(ResultObject data, int responseCode, String message,
			MimoServiceConnection.ApiMethod methodType, Object info) {
		// The fetched profile is stored with the current tokens under the old actId, and then
		// actId follows the returned id.
		udi = (UserDetailItem)data;
		udi.oauth_token = oauth_token;
		udi.oauth_token_secret = oauth_token_secret;
		mApp.database.updateUser(new UserDetailItem[]{udi}, actId);
		actId = udi.id;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Enabling the SMS button only after a profile arrives keeps dialog 1 from opening
				// without a code.
				btnSendSMS.setEnabled(true);
				if(!isAdd){
					CachePref.saveUserActiveId(ActWizardAuthenticate.this, udi.id);
				}
				txtv.setText(String.format(getString(R.string.txt_authenticate), udi.active_code));
				dismissDialog(0);
			}
		});
	}
	
}
