/*
 * Holds references to a header row's three text views, avatar image and button.
 */
package esse.emc2.mimo.data;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SearchHeaderHolder {
	public TextView txtv01;
	public TextView txtv02;
	public TextView txtv03;
	public ImageView imgvAvatar;
	public Button btn;
}
