/*
 * Runs the account sign-up screen. Each field is checked locally when it loses focus, and username
 * and email are also sent to the server for an availability check through MimoServiceConnection.
 * Submitting repeats the local checks and sends one registration request. Replies arrive in
 * onGetData or onDataError, which switch each field's OK icon and error label on the UI thread. On
 * success the new user is stored, made the active login unless the screen was opened to add an
 * extra account, and the find-friends wizard opens. A geocoded place name, gathered in the
 * background, goes out with the registration.
 */
package esse.emc2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.api.RegisterNewUserListener;
import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.RegisterDataItem;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActSignup extends Activity implements OnServiceListener {
	
	/**
	 * Intent extra: true when registering an additional account, which skips replacing the current
	 * login; the value is also passed on to the wizard.
	 */
	public static final String KEY_IS_FROM_ADD_ACCOUNT	= "isAdd";
	private EditText edtUsername;
	private EditText edtPass;
	private EditText edtFullname;
	private EditText edtEmail;
	private ImageView imgvPass;
	private ImageView imgvUsername;
	private ImageView imgvFullname;
	private ImageView imgvEmail;
	private ImageView imgvBirthday;
	private ImageView imgvGender;
	private TextView txtvUsername;
	private TextView txtvPass;
	private TextView txtvFullname;
	private TextView txtvEmail;
	private TextView txtvTerm;
	private Button btnSignup;
	private TextView txtvBirthday;
	private TextView txtvGender;
	private Button btnTerms;
	private Button btnAbout;
	/**
	 * Last email and username sent for a server check, compared case-insensitively so an unchanged
	 * value is not queried again.
	 */
	private String strEmail = "";
	private String strUsername = "";
	private boolean isAdd = false;
	/**
	 * Stays UNDEFINED, which checkGender rejects, until the picker or the "gender" extra sets MALE
	 * or FEMALE.
	 */
	private int gender = UserDetailItem.UNDEFINED;
	/**
	 * Null until picked or parsed from the intent; checkBirthday rejects null, so submit needs it
	 * set.
	 */
	private Date birthday = null;
	private Button btnBirthday;
	private Button btnGender;
	/**
	 * First device account name shaped like an email, used to prefill the email field; empty when
	 * none matches.
	 */
	private String possibleEmail = "";
	/**
	 * Display format for the birthday button, such as "05 Mar 1990", using the default locale.
	 */
	private SimpleDateFormat sdfBirthday = new SimpleDateFormat("dd MMM yyyy");
	private MimoServiceConnection service;
	private LocationManager locationManager;
	/**
	 * Best fix so far and its geocoded name; locName may still be null when registration is sent.
	 */
	private Location loc;
	private String locName;
	/**
	 * Kept as a field so onDestroy can unregister it.
	 */
	private LocationListener locationListener;
	
	/**
	 * Builds the three managed dialogs by id: 0 is the progress spinner during registration, 1 the
	 * gender chooser, 2 the birthday picker. Managed dialogs are created once per id and then
	 * reused, so the picker opens on the date it was first built with.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 0){
			ProgressDialog prog = new ProgressDialog(this);
			prog.setMessage(getString(R.string.txt_please_wait));
			dialog = prog;
		} else if (id == 1){
			AlertDialog.Builder builder = new AlertDialog.Builder(ActSignup.this);
			builder.setTitle(R.string.dialog_select_gender);
			// Item 0 maps to MALE and item 1 to FEMALE, matching the array order.
			builder.setItems(new String[]{getString(R.string.male), getString(R.string.female)}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0){
						gender = UserDetailItem.MALE;
						btnGender.setText(R.string.male);
					} else {
						gender = UserDetailItem.FEMALE;
						btnGender.setText(R.string.female);
					}
					// Marks the field valid directly, since either choice passes checkGender.
					txtvGender.setVisibility(View.GONE);
					imgvGender.setVisibility(View.VISIBLE);
				}
			});
			dialog = builder.create();
		} else if (id == 2){
			// The picker opens on the current birthday, or on today when none is set.
			Date defd = birthday;
			if (defd == null){
				defd = new Date();
			}
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if (birthday == null){
						birthday = new Date();
					}
					// reset the day first so changing year/month cannot roll over into the next month
					birthday.setDate(1);
					// Date uses years offset from 1900 and 0-based months. Example: stored 31 Mar,
					// picking 15 Apr: the day becomes 1, so setMonth(3) gives 1 Apr, then
					// setDate(15).
					birthday.setYear(year - 1900);
					birthday.setMonth(monthOfYear);
					birthday.setDate(dayOfMonth);
					btnBirthday.setText(sdfBirthday.format(birthday));
					// Validates at once so a too-young date shows its error before submit.
					checkBirthday(birthday);
				}
			}, defd.getYear() + 1900, defd.getMonth(), defd.getDate());
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_regis);
		// Cancelled is the default result, so leaving without a successful registration reports
		// cancel.
		setResult(RESULT_CANCELED);
		isAdd = getIntent().getBooleanExtra(KEY_IS_FROM_ADD_ACCOUNT, false);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
		// Takes the first account whose name matches Patterns.EMAIL_ADDRESS; an "email" intent
		// extra later overrides it.
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
		    if (emailPattern.matcher(account.name).matches()) {
		        possibleEmail = account.name;
		        break;
		    }
		}
		
		btnSignup = (Button) findViewById(R.id.btnSignup);
		btnBirthday = (Button) findViewById(R.id.btnBirthday);
		btnGender = (Button) findViewById(R.id.btnGender);
		btnTerms = (Button) findViewById(R.id.btnTerm);
		btnAbout = (Button) findViewById(R.id.btnAbout);
		
		imgvPass = (ImageView) findViewById(R.id.imgvPass);
		imgvUsername = (ImageView) findViewById(R.id.imgvUsername);
		imgvFullname = (ImageView) findViewById(R.id.imgvFullname);
		imgvEmail = (ImageView) findViewById(R.id.imgvEmail);
		imgvBirthday = (ImageView) findViewById(R.id.imgvBirthday);
		imgvGender = (ImageView) findViewById(R.id.imgvGender);
		// All OK icons and error labels start hidden. Afterwards a valid field shows its icon and
		// an invalid one shows its label.
		imgvPass.setVisibility(View.GONE);
		imgvUsername.setVisibility(View.GONE);
		imgvFullname.setVisibility(View.GONE);
		imgvEmail.setVisibility(View.GONE);
		imgvBirthday.setVisibility(View.GONE);
		imgvGender.setVisibility(View.GONE);
		
		edtUsername = (EditText) findViewById(R.id.edtUsername);
		edtPass = (EditText) findViewById(R.id.edtPass);
		edtFullname = (EditText) findViewById(R.id.edtFullname);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		
		txtvUsername = (TextView) findViewById(R.id.txtvUsername);
		txtvPass = (TextView) findViewById(R.id.txtvPass);
		txtvFullname = (TextView) findViewById(R.id.txtvFullname);
		txtvEmail = (TextView) findViewById(R.id.txtvEmail);
		txtvTerm = (TextView) findViewById(R.id.txtvTerms);
		txtvBirthday = (TextView) findViewById(R.id.txtvBirthday);
		txtvGender = (TextView) findViewById(R.id.txtvGender);
		txtvUsername.setVisibility(View.GONE);
		txtvPass.setVisibility(View.GONE);
		txtvFullname.setVisibility(View.GONE);
		txtvEmail.setVisibility(View.GONE);
		txtvBirthday.setVisibility(View.GONE);
		txtvGender.setVisibility(View.GONE);
		txtvTerm.setText(Html.fromHtml(getString(R.string.agree_termofuse)));
		edtEmail.setText(possibleEmail);
		
		btnTerms.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActSignup.this, ActTerm.class));
			}
		});
		
		txtvTerm.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActSignup.this, ActTerm.class));
			}
		});
		
		btnAbout.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActSignup.this, ActAbout.class));
			}
		});
		
		// Any edit hides the field's OK icon, so a confirmation never sits next to text that was
		// not checked. The four watchers differ only in which icon they hide.
		edtFullname.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				imgvFullname.setVisibility(View.GONE);
			}
		});
		
		edtEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				imgvEmail.setVisibility(View.GONE);
			}
		});
		
		edtPass.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				imgvPass.setVisibility(View.GONE);
			}
		});
		
		edtUsername.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				imgvUsername.setVisibility(View.GONE);
			}
		});
		
		// Validation runs when focus leaves a field; username and email also ask the server.
		edtUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkUsername(edtUsername.getText().toString(), true);
				}
			}
		});
		
		edtPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkPass(edtPass.getText().toString());
				} else {
					// While focused the password shows as plain text with the cursor at the end.
					// checkPass masks it again once it is valid.
					edtPass.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
					edtPass.setSelection(edtPass.getText().toString().length());
				}
			}
		});
		
		edtFullname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkFullname(edtFullname.getText().toString());
				}
			}
		});
		
		edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Lowercased first because the email pattern only accepts lowercase letters.
					checkEmail(edtEmail.getText().toString().toLowerCase(), true);
				}
			}
		});
		
		btnSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fullname= edtFullname.getText().toString();
				String username= edtUsername.getText().toString();
				String pass	   = edtPass.getText().toString();
				String email   = edtEmail.getText().toString().toLowerCase();
				
				// The && chain stops at the first failure, so only the first invalid field in the
				// order email, name, password, username, gender, birthday shows its error. Passing
				// false skips server rechecks. Reaching the body means birthday is non-null.
				if (checkEmail(email, false) && checkFullname(fullname)
						&& checkPass(pass) && checkUsername(username, false)
						&& checkGender() && checkBirthday(birthday)){
					// Fixed Locale.US year-month-day form for the server, for example
					// "1990-03-05".
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					final String dob = sdf.format(birthday);
					// The spinner stays up and the name field stays disabled until either callback
					// restores them.
					showDialog(0);
					edtFullname.setEnabled(false);
					
					// Carries the profile as the request's info object; onGetData fills in the
					// local id and tokens before storing it.
					final UserDetailItem udi = new UserDetailItem();
					udi.screen_name = username;
					udi.name = fullname;
					udi.gender = gender;
					udi.dob = dob;
					udi.location = locName;
					
					// The gender constant is sent as its decimal string.
					service.registerNewUser(username, email, pass, fullname, gender + "", dob, locName, udi);
				}
			}
		});
		
		btnGender.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});
		
		btnBirthday.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(2);
			}
		});
		
		// The connection reports back to this activity through OnServiceListener.
		service = new MimoServiceConnection(this, this);
		getLocation();
		
		// Extras from the launching screen prefill the form. Each prefilled value is validated
		// right away, so its icon or error shows.
		edtUsername.setText(getIntent().getStringExtra("screenName"));
		String email = getIntent().getStringExtra("email");
		String birthday = getIntent().getStringExtra("birthday");
		String fullName = getIntent().getStringExtra("fullName");
		String gender = getIntent().getStringExtra("gender");
		
		// Matched case-insensitively; any other value leaves gender UNDEFINED.
		if (gender != null && gender.length() > 0) {
			if (gender.equalsIgnoreCase("male")) {
				this.gender = UserDetailItem.MALE;
				btnGender.setText(R.string.male);
				checkGender();
			} 
			else if (gender.equalsIgnoreCase("female")) {
				this.gender = UserDetailItem.FEMALE;
				btnGender.setText(R.string.female);
				checkGender();
			}
		}
		
		if (fullName != null && fullName.length() > 0) {
			edtFullname.setText(fullName);
			checkFullname(fullName);
		}
		
		if (email != null && email.length() > 0) {
			edtEmail.setText(email);
			// Checked as given, without the lowercasing done on focus loss.
			checkEmail(email, true);
		}
		
		if (birthday != null && birthday.length() > 0) {
			// Expects month/day/year, so "03/05/1990" becomes 5 Mar 1990. A parse failure is
			// ignored and leaves birthday null.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			try {
				this.birthday = sdf.parse(birthday);
				btnBirthday.setText(sdfBirthday.format(this.birthday));
				checkBirthday(this.birthday);
			}
			catch (Exception e) {}
			
		}
	}
	
	/**
	 * Seeds loc from the last known fix, trying GPS, then network, then passive. It then listens
	 * on every enabled provider with zero time and distance limits, so each new fix is delivered
	 * until onDestroy. Each accepted fix starts a new geocode.
	 */
	private void getLocation() {
		locationListener  = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onLocationChanged(Location location) {
				if (loc != null)
				{
					// Accuracy is a radius, so smaller is better. With 50 stored, a 20 fix
					// replaces it and an 80 fix is dropped; equal values also replace.
					if (loc.getAccuracy() >= location.getAccuracy())
					{
						loc = location;
						getName();
					}
				}
				else {
					loc = location;
					getName();
				}
			}
		};
		List<String> arr = locationManager.getProviders(true);
		
		loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null)
		{
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (loc == null)
		{
			loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		
		for (String p : arr){
			locationManager.requestLocationUpdates(p, 0, 0, locationListener);
		}
		if (loc != null)
		{
			getName();
		}
	}
	
	private void getName() {
		new AsyncTask<Location, Void, String>() {
			@Override
			protected String doInBackground(Location... params) {
				String locName = null;
				Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
				try {
					List<Address> listAddresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
					if (listAddresses != null && listAddresses.size() > 0){
						Address add = listAddresses.get(0);
						int max = add.getMaxAddressLineIndex();
						locName = add.getAddressLine(max - 2) + ", " + add.getAddressLine(max - 1);
					}
				} catch (Exception e) {}
				return locName;
			}
			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread and overwrites locName, a null result included.
				ActSignup.this.locName = result;
			};
		}.execute(loc);
	}
	
	/**
	 * Releases the service connection and stops location updates; a failure while removing updates
	 * is ignored so super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		service.destroy();
		try {
			locationManager.removeUpdates(locationListener);
		} catch (Exception e) {}
		super.onDestroy();
	}
	
	@Override
	public void onDataError(final int responseCode, final String message, final ApiMethod methodType, final Object info) {
		// Code -1 is dropped with no UI change, so an open progress dialog stays up.
		if (responseCode == -1){
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// For check calls, info is the value that was checked. The reply applies only
				// while the field still holds that value (ignoring case), so replies for older
				// input are dropped.
				if (methodType == ApiMethod.API_CHECK_USER_NAME){
					String strInfo = (String)info;
					if (strInfo.equalsIgnoreCase(edtUsername.getText().toString())) {
						imgvUsername.setVisibility(View.GONE);
						txtvUsername.setVisibility(View.VISIBLE);
						// Known invalid or taken codes get the app's own message; anything else
						// shows the server text.
						if (responseCode == RegisterNewUserListener.CODE_INVALID_USERNAME || responseCode == RegisterNewUserListener.CODE_USERNAME_NOT_AVAILABLE){
							txtvUsername.setText(R.string.error_username);
						} else {
							txtvUsername.setText(message);
						}
					}
				} else if (methodType == ApiMethod.API_CHECK_EMAIL){
					String strInfo = (String)info;
					if (strInfo.equalsIgnoreCase(edtEmail.getText().toString())) {
						imgvEmail.setVisibility(View.GONE);
						txtvEmail.setVisibility(View.VISIBLE);
						if (responseCode == RegisterNewUserListener.CODE_INVALID_EMAIL || responseCode == RegisterNewUserListener.CODE_EMAIL_NOT_AVAILABLE){
							txtvEmail.setText(R.string.error_email);
						} else {
							txtvEmail.setText(message);
						}
					}
				} else if (methodType == ApiMethod.API_REGISTER) {
					// Registration failure: restore the form, then move focus to the field a known
					// code points to, or toast the message otherwise.
					dismissDialog(0);
					edtFullname.setEnabled(true);
					if (responseCode == RegisterNewUserListener.CODE_PASSWORD_TOO_SHORT){ //pass fail
						edtPass.requestFocus();
						txtvPass.setText(message);
						txtvPass.setVisibility(View.VISIBLE);
						imgvPass.setVisibility(View.GONE);
					} else if (responseCode == RegisterNewUserListener.CODE_INVALID_EMAIL || responseCode == RegisterNewUserListener.CODE_EMAIL_NOT_AVAILABLE){
						edtEmail.requestFocus();
						txtvEmail.setText(R.string.error_email);
						txtvEmail.setVisibility(View.VISIBLE);
						imgvEmail.setVisibility(View.GONE);
					} else if (responseCode == RegisterNewUserListener.CODE_INVALID_USERNAME || responseCode == RegisterNewUserListener.CODE_USERNAME_NOT_AVAILABLE){
						edtUsername.requestFocus();
						txtvUsername.setText(R.string.error_username);
						txtvUsername.setVisibility(View.VISIBLE);
						imgvUsername.setVisibility(View.GONE);
					} else {
						Toast.makeText(ActSignup.this, message, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	public void onGetData(final ResultObject data, final int responseCode, final String message, final ApiMethod methodType, final Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A passed check shows the OK icon, again only if the field still holds the
				// checked value.
				if (methodType == ApiMethod.API_CHECK_USER_NAME){
					String strInfo = (String)info;
					if (strInfo.equalsIgnoreCase(edtUsername.getText().toString())) {
						imgvUsername.setVisibility(View.VISIBLE);
						txtvUsername.setVisibility(View.GONE);
					}
				} else if (methodType == ApiMethod.API_CHECK_EMAIL){
					String strInfo = (String)info;
					if (strInfo.equalsIgnoreCase(edtEmail.getText().toString())) {
						imgvEmail.setVisibility(View.VISIBLE);
						txtvEmail.setVisibility(View.GONE);
					}
				} else if (methodType == ApiMethod.API_REGISTER) {
					setResult(RESULT_OK);
					dismissDialog(0);
					edtFullname.setEnabled(true);
					// data holds the new OAuth token pair; info is the UserDetailItem built at
					// submit.
					RegisterDataItem obj = (RegisterDataItem) data;
					MimoApplication app = (MimoApplication) getApplication();
					
					UserDetailItem udi = (UserDetailItem) info;
					// The local row id comes from the database, not the server.
					udi.id = app.database.getUserIdAvailable();
					udi.oauth_token = obj.oauth_token;
					udi.oauth_token_secret = obj.oauth_token_secret;
					app.database.insertUserLite(new UserDetailItem[]{udi}, true);
					
					// Only a primary sign-up advances the registration progress and makes this
					// user the app's active login, in memory and in CachePref. An added account is
					// stored but leaves the current login alone.
					if (!isAdd){
						CachePref.changeRegistrationProgress(ActSignup.this, CachePref.REGISTRATION_PROGRESS_1_FIND_FRIENDS);
						app.oauth_token = obj.oauth_token;
						app.oauth_token_secret = obj.oauth_token_secret;
						app.username = udi.screen_name;
						CachePref.saveUserInfo(ActSignup.this, udi.id, udi.screen_name, udi.name, app.oauth_token, app.oauth_token_secret);
					}
					// The wizard gets the account id, name and tokens directly, so it works in
					// both the primary and added-account cases.
					startActivity(new Intent(ActSignup.this, ActWizardFindFriend.class)
									.putExtra(ActSignup.KEY_IS_FROM_ADD_ACCOUNT, isAdd)
									.putExtra("id", udi.id)
									.putExtra("screenName", udi.screen_name)
									.putExtra("oauth_token", obj.oauth_token)
									.putExtra("oauth_token_secret", obj.oauth_token_secret));
					
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}
	
	/**
	 * Valid once gender is not UNDEFINED. It toggles only icon and label, because the label text
	 * comes from the layout.
	 */
	private boolean checkGender(){
		boolean valid = false;
		if (gender == UserDetailItem.UNDEFINED){
			imgvGender.setVisibility(View.GONE);
			txtvGender.setVisibility(View.VISIBLE);
		} else {
			imgvGender.setVisibility(View.VISIBLE);
			txtvGender.setVisibility(View.GONE);
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Requires age 13 or more. The cutoff is now minus 13 years, and a birthday after the cutoff
	 * is too young. If today is 10 June of year Y, a birthday of 11 June Y-13 fails and 10 June
	 * Y-13 passes.
	 */
	private boolean checkBirthday(Date birthday){
		boolean valid = false;
		if (birthday ==  null) {
			imgvBirthday.setVisibility(View.GONE);
			txtvBirthday.setVisibility(View.VISIBLE);
			txtvBirthday.setText(R.string.error_not_set);
		} else {
			Calendar cBirthday = Calendar.getInstance();
			// Copies only year, month and day; time of day comes from getInstance, as with cNow,
			// so the comparison is by date.
			cBirthday.set(birthday.getYear() + 1900, birthday.getMonth(), birthday.getDate());
			
			Calendar cNow = Calendar.getInstance();
			cNow.add(Calendar.YEAR, -13);
			
			if (cNow.before(cBirthday)){
				imgvBirthday.setVisibility(View.GONE);
				txtvBirthday.setVisibility(View.VISIBLE);
				txtvBirthday.setText(R.string.error_too_young);
			} else {
				txtvBirthday.setVisibility(View.GONE);
				imgvBirthday.setVisibility(View.VISIBLE);
				valid = true;
			}
		}
		return valid;
	}
	
	/**
	 * Whitespace-only names are rejected because of trim.
	 */
	private boolean checkFullname(String fullname){
		boolean valid = false;
		if (fullname.trim().length() > 0){
			txtvFullname.setVisibility(View.GONE);
			imgvFullname.setVisibility(View.VISIBLE);
			valid = true;
		} else {
			imgvFullname.setVisibility(View.GONE);
			txtvFullname.setVisibility(View.VISIBLE);
		}
		return valid;
	}
	
	/**
	 * Length must be 6 to 26 inclusive: 5 or 27 characters fail. A valid password is masked; an
	 * invalid one stays visible as plain text.
	 */
	private boolean checkPass(String pass){
		boolean valid = false;
		if (pass.length() > 5 && pass.length() < 27){
			imgvPass.setVisibility(View.VISIBLE);
			txtvPass.setVisibility(View.GONE);
			edtPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
			valid = true;
		} else {
			imgvPass.setVisibility(View.GONE);
			txtvPass.setVisibility(View.VISIBLE);
			edtPass.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		}
		return valid;
	}

	/**
	 * Length 3 to 25 first, then only letters, digits, dot, hyphen and underscore. The label text
	 * tells which rule failed. A valid name goes to the server only when asked and different from
	 * the last sent value; it is recorded before any reply, and the label hides while waiting. The
	 * return value reflects local rules only.
	 */
	private boolean checkUsername(String username, boolean checkServer){
		boolean valid;
		if (username.length() < 3 || username.length() > 25) {
			txtvUsername.setText(R.string.user_name_hint);
			valid = false;
		} else {
			txtvUsername.setText(R.string.error_username_signup);
			valid = false;
			try {
				Pattern pattern = Pattern.compile("[A-Za-z0-9\\.\\-\\_]+");
				Matcher matcher = pattern.matcher(username);
				valid = matcher.matches();
			} catch (Exception e) { }
		}
		if (valid) {
			if (checkServer && !strUsername.equalsIgnoreCase(username)) {
				txtvUsername.setVisibility(View.GONE);
				strUsername = username;
				service.checkUsername(username, username);
			}
		} else {
			txtvUsername.setVisibility(View.VISIBLE);
		}
		return valid;
	}
	
	private boolean checkEmail(String email, boolean checkServer){
		boolean valid = false;
		try {
			// Local part of allowed symbols in dot-separated runs, then @, then hyphen or
			// alphanumeric domain labels, ending in a dot and two or more lowercase letters. A
			// one-letter ending or any uppercase letter fails.
			Pattern pattern = Pattern.compile("^[a-z0-9,!#\\$%&'\\*\\+/=\\?\\^_`\\{\\|}~-]+(\\.[a-z0-9,!#\\$%&'\\*\\+/=\\?\\^_`\\{\\|}~-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.([a-z]{2,})$");
			Matcher matcher = pattern.matcher(email);
			valid = matcher.matches();
		} catch (Exception e) { }
	
		if (valid){
			// As with username, only a changed valid value reaches the server, and the label hides
			// until the reply arrives.
			if (checkServer && !strEmail.equalsIgnoreCase(email)){
				txtvEmail.setVisibility(View.GONE);
				strEmail = email;
				service.checkEmail(email, email);
			}
		} else {
			txtvEmail.setText(R.string.error_email_invalid);
			txtvEmail.setVisibility(View.VISIBLE);
		}
		return valid;
	}
}
