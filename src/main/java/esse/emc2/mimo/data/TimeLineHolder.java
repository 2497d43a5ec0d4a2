package esse.emc2.mimo.data;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The Class TimeLineHolder.
 */
public class TimeLineHolder {

	/**
	 * Same view ids that each reply row in TimeLineDetailAdapter looks up.
	 */
	public int pos;
	/** The text views. */
	public TextView txtv01, txtv02, txtv03, txtv04;
	
	/** The image views. */
	public ImageView imgvAvatar, imgv, imgvPos, imgvAttach;
}
