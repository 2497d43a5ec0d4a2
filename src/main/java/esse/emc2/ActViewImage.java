/*
 * Shows a full-size timeline image taken from the large-image cache. A thumbnail link has its
 * "thumb_65x65-" part (12 characters) cut out to form the full URL. If the marker is absent,
 * substring(0, -1) throws, the exception is swallowed and the link is used unchanged. Nothing is
 * downloaded, and an image not yet stored leaves the view empty.
 */
package esse.emc2;

import android.app.Activity;
import android.os.Bundle;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.controls.MyImageView;
import esse.emc2.util.ImageDataManager;

public class ActViewImage extends Activity {
	private static final int IMAGE_MAX_SIZE = 1200;
	private ImageDataManager idm;
	private String link;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_view_image);

		link = getIntent().getStringExtra("link");
		idm = ((MimoApplication) getApplication()).idmTimelineLarge;
		MyImageView imgv = (MyImageView) findViewById(R.id.imgv);
		String url = link;
		try {
			String preurl = link.substring(0, link.indexOf("thumb_65x65-"));
			String endurl = link.substring(link.indexOf("thumb_65x65-") + 12);
			url = preurl + endurl;
		} catch (Exception e) {
		}
		final String imgName = idm.getImageNamebyURL(url);
		if (idm.isImageExist(imgName)) {
			imgv.setBitmap(idm.loadImageWithMaxSize(imgName, IMAGE_MAX_SIZE));
		}
	}
}
