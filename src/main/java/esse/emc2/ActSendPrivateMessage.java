/*
 * Composes a private message: recipients are typed comma-separated in a MultiAutoCompleteTextView
 * with suggestions from the local follower table, and the body has a 140-character countdown. Both
 * text watchers recompute the counter and whether Send is enabled. Send joins the trimmed
 * recipient names, shows progress dialog 0 and calls createMessage; onGetData closes the dialog
 * and the screen, onDataError closes the dialog and shows a toast. The screen registers with the
 * application in onCreate and unregisters in finish.
 */
package esse.emc2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;
import android.widget.MultiAutoCompleteTextView.CommaTokenizer;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;

public class ActSendPrivateMessage extends Activity implements
														OnServiceListener
{
	private EditText edtContent;
	private Button btnSend;
	private Button btnBack;
	private TextView txtvCount;
	private MimoApplication mApp;
	private MimoServiceConnection service;
	private MultiAutoCompleteTextView multiTextView;
	private int uid;
	
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.s_create_private_message);
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
		
	    mApp = (MimoApplication) getApplication();
	    service = new MimoServiceConnection(this, this, false);
	    multiTextView = (MultiAutoCompleteTextView) findViewById(R.id.multiTextView);
	    txtvCount = (TextView) findViewById(R.id.txtvCount);
	    btnBack = (Button) findViewById(R.id.btnBack);
	    btnBack.setText(R.string.title_new_update);
	    btnSend = (Button) findViewById(R.id.btnSend);
	    
		edtContent = (EditText) findViewById(R.id.edtContent);
		uid = CachePref.getActiveUserId(this);
		edtContent.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// The counter shows the characters left of 140, e.g. 150 typed gives -10 and
				// disables Send, as does an empty body.
				Integer max = 140;
				txtvCount.setText(""+(max-s.length()));
				if ( s.length() == 0 || max-s.length() < 0 )
					btnSend.setEnabled(false);
				else
				{
					String[] nick = multiTextView.getText().toString().trim().split(",");
					if ( nick != null && nick.length > 0 )
						btnSend.setEnabled(true);
					else 
						btnSend.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		multiTextView.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				Integer max = 140;
				// curLen equal to max means the body is empty.
				int curLen = max-edtContent.getText().length();
				txtvCount.setText(curLen+"");
				if ( curLen == max || curLen < 0 )
					btnSend.setEnabled(false);
				else
				{
					String[] nick = multiTextView.getText().toString().trim().split(",");
					if ( nick != null && nick.length > 0 )
						btnSend.setEnabled(true);
					else 
						btnSend.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// A name passed in is prefilled with ", " so the next typed token starts a new recipient,
		// and the cursor goes to the end.
		String name = getIntent().getStringExtra("name");
		if ( name != null && name.length() > 0 ){
			multiTextView.setText(name+", ");
			multiTextView.setSelection(multiTextView.getText().length());
		}
		
		btnSend.setEnabled(false);
		btnBack.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recipients are trimmed and empty tokens dropped, e.g. " alice, ,bob " becomes
				// "alice,bob"; if nothing remains, s stays null and nothing is sent.
				String[] nick = multiTextView.getText().toString().trim()
						.split(",");
				String s = null;
				if (nick != null && nick.length > 0) {
					for (String n : nick) {
						n = n.trim();
						if ( n != null && n.length() > 0 ) {
							if (s == null)
								s = n + "";
							else
								s = s + "," + n;
						}
					}
				}

				if (s != null) {
					// Dialog 0 comes from onCreateDialog and is dismissed in both service
					// callbacks.
					showDialog(0);
					service.createMessage(s, null, null, edtContent.getText()
							.toString(), null);
				}
			}
		});
		
		// Sets the starting counter and Send state for the current body text.
		Integer max = 140;
		int curLen = max-edtContent.getText().length();
		if ( curLen < 0 || curLen == max )
			btnSend.setEnabled(false);
		else
			btnSend.setEnabled(true);
		txtvCount.setText(""+curLen);
		
		// The adapter starts without a cursor; each query comes from runQueryOnBackgroundThread.
		multiTextView.setAdapter(new UserListAdapter(this, null, mApp));
		multiTextView.setTokenizer(new CommaTokenizer());
		// Suggestions start after one typed character.
		multiTextView.setThreshold(1);
		
		multiTextView.setOnEditorActionListener(new OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) 
			{
				
				// Returning true consumes every editor action on the recipient field.
				return true;
			}
		});
		// The index returned by regActivity is kept for finish to unregister this screen.
		sIdx = mApp.regActivity(this, getIntent());
	}
	
	private int sIdx;
	@Override 
	public void finish()
	{
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sub_menu, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) 
		{
		case R.id.mnHome:
			mApp.showHome();
			result = true;
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}
	
	protected void onDestroy()
	{
		service.destroy();
		super.onDestroy();
	}
	
	protected Dialog onCreateDialog(int id){
		if ( id == 0 ) {
			ProgressDialog p = new ProgressDialog(this);
			p.setMessage(getString(R.string.txt_please_wait));
			return p;
		} else return super.onCreateDialog(id);
	}
	
	@Override
	public void onDataError(final int responseCode, final String message, ApiMethod methodType, Object info) 
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog(0);
				// A 403 response gets a fixed message about following instead of the server text.
				if ( responseCode == 403 )
				{
					Toast.makeText(ActSendPrivateMessage.this, R.string.error_sent_private_no_follow, Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(ActSendPrivateMessage.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onGetData(ResultObject data, int responseCode, final String message, ApiMethod methodType, Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog(0);
				finish();
			}
		});
	}
	

	/**
	 * Supplies follower suggestions; column 2 of the cursor is both the shown text and the text
	 * placed in the recipient field.
	 */
	public class UserListAdapter extends CursorAdapter implements Filterable {
		
		private MimoApplication mApp;
		
		public UserListAdapter(Context context, Cursor c, MimoApplication mApp) 
		{
			super(context, c);
			this.mApp = mApp;
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			final LayoutInflater inflater = LayoutInflater.from(context);
			final TextView view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line,
							parent, false);
			view.setTextColor(0xff686868);
			view.setText(cursor.getString(2));
			return view;
		}

		public void bindView(View view, Context context, Cursor cursor) 
		{
			final TextView text = (TextView) view;
			text.setText(cursor.getString(2));
		}
		
		@Override
		public String convertToString(Cursor cursor) 
		{
			return cursor.getString(2);
		}

		/**
		 * Without a constraint the whole recipient field text is used as the filter, always
		 * limited to the active user's followers.
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) 
		{
			if (constraint != null) {
				return mApp.database.getListUserFollower(constraint.toString(), uid);
			}
			return mApp.database.getListUserFollower(multiTextView.getEditableText().toString(), uid);
		}
	}
}
