/*
 * Keeps one detail page's position and view references together; instantiateItem fills it and
 * stores it as the page's tag, and destroyItem reads it back.
 */
package esse.emc2.mimo.data;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * The Class TimeLineDetailHolder.
 */
public class TimeLineDetailHolder {

	public int pos;
	/** The text views. */
	public TextView txtv01, txtv02, txtv03, txtv04, txtv06, txtv07;
	
	/** The image and avatar views. */
	public ImageView imgv, imgvAvatar;
	public LinearLayout lnlLikes01, lnlLikes02;
	public LinearLayout lnlReplies01, lnlReplies02;
	public View pgb, vHeader, vParent;
	public ToggleButton tbtnPlay;
	public WebView wv;
}
