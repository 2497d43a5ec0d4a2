/*
 * Classifies a URL by its file extension into one of the TYPE constants.
 */
package esse.emc2.util;

public class FileType {
	public final static int TYPE_NONE = -1;
	public final static int TYPE_IMAGE = 0;
	public final static int TYPE_IMAGE_ANIM = 1;
	public final static int TYPE_MUSIC = 2;
	public final static int TYPE_VIDEO = 3;
	public final static int TYPE_OTHER = 4;

	public static int getUrlFileType(String url) {
		int type = TYPE_NONE;
		try {
			// Uses the last four characters, so a null URL or one shorter than four throws and
			// returns TYPE_NONE; ".jpeg" is tested on the whole URL. "photo.JPEG" gives
			// TYPE_IMAGE, and "x.png?v=1" gives TYPE_OTHER.
			String ext = url.toLowerCase().substring(url.length() - 4);
			if (ext.endsWith(".png") || ext.endsWith(".jpg")
					|| url.toLowerCase().endsWith(".jpeg") || ext.endsWith(".bmp")) {
				type = TYPE_IMAGE;
			} else if (ext.endsWith(".gif")) {
				type = TYPE_IMAGE_ANIM;
			} else if (ext.endsWith(".mp3") || ext.endsWith(".wav")) {
				type = TYPE_MUSIC;
			}
			else if (ext.endsWith(".mp4") || ext.endsWith(".3gp")
					|| ext.endsWith(".wmv")|| ext.endsWith(".fly")) {
				type = TYPE_VIDEO;
			}
			else{
				type = TYPE_OTHER;
			}

		} catch (Exception ex) {
		}

		return type;
	}
}
