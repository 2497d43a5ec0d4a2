/*
 * Edits the profile of the user whose database id arrives in the "id" intent extra, covering name,
 * bio, location, gender, birthday and avatar. setData copies the stored UserDetailItem into the
 * widgets, and numbered dialogs change the pending gender and birthday held in fields. finish()
 * runs checkData, sends one service request per changed field and counts them in countChange. Each
 * reply in onGetData or onDataError raises loadChange, and when the two match finish() runs again,
 * finds nothing changed and closes. Camera or gallery images go through onActivityResult to
 * changeAvatar, whose reply refreshes udi, the avatar and possibly the follower lists.
 */
package esse.emc2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.mimo.services.MimoServiceConnection.ApiMethod;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.AsyncImageStackLoader.AsyncImageStackLoaderCallback;
import esse.emc2.util.ImageDataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActEditAccount extends Activity  implements AsyncImageStackLoaderCallback, OnServiceListener {
	private MimoApplication mApp;
	private MimoServiceConnection service;
	private ImageView imgv;
	/**
	 * Pending gender, compared with udi.gender in finish(); it changes only through the gender
	 * dialog.
	 */
	private int gender;
	private ImageDataManager idm;
	private Button btnGender, btnBirthday, btnBack, btnActivateSMS;
	private View lnlChangeAvatar;
	/**
	 * Pending birthday, or null when none is set; finish() sends it only when it differs from the
	 * parsed udi.dob.
	 */
	private Date birthday;
	private ImageButton ibtnNewUpdate, ibtnSearch;
	private UserDetailItem udi;
	/**
	 * Display format for the birthday button, separate from the "yyyy-MM-dd" form used for storage
	 * and requests.
	 */
	private SimpleDateFormat sdfBirthday = new SimpleDateFormat("dd MMM yyyy");
	private EditText edtBio, edtFullname, edtLocation;
	private AsyncImageStackLoader imageLoader;
	/**
	 * Index returned by regActivity, given back to onDestroyCurrentActivity when the screen closes
	 * with nothing to send.
	 */
	private int sIdx;
	/**
	 * Time of the last warning toast for invalid input; starting at 0 makes the first invalid
	 * finish() always warn instead of exiting.
	 */
	private long clickBackTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_edit_profile);
		mApp = (MimoApplication) getApplication();
        service = new MimoServiceConnection(this, this);
        idm = ((MimoApplication) getApplication()).idmUser;
        imageLoader = new AsyncImageStackLoader(this);
        
        int id = getIntent().getIntExtra("id", 0);
        // super.finish() skips the overridden finish(), which would validate fields against a udi
        // that was never loaded.
        if(id == 0) {
        	super.finish();
        	return;
        }
        udi = mApp.database.getUserById(id);
        
        imgv = (ImageView) findViewById(R.id.imgv);
        btnGender = (Button) findViewById(R.id.btnGender);
        btnBirthday = (Button) findViewById(R.id.btnBirthday);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnActivateSMS = (Button) findViewById(R.id.btnActivateSMS);
        ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
        ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
        edtBio = (EditText) findViewById(R.id.edtBio);
        edtFullname = (EditText) findViewById(R.id.edtFullname);
        edtLocation = (EditText) findViewById(R.id.edtLocation);
        lnlChangeAvatar = findViewById(R.id.lnlChangeAvatar);
        
        setData();

        lnlChangeAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});
        
        btnGender.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(2);
			}
		});
        
        ibtnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActEditAccount.this, ActSearch.class);
				startActivity(it);
			}
		});
        
        ibtnNewUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActEditAccount.this, ActNewUpdate.class);
				startActivity(it);
			}
		});
        
        btnBack.setText(R.string.pref_title_edit_profile);
        btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        btnActivateSMS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(4);
			}
		});
        
        btnBirthday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(3);
			}
		});
        
        if(udi != null) {
    		// The SMS activation button stays usable only for an unverified account.
    		btnActivateSMS.setEnabled(!udi.verified);
        }
        sIdx = mApp.regActivity(this, getIntent());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sub_menu, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean bIsHandle = true;
    	// Only the home item is handled here; any other item goes to the default handling and its
    	// result is returned.
    	if(item.getItemId() == R.id.mnHome) {
    		mApp.showHome();
    	} else {
    		bIsHandle = super.onMenuItemSelected(featureId, item);
    	}
		return bIsHandle;
	}
	
	private void setData() {
		gender = udi.gender;
		edtFullname.setText(udi.name);
		edtBio.setText(udi.description);
		
		if(udi.dob == null) {
			birthday = null;
			btnBirthday.setText(R.string.txt_not_set_birthday);
		} else {
			// Stored birthdays use a fixed US-locale "yyyy-MM-dd" pattern, so parsing does not
			// depend on the device language.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			try {
				birthday = sdf.parse(udi.dob);
				btnBirthday.setText(sdfBirthday.format(birthday));
			} catch (ParseException e) {
				btnBirthday.setText(R.string.txt_not_set_birthday);
			}
			// An unparsed date or a parsed year of 1900 or earlier is treated as not set, and udi.dob
			// is cleared as well.
			if(birthday == null || birthday.getYear() <= 0) {
				udi.dob = null;
				birthday = null;
				btnBirthday.setText(R.string.txt_not_set_birthday);
			}
		}
		if(udi.gender == UserDetailItem.MALE) {
			btnGender.setText(R.string.male);
		} else if(udi.gender == UserDetailItem.FEMALE) {
			btnGender.setText(R.string.female);
		} else {
			btnGender.setText(R.string.txt_not_set_gender);
		}
		edtLocation.setText(udi.location);
		// The avatar is cached under the user id as a string. On a miss the default icon shows
		// until the download finishes and onBitmapReceived fills imgv.
		if(idm.isImageExist(udi.id + "")) {
			imgv.setImageBitmap(idm.loadImage(udi.id + ""));
		} else {
			imgv.setImageResource(R.drawable.ic_default);
			imageLoader.startDownLoadImage(udi.id + "", udi.profile_image_url, idm.getImagePath(udi.id + ""), imgv);
		}
	}
	
	/**
	 * True only for a birthday at least 13 years back. Both calendars keep the current time of
	 * day, so a birthday exactly 13 years ago passes and one a day later fails. Null returns
	 * false.
	 */
	private boolean checkBirthday(Date birthday) {
		boolean b = false;
		if(birthday != null) {
			Calendar cBirthday = Calendar.getInstance();
			cBirthday.set(birthday.getYear() + 1900, birthday.getMonth(), birthday.getDate());
			Calendar cNow = Calendar.getInstance();
			cNow.add(Calendar.YEAR, -13);
			b = !cNow.before(cBirthday);
		}
		return b;
	}

	/**
	 * Builds a readable error message, or "" when the input may be saved. A text field fails only
	 * when its text differs from the stored value and becomes blank once spaces are removed. For
	 * example, stored "Ann" changed to "  " fails, while an untouched empty field passes. Names of
	 * failing fields are joined with ", " and followed by the "cannot be null" text.
	 */
	private String checkData() {
		String strError = "";
		String fullname = edtFullname.getText().toString().trim().replace(" ", "");
		if(!edtFullname.getText().toString().equals(udi.name == null ? "" : udi.name) && fullname.length() == 0) {
			strError += getString(R.string.txt_fullname);
		}
		
		String des = edtBio.getText().toString().trim().replace(" ", "");
		if(!edtBio.getText().toString().equals(udi.description == null ? "" : udi.description) && des.length() == 0) {
			strError += (strError.length() == 0 ? getString(R.string.txt_bio) : (", " + getString(R.string.txt_bio)));
		}

		String loc = edtLocation.getText().toString().trim().replace(" ", "");
		if(!edtLocation.getText().toString().equals(udi.location == null ? "" : udi.location) && loc.length() == 0) {
			strError += (strError.length() == 0 ? getString(R.string.txt_location) : (", " + getString(R.string.txt_location)));
		}

		if(strError.length() > 0) {
			strError += (" " + getString(R.string.cannot_be_null));
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			Date date = null;
			if(udi.dob != null) {
				date = sdf.parse(udi.dob);
			}
			// The age rule applies only to a birthday the user changed, so an unchanged stored
			// birthday never blocks leaving. If the stored dob does not parse, the catch below
			// skips this check without an error.
			if(birthday != null && (date == null || birthday.compareTo(date) != 0) && !checkBirthday(birthday)) {
				strError += (strError.length() == 0 ? getString(R.string.error_too_young) : (". " + getString(R.string.error_too_young)));
			}
		} catch (ParseException e) {
			
		}
		return strError;
	}
	
	@Override
	public void finish() {
		// On invalid input the first press shows the errors and a hint. A second press within 30
		// seconds leaves without saving: a press 10 s later gives 10000/1000 = 10 < 30.
		String strError = checkData();
		if(strError.length() > 0) {
			long time = System.currentTimeMillis();
			
			if((time - clickBackTime)/1000 < 30) {
				super.finish();
			} else {
				strError += getString(R.string.press_back_again_to_exit);
				
				clickBackTime = time;
				
				Toast.makeText(this, strError, Toast.LENGTH_LONG).show();
			}
		} else {
			// Both counters restart for each save pass. Each service reply raises loadChange, and
			// the pass ends when it reaches countChange.
			loadChange = 0;

			countChange = 0;
			// A null stored value counts as "", so an empty field with no stored value is not sent
			// as a change.
			if(udi.name == null) {
				udi.name = "";
			}
			if(!edtFullname.getText().toString().equals(udi.name)) {
				countChange++;
				service.updateFullname(edtFullname.getText().toString(), edtFullname.getText().toString());
				// The local udi is updated right away, so the finish() that runs after the replies
				// sees no difference and closes.
				udi.name = edtFullname.getText().toString();
			}
			
			if(udi.description == null) {
				udi.description = "";
			}
			if(!edtBio.getText().toString().equals(udi.description)) {
				String edt = edtBio.getText().toString();
				if(edt.length() == 0) {
					// An emptied bio goes to the service as a single space, while udi.description
					// keeps the empty text.
					edt = " ";
				}
				countChange++;
				service.updateBio(edt, edt);
				udi.description = edtBio.getText().toString();
			}
			
			if(udi.location == null) {
				udi.location = "";
			}
			if(!edtLocation.getText().toString().equals(udi.location)) {
				countChange++;
				service.updateLocation(edtLocation.getText().toString(), edtLocation.getText().toString());
				udi.location = edtLocation.getText().toString();
			}
			if(gender != udi.gender) {
				countChange++;
				// The second argument is an Integer here and a String for the other fields,
				// matching the casts onGetData applies to info for each method.
				service.updateGender(gender + "", gender);
				udi.gender = gender;
			}			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = null;
			try {
				if(udi.dob != null) {
					date = sdf.parse(udi.dob);
				}
				if(birthday != null && (date == null || birthday.compareTo(date) != 0)) {
					countChange++;
					String str = sdf.format(birthday);
					service.updateDOB(str, str);
					// birthday is set back to the previously stored date, or null, so the later
					// finish() finds no birthday difference to send again.
					birthday = date;
				}
			} catch (ParseException e) {
			}
			if(countChange == 0) {
				mApp.onDestroyCurrentActivity(sIdx);
				super.finish();
			} else {
				// The progress dialog stays until the matching replies arrive; onGetData and
				// onDataError dismiss it.
				showDialog(0);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		// Numbered dialogs: 0 progress, 1 avatar source, 2 gender, 3 birthday picker, 4 SMS
		// activation. Activity.showDialog creates each one once and reuses it, so the picker's
		// starting date is fixed the first time it opens.
		if(id == 0) {
    		d = new ProgressDialog(this);
    		((ProgressDialog)d).setMessage(getString(R.string.txt_please_wait));
    	} else if(id == 1) {
    		d = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_select_action)
            .setItems(new String[] {getString(R.string.txt_take_photo),getString(R.string.txt_select_gallery)}, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		// Item 0 opens the camera and item 1 opens the image picker. The request codes
            		// pick the branch in onActivityResult.
            		if(which == 0) {
            			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            			startActivityForResult(Intent.createChooser(cameraIntent, getString(R.string.dialog_select_action)), CAMERA_REQUEST);
            		} else {
    	        		Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_select_action)), GALLERY_REQUEST);
            		}
            	}
            })
            .create();
    	} else if(id == 2) {
    		d = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_select_gender)
            .setItems(new String[] {getString(R.string.male),getString(R.string.female)}, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		// Only the pending gender and its label change here; the server update waits
            		// until finish().
            		if(which == 0) {
            			gender = UserDetailItem.MALE;
            			btnGender.setText(R.string.male);
            		} else {
            			gender = UserDetailItem.FEMALE;
            			btnGender.setText(R.string.female);
            		}
            	}
            })
            .create();
    	} else if(id == 3) {
    		Date date;
    		if(birthday == null) {
    			// With no birthday set, the picker opens on today's date.
    			date = new Date(); 
    		} else {
    			date = birthday;
    		}
    		d = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if(birthday == null) {
						birthday = new Date();
					}
					// The day is set to 1 before the month changes, so a current day of 31 cannot
					// roll into the next month when February is picked. The real day is applied
					// last.
					birthday.setDate(1);
					// Date years count from 1900, so picking 1990 stores 90.
					birthday.setYear(year - 1900);
					birthday.setMonth(monthOfYear);
					birthday.setDate(dayOfMonth);
					btnBirthday.setText(sdfBirthday.format(birthday));
				}
			}, date.getYear() + 1900, date.getMonth(), date.getDate());
    	} else if(id == 4) {
    		d = new Dialog(this);
    	    d.setTitle(R.string.dialog_title_activate);
    	    d.setContentView(R.layout.d_active_sms);
    	    TextView txtv = (TextView) d.findViewById(R.id.txtv);
    	    Button btnActivate = (Button) d.findViewById(R.id.btnActive);
    	    Button btnCancel = (Button) d.findViewById(R.id.btnCancel);
    	    // The message body set below matches the first line shown here, built from the
    	    // account's activation code.
    	    txtv.setText("?xn " + udi.active_code + "\n" + getString(R.string.txt_to));
    	    btnActivate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The "sms:" URI with an "sms_body" extra opens a messaging app with the text
					// filled in, and the user still has to send it.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:8045"));
					sendIntent.putExtra("sms_body", "?xn " + udi.active_code);
					startActivity(Intent.createChooser(sendIntent, getString(R.string.dialog_select_action)));
					dismissDialog(4);
				}
			});
    	    btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(4);
				}
			});
    	} else {
        	d = super.onCreateDialog(id);
        }
		return d;
	}
	
	private static final int CAMERA_REQUEST = 1888; 
    protected static final int GALLERY_REQUEST = 1889;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(resultCode == RESULT_OK) {
    		if(requestCode == GALLERY_REQUEST) {
                // Gallery result: the chosen image is uploaded as a file only when its path names
                // an existing regular file. An unresolved path returns without a progress dialog.
                Uri uri = data.getData();
	    		if(uri != null) {
	            	String cameraPath = uri.getPath();
	                // A content URI is resolved to a file path through the MediaStore DATA column;
	                // other schemes use the URI's path.
	                if (uri.getScheme().equalsIgnoreCase("content")) {
	                	cameraPath = getRealPathFromURIReal(uri);
	                }
	                if(cameraPath == null) {
	                	return;
	                }
	    						    			
	    			File path = new File(cameraPath);
					if(path.isFile() && path.exists()) {
						showDialog(0);
						service.changeAvatar(path, null);
					}
	    		}
    		} else {
    			String cameraPath = "";
    			
    			Uri uri = data.getData();
    			Bitmap bm = null;
    			// Camera result without a URI. If no "specify-data" flag is set, the small bitmap
    			// in the "data" extra is uploaded directly.
    			if(uri == null && !data.getBooleanExtra("specify-data", false)) {
    				bm = (Bitmap) data.getExtras().get("data");
    				if(bm == null) {
    					return;
    				}
    			} else if(uri == null) {
    				// When the flag is set, a temporary file on external storage is added to the
    				// MediaStore and then deleted. Without that file, the path of the newest
    				// stored image is used instead.
    				cameraPath = Environment.getExternalStorageDirectory() + File.separator + "mimo_temp.jpg";
					File f = new File(cameraPath);
					if(f.exists()) {
						try {
			    		    cameraPath =
			    		            android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), cameraPath, "mimo_" + System.currentTimeMillis()  + ".jpg", null);
							f.delete();
			    		} catch (FileNotFoundException e) {
							e.printStackTrace();
							return;
			    		}
					} else {
						cameraPath = getRealPathFromURI(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					}
    			} else if (uri.getScheme().equalsIgnoreCase("content")) {
    				cameraPath = getRealPathFromURI(uri);
    			} else {
    				cameraPath = uri.getPath();
    			}
    			
    			// A bitmap is uploaded as is; otherwise the resolved path must be an existing
    			// file, or nothing is sent.
    			if(bm == null) {
					File path = new File(cameraPath);
					if(path.isFile() && path.exists()) {
						showDialog(0);
						service.changeAvatar(path, null);
					}
    			} else {
    				showDialog(0);
    				service.changeAvatar(bm, null);
    			}
    		}
        }
    }

    /**
     * Reads the DATA column newest-first by DATE_ADDED and returns the first row's path. Given the
     * whole media collection URI, this is the most recently added image.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        int column_index = cursor
        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Same lookup as getRealPathFromURI but with no ordering. It returns null when the query gives
     * no cursor, the DATA column is missing or there are no rows.
     */
    public String getRealPathFromURIReal(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null,
                null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) return null;
        return cursor.getString(column_index);
    }
    
	@Override
	public void onBitmapReceived(String imgName, String url, String Path, final Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ImageView)info).setImageBitmap(idm.loadImage(udi.id + ""));
			}
		});
	}
	
	@Override
	public void onDataError(int responseCode, final String message,	ApiMethod methodType, Object info) {
		// A response code of -1 is ignored entirely: no toast, and the reply is not counted toward
		// loadChange.
		if(responseCode != -1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
	    			Toast.makeText(ActEditAccount.this, message, Toast.LENGTH_SHORT).show();
	    			dismissDialog(0);
				}
			});
			
			// A failed field update still counts as answered. When the last reply is in, finish()
			// runs again and, with udi already holding the new values, closes the screen.
			if(methodType == ApiMethod.API_UPDATE_BIO) {
    			loadChange++;
    			if(loadChange == countChange) {
    				runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						finish();
    					}
    				});
    			}
    		} else if(methodType == ApiMethod.API_UPDATE_DOB) {
    			loadChange++;
    			if(loadChange == countChange) {
    				runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						finish();
    					}
    				});
    			}
    		} else if(methodType == ApiMethod.API_UPDATE_FULLNAME) {
    			loadChange++;
    			if(loadChange == countChange) {
    				runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						finish();
    					}
    				});
    			}
    		} else if(methodType == ApiMethod.API_UPDATE_GENDER) {
    			loadChange++;
    			if(loadChange == countChange) {
    				runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						finish();
    					}
    				});
    			}
    		} else if(methodType == ApiMethod.API_UPDATE_LOCATION) {
    			loadChange++;
    			if(loadChange == countChange) {
    				runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						finish();
    					}
    				});
    			}
    		}
		}
	}

	/**
	 * Replies received and requests sent in the current save pass. They are reset at the start of
	 * finish()'s save branch.
	 */
	private int loadChange = 0;
	private int countChange = 0;
	
	
	@Override
	public void onGetData(ResultObject data, int responseCode, String message, ApiMethod methodType, final Object info) {
		// Follower and following replies replace the stored list for the uid carried in info. They
		// come from the requests checkDB makes.
		if(methodType == ApiMethod.API_LIST_FOLLOWERS) {
			int uid = (Integer) info;
			UserDetailItems obj = (UserDetailItems) data;
			mApp.database.deleteFollower(uid);
			mApp.database.insertFollowers(obj.objData, udi.id, true);
		} else if(methodType == ApiMethod.API_LIST_FOLLOWINGS) {
			int uid = (Integer) info;
			UserDetailItems obj = (UserDetailItems) data;
			mApp.database.deleteFollowing(uid);
			mApp.database.insertFollowing(obj.objData, udi.id, true);
		} else if(methodType == ApiMethod.API_UPDATE_BIO) {
			// Each field reply stores the new value under the returned user's id. The last reply
			// dismisses the progress dialog and runs finish() again on the UI thread.
			loadChange++;
			UserDetailItem udi = (UserDetailItem) data;
			mApp.database.updateUserBio((String)info, udi.id);
			if(loadChange == countChange) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(0);
						finish();
					}
				});
			}
		} else if(methodType == ApiMethod.API_UPDATE_DOB) {
			loadChange++;
			UserDetailItem udi = (UserDetailItem) data;
			mApp.database.updateUserDOB((String)info, udi.id);
			if(loadChange == countChange) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(0);
						finish();
					}
				});
			}
		} else if(methodType == ApiMethod.API_UPDATE_FULLNAME) {
			loadChange++;
			final UserDetailItem udi = (UserDetailItem) data;
			// Unlike the other fields, the database write and the dialog dismissal run on the UI
			// thread for every name reply. loadChange is read there when the runnable runs.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mApp.database.updateUserFullname((String)info, udi.id);
					dismissDialog(0);
					if(loadChange == countChange) {
						finish();
					}
				}
			});
		} else if(methodType == ApiMethod.API_UPDATE_GENDER) {
			loadChange++;
			UserDetailItem udi = (UserDetailItem) data;
			mApp.database.updateUserGender((Integer) info, udi.id);
			if(loadChange == countChange) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(0);
						finish();
					}
				});
			}
		} else if(methodType == ApiMethod.API_UPDATE_LOCATION) {
			loadChange++;
			UserDetailItem udi = (UserDetailItem) data;
			mApp.database.updateUserLocation((String)info, udi.id);
			if(loadChange == countChange) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(0);
						finish();
					}
				});
			}
		} else {
			// The replies expected here come from changeAvatar. The returned user replaces udi,
			// its new image URL is saved, and the avatar is downloaded again.
			final UserDetailItem udi = (UserDetailItem) data;
			checkDB(udi);
			mApp.database.updateUserbyKeyValue("profile_image_url", udi.profile_image_url, udi.id);
			this.udi = udi;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageLoader.startDownLoadImage(udi.id + "", udi.profile_image_url, idm.getImagePath(udi.id + ""), imgv);
					dismissDialog(0);
				}
			});
		}
	}
	
	/**
	 * Compares the stored follower and following counts with the server's. On a mismatch it
	 * requests page 1 sized to the full expected count, and onGetData then replaces the stored
	 * list. It returns false in every case.
	 */
	private boolean checkDB(final UserDetailItem udi) {
		if(mApp.database.getFollowersCount(udi.id) != udi.followers_count) {
			service.getListFollowers(udi.screen_name, 1, udi.followers_count, udi.id);
		}
		if(mApp.database.getFollowingCount(udi.id) != udi.friends_count) {
			service.getListFollowings(udi.screen_name, 1, udi.friends_count, udi.id);
		}
		return false;
	}
}
