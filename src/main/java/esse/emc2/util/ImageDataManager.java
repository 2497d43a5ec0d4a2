/*
 * Manages a folder of cached images inside the app's private files directory. The constructor
 * builds the parent folder and the cache subfolder, and stores the joined path, which every load,
 * save, delete and list method then prefixes to a bare file name. Loads decode with BitmapFactory,
 * some after a bounds-only pass that picks a sample size. Saves write PNG, and fall back to JPEG
 * if compressing throws. Clearing removes either the cache files or the whole parent tree, and the
 * copy methods move images into another manager.
 */
package esse.emc2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class ImageDataManager {
	private static final String TAG = ImageDataManager.class.getSimpleName();

	private final Context mcontext;
	public boolean isSaved = true;
	/**
	 * Default cache subfolder name, replaced by the constructor argument when one is given.
	 */
	private String IMAGE_CACHE_FOLDER = "ImagesCache/";
	private String parentfolderpath;
	private String full_Cache_path;

	public ImageDataManager(Context context, String parentfolder, String CacheFolder) {
		this.mcontext = context;

		// A null argument keeps the default; the trailing slash lets names be joined straight onto
		// the path.
		if (CacheFolder != null) this.IMAGE_CACHE_FOLDER = CacheFolder + "/";

		parentfolderpath = mcontext.getFilesDir().getPath() + "/"+ parentfolder+"/";
		File f = new File(parentfolderpath);
		// mkdir makes only one level, so the parent must exist before the cache folder is made. A
		// plain file sitting on the folder name is deleted and replaced by a directory.
		if (!f.exists())f.mkdir();
		else if (f.isFile()) {
			f.delete();
			f.mkdir();
		}

		f = new File(parentfolderpath + IMAGE_CACHE_FOLDER);
		if (!f.exists())f.mkdir();
		else if (f.isFile()) {
			f.delete();
			f.mkdir();
		}
		full_Cache_path = parentfolderpath + IMAGE_CACHE_FOLDER;

	}
	
	/**
	 * After this the paths are null, so no other method should be called on this instance.
	 */
	public void destroy(){
		this.IMAGE_CACHE_FOLDER = null;
		this.parentfolderpath = null;
		this.full_Cache_path = null;
	}
	
	public String getContainerPath(){
		return this.full_Cache_path;
	}
	
	/**
	 * Lists names relative to the cache folder, subfolders included; File.list gives null when the
	 * folder is missing.
	 */
	public String[] getImagesListtoArray(){
		File f = new File(full_Cache_path);
		
		return f.list();
	}
	
	
	
	/**
	 * The first decode reads only the dimensions. The sample size then compares the larger side of
	 * the file with the larger requested side: for a 4000x3000 file and 800x600, round(4000/800)
	 * gives 5. Any exception returns null.
	 */
	public Bitmap loadImage(String name, int width, int height) {
		Log.i(TAG,"loadImage "+name);
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			Bitmap bm = BitmapFactory.decodeFile(full_Cache_path + name,opt);
			int w = opt.outWidth;
			int h = opt.outHeight;

			BitmapFactory.Options opt2 = new BitmapFactory.Options();
			opt2.inDither = false;
			opt2.inPurgeable = true;
			if (Math.max(w, h) > Math.max(height, width)) {
				opt2.inSampleSize = Math.round( Math.max(w, h)/ (float) Math.max(height, width));
			}
			// A bounds-only decode normally returns no bitmap, so this recycle seldom runs.
			if (bm != null) bm.recycle();

			bitmap = BitmapFactory.decodeFile(full_Cache_path + name,opt2);

		} catch (Exception e) {}

		return bitmap;
	}
	
	/**
	 * Takes a full path and compares only the width: a 3000-wide file with width 1000 gets sample
	 * size 3.
	 */
	public static Bitmap loadImageFullPath(String path, int width) {
		Log.i(TAG,"loadImage "+path);
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			Bitmap bm = BitmapFactory.decodeFile(path,opt);
			int w = opt.outWidth;

			BitmapFactory.Options opt2 = new BitmapFactory.Options();
			opt2.inDither = false;
			opt2.inPurgeable = true;
			if (w > width ) {
				opt2.inSampleSize = Math.round(w/ (float) width);
			}
			if (bm != null) bm.recycle();

			bitmap = BitmapFactory.decodeFile(path,opt2);

		} catch (Exception e) {}

		return bitmap;
	}
	
	/**
	 * Same width-only sampling as loadImageFullPath, but for a name in the cache folder.
	 */
	public Bitmap loadImageWithMaxSize(String name, int width) {
		Log.i(TAG,"loadImage "+name);
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			Bitmap bm = BitmapFactory.decodeFile(full_Cache_path + name,opt);
			int w = opt.outWidth;

			BitmapFactory.Options opt2 = new BitmapFactory.Options();
			opt2.inDither = false;
			opt2.inPurgeable = true;
			if (w > width ) {
				opt2.inSampleSize = Math.round(w/ (float) width);
			}
			if (bm != null) bm.recycle();

			bitmap = BitmapFactory.decodeFile(full_Cache_path + name,opt2);

		} catch (Exception e) {}

		return bitmap;
	}

	/**
	 * Decodes at full size; a file that decodes to null is deleted from the cache.
	 */
	public Bitmap loadImage(String name) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();

			opt.inDither = false;
			opt.inPurgeable = true;
			Log.i(TAG,"loadImage "+name);
			bitmap = BitmapFactory.decodeFile(full_Cache_path + name, opt);
			if (bitmap == null) {
				deleteImage(name);
			}
		} catch (Exception e) {
			bitmap = null;
		}

		return bitmap;
	}
	/**
	 * Uses the caller's sample size as given, and keeps files that fail to decode.
	 */
	public Bitmap loadImage(String name, int sampleSize) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = sampleSize;
			opt.inDither = false;
			opt.inPurgeable = true;

			Log.i(TAG,"loadImage "+name);
			bitmap = BitmapFactory.decodeFile(full_Cache_path + name, opt);

		} catch (Exception e) {
		}
		return bitmap;
	}

	public String getImagePath(String name) {
		return full_Cache_path + name;
	}

	
	/**
	 * If the file already exists it is left untouched and true is still returned.
	 */
	public boolean saveImagebyURL(String URL, Bitmap bm) {
		boolean i = false;
		try {
			
			String name = getImageNamebyURL(URL);

			File f = new File(full_Cache_path + name);
			if (!f.exists()) {
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f, false);
				
				try {
					bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} catch ( Exception e ) {
					bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
				
				fos.flush();
				fos.close();
			}
			i = true;
		} catch (Exception e) {
			i = false;
		}
		return i;
	}
	public boolean saveImagebyName(String name, Bitmap bm) {
		boolean i = false;
		try {
			File f = new File(full_Cache_path + name );
			if (!f.exists()) {
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f, false);
				try {
					bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} catch ( Exception e ) {
					bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
				fos.flush();
				fos.close();
			}
			i = true;
		} catch (Exception e) {
			i = false;
		}
		return i;
	}
	
	
	/**
	 * Keeps the text after the last slash: "x/y/pic.jpg" gives "pic.jpg". With no slash,
	 * lastIndexOf gives -1 and the whole string is returned. A null URL gives null.
	 */
	public String getImageNamebyURL(String URL){
		String s = null;
		try {
			s = URL.substring(URL.lastIndexOf("/") + 1);
		} catch (Exception e) {
		}

		return s;
	}
	/**
	 * Any name not ending in ".png", whatever its case, is reported as ".jpg".
	 */
	public String getImageType(String name){
		return name.toLowerCase().endsWith(".png") ? ".png":".jpg";
	}
	
	
	public boolean isImageExist(String name) {
		File f = new File(full_Cache_path + name);
		if (f.exists() && f.isFile()) return true;
		else return false;
	}



	public boolean deleteImage(String name) {
		File f = new File(full_Cache_path + name);
		return f.delete();
	}
	/**
	 * Removes only the plain files in the cache folder, keeping subfolders and the folder itself.
	 */
	public void DeleteCache(){
		try {
			File f = new File(full_Cache_path);
			deleteFile(f);
		} catch (Exception e) {
		}
	}
	/**
	 * Removes the parent folder and everything in it, so the folders exist again only after a new
	 * manager is constructed.
	 */
	public void DeleteAllCache() {
		try {
			File f = new File(parentfolderpath);
			deleteFileAll(f);
		} catch (Exception e) {
		}
	}
	private void deleteFile(File f) {
		File[] farr = f.listFiles();
		for (File element : farr) {
			if (element.isFile()) element.delete();
		}
	}
	/**
	 * Children are deleted first because File.delete only removes empty directories.
	 */
	public static void deleteFileAll(File f) {
		File[] farr = f.listFiles();
		for (File element : farr) {
			if (element.isFile()) element.delete();
			else deleteFileAll(element);
		}
		f.delete();
	}
	/**
	 * Each image is decoded and re-encoded, not copied byte for byte. Names already in the target
	 * are skipped, and source files that fail to decode are deleted by loadImage.
	 */
	public void CopyCacheTo(ImageDataManager idm){
		String[] strArr = getImagesListtoArray();
		for (String element : strArr) {
			idm.saveImagebyName(element, loadImage(element));
		}
	}
	/**
	 * Null entries and names not present as files here are skipped.
	 */
	public void CopyCacheTo(ImageDataManager idm, String[] imgArr){
		for (String element : imgArr) {
			if (element != null && isImageExist(element)) idm.saveImagebyName(element, loadImage(element));
		}
	}
	
}
