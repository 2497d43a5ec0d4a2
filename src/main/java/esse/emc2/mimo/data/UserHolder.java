/*
 * Bundles one avatar ImageView, three TextViews, a Button and an int position as public fields,
 * with no behavior.
 */
package esse.emc2.mimo.data;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class UserHolder {
	public ImageView imgvAvatar;
	public TextView txtv01, txtv02, txtv03;
	public Button btn;
	public int pos;
}
