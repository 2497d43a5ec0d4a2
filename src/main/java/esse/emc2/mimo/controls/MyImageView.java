/*
 * An ImageView that sets FIT_CENTER when it is inflated from XML, so the whole bitmap fits inside
 * the view without cropping; setBitmap passes straight to setImageBitmap.
 */
package esse.emc2.mimo.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows one image at full size, scaled to fit the view. A null bitmap clears it.
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}
}
