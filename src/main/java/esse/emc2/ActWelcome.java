/*
 * Entry screen offering sign-in, sign-up and Facebook login; it clears the local database each
 * time it is created. A successful Facebook login shows a progress dialog and runs a background
 * task that reads the Facebook profile. The profile then opens the sign-up screen prefilled; with
 * no profile the session is logged out instead. Either form of sign-up or sign-in returning
 * RESULT_OK closes this screen. Results for other request codes go to the Facebook SDK's
 * authorizeCallback. onDestroy logs out of Facebook and cancels a running task.
 */
package esse.emc2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.socialauth.facebook.FacebookConnector;
import esse.emc2.socialauth.facebook.FacebookManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ActWelcome extends Activity {
	protected static final int REQUEST_CODE_SIGN_UP = 101;
	protected static final int REQUEST_CODE_SIGN_IN = 101;

	private Button btnLogin, btnSignUp, btnFacebook;

	private FacebookConnector facebookConnector;

	private AsyncTask<Boolean, Void, UserModel> facebookTask;

	private ProgressDialog mConnectionProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.s_welcome);

		MimoApplication app = (MimoApplication) getApplication();
		app.database.clearDB();

		btnLogin = (Button) findViewById(R.id.btnSignIn);
		btnSignUp = (Button) findViewById(R.id.btnSignUp);
		btnFacebook = (Button) findViewById(R.id.btnFacebook);

		// The connector asks for the email and birthday permissions beyond the basic profile.
		facebookConnector = new FacebookConnector(
				getString(R.string.applicationId), this, this, new String[] {
						"email", "user_birthday" });

		btnSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActWelcome.this, ActSignup.class);
				startActivityForResult(it, REQUEST_CODE_SIGN_UP);
			}
		});
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActWelcome.this, ActLogin2.class);
				startActivityForResult(it, REQUEST_CODE_SIGN_IN);
			}
		});
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				facebookConnector.login(new FacebookManager.OnSettingControllerListener() {
					@Override
					public void onSuccess(boolean isLoginFacebook) {
						mConnectionProgressDialog.show();
						facebookTask = new AsyncTask<Boolean, Void, UserModel>() {

							@Override
							protected UserModel doInBackground(Boolean... params) {
								JSONObject result;
								UserModel user;

								// A null profile makes onPostExecute log out instead of opening
								// sign-up.
								result = facebookConnector.getMe();
								if (result == null)
									return null;
								else {
									user = new UserModel();
									// Each field is read on its own, so a key missing from the
									// profile leaves only that field null.
									try {
										user.username = result
												.getString("username");
									} catch (JSONException e) {
									}
									try {
										user.birthday = result
												.getString("birthday");
									} catch (JSONException e) {
									}
									try {
										user.name = result.getString("name");
									} catch (JSONException e) {
									}
									try {
										user.gender = result.getString("gender");
									} catch (JSONException e) {
									}
									try {
										user.email = result.getString("email");
									} catch (JSONException e) {
									}
									return user;
								}
							}

							@Override
							protected void onPostExecute(UserModel user) {
								if (user == null) {
									facebookConnector
											.logout(new FacebookManager.OnSettingControllerListener() {
												@Override
												public void onSuccess(
														boolean logout) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															mConnectionProgressDialog
																	.dismiss();
														}
													});
												}

												@Override
												public void onError(
														String errorMessage) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															mConnectionProgressDialog
																	.dismiss();
														}
													});
												}
											});
									// The dialog is dismissed here at once, and again when the
									// logout callback fires.
									mConnectionProgressDialog.dismiss();
								} else {
									Intent it = new Intent(ActWelcome.this, ActSignup.class);
									it.putExtra("screenName", user.username);
									it.putExtra("email", user.email);
									it.putExtra("birthday", user.birthday);
									it.putExtra("fullName", user.name);
									it.putExtra("gender", user.gender);
									// A RESULT_OK from this sign-up screen closes the welcome
									// screen through onActivityResult.
									startActivityForResult(it, REQUEST_CODE_SIGN_UP);
									mConnectionProgressDialog.dismiss();
								}
							}
						};
						facebookTask.execute(new Boolean[] { true });
					}

					@Override
					public void onError(String errorMessage) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Facebook reported a login error, so the message is shown and the
								// session is logged out.
								Toast.makeText(ActWelcome.this, errorMessage, Toast.LENGTH_SHORT).show();
								facebookConnector
										.logout(new FacebookManager.OnSettingControllerListener() {
											@Override
											public void onSuccess(boolean logout) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														mConnectionProgressDialog
																.dismiss();
													}
												});
											}

											@Override
											public void onError(
													String errorMessage) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														mConnectionProgressDialog
																.dismiss();
													}
												});
											}
										});
							}
						});
					}
				});
			}
		});
		// The dialog is built after the listeners, but they use it only on a click, by which time
		// it exists.
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.setMessage(getString(R.string.txt_get_facebook_userinfo));
		mConnectionProgressDialog.setOwnerActivity(ActWelcome.this);
	}

	@Override
	protected void onDestroy() {

		facebookConnector.logout();

		if (facebookTask != null) {
			facebookTask.cancel(true);
			facebookTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SIGN_IN
				|| requestCode == REQUEST_CODE_SIGN_UP) {
			if (resultCode == Activity.RESULT_OK)
				finish();
		} else {
			// Request codes other than sign-in and sign-up are assumed to be Facebook's and are
			// handed to its callback.
			facebookConnector.getFacebook().authorizeCallback(requestCode,
					resultCode, data);
		}
	}

	/**
	 * Profile fields taken from Facebook and passed as extras to the sign-up screen; any field may
	 * be null.
	 */
	class UserModel {
		public String birthday;
		public String username;
		public String email;
		public String name;
		public String gender;
	}
}
