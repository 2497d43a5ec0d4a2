/*
 * Composes a short status update with an optional photo, a place name and @-mention autocomplete,
 * then passes it to the application's postUpdate and closes. onCreate wires the views, reads the
 * reply and quote extras and any shared image or text, starts location lookups and registers the
 * activity with the application. onActivityResult handles camera, gallery and location-settings
 * returns: it resolves a file path, drops paths inside the app's data directory and shows a scaled
 * thumbnail. The TextWatcher uses findMention to find an '@' behind the cursor and calls
 * showPopup, which fills PopupAdapter and attaches the popup view through WindowManager. The
 * location listener keeps the most accurate fix in loc and reverse-geocodes it into txtv, and that
 * text decides whether coordinates are sent.
 */
package esse.emc2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ImageDataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ActNewUpdate extends Activity implements OnServiceListener {
	private MimoApplication mApp;
	/**
	 * True only while vUserPopup is attached to the window manager; every removeView is guarded by
	 * it and resets it, because removing a view that is not attached throws.
	 */
	private boolean isAdd = false;
	private View vUserPopup;
	private WindowManager mWindowManager;
	private MimoServiceConnection service;
	private LayoutInflater layInf;
	/**
	 * Set only by the camera branch of onActivityResult and passed to postUpdate along with
	 * cameraPath.
	 */
	private Bitmap cameraBitmap;
	/**
	 * File path of the attached image; null means no photo, which also selects the 140 rather than
	 * 115 character limit and decides whether the camera and gallery buttons open the options
	 * dialogs.
	 */
	private String cameraPath;
	private TextView txtv, txtvCount;
	private Button btnBack, btnSend;
	private ImageButton ibtnMention, ibtnGallery, ibtnCamera, ibtnGPS;
	private EditText edt;
	private ImageView imgv;
	private PopupAdapter adapter;
	private ListView lstv;
	private UserDetailItem udi;
	/**
	 * Full mention list filled by the background task in onCreate; it stays null until that task
	 * finishes, so showPopup treats null like an empty list.
	 */
	private ArrayList<UserDetailItem> user;
    private ImageDataManager idmUser;
    private static final int CAMERA_REQUEST = 1888; 
	private LocationManager locationManager;
	private LocationListener locationListener;
	protected static final int REQUEST_CODE_GPS = 0;
	protected static final int GALLERY_REQUEST = 1889;
	private Location loc;
	/**
	 * popupItemHeight and maxSize start in dp and are turned into pixels in onCreate; popupHeight
	 * is written by getPopupY; sIdx is the registration index later returned in finish.
	 */
	private int popupItemHeight = 48, maxSize = 80, popupHeight, uid, reply_id, reply_user_id, sIdx;
	private boolean isLocation = true;
	private LayoutParams lp;
	private static final int MAX_COUNT = 140;
	private static final int MAX_UPDATE_IMAGE_SIZE = 1500;
	private String reply_user_screen_name, quote;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.s_create_upate);
        
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example at density 2: maxSize 80 becomes 160 pixels and popupItemHeight 48 becomes 96.
		maxSize = Math.round(maxSize * dm.density);
		popupItemHeight = (int) (popupItemHeight * dm.density);
        
        mApp = (MimoApplication) getApplication();
        service = new MimoServiceConnection(this, this);
        
        txtv = (TextView) findViewById(R.id.txtv);
        txtvCount = (TextView) findViewById(R.id.txtvCount);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setText(R.string.title_new_update);
        btnSend = (Button) findViewById(R.id.btnSend);
        ibtnMention = (ImageButton) findViewById(R.id.ibtnMention);
        ibtnGallery = (ImageButton) findViewById(R.id.ibtnGallery);
        ibtnCamera = (ImageButton) findViewById(R.id.ibtnCamera);
        ibtnGPS = (ImageButton) findViewById(R.id.ibtnGPS);
        edt = (EditText) findViewById(R.id.edt);
        imgv = (ImageView) findViewById(R.id.imgv);
        
        uid = CachePref.getActiveUserId(this);
        udi = mApp.database.getUserById(uid);
        idmUser = mApp.idmUser;
        adapter = new PopupAdapter(this, idmUser);
        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	layInf = LayoutInflater.from(this);
		vUserPopup = layInf.inflate(R.layout.p_user_popup, null);
		
		// The task assigns the field directly and returns null, so the list becomes available to
		// showPopup once the assignment is done.
		new AsyncTask<MimoApplication, Void, ArrayList<UserDetailItem>>() {

			@Override
			protected ArrayList<UserDetailItem> doInBackground(
					MimoApplication... params) {
				user = new ArrayList<UserDetailItem>(Arrays.asList(params[0].database.getListMention()));
				return null;
			}
		}.execute(mApp);
        
        edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0 && (cameraPath == null || cameraPath.length() == 0)) {
					btnSend.setEnabled(false);
				} else {
					btnSend.setEnabled(true);
				}
				int c;
				// an attached photo leaves less room for text
				if (cameraPath != null) {
					c = 115;
				} else {
					c = MAX_COUNT;
				}
				// Example: with a photo attached and 10 characters typed the counter shows 115 -
				// 10 = 105; without a photo it shows 130.
				txtvCount.setText(c - s.length() + "");
				// For an insertion, start + count - 1 is the character just typed. Example: with
				// "hi @b" typed, entering 'o' at index 5 gives findMention(s, 5), which finds '@'
				// at 3, so "bo" is shown.
				int i = findMention(s, start + count - 1 - before);
				if (i > -1) {
					showPopup(s.subSequence(i + 1, start + count), start);
				} else if (isAdd){
					isAdd = false;
					mWindowManager.removeView(vUserPopup);
				}
				// This decides the final button state: empty text or a negative remaining count
				// disables sending.
				if (s.length() == 0 || c - s.length() < 0) btnSend.setEnabled(false);
				else btnSend.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
        });
        
        // A value of -1 means the update is not a reply; postUpdate receives it unchanged.
        reply_id = getIntent().getIntExtra("reply_id", -1);
        reply_user_id = getIntent().getIntExtra("reply_user_id", -1);
        reply_user_screen_name = getIntent().getStringExtra("reply_user_screen_name");
        quote = getIntent().getStringExtra("quote");
        
        imgv.setVisibility(View.GONE);
        
        final String type = getIntent().getType();
        
        // Shared image: a content URI is resolved through the MediaStore DATA column, any other
        // URI uses its own path; paths in the private data directory are dropped, and a failed
        // load clears cameraPath.
        if (type != null && type.startsWith("image")) {
        	Uri uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
        	if (uri != null) {
        		if (uri.getScheme().equalsIgnoreCase("content")) {
        			cameraPath = getRealPathFromURIReal(uri);
	        	} else {
	        		cameraPath = uri.getPath();
	        	}
	        	if (cameraPath != null && isAppPrivatePath(cameraPath)) cameraPath = null;
	        	Bitmap bm = cameraPath == null ? null : ImageDataManager.loadImageFullPath(cameraPath, maxSize);
	        	if (bm == null) cameraPath = null;
	        	else {
	        		ibtnGallery.setBackgroundResource(R.drawable.btn_update_blue);
	        		btnSend.setEnabled(true);
	        		// The thumbnail width is capped at maxSize and the height keeps the ratio;
	        		// example: 400x300 with maxSize 160 gives 160x120.
	        		float w, h, nw, nh;
					w = bm.getWidth();
					h = bm.getHeight();
					nw = Math.min(w, maxSize);
					nh = h * (nw / w);
					android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) imgv
							.getLayoutParams();
					lp.width = Math.round(nw);
					lp.height = Math.round(nh);
			        int c;
					if (cameraPath != null) {
						c = 115;
					} else {
						c = MAX_COUNT;
					}
					txtvCount.setText(c - edt.getText().length() + "");
					if (c - edt.getText().length() < 0) btnSend.setEnabled(false);
					else btnSend.setEnabled(true);
					imgv.setImageBitmap(bm);
					imgv.setVisibility(View.VISIBLE);
	        	}
        	}
        } else if (type != null && type.equalsIgnoreCase("text/plain")){
        	final String data = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        	edt.setText(data);
        	edt.setSelection(data.length());
        	// With the user's instant_photo flag set, the camera opens as soon as the composer
        	// appears.
        	if (udi != null && udi.instant_photo) openCamera();
        } else if (udi != null && udi.instant_photo) openCamera();
        
        // The button state is recomputed at the end of onCreate, after any reply prefill.
        btnSend.setEnabled(false);
        
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        ibtnMention.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Inserting '@' fires the TextWatcher, which opens the popup with the full mention
				// list.
				edt.getText().insert(edt.getSelectionStart(), "@");
			}
		});
        
        if (reply_user_screen_name != null) {
        	String data;
        	// A plain reply gives "@name "; a quote gives "[@name quote] ". The cursor is placed
        	// at the end and setText also runs the TextWatcher.
        	if (quote == null) data = "@" + reply_user_screen_name + " ";
        	else data = "[@" + reply_user_screen_name + " " + quote + "] ";
        	edt.setText(data);
        	edt.setSelection(data.length());
        }
        
        lstv = (ListView) vUserPopup.findViewById(R.id.lstv);
        lstv.setAdapter(adapter);
        
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // isLocation starts true, so a lookup begins at once; getLocation sets it to false when no
        // usable provider exists.
        if (isLocation){
    		getLocation(true);
    		ibtnGPS.setBackgroundResource(R.drawable.btn_update_blue);
    	} else {
    		ibtnGPS.setBackgroundResource(R.drawable.btn_update_gray);
    	}
        
        edt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isAdd){
					isAdd = false;
					mWindowManager.removeView(vUserPopup);
				}
			}
		});
        
        ibtnGPS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isLocation = !isLocation;
				if (isLocation){
					getLocation(true);
					ibtnGPS.setBackgroundResource(R.drawable.btn_update_blue);
				} else {
					txtv.setText(null);
					ibtnGPS.setBackgroundResource(R.drawable.btn_update_gray);
					locationManager.removeUpdates(locationListener);
				}
			}
		});
        
        ibtnCamera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When a photo is already attached, the button shows a remove/retake dialog
				// instead of opening the camera.
				if (cameraPath != null) {
					showDialog(1);
					return;
				}
				openCamera();
			}
		});
        
        ibtnGallery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (cameraPath != null) {
					showDialog(2);
					return;
				}
				Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_select_action)), GALLERY_REQUEST);
			}
		});
        
        btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String lat = null, lon = null, location = null;
				String status = edt.getText().toString();
				
				// txtv only gets text from getName, which runs after loc has been set, so
				// coordinates go out only once a place name has resolved.
				if (isLocation && txtv.getText().toString().length() > 0) {
					lat = loc.getLatitude() + "";
					lon = loc.getLongitude() + "";
					location = txtv.getText().toString();
				}
				// The update is handed to the application and the activity finishes at once,
				// without waiting for the post to complete.
				mApp.postUpdate(status, lat, lon, location, reply_id, reply_user_id, cameraPath, cameraBitmap);
				
				finish();
			}
		});
        
        // Example: with a photo and empty text, c = 115, which is below 140, so sending is
        // allowed; with no photo and empty text, c = 140 and sending stays off.
        int c;
		if (cameraPath != null) {
			c = 115;
		} else {
			c = MAX_COUNT;
		}
		c = c - edt.getText().length();
		if (c >= 0 && c < MAX_COUNT) btnSend.setEnabled(true);
		else btnSend.setEnabled(false);
		txtvCount.setText(c + "");
		
		// The returned index is kept so that finish can report this activity to the application.
		sIdx = mApp.regActivity(this, getIntent());
	}
	
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, CAMERA_REQUEST);
	}
	
	/**
	 * Finds the image most recently added to MediaStore within 20 seconds of now, newest first, to
	 * locate a photo the camera just saved. Example: at time 1000 the query window is 980 to 1020,
	 * both ends excluded; anything else returns null.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		long time = System.currentTimeMillis() / 1000;
        String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED };
        Cursor cursor = managedQuery(contentUri, proj, MediaStore.Images.Media.DATE_ADDED + " < ? and " + MediaStore.Images.Media.DATE_ADDED + " > ?", new String[] {(time + 20) + "", (time - 20) + ""}, MediaStore.Images.Media.DATE_ADDED + " DESC");
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int date = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
        if (!cursor.moveToFirst()) return null;
        else {
        	if (Math.abs(time - cursor.getLong(date)) < 20) return cursor.getString(column_index);
        	return null;
        }
    }
	
	/**
	 * Reads the DATA column of the first row and returns null when there is no cursor, no such
	 * column or no row.
	 */
	public String getRealPathFromURIReal(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) return null;
        return cursor.getString(column_index);
    }
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the check, and the separator suffix
	 * stops "/data/x/app2" from matching "/data/x/app". An IOException counts as private, so the
	 * path is rejected.
	 */
	private boolean isAppPrivatePath(String path) {
		try {
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	/**
	 * Returns a copy rotated 90 degrees clockwise, with filtering enabled.
	 */
	private Bitmap rotateBitmap(Bitmap bm) {
		Matrix matrix = new Matrix();
	    matrix.postRotate(90);
	    return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The location-settings screen is handled whatever its result code: providers are checked
		// again, this time without the dialog.
		if (requestCode == REQUEST_CODE_GPS) {
			getLocation(false);
		} else if (resultCode == Activity.RESULT_OK){
			Bitmap bm = null;
			// Cleared first so that a bitmap from an earlier camera shot is not sent with a newly
			// chosen gallery image.
			cameraBitmap = null;
			if (requestCode == GALLERY_REQUEST) {
				Uri uri = data.getData();
				if (uri != null) {
					cameraPath = uri.getPath();
					if (uri.getScheme().equalsIgnoreCase("content")) {
							cameraPath = getRealPathFromURIReal(uri);
					}
				}
			} else {
				// When the camera returns no URI, the code looks for a freshly added MediaStore
				// image. If there is none, it falls back to a temp file on external storage,
				// inserted into MediaStore and decoded, or else to the small "data" extra bitmap.
				Uri uri = null;
				if (data != null) uri = data.getData();
				if (uri == null) {
					cameraPath = getRealPathFromURI(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					if (cameraPath == null) {
						cameraPath = Environment.getExternalStorageDirectory() + File.separator + "mimo_temp.jpg";
						File f = new File(cameraPath);
						if (f.exists()) {
							try {
								cameraPath = MediaStore.Images.Media.insertImage(getContentResolver(), cameraPath, "mimo_" + System.currentTimeMillis() + ".jpg", null);
								cameraPath = getRealPathFromURI(Uri.parse(cameraPath));
								cameraBitmap = BitmapFactory.decodeFile(cameraPath);
								bm = cameraBitmap;
								f.delete();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								cameraPath = null;
								return;
							}
						} else {
							cameraBitmap = (Bitmap) data.getExtras().get("data");
							bm = cameraBitmap;
						}
					} else {
						cameraBitmap = ImageDataManager.loadImageFullPath(cameraPath, MAX_UPDATE_IMAGE_SIZE);
						bm = (Bitmap) data.getExtras().get("data");
						// A negative product means one image is portrait and the other landscape.
						// Example: thumbnail 160x120 (h-w = -40) and full image 1000x1500 (h-w =
						// 500) multiply to a negative number, so the full image is rotated to
						// match.
						if ((bm.getHeight() - bm.getWidth()) * (cameraBitmap.getHeight() - cameraBitmap.getWidth()) < 0) {
							cameraBitmap = rotateBitmap(cameraBitmap);
							bm = cameraBitmap;
						}
						File f = new File(Environment.getExternalStorageDirectory() + File.separator + "mimo_temp.jpg");
						if (f.exists()) {
							f.delete();
						}
					}
				} else {
					if (uri.getScheme().equalsIgnoreCase("content")) {
			        	cameraPath = getRealPathFromURI(uri);
		        	} else {
		        		cameraPath = uri.getPath();
		        	}
				}
			}
			// Private paths are rejected here too, and the bitmaps are cleared with the path so
			// that neither is shown or sent.
			if (cameraPath != null && isAppPrivatePath(cameraPath)) {
				cameraPath = null;
				cameraBitmap = null;
				bm = null;
			}
			// Gallery and URI results come with no bitmap, so a thumbnail no wider than maxSize is
			// loaded from the path.
			if (bm == null && cameraPath != null) bm = ImageDataManager.loadImageFullPath(cameraPath, maxSize);
        	if (bm == null) cameraPath = null;
			else {
				float w, h, nw, nh;
				// The highlighted button shows whether the photo came from the camera or the
				// gallery.
				if (requestCode == CAMERA_REQUEST) {
					ibtnCamera.setBackgroundResource(R.drawable.btn_update_blue);
					ibtnGallery.setBackgroundResource(R.drawable.btn_update_xml);
				} else {
					ibtnCamera.setBackgroundResource(R.drawable.btn_update_xml);
					ibtnGallery.setBackgroundResource(R.drawable.btn_update_blue);
				}
        		btnSend.setEnabled(true);
				w = bm.getWidth();
				h = bm.getHeight();
				nw = Math.min(w, maxSize);
				nh = h * (nw / w);
				android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) imgv
						.getLayoutParams();
				lp.width = Math.round(nw);
				lp.height = Math.round(nh);
		        int c;
				if (cameraPath != null) {
					c = 115;
				} else {
					c = MAX_COUNT;
				}
				// Same rule as in onCreate: example: a photo with 20 characters typed gives 95 and
				// sending is enabled.
				c = c - edt.getText().length();
				if (c >= 0 && c < MAX_COUNT) btnSend.setEnabled(true);
				else btnSend.setEnabled(false);
				txtvCount.setText(c + "");
				imgv.setImageBitmap(bm);
				imgv.setVisibility(View.VISIBLE);
			}
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void getName() {
		new AsyncTask<Location, Void, String>() {

			@Override
			protected String doInBackground(Location... params) {
				String str = null;
				Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		        try {
		            List<Address> listAddresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
		            if(null != listAddresses && listAddresses.size() > 0) {
		            	Address add = listAddresses.get(0);
		                str = add.getThoroughfare();
		                for (int i = 1; i < add.getMaxAddressLineIndex(); i++){
		                	str += ", " + add.getAddressLine(i);
		                }
		            }
		        } catch (Exception e) {
		        
		        }
		        return str;
			}
			
			@Override
			protected void onPostExecute(String result) {
				if (isLocation) txtv.setText(result);
				else txtv.setText(null);
			}
		}.execute(loc);
	}
	
	private void getLocation(boolean isShowDialog){
		// Each call replaces the listener field. A fix is accepted when its accuracy radius is no
		// larger than the current one; example: a 30 m fix is replaced by a 20 m fix but not by a
		// 50 m fix.
		locationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {
			}
			
			@Override
			public void onProviderDisabled(String provider) {
			}
			
			@Override
			public void onLocationChanged(Location location) {
				if (loc != null) {
					if (loc.getAccuracy() >= location.getAccuracy()) {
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
		// No enabled provider, or only the passive one, turns location off, and dialog 3 can then
		// offer the settings screen; otherwise every enabled provider is subscribed with zero
		// minimum time and distance.
		if (arr == null || arr.size() == 0 || (arr.size() == 1 && arr.get(0).equals(LocationManager.PASSIVE_PROVIDER))) {
			isLocation = false;
			txtv.setText(null);
			ibtnGPS.setBackgroundResource(R.drawable.btn_update_gray);
			locationManager.removeUpdates(locationListener);
			if (isShowDialog) showDialog(3);
		}  else {
			isLocation = true;
			for (String s:arr){
				locationManager.requestLocationUpdates(s, 0, 0, locationListener);
			}
		}
		// An existing fix is geocoded again so that txtv is filled right away when location is
		// switched back on.
		if (loc != null) getName();
	}
	
	private int findMention(CharSequence s, int start) {
		if (s == null || s.length() == 0) return -1;
		for (int j = start; j >= 0; j--) {
			if (start - j < 26) {
				char c = s.charAt(j);
				if (c == '@') return j;
				else if (c == ' ') return -1;
				else if (c == '\n') return -1;
			} else return -1;
		}
		return -1;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.mnHome){
			mApp.showHome();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Caches a popup row's views in the row's tag so they are not looked up again each time the
	 * row is recycled.
	 */
	class PopupHolder {
		ImageView imgv;
		TextView txtv01, txtv02;
	}
	
	/**
	 * Rebuilds the cache that later keystrokes filter. It adds the second query's list, appends
	 * items from the first list whose id is not already present, then sorts by name and then
	 * screen_name, both case-insensitive. strSearch records the key the cache was loaded for.
	 */
	public void loadDatabase(String screenName) {
		adapter.strSearch = screenName;
		ArrayList<UserDetailItem> arrFollowing = mApp.database.getListFollowersForMention(uid, screenName);
		ArrayList<UserDetailItem> arrFollower = mApp.database.getListFollowingsForMention(uid, screenName);
		adapter.dataTemp.clear();
		if (arrFollower != null) {
			adapter.dataTemp.addAll(arrFollower);
			if (arrFollowing != null) {
				for (UserDetailItem udi:arrFollowing) {
					boolean f = true;
					for (int i = 0; i < adapter.dataTemp.size(); i++) {
						if (udi.id == adapter.dataTemp.get(i).id) {
							f = false;
							// Setting i to the size ends the inner scan after the first match.
							i = adapter.dataTemp.size();
						}
					}
					if (f) adapter.dataTemp.add(udi);
				}
			}
		} else if (arrFollowing != null) {
			adapter.dataTemp.addAll(arrFollowing);
		}
		Collections.sort(adapter.dataTemp, new Comparator<UserDetailItem>() {

			@Override
			public int compare(UserDetailItem lhs, UserDetailItem rhs) {
				int f = lhs.name.compareToIgnoreCase(rhs.name);
				if (f == 0) f = lhs.screen_name.compareToIgnoreCase(rhs.screen_name);
				return f;
			}
		});
	}
	
	
	/**
	 * The popup is removed and added again each time, because its position and height follow the
	 * cursor line. getPopupY must run first because it sets popupHeight. The window is not
	 * focusable, so typing stays in the EditText.
	 */
	public void addPopup(int start) {
		if (isAdd) mWindowManager.removeView(vUserPopup);
		isAdd = true;
		int y = getPopupY(start);
		lp = new LayoutParams(edt.getWidth(),
				popupHeight, LayoutParams.TYPE_APPLICATION_SUB_PANEL,
				LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.x = 6;
		lp.y = y;
		mWindowManager.addView(vUserPopup, lp);
		vUserPopup.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * With only '@' typed, the full mention list is shown. A single character that differs from
	 * strSearch reloads the cache for that character. Longer text reloads when its first character
	 * differs from strSearch, then keeps the users whose screen_name or name starts with the text.
	 * Example: "b" loads the cache and "bo" filters it.
	 */
	private void showPopup(CharSequence screenName, int start) {
		if (screenName == null || screenName.length() == 0){
			if (user == null || user.size() == 0){
				if (isAdd){
					isAdd = false;
					mWindowManager.removeView(vUserPopup);
				}
				return;
			}
			adapter.data = user;
			addPopup(start);
			adapter.notifyDataSetInvalidated();
		} else {
			String strName = screenName.toString();
			if (screenName.length() == 1 && !strName.equals(adapter.strSearch)) {
				loadDatabase(strName);
				adapter.data = adapter.dataTemp;
			}
			else {
				if (!(strName.charAt(0) + "").equals(adapter.strSearch)){
					loadDatabase(strName);
				}
				String name = screenName.toString().toLowerCase();
				ArrayList<UserDetailItem> data = new ArrayList<UserDetailItem>();
				for (UserDetailItem udi:adapter.dataTemp) {
					if (udi.screen_name.toLowerCase().startsWith(name)
							|| udi.name.toLowerCase().startsWith(name)) data.add(udi);
				}
				adapter.data = data;
			}
			
			if (adapter.data.size() > 0) {
				addPopup(start);
				adapter.notifyDataSetInvalidated();
			} else if (isAdd) {
				isAdd = false;
				mWindowManager.removeView(vUserPopup);
			}
		}
	}
	
	/**
	 * getLineBounds gives the baseline of the cursor's line, made relative to the visible area by
	 * the scroll offset. In the lower half the popup goes above the line; otherwise it goes 10
	 * pixels below, with its height capped at the space available. Example: 5 rows of 96 pixels,
	 * y2 = 300, line height 40, box height 400: the height becomes min(480, 260) = 260 and y = 0
	 * before the screen offset is added.
	 */
	private int getPopupY(int pos) {
		int h = edt.getLineHeight();
		int[] loc = new int[2];
		edt.getLocationOnScreen(loc);
    	Layout layout=edt.getLayout();
		int y=edt.getLineBounds(layout == null ? 0 : layout.getLineForOffset(pos), new Rect());
		int y2 = y - edt.getScrollY();
		if (y2 > edt.getHeight() / 2){
			popupHeight = Math.min(adapter.data.size() * popupItemHeight, y2 - h);
			y = y2 - (popupHeight + h);
		} else {
			popupHeight = Math.min(adapter.data.size() * popupItemHeight, edt.getHeight() - edt.getPaddingBottom() - (y2 + 10));
			y = y2 + 10;
		}
		return y + loc[1];
	}
	
	/**
	 * Reports the registration index to the application before the activity closes.
	 */
	@Override
	public void finish() {
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// The popup is a separate window, so it has to be detached before the activity goes away.
		if (isAdd) mWindowManager.removeView(vUserPopup);
		service.destroy();
		// Any exception from removing location updates is ignored so that the rest of the teardown
		// runs.
		try {
			locationManager.removeUpdates(locationListener);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the popup is shown, Back only closes it and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK && isAdd) {
			isAdd = false;
			mWindowManager.removeView(vUserPopup);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Dialog ids: 0 is a progress dialog, 1 the camera photo options, 2 the gallery photo options,
	 * 3 the location-disabled prompt. Option 0 of the photo dialogs clears the photo and recounts
	 * against 140.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		if (id == 0) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.txt_please_wait));
		} else if (id == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_select_action);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						cameraPath = null;
						imgv.setImageDrawable(null);
						imgv.setVisibility(View.GONE);
						ibtnCamera.setBackgroundResource(R.drawable.btn_update_xml);
						ibtnGallery.setBackgroundResource(R.drawable.btn_update_xml);
				        txtvCount.setText(MAX_COUNT - edt.getText().length() + "");
				        if (MAX_COUNT - edt.getText().length() < 0) btnSend.setEnabled(false);
				        else btnSend.setEnabled(true);
					} else {
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                	startActivityForResult(cameraIntent, CAMERA_REQUEST);
					}
				}
			};
			CharSequence[] items = {getString(R.string.txt_remove_photo), getString(R.string.txt_retake_photo)};
			builder.setItems(items, listener);
			result = builder.create();
		} else if (id == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_select_action);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						cameraPath = null;
						imgv.setImageDrawable(null);
						imgv.setVisibility(View.GONE);
						ibtnCamera.setBackgroundResource(R.drawable.btn_update_xml);
						ibtnGallery.setBackgroundResource(R.drawable.btn_update_xml);
				        txtvCount.setText(MAX_COUNT - edt.getText().length() + "");
				        if (MAX_COUNT - edt.getText().length() < 0) btnSend.setEnabled(false);
				        else btnSend.setEnabled(true);
					} else {
						Intent intent = new Intent();
	   	                intent.setType("image/*");
	   	                intent.setAction(Intent.ACTION_GET_CONTENT);
	   	                startActivityForResult(intent, GALLERY_REQUEST);
					}
				}
			};
			CharSequence[] items = {getString(R.string.txt_remove_photo), getString(R.string.txt_reattach_photo)};
			builder.setItems(items, listener);
			result = builder.create();
		} else if (id == 3) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(R.string.error_gps_disable).setCancelable(false).setPositiveButton(R.string.txt_enable_gps,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The settings screen's return comes back to onActivityResult as
							// REQUEST_CODE_GPS, which runs getLocation(false).
							Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(callGPSSettingIntent, REQUEST_CODE_GPS);
						}
					});
			// Cancelling turns location off just as the GPS button would.
			alertDialogBuilder.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    dialog.cancel();
				 	isLocation = false;
				 	txtv.setText(null);
				 	ibtnGPS.setBackgroundResource(R.drawable.btn_update_gray);
				 	locationManager.removeUpdates(locationListener);
				}
			});
			result = alertDialogBuilder.create();
		} else {
			result = super.onCreateDialog(id);
		}
		return result;
	}
	
	/**
	 * data holds what the popup list shows; dataTemp is the cache from loadDatabase that typing
	 * filters.
	 */
	class PopupAdapter extends BaseAdapter{
		public String strSearch;
		private LayoutInflater layInf;
		private ImageDataManager idmUser;
		public ArrayList<UserDetailItem> data;
		private ArrayList<UserDetailItem> dataTemp;
		
		public PopupAdapter(Context context, ImageDataManager imageDataManager) {
			layInf = LayoutInflater.from(context);
			idmUser = imageDataManager;
			data = new ArrayList<UserDetailItem>();
			dataTemp = new ArrayList<UserDetailItem>();
		}
		
		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PopupHolder holder;
			if (convertView == null) {
				holder = new PopupHolder();
				convertView = layInf.inflate(R.layout.i_user_popup, null);
				holder.imgv = (ImageView) convertView.findViewById(R.id.imgv);
				holder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
				holder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
				convertView.setTag(holder);
			} else {
				holder = (PopupHolder) convertView.getTag();
			}
			final UserDetailItem u = data.get(position);
			// The avatar comes from the image cache, keyed by the user id as a string; otherwise a
			// default icon is used.
			if (idmUser.isImageExist(u.id + "")) {
				holder.imgv.setImageBitmap(idmUser.loadImage(u.id + ""));
			} else {
				holder.imgv.setImageResource(R.drawable.ic_default);
			}
			holder.txtv01.setText(u.name);
			holder.txtv02.setText("@" + u.screen_name);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Replaces the text between the '@' and the cursor with the screen name and a
					// space, then puts the cursor after that space. Example: in "hi @bo" with the
					// cursor at 6, choosing "bob" gives "hi @bob " with the cursor at 3 + 3 + 2 =
					// 8.
					int pos = edt.getSelectionStart() - 1;
					String s = edt.getText().toString();
					int idx = findMention(edt.getText(), pos);
					String pre = s.substring(0, idx + 1);
					String post = s.substring(pos + 1);
					edt.setText(pre + u.screen_name + " " + post);
					edt.setSelection(u.screen_name.length() + idx + 2);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onDataError(final int responseCode,final String message,
			final MimoServiceConnection.ApiMethod methodType,final Object userdata) {
		// Only errors with a code other than -1 from the post-update call close the progress
		// dialog and show the message, on the UI thread.
		if (responseCode != -1) {
			runOnUiThread(new Runnable() {

				public void run() {
					if (methodType == MimoServiceConnection.ApiMethod.API_POST_UPDATE) {
						dismissDialog(0);
						Toast.makeText(ActNewUpdate.this, message, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * A successful post-update result closes the progress dialog and finishes the activity on the
	 * UI thread.
	 */
	@Override
	public void onGetData(ResultObject data, int responseCode,
			final String message, final MimoServiceConnection.ApiMethod methodType, Object userdata) {
		runOnUiThread(new Runnable() {

			public void run() {
				if (methodType == MimoServiceConnection.ApiMethod.API_POST_UPDATE) {
					dismissDialog(0);
					finish();
				}
			}
		});
	}
}
