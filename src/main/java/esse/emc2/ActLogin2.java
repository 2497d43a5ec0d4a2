/*
 * Login screen: the login button is enabled once both fields hold text, and pressing it locks the
 * inputs, shows progress dialog 0 and authenticates on a background thread. On success the token
 * pair and username go into the application object, the database and cached preferences. The user
 * is then sent to ActChangeUsername or ActHome, and the activity finishes with RESULT_OK. On a
 * rejected login or an exception, the inputs are unlocked on the UI thread, a toast gives the
 * cause and dialog 0 is dismissed. The activity registers with the application in onCreate and
 * unregisters in finish.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.client.RestClient;
import esse.emc2.client.XAuthResponse;
import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActLogin2 extends Activity {
	
	/**
	 * Request code passed to startActivityForResult when opening the sign-up screen.
	 */
	protected static final int REQUEST_CODE_SIGN_UP = 0;
	private Button btnLogin, btnBack, btnSignup;
	private EditText edtUsername, edtPass;
	private String username;
	private Thread loginThread;
	private RestClient client = null;
	private MimoApplication mApp;
	/**
	 * Index returned by regActivity, handed back in finish so the application can drop this
	 * activity.
	 */
	private int sIdx;
	/**
	 * Id 0 builds the non-cancelable progress dialog that showDialog(0) and dismissDialog(0) refer
	 * to; other ids use the default.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == 0) { // we return the progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.txt_please_wait));
			progressDialog.setCancelable(false); // the user can't cancel the dialog
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_login_2);
		// 0 equals RESULT_CANCELED, so leaving through the back button reports a cancel; success
		// replaces it with RESULT_OK.
		setResult(0);
		mApp = (MimoApplication)getApplication();
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnSignup = (Button) findViewById(R.id.btnSignup);
		edtUsername = (EditText) findViewById(R.id.edtUsername);
		edtPass = (EditText) findViewById(R.id.edtPass);
		btnLogin.setEnabled(false);
		btnBack.setText(R.string.login_button);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActLogin2.this, ActSignup.class);
				startActivityForResult(intent, REQUEST_CODE_SIGN_UP);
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
				// Both fields share this watcher, so each edit rechecks both: username "a" with an
				// empty password leaves the button disabled, and typing one password character
				// enables it.
				if (edtUsername.getText().length() > 0
						&& edtPass.getText().length() > 0) {
					btnLogin.setEnabled(true);
				}

			}
		};
		edtUsername.addTextChangedListener(textWatcher);
		edtPass.addTextChangedListener(textWatcher);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Inputs are locked before the thread starts so the text it reads cannot change
				// mid-login.
				btnLogin.setEnabled(false);
				edtPass.setEnabled(false);
				edtUsername.setEnabled(false);
				showDialog(0);
				// A new thread is created only when none exists or the previous one has ended.
				if (loginThread == null || !loginThread.isAlive()) {
					loginThread = new Thread(new Runnable() {

										@Override
										public void run() {
											username = edtUsername.getText().toString();
											String pass = edtPass.getText().toString();
											client = new RestClient(username, pass);
											try {
												final XAuthResponse resp = client.authenticate(getApplicationContext());
												
												Log.e(ActLogin2.class.getName(),
														resp.getError());
												// The literal error string "OK" marks success; any
												// other value is treated as a failure message.
												if ("OK".equals(resp.getError())) {
													
													MimoApplication m_app = (MimoApplication) getApplication();
													m_app.setClient(client);
													// The tokens are read from static RestClient getters
													// after authenticate has run.
													m_app.oauth_token = RestClient
													.getOauth_token();
													m_app.oauth_token_secret = RestClient
													.getOauth_token_secret();
													m_app.username = client.username;
													
													UserDetailItem udi = new UserDetailItem();
													udi.screen_name = client.username;
													udi.oauth_token = m_app.oauth_token;
													udi.oauth_token_secret = m_app.oauth_token_secret;
													// The same id is passed to the database insert and
													// to CachePref, so both stores refer to one user.
													udi.id= m_app.database.getUserIdAvailable();
													m_app.database.insertUserLite(new UserDetailItem[]{udi}, true);
													CachePref.saveUserInfo(ActLogin2.this, udi.id,client.username, m_app.oauth_token, m_app.oauth_token_secret);
													// An all-digit screen name sends the user to
													// ActChangeUsername: "0912345678" goes there,
													// "alice1" goes to ActHome.
													if (isPhoneNumber(udi.screen_name)) {
														// Chua doi username
														Intent it = new Intent(
																ActLogin2.this,
																ActChangeUsername.class);
														startActivity(it);

													} else {
														Intent it = new Intent(
																ActLogin2.this,
																ActHome.class);
														startActivity(it);
													}
													setResult(Activity.RESULT_OK);
													finish();
												} else {
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															btnLogin.setEnabled(true);
															edtPass.setEnabled(true);
															edtUsername.setEnabled(true);
															// An error beginning with "Expired timestamp" gets
															// the system clock message instead of the generic
															// login failure.
															if (resp.getError()
																	.startsWith("Expired timestamp")) {
																Toast.makeText(
																		getApplicationContext(),
																		getString(R.string.error_system_clock),
																		Toast.LENGTH_SHORT)
																		.show();
															} else {
																Toast.makeText(
																		getApplicationContext(),
																		R.string.login_fail,
																		Toast.LENGTH_SHORT)
																		.show();
															}
															dismissDialog(0);
														}
													});
												}
											} catch (Exception e) {
												// Any exception thrown in the try block, including
												// ones on the success path, ends here with the
												// network failure toast.
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														btnLogin.setEnabled(true);
														edtPass.setEnabled(true);
														edtUsername.setEnabled(true);
														// Duration 0 is the value of Toast.LENGTH_SHORT.
														Toast.makeText(getApplicationContext(),R.string.login_fail_network, 0).show();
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
		sIdx = mApp.regActivity(this, getIntent());
	}
	@Override
	public void finish() {
		// Every exit path, back button and successful login alike, passes through here and
		// unregisters the index first.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}
	private boolean isPhoneNumber(String username) {
		boolean bReturn = false;
		try {
			// matches() requires the whole string to be digits, so an empty name gives false; a
			// null name makes matcher throw, which the catch turns into false.
			Pattern ptrn = Pattern.compile("[0-9]+");
			Matcher mtchr = ptrn.matcher(username);
			bReturn = mtchr.matches();

		} catch (Exception ee) {

		}
		return bReturn;
	}

}
