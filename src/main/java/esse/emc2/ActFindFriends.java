/*
 * Lets the user find friends by importing either the device address book or their Facebook friend
 * list, both sent through the same service call, importAddressBookContact. The contacts button
 * reads and converts contacts on a background task. The Facebook button opens a session, and
 * SessionStatusCallback then pages through the friend list with createRequest and addResults and
 * joins the ids. The service reports back through onGetData or onDataError, which close progress
 * dialog 0 and either show a toast or open ActListContacts. The activity registers with the
 * application in onCreate and unregisters in finish.
 */
package esse.emc2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.CSVString;
import esse.emc2.util.ContactList;
import esse.emc2.util.ContactListHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ActFindFriends extends Activity implements OnServiceListener {

	
	public static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends?access_token=";

	/**
	 * Graph field names that createRequest always requests for each friend.
	 */
	private static final String ID = "id";
    private static final String NAME = "name";
	private Button btnBack;
	private Button btnContacts;
	private Button btnFacebook;
	private MimoServiceConnection service;
	private ImageButton ibtnSearch, ibtnNewUpdate;
	private MimoApplication mApp;
	/**
	 * Index returned by regActivity; it is handed back to onDestroyCurrentActivity in finish.
	 */
	private int sIdx;

	// Facebook support --------------------------------------------------------

	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Only compared to null in the shown code, so it works as a marker that a Facebook fetch has
	 * started for the current session.
	 */
	private String url;
	private Session session;
	/**
	 * Kept so onDestroy can cancel whichever task is still running.
	 */
	private AsyncTask<Boolean, Void, Boolean> asyncTaskContact;
	private AsyncTask<Boolean, Void, Boolean> asyncTaskFacebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_find_friend);
		service = new MimoServiceConnection(this, this);
		mApp = (MimoApplication) getApplication();

		// Get controls
		btnBack = (Button) findViewById(R.id.btnBack);
		btnContacts = (Button) findViewById(R.id.btnContacts);
		btnFacebook = (Button) findViewById(R.id.btnFacebook);
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);

		btnBack.setText(R.string.title_find_friend);

		// see if we have an active session
		session = Session.getActiveSession();
		// Makes sure a session object always exists, so the click handler and lifecycle methods
		// can use it without their own null checks.
		if (session == null) {
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
		}

		// Perform Facebook login
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An opened or closed session is replaced by a freshly opened active session with
				// login UI allowed; a newly created one is opened in place.
				if (session.isOpened() || session.isClosed()) {

					session = Session.openActiveSession(ActFindFriends.this, true, statusCallback);

				} else {
					// Open the session for read access without single sign-on
					session.openForRead(new Session.OpenRequest(ActFindFriends.this).setCallback(statusCallback)
							.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO));
				}
			}
		});
		// Perform new update
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(ActFindFriends.this, ActNewUpdate.class);
				startActivity(it);
			}
		});

		// Back button's event handler
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Import address book contacts
		btnContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Progress dialog 0 stays up until onGetData or onDataError dismisses it, because
				// this task has no onPostExecute.
				showDialog(0);
				asyncTaskContact = new AsyncTask<Boolean, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Boolean... params) {
						// Contacts are read and converted to CSV off the UI thread; the raw list
						// goes along with the CSV.
						ContactList list = ContactListHelper.getContacts(ActFindFriends.this);
						CSVString csvString = ContactListHelper.convertContacttoCsv(list);
						service.importAddressBookContact(csvString, null, list);
						return true;
					}

				};

				asyncTaskContact.execute(true);
			}
		});

		// Search for users
		ibtnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ActFindFriends.this, ActSearch.class);
				startActivity(it);
			}
		});
		sIdx = mApp.regActivity(this, getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean rs = false;
		// Handles the home item itself and leaves every other item to the default handling.
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			rs = true;
		} else {
			rs = super.onMenuItemSelected(featureId, item);
		}
		return rs;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The status callback is attached only between onStart and onStop.
		if (session != null) {
			session.addCallback(statusCallback);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (session != null)
			session.removeCallback(statusCallback);
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Checks this activity's session field, not the callback parameter, and starts a fetch
			// only when no error was reported and none has started yet.
			if (ActFindFriends.this.session.isOpened() && url == null && exception == null) {

				showDialog(0);
				// Setting url before the task runs stops repeated status callbacks from starting a
				// second fetch.
				url = URL_PREFIX_FRIENDS + ActFindFriends.this.session.getAccessToken();

				asyncTaskFacebook = new AsyncTask<Boolean, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Boolean... params) {
						try {
							// "me" makes the Graph path "me/friends".
							Request request = createRequest("me", ActFindFriends.this.session);

							Response res = request.executeAndWait();
							GraphObjectList<GraphUser> data = GraphObject.Factory.createList(GraphUser.class);

							// addResults appends each page to data and returns the request for the
							// next page, or null once a page is empty or has no next page, which
							// ends the loop.
							while (true) {
								request = addResults(res, data);
								if (request != null) {
									res = request.executeAndWait();
								} else {
									break;
								}
							}

							// Builds a comma-separated id list; friends with ids 11, 22 and 33
							// give "11,22,33".
							if (data.size() > 0) {
								String facebook = null;
								boolean first = true;
								for (GraphUser gUser : data) {
									if (first) {
										facebook = gUser.getId();
										first = false;
										continue;
									}
									facebook += "," + gUser.getId();
								}

								// Returning true leaves the progress dialog open for the service
								// callback to close.
								service.importAddressBookContact(null, facebook, null);
								return true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached when the friend list is empty or any request throws.
						return false;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						// On failure, clearing url lets a later session callback try again.
						if (!result) {
							Toast.makeText(ActFindFriends.this, getString(R.string.error_no_face_friend),
									Toast.LENGTH_SHORT).show();
							dismissDialog(0);
							url = null;
						}
					}
				};
				asyncTaskFacebook.execute(true);

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login result to the session so that opening it can finish and the status
		// callback can run.
		session.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Closing and clearing the token, then clearing the active session, means the next visit
		// starts with a new session that is not yet opened.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		if (asyncTaskContact != null)
			asyncTaskContact.cancel(true);
		if (asyncTaskFacebook != null)
			asyncTaskFacebook.cancel(true);
		service.destroy();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Id 0 is the only dialog built here: an indeterminate "please wait" progress dialog.
		if (id == 0) {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.txt_please_wait));
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void finish() {
		// Unregisters from the application first; the back button also ends up here.
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	private Request createRequest(String userID, Session session) {
		// Requests the "<userID>/friends" Graph edge.
		Request request = Request.newGraphPathRequest(session, userID + "/friends", null);

		// Because this is a HashSet, the order of the joined field names is not fixed.
		Set<String> fields = new HashSet<String>();
        String[] requiredFields = new String[] {
                ID,
                NAME
        };
        
        fields.addAll(Arrays.asList(requiredFields));
        
        // Gives "picture.height(50).width(50)", asking for a 50 by 50 profile picture.
        String pictureField = String.format("picture.height(%d).width(%d)", 50, 50);
        
        if (pictureField != null) {
            fields.add(pictureField);
        }
        
        Bundle parameters = request.getParameters();
        // For example "id,name,picture.height(50).width(50)", in whatever order the set returns.
        parameters.putString("fields", TextUtils.join(",", fields));
        request.setParameters(parameters);
		return request;
	}

	private Request addResults(Response response, GraphObjectList<GraphUser> data) {
		// Views the response body through PagedResults so its "data" array can be read as graph
		// users.
		PagedResults result = response.getGraphObjectAs(PagedResults.class);
		GraphObjectList<GraphUser> pagedData = result.getData().castToListOf(GraphUser.class);
		// An empty page asks for no further request, which ends paging even if the response has a
		// next link.
		boolean haveData = (pagedData.size() > 0);
		Request requestForPagedResults = haveData ? response
				.getRequestForPagedResults(Response.PagingDirection.NEXT) : null;
		if (haveData) {
			data.addAll(pagedData);
		}

		return requestForPagedResults;
	}

	/**
	 * Typed view of a paged Graph response that exposes only its data array.
	 */
	interface PagedResults extends GraphObject {
		GraphObjectList<GraphObject> getData();
	}

	@Override
	public void onDataError(int errorCode, final String errorMessage, MimoServiceConnection.ApiMethod methodType,
			Object info) {
		// Service callbacks are moved onto the UI thread. dismissDialog is wrapped because it
		// throws when dialog 0 was never shown.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dismissDialog(0);
				} catch (Exception e) {
				}
				Toast.makeText(ActFindFriends.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	public void onGetData(final ResultObject data, int errorCode, final String returnMessage,
			MimoServiceConnection.ApiMethod methodType, Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dismissDialog(0);
				} catch (Exception e) {
				}
				
				// Treats the result as UserDetailItems. A non-empty array is stored in subActData
				// under the application's current key, and that key is passed as the "key" extra
				// so ActListContacts can look the list up.
				UserDetailItem[] arr = ((UserDetailItems)data).objData;
				if (arr.length == 0) {
					Toast.makeText(ActFindFriends.this, getString(R.string.error_no_face_friend), Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent it = new Intent(ActFindFriends.this, ActListContacts.class);
					int key = mApp.getCurrentKey();
					it.putExtra("key", key);
					mApp.subActData.put(key, new ArrayListObservable<Object>(Arrays.asList(arr)));
					startActivity(it);
				}
			}
		});
	}
}
