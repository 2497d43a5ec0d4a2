/*
 * Binds user entries to recycled i_user rows, with a header-styled first row and the follow button
 * hidden for the user whose id matches uid. Data is the public observable list, and its change
 * notifications refresh the view. A follow click marks the user as sending and calls the service.
 * That call uses the public token pair when oauth_token has been set, and the plain call
 * otherwise.
 */
package esse.emc2.mimo.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvano.mimovn.R;

import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.ImageDataManager;

import java.util.Observable;
import java.util.Observer;

public class PeopleLikesAdapter extends BaseAdapter implements Observer {
	/**
	 * Compared with each row's user id; the matching row hides the follow button.
	 */
	private int uid = 0;
	/**
	 * Set from outside after construction; when non-null the follow call carries this token and
	 * oauth_token_secret.
	 */
	public String oauth_token;
	public String oauth_token_secret;
	public ArrayListObservable<UserDetailItem> data;

	private LayoutInflater layInf;

	private ImageDataManager idmUser;

	private Drawable dPlus;
	private Drawable dVerified;
	private Drawable dChecked;

	private MimoServiceConnection service;

	private String txt_male;

	private String txt_female;
	private AdapterView.OnItemClickListener mOnItemClickListener;

	public PeopleLikesAdapter(int uid, Context context,
			ImageDataManager imageDataManager, MimoServiceConnection service,
			AdapterView.OnItemClickListener onItemClickListener) {
		data = new ArrayListObservable<UserDetailItem>();
		data.addObserver(this);
		this.uid = uid;
		layInf = LayoutInflater.from(context);
		idmUser = imageDataManager;
		Resources res = context.getResources();
		dPlus = res.getDrawable(R.drawable.ic_plus);
		dVerified = res.getDrawable(R.drawable.ic_veryfied);
		dChecked = res.getDrawable(R.drawable.ic_check_white);
		this.service = service;

		txt_male = context.getString(R.string.txt_male);
		txt_female = context.getString(R.string.txt_female);

		mOnItemClickListener = onItemClickListener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		UserHolder holder;
		if (convertView == null) {
			holder = new UserHolder();
			convertView = layInf.inflate(R.layout.i_user, null);
			holder.btn = (Button) convertView.findViewById(R.id.btn);
			holder.imgvAvatar = (ImageView) convertView
					.findViewById(R.id.imgvAvatar);
			holder.txtv01 = (TextView) convertView.findViewById(R.id.txtv01);
			holder.txtv02 = (TextView) convertView.findViewById(R.id.txtv02);
			holder.txtv03 = (TextView) convertView.findViewById(R.id.txtv03);
			convertView.setTag(holder);
		} else
			holder = (UserHolder) convertView.getTag();
		final UserDetailItem u = data.get(position);
		// The default icon is used whenever no bitmap results, whether the store has no entry or
		// loading returns null.
		Bitmap bmp = null;
		if (idmUser.isImageExist(String.valueOf(u.id)))
			bmp = idmUser.loadImage(String.valueOf(u.id));
		if (bmp != null)
			holder.imgvAvatar.setImageBitmap(bmp);
		else
			holder.imgvAvatar.setImageResource(R.drawable.ic_default);
		holder.txtv01.setText(u.name);
		holder.txtv02.setText("@" + u.screen_name);
		// Gender label, empty for other values, plus ", location" when a location is present; e.g.
		// female with no location gives just the female label, parsed as HTML below.
		String sex = "";
		if (u.gender == UserDetailItem.MALE)
			sex = txt_male;
		else if (u.gender == UserDetailItem.FEMALE)
			sex = txt_female;

		if (u.location != null && u.location.length() > 0)
			sex += ", " + u.location;

		holder.txtv03.setText(Html.fromHtml(sex));

		if (u.verified)
			holder.txtv01.setCompoundDrawablesWithIntrinsicBounds(null, null,
					dVerified, null);
		else
			holder.txtv01.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);

		// Top padding is recomputed from the bottom padding on each bind, not from the current
		// top, so a recycled row does not keep growing: with bottom 10 the header row gets top 20
		// and other rows top 10.
		if (position == 0) {
			convertView.setBackgroundResource(R.drawable.btn_profile_header_xml);
			convertView.setPadding(
					convertView.getPaddingLeft(),
					convertView.getPaddingBottom() * 2,
					convertView.getPaddingRight(),
					convertView.getPaddingBottom());
		} else {
			convertView
					.setBackgroundResource(R.drawable.bg_follow_panel_middle_xml);
			convertView.setPadding(convertView.getPaddingLeft(),
					convertView.getPaddingBottom(),
					convertView.getPaddingRight(),
					convertView.getPaddingBottom());
		}

		// With no listener the rows get no click handler at all; the handler passes null for both
		// parent and view, so only the position reaches the listener.
		if (mOnItemClickListener != null)
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PeopleLikesAdapter.this.mOnItemClickListener
							.onItemClick(null, null, position, position);
				}
			});

		// Visibility is reset in both branches because a recycled row may come from the hidden row
		// of that user.
		if (uid == u.id)
			holder.btn.setVisibility(View.GONE);
		else {
			holder.btn.setVisibility(View.VISIBLE);

			// Each state resets the enabled flag, text and icon for recycled rows; only the
			// following and follow states set their own background.
			if (u.following) {
				holder.btn.setEnabled(false);
				holder.btn.setBackgroundResource(R.drawable.btn_follow);
				holder.btn.setText(R.string.txt_following);
				holder.btn.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			} else {
				if (u.isSenting) {
					holder.btn.setEnabled(false);
					holder.btn
							.setCompoundDrawablesWithIntrinsicBounds(null, null,
									null, null);
					holder.btn.setText(R.string.txt_sending);
				} else {
					holder.btn.setEnabled(true);
					holder.btn
							.setBackgroundResource(R.drawable.btn_invite_blue_xml);
					holder.btn.setText(R.string.btn_follow);
					holder.btn.setCompoundDrawablesWithIntrinsicBounds(dPlus,
							null, null, null);
				}

				holder.btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button btn = (Button) v;
						// Marking the item keeps the sending state across rebinds until the data
						// changes; the row position is passed to the service along with the user
						// id.
						u.isSenting = true;
						btn.setEnabled(false);
						btn.setCompoundDrawablesWithIntrinsicBounds(null, null,
								null, null);
						btn.setText(R.string.txt_sending);
						// Chooses the token overload when a token is set; otherwise the service's
						// call without tokens.
						if (oauth_token != null)
							service.followFriend(u.id, "1", oauth_token,
									oauth_token_secret, position);
						else
							service.followFriend(u.id, "1", position);
					}
				});
			}
		}

		return convertView;
	}

	@Override
	public void update(Observable observable, Object data) {
		notifyDataSetChanged();
	}

}
