/*
 * Signs a user in with a username and password. On creation it sets the active user id to 0 and
 * clears the local database, and the login button is enabled once both fields have text.
 * Authentication runs on a background thread behind a progress dialog. On success it stores the
 * client and tokens in the application, saves a local user record and preferences, and opens the
 * home screen; on failure it re-enables the inputs and shows a toast. A sign-up screen that
 * returns success also closes this one.
 */
package esse.emc2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.client.RestClient;
import esse.emc2.client.XAuthResponse;
import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;

public class ActLogin extends Activity {
	
	/**
	 * Request code that onActivityResult matches for the sign-up screen.
	 */
	protected static final int REQUEST_CODE_SIGN_UP = 0;
	private Button btnSignUp;
	private RestClient client = null;
	private Button btnLogin;
	private EditText edtUsername;
	private EditText edtPass;
	private Thread loginThread;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == 0) {
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.txt_please_wait));
		} else
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	/**
	 * A sign-up that returns RESULT_OK also closes the login screen; any other result leaves it
	 * open.
	 */
	protected void onActivityResult (int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SIGN_UP) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.s_login);			
		// Saving 0 marks no account as active, and clearDB below wipes locally stored data before
		// a new login.
		CachePref.saveUserActiveId(this, 0);
		
		final View activityRootView = findViewById(R.id.vParent);
		// hide the sign-up button while the soft keyboard takes up screen space
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// Example: a root height of 1920 with a layout height of 1100 gives 820, which
					// is over 100, so sign-up is hidden.
					int heightDiff = activityRootView.getRootView()
					.getHeight()
					- activityRootView.getHeight();
					if (heightDiff > 100) {
						btnSignUp.setVisibility(View.GONE);
					} else {
						btnSignUp.setVisibility(View.VISIBLE);
					}
				}
			});
					

		MimoApplication app = (MimoApplication) getApplication();
		app.database.clearDB();
		btnLogin = (Button) this.findViewById(R.id.btnLogin);
		btnSignUp = (Button) this.findViewById(R.id.btnSignUp);
		edtUsername = (EditText) this.findViewById(R.id.edtUsername);
		edtPass = (EditText) this.findViewById(R.id.edtPass);
		btnLogin.setEnabled(false);
		TextWatcher watcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// Both fields must be non-empty before the button is enabled.
			public void afterTextChanged(Editable s) {
				if (edtUsername.getText().length() > 0 && edtPass.getText().length() > 0)
					btnLogin.setEnabled(true);
			}
		};
		edtUsername.addTextChangedListener(watcher);
		edtPass.addTextChangedListener(watcher);
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ActLogin.this, ActSignup.class);
				startActivityForResult(it, REQUEST_CODE_SIGN_UP);
			}
		});
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inputs are locked and the dialog is shown before the thread runs, so the texts
				// read on the worker cannot change meanwhile.
				btnLogin.setEnabled(false);
				edtPass.setEnabled(false);
				edtUsername.setEnabled(false);
				showDialog(0);
				if (loginThread == null || !loginThread.isAlive()) {
					loginThread = new Thread(new Runnable() {
						public void run() {
							String username = edtUsername.getText().toString();
							String pass = edtPass.getText().toString();
							// The client is built on the worker thread from the entered
							// credentials and is handed to the application only on success.
							client = new RestClient(username, pass);
							try {
								final XAuthResponse resp = client.authenticate(getApplicationContext());
								Log.e(ActLogin.class.getName(), resp.getError());
								// Authentication counts as successful only when the response's
								// error text is exactly "OK".
								if ("OK".equals(resp.getError())) {
									MimoApplication app = (MimoApplication) getApplication();
									app.setClient(client);
									app.oauth_token = RestClient.getOauth_token();
									app.oauth_token_secret = RestClient.getOauth_token_secret();
									app.username = client.username;
									UserDetailItem udi = new UserDetailItem();
									udi.screen_name = client.username;
									udi.oauth_token = app.oauth_token;
									udi.oauth_token_secret = app.oauth_token_secret;
									// The new account takes the next free local id, which
									// CachePref then stores as the active user.
									udi.id = app.database.getUserIdAvailable();
									app.database.insertUserLite(new UserDetailItem[] { udi }, true);
									CachePref.saveUserInfo(ActLogin.this, udi.id, client.username, app.oauth_token, app.oauth_token_secret);
									Intent it = new Intent(ActLogin.this, ActHome.class);
									startActivity(it);
									finish();
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											btnLogin.setEnabled(true);
											edtPass.setEnabled(true);
											edtUsername.setEnabled(true);
											// An error beginning with "Expired timestamp" gets its
											// own message about the device clock.
											if (resp.getError().startsWith("Expired timestamp"))
												Toast.makeText(getApplicationContext(), getString(R.string.error_system_clock), Toast.LENGTH_SHORT).show();
											else
												Toast.makeText(getApplicationContext(), R.string.login_fail, Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (Exception e) {
								runOnUiThread(new Runnable() {
									public void run() {
										btnLogin.setEnabled(true);
										edtPass.setEnabled(true);
										edtUsername.setEnabled(true);
										Toast.makeText(getApplicationContext(), R.string.login_fail_network, Toast.LENGTH_SHORT).show();
									}
								});
							}
							// Reached after both the success path and the failure paths, so the
							// dialog is dismissed either way.
							dismissDialog(0);
						}
					});
				}
				loginThread.start();
			}
		});
	}
}
