/*
 * Lets a user pick a new username and sends it through MimoServiceConnection, with the field text
 * doubling as the request's callback object. When the intent gives no oauth token, the main
 * account's tokens from MimoApplication are used and the screen counts as a registration step. On
 * success for the main account, the name is saved to the application, the preferences and the
 * database, home is opened and registration progress is cleared. The result stays RESULT_CANCELED
 * unless the change succeeds.
 */
package esse.emc2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.api.RegisterNewUserListener;
import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActChangeUsername extends Activity implements OnServiceListener {
	private Button btnChange;
	private EditText edtUsername;

	private String oauth_token, oauth_token_secret;
	private boolean isMainAccount;

	private MimoServiceConnection service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_change_username);
		setResult(RESULT_CANCELED);

		oauth_token = getIntent().getStringExtra("oauth_token");
		oauth_token_secret = getIntent().getStringExtra("oauth_token_secret");

		// A missing or empty token means the main account is being changed.
		if (oauth_token == null || oauth_token.length() == 0) {
			isMainAccount = true;
			MimoApplication mApp = (MimoApplication) getApplication();
			oauth_token = mApp.oauth_token;
			oauth_token_secret = mApp.oauth_token_secret;
		} else {
			isMainAccount = false;
		}
		// Records registration progress step 6 on entering this screen, for the main account only.
		if (isMainAccount)
			CachePref.changeRegistrationProgress(this, CachePref.REGISTRATION_PROGRESS_6_CHANGE_USERNAME);

		edtUsername = (EditText) findViewById(R.id.edtUsername);
		btnChange = (Button) findViewById(R.id.btnChange);

		edtUsername.addTextChangedListener(new TextWatcher() {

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
				// The button only requires a non-empty field; checkUsername does the full
				// validation on click.
				btnChange.setEnabled(edtUsername.getText().toString().length() > 0);
			}
		});

		btnChange.setEnabled(false);
		btnChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String userName = edtUsername.getText().toString();

				// Dialog 0 stays up until a callback dismisses it; the name is also passed as the
				// callback object so that replies can be matched to the field.
				if (checkUsername(userName)) {
					showDialog(0);
					service.changeUsername(userName, oauth_token,
							oauth_token_secret, userName);
				}

			}
		});

		service = new MimoServiceConnection(this, this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 0) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.txt_please_wait));
			progress.setCancelable(false);
			dialog = progress;
		}
		return dialog;
	}

	/**
	 * Accepts 3 to 25 characters made only of letters, digits, dots, hyphens and underscores.
	 * Example: "ab" fails the length check and "john doe" fails the pattern because of the space;
	 * each failure shows its own toast.
	 */
	private boolean checkUsername(String username) {
		boolean isMatched = true;
		if (username.length() < 3 || username.length() > 25) {
			Toast.makeText(this, R.string.user_name_hint, Toast.LENGTH_SHORT)
					.show();
			isMatched = false;
		} else {
			try {
				Pattern pattern = Pattern
						.compile("[A-Za-z0-9\\.\\-\\_]+");
				Matcher matcher = pattern.matcher(username);
				isMatched = matcher.matches();
				if (!isMatched) {
					Toast.makeText(this, R.string.error_username_signup,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				isMatched = false;
				Toast.makeText(this, R.string.error_username_signup,
						Toast.LENGTH_SHORT).show();
			}
		}

		return isMatched;
	}

	@Override
	public void onDataError(final int responseCode,
			final String responseMessage, MimoServiceConnection.ApiMethod method, Object object) {
		final String name = (String) object;
		// A reply is handled only if the field still holds the name that was submitted.
		if (edtUsername.getText().toString().equals(name)) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismissDialog(0);
					// Invalid or unavailable names refocus the field and show a fixed message;
					// other errors show the server's message.
					if (responseCode == RegisterNewUserListener.CODE_INVALID_USERNAME || responseCode == RegisterNewUserListener.CODE_USERNAME_NOT_AVAILABLE) {
						edtUsername.requestFocus();
						Toast.makeText(ActChangeUsername.this,
								R.string.error_username, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(ActChangeUsername.this,
								responseMessage, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	@Override
	public void onGetData(ResultObject data, int responseCode,
			String responseMessage, MimoServiceConnection.ApiMethod method, Object object) {
		final String name = (String) object;
		if (edtUsername.getText().toString().equals(name)) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismissDialog(0);
					setResult(RESULT_OK);
					// Only the main account updates the stored username and moves on to home; for
					// another account the screen just finishes with RESULT_OK.
					if (isMainAccount) {
						MimoApplication mApp = (MimoApplication) getApplication();
						mApp.username = name;

						CachePref.saveUserActiveScreenName(ActChangeUsername.this, name);
						mApp.database.updateUserbyKeyValue("screen_name", name, CachePref.getActiveUserId(ActChangeUsername.this));

						Intent it = new Intent(ActChangeUsername.this,
								ActHome.class);
						startActivity(it);
						CachePref.changeRegistrationProgress(ActChangeUsername.this, CachePref.REGISTRATION_PROGRESS_0_NONE);
					}
					finish();
				}
			});
		}
	}
}
