/*
 * Adds another account to the app. Typed credentials are authenticated by RestClient on a
 * background thread. On success, MimoServiceConnection fetches the profile, and its callbacks in
 * onGetData and onDataError then request the follower and following lists, store them in the
 * application database and save the user. Shared fields carry state across these asynchronous
 * steps: the OAuth token pair, the profile item udi and the completion counter count. Successful
 * sign-up or username-change activities return here through onActivityResult and onResume, which
 * close this screen with RESULT_OK.
 */
package esse.emc2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.client.RestClient;
import esse.emc2.client.XAuthResponse;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActAddAccount extends Activity implements OnServiceListener {
	/**
	 * Used for both ActSignup and ActChangeUsername, so onActivityResult treats RESULT_OK from
	 * either one as completion.
	 */
	protected static final int REQUEST_CODE_SIGN_UP = 0;
	private int sIdx;
	private MimoApplication mApp;
	private Button btnLogin;
	private Button btnBack;
	private Button btnSignup;
	private EditText edtUsername;
	private EditText edtPass;
	private Thread loginThread;
	private RestClient client = null;
	private boolean isSignUpDone = false;
	private MimoServiceConnection service;
	private String oauth_token;
	private String oauth_token_secret;
	private UserDetailItem udi;
	private String username;
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			ProgressDialog p = new ProgressDialog(this);
			p.setMessage(getString(R.string.txt_please_wait));
			p.setCancelable(false);
			return p;
		}
		return super.onCreateDialog(id);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_add_account);
		// The default result is canceled, so leaving by Back or the back button reports
		// RESULT_CANCELED unless a success path replaces it.
		setResult(RESULT_CANCELED);
		mApp = (MimoApplication) getApplication();
		btnLogin = (Button) this.findViewById(R.id.btnLogin);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnSignup = (Button) this.findViewById(R.id.btnSignup);
		edtUsername = (EditText) this.findViewById(R.id.edtUsername);
		edtPass = (EditText) this.findViewById(R.id.edtPass);
		btnLogin.setEnabled(false);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSignup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ActAddAccount.this,
						ActSignup.class).putExtra("isAdd", true),
						REQUEST_CODE_SIGN_UP);

			}
		});
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The login button is only ever enabled here, never disabled, so clearing a field
				// after both were filled leaves it enabled.
				if (edtUsername.getText().length() > 0
						&& edtPass.getText().length() > 0) {
					btnLogin.setEnabled(true);
				}

			}
		};
		this.edtUsername.addTextChangedListener(textWatcher);
		this.edtPass.addTextChangedListener(textWatcher);
		service=new MimoServiceConnection(this, this);
		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Inputs stay locked while the request runs; every failure branch below re-enables
				// them.
				btnLogin.setEnabled(false);
				edtPass.setEnabled(false);
				edtUsername.setEnabled(false);
				showDialog(0);
				// A new thread is built only when none exists or the previous one has ended.
				if (loginThread == null || !loginThread.isAlive()) {
					loginThread = new Thread(new Runnable() {

						@Override
						public void run() 	{
						
							username = edtUsername.getText().toString();
							String pass = edtPass.getText().toString();
							// Authentication does network work, so it runs off the UI thread and
							// every widget change is posted back through runOnUiThread.
							client = new RestClient(username, pass);
							try {
								final XAuthResponse resp = client
										.authenticate(getApplicationContext());
								Log.e(ActAddAccount.class.getName(), resp.getError());
								// The literal "OK" marks success. The tokens come from static
								// RestClient getters, and the profile reply arrives later in
								// onGetData or onDataError as API_PROFILE.
								if("OK".equals(resp.getError())){
									oauth_token=RestClient.getOauth_token();
									oauth_token_secret=RestClient.getOauth_token_secret();
									username=client.username;
									service.getProfile(username, oauth_token, oauth_token_secret, null);
								}else{
									runOnUiThread(new Runnable() {
									

										@Override
										public void run() {
											btnLogin.setEnabled(true);
											edtPass.setEnabled(true);
											edtUsername.setEnabled(true);
									
											// A message starting with "Expired timestamp" gets the
											// system-clock hint; any other error text gets the
											// generic login failure toast.
											if (resp.getError()
													.startsWith("Expired timestamp")) {
												Toast.makeText(
														getApplicationContext(),
														getString(R.string.error_system_clock),
														0).show();
												
											} else {
												Toast.makeText(
														getApplicationContext(),
														R.string.login_fail, 0)
														.show();
											}
											dismissDialog(0);

										}
									});
								}
								
							}

							catch (final Exception e) {
								
								
								// Any exception thrown by authenticate is reported as a network
								// failure.
								runOnUiThread(new Runnable() {

	

									@Override
									public void run() {
										btnLogin.setEnabled(true);
										edtPass.setEnabled(true);
										edtUsername.setEnabled(true);

										Toast.makeText(getApplicationContext(),
												R.string.login_fail_network, 0)
												.show();
										dismissDialog(0);
									}
								});
							
							}

						}
					});
				}
				loginThread.start();
			}
		});
		// The returned index is kept so that finish can tell the application which registration to
		// remove.
		sIdx = mApp.regActivity(this, getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void finish() {
		// Overriding finish means every exit path, including success, unregisters this activity.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When returning from a child activity, onActivityResult runs before onResume, so a
		// RESULT_OK set there is seen here and closes this screen as successful.
		if (isSignUpDone) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			isSignUpDone = true;
		}
	}
	/**
	 * Returns true only when the whole string is one or more digits, because matches() must cover
	 * the entire input: "0912345678" gives true, while "user1" and "" give false.
	 */
	private boolean isPhoneNumber(String username){
		try {
		    Pattern pattern = Pattern.compile("[0-9]+");

		    Matcher matcher = pattern.matcher(username);
			return matcher.matches();
		} catch (Exception e) {
			return false;
		}
	}
	
	// counts finished follower/following requests; both done when it reaches 2
	private int count=0;
	@Override
	public void onDataError(int responseCode, final String message,
			ApiMethod methodType, Object info) {
		// A profile failure ends the flow: inputs are unlocked, the server message is shown and
		// the progress dialog closes.
		if(methodType==ApiMethod.API_PROFILE){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btnLogin.setEnabled(true);
					edtPass.setEnabled(true);
					edtUsername.setEnabled(true);
					Toast.makeText(ActAddAccount.this, message, 0).show();
					dismissDialog(0);	
				}
			});
		}else if(methodType==ApiMethod.API_LIST_FOLLOWERS) {
			// A failed list still counts toward the two expected replies, so the user is saved and
			// loadDone runs even if one list request fails.
			count++;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btnLogin.setEnabled(true);
					if (count == 2) {
						mApp.database.updateUser(new UserDetailItem[]{udi});
						loadDone();
					}
				}
			});
		}else if (methodType == ApiMethod.API_LIST_FOLLOWINGS){
			count++;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btnLogin.setEnabled(true);
					if (count == 2) {
						mApp.database.updateUser(new UserDetailItem[]{udi});
						loadDone();
					}
				}
			});
		}
	}

	@Override
	public void onGetData(final ResultObject data, int responseCode,
			String message, ApiMethod methodType, final Object info) {
		// On profile success, the item receives the token pair, and count is reset before both
		// list requests start, so their two replies, whether successes or errors, bring it to
		// exactly 2.
		if(methodType==ApiMethod.API_PROFILE){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					udi=(UserDetailItem)data;
					udi.oauth_token = oauth_token;
					udi.oauth_token_secret = oauth_token_secret;
					count=0;
					service.getListFollowers(udi.screen_name, 1, udi.followers_count, oauth_token, oauth_token_secret, udi.id);
					service.getListFollowings(udi.screen_name, 1, udi.friends_count, oauth_token, oauth_token_secret, udi.id);
				}
			});
		}else if(methodType==ApiMethod.API_LIST_FOLLOWERS){
			// count is incremented on the callback thread, while the check happens inside the
			// posted runnable. The runnable that sees 2 saves udi and calls loadDone.
			count++;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					UserDetailItems obj = (UserDetailItems) data;
					// info must be an Integer here, because it is unboxed and passed to the
					// follower insert.
					mApp.database.insertFollowers(obj.objData,((Integer)info).intValue(), true);
					if (count == 2) {
						mApp.database.updateUser(new UserDetailItem[]{udi});
						loadDone();
					}
				}
			});
		}else if(methodType==ApiMethod.API_LIST_FOLLOWINGS){
			count++;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					UserDetailItems obj = (UserDetailItems) data;
					mApp.database.insertFollowing(obj.objData,((Integer)info).intValue(), true);
					if (count == 2) {
						mApp.database.updateUser(new UserDetailItem[]{udi});
						loadDone();
					}
				}
			});
		}
		
	}
	/**
	 * An all-digit screen name sends the user to ActChangeUsername with the tokens, under the
	 * shared request code, so that activity's RESULT_OK later closes this one through onResume.
	 * Any other name finishes at once with RESULT_OK.
	 */
	private void loadDone(){
		if(isPhoneNumber(udi.screen_name)){
			try {
				// Guarded because dismissDialog throws if dialog 0 was never shown or was already
				// dismissed.
				dismissDialog(0);
			} catch (Exception e) {
				
			}
			Intent it = new Intent(ActAddAccount.this, ActChangeUsername.class);
			it.putExtra("oauth_token", oauth_token);
			it.putExtra("oauth_token_secret", oauth_token_secret);
			startActivityForResult(it, REQUEST_CODE_SIGN_UP);
		}else{
			setResult(RESULT_OK);
			finish();
		}
	}
	
}
