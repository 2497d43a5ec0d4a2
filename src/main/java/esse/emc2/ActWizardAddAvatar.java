/*
 * Runs the wizard step where the user picks an avatar from the camera or from an image picker,
 * uploads it through the service connection and then shows the returned profile image. The user
 * id, screen name and OAuth tokens come from cached preferences in the normal flow, or from intent
 * extras when the "isAdd" extra is true. The same four values are passed on to the authentication
 * step. Picking an image shows progress dialog 0 and starts an upload, and the onGetData or
 * onDataError callback stores or reports the result and dismisses that dialog.
 */
package esse.emc2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.ImageDataManager;

import java.io.File;

/**
 * define activity for choosing the avatar in the set of activities regarding with wizard
 * 
 *
 */
public class ActWizardAddAvatar extends Activity implements OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback {
	private MimoApplication mApp;
	private Button btnNext, btnTakeaPhoto, btnFromAlbum;
	private TextView txtvName, txtvScreenName;
	private AsyncImageStackLoader imageLoader;
	private ImageView imgvAvatar;
	private int id;
	private String screenName;
	private String oauth_token;
	private String oauth_token_secret;
	private ImageDataManager idmUser;
	private MimoServiceConnection service;
	/**
	 * Request codes tell the two picks apart in onActivityResult, where any code other than
	 * GALLERY_REQUEST is handled as a camera result.
	 */
	private static final int CAMERA_REQUEST = 1888; 
	protected static final int GALLERY_REQUEST = 1889;
	/**
	 * True when the activity was started with the "isAdd" extra; it then takes its credentials
	 * from extras and never writes the active user id or the registration progress to preferences.
	 */
	private boolean isAdd = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_wirardaddavatar);
		// The registration progress marker is written only outside add mode, so the stored
		// progress then points at this step.
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		if(isAdd == false){
			CachePref.changeRegistrationProgress(this, CachePref.REGISTRATION_PROGRESS_4_ADD_AVATAR);
			id = CachePref.getActiveUserId(this);
			screenName = CachePref.getActiveUserScreenName(this);
			oauth_token = CachePref.getOauthToken(this);
			oauth_token_secret = CachePref.getOauthTokenScecret(this);
		}else{
			// In add mode a missing id extra gives 0.
			id = getIntent().getIntExtra("id", 0);
			screenName = getIntent().getStringExtra("screenName");
			oauth_token = getIntent().getStringExtra("oauth_token");
			oauth_token_secret = getIntent().getStringExtra("oauth_token_secret");
		}
		// The user record is read once, and only its name is used, at the end of onCreate.
		final UserDetailItem udi = ((MimoApplication)getApplication()).database.getUserById(id);
		idmUser = ((MimoApplication)getApplication()).idmUser;
		imageLoader = new AsyncImageStackLoader(this); 
		btnNext = (Button) findViewById(R.id.btnNext);
		btnTakeaPhoto = (Button) findViewById(R.id.btnTakeaPhoto);
		btnFromAlbum = (Button) findViewById(R.id.btnFromAlbum);
		txtvName = (TextView) findViewById(R.id.txtvName);
		txtvScreenName = (TextView) findViewById(R.id.txtvScreenName);
		imgvAvatar = (ImageView) findViewById(R.id.imgvAvatar);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards id, screen name and tokens for the authenticate step to read in add
				// mode; finish() drops this step from the back stack.
				Intent it = new Intent(ActWizardAddAvatar.this, ActWizardAuthenticate.class).putExtra("isAdd", isAdd).putExtra("id", id)
						.putExtra("screenName", screenName).putExtra("oauth_token", oauth_token).putExtra("oauth_token_secret", oauth_token_secret);
				startActivity(it);
				finish();
			}
		});
		btnTakeaPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);  
				// The capture intent is wrapped in a chooser, and its result comes back to
				// onActivityResult under CAMERA_REQUEST.
				startActivityForResult(Intent.createChooser(cameraIntent, getString(R.string.dialog_select_action)),CAMERA_REQUEST);
			}
		});
		btnFromAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		        intent.setType("image/*");
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		        startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_select_action)), GALLERY_REQUEST);
			}
		});
		// This activity is both the context and the listener, so upload results arrive in
		// onGetData or onDataError.
		service = new MimoServiceConnection(this, this);
		mApp = (MimoApplication) getApplication();
		txtvName.setText(udi.name);
		txtvScreenName.setText("@" + screenName);
	}
	@Override
	public void onBitmapReceived(final String imgName, String url,
			String path, final Object info) {
		// The bitmap is set through runOnUiThread; info is the ImageView passed to
		// startDownLoadImage, and the image is read back from idmUser by its name.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ImageView)info).setImageBitmap(idmUser.loadImage(imgName));
			}
		});
	}
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	// Cancelled picks do nothing; without a gallery code the result is read as a camera
	    	// capture.
	    	if(resultCode == RESULT_OK){  
	        	if(requestCode == GALLERY_REQUEST) {
	        		Uri uri = data.getData();
	        		if (uri != null) {
	        			// A content: Uri is resolved to a file path through the media store. Any
	        			// other scheme uses the Uri's path. Only an existing regular file is
	        			// uploaded.
	        			String cameraPath = uri.getPath();
	        			if (uri.getScheme().equalsIgnoreCase("content")) {
	        				cameraPath = getRealPathFromURI(uri);
	        			}
	        			// A null path ends handling before the progress dialog is shown.
	        			if (cameraPath == null) return;
	        			File path = new File(cameraPath);
	        			if(path.isFile() && path.exists()){
	        				showDialog(0);
	        		    	service.changeAvatar(path, oauth_token, oauth_token_secret, null);
	        			}
		        	}
	        	}else{
		            // A capture intent with no output Uri returns a small bitmap in the "data"
		            // extra, and that bitmap is uploaded directly rather than a file.
		            Bitmap bm = (Bitmap) data.getExtras().get("data");  
		            if(bm!=null){
		            	showDialog(0);
		            	service.changeAvatar(bm, oauth_token, oauth_token_secret, null);
		            }
	        	}
	        }
	    }
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 is built; any other id returns null.
		ProgressDialog dl = null;
		switch (id) {
		case 0:
			dl = new ProgressDialog(this);
			dl.setMessage(getString(R.string.txt_please_wait));
			break;

		default:
			break;
		}
		return dl;
	}
	/**
	 * Reads the media store DATA column from the first row for the Uri. It returns null when the
	 * cursor is null, the column is absent (index -1) or there are no rows, so callers must check
	 * for null.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };

	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    if (cursor == null) return null;
	    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

	    if (column_index < 0 || !cursor.moveToFirst()) return null;

	    return cursor.getString(column_index);
	}
	@Override
	protected void onDestroy() {
		// Releases the service connection and the image loader that were both created in onCreate.
		service.destroy();
		imageLoader.destroy();
		super.onDestroy();
	}
	@Override
	public void onDataError(int errorCode, final String errorMessage,
			MimoServiceConnection.ApiMethod methodType,
			Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActWizardAddAvatar.this, errorMessage, Toast.LENGTH_SHORT).show();
				// Closes progress dialog 0, which was shown before the upload began.
				dismissDialog(0);
			}
		});
	}
	@Override
	public void onGetData(ResultObject data, int responseCode, String message,
			MimoServiceConnection.ApiMethod methodType,
			Object info) {
		// The upload result is cast to a user item; the current tokens are copied into it before
		// it is stored.
		final UserDetailItem udi = (UserDetailItem) data;
		udi.oauth_token = oauth_token;
		udi.oauth_token_secret = oauth_token_secret;
		// The update is keyed by the previous id, and then id takes the returned user's id, so the
		// Next button forwards the new id.
		mApp.database.updateUser(new UserDetailItem[]{udi}, id);
		id = udi.id;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isAdd){
					// The active user id preference changes only in the registration flow.
					CachePref.saveUserActiveId(ActWizardAddAvatar.this, udi.id);
				}
				// The user id as a string is the image name and gives the file path; imgvAvatar
				// travels as info so that onBitmapReceived knows which view to fill.
				imageLoader.startDownLoadImage(udi.id+"", udi.profile_image_url, idmUser.getImagePath(udi.id+""), imgvAvatar);
				dismissDialog(0);
			}
		});
	}
}
