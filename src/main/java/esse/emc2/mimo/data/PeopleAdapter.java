/*
 * Binds a list of user entries to recycled rows of the i_user layout: avatar, name, handle, a
 * gender and location line, a verified mark and a follow button. Rows read from the public
 * observable list, and a change notified by that list triggers notifyDataSetChanged, so callers
 * fill data and the list view refreshes. Row clicks go to the listener passed in. A follow click
 * marks the user as sending and hands the user id and row position to the service.
 */
package esse.emc2.mimo.data;

import android.content.Context;
import android.content.res.Resources;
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

public class PeopleAdapter extends BaseAdapter implements Observer {
	/**
	 * Public so callers add and remove users directly; the constructor registers this adapter as
	 * its observer.
	 */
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

	public PeopleAdapter(Context context, ImageDataManager imageDataManager,
			MimoServiceConnection service,
			AdapterView.OnItemClickListener onItemClickListener) {
		data = new ArrayListObservable<UserDetailItem>();
		data.addObserver(this);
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
		// A null convertView means a fresh row: inflate it and cache its child views in a holder
		// tag so recycled rows skip findViewById.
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
		// Avatars are looked up in the image store by the user id as text; without a stored image
		// the default icon is shown.
		if (idmUser.isImageExist(String.valueOf(u.id)))
			holder.imgvAvatar.setImageBitmap(idmUser.loadImage(String
					.valueOf(u.id)));
		else
			holder.imgvAvatar.setImageResource(R.drawable.ic_default);
		holder.txtv01.setText(u.name);
		holder.txtv02.setText("@" + u.screen_name);
		// Starts as the gender label, or empty for any other gender value, then gains the
		// location; e.g. an unknown gender with location Hanoi gives ", Hanoi", parsed as HTML
		// below.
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

		// The first row uses the background without a divider; later rows get the divided
		// background and a top padding equal to their bottom padding.
		if (position == 0)
			convertView.setBackgroundResource(R.drawable.bg_follow_panel_middle_nodiv_xml);
		else {
			convertView.setBackgroundResource(R.drawable.bg_follow_panel_middle_xml);
			convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingBottom(), convertView.getPaddingRight(), convertView.getPaddingBottom());
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes no AdapterView and uses the position as the id, so the listener can rely
				// only on the view and position.
				mOnItemClickListener.onItemClick(null, v, position, position);
			}
		});

		// Every branch resets enabled state, icon and text because the row may be recycled from a
		// user in another state; a disabled button does not fire a listener left from an earlier
		// bind.
		if (u.following) {
			holder.btn.setEnabled(false);
			holder.btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			holder.btn.setBackgroundResource(R.drawable.btn_follow);
			holder.btn.setText(R.string.txt_following);
		} else {
			if (u.isSenting) {
				holder.btn.setEnabled(false);
				holder.btn.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
				holder.btn.setText(R.string.txt_sending);
			} else {
				holder.btn.setEnabled(true);
				holder.btn.setCompoundDrawablesWithIntrinsicBounds(dPlus, null,
						null, null);
				holder.btn.setBackgroundResource(R.drawable.btn_invite_blue_xml);
				holder.btn.setText(R.string.btn_follow);
			}

			holder.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button btn = (Button) v;
					// Stored on the item so that if this row is rebound before the data changes,
					// the sending state is shown again and the button stays disabled.
					u.isSenting = true;
					btn.setEnabled(false);
					btn.setCompoundDrawablesWithIntrinsicBounds(null, null,
							null, null);
					btn.setText(R.string.txt_sending);
					service.followFriend(u.id, "1", position);
				}
			});
		}
		return convertView;
	}

	@Override
	public void update(Observable observable, Object data) {
		notifyDataSetChanged();
	}

}
