/*
 * Models a user profile parsed from JSON by Gson, plus client-side notification settings and UI
 * flags. setData first lets the base ResultObject take the raw text, then parses a temporary copy
 * and copies the server profile fields onto this instance. The notification settings, OAuth token
 * fields and local flags are not copied, so they keep their current values. The int constants give
 * gender codes and the bit flags used in notify_status.
 */
package esse.emc2.mimo.data.dataitem;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import esse.emc2.services.ResultObject;

public class UserDetailItem extends ResultObject {

	private static final long serialVersionUID = 1L;

	public boolean verified;
	public int id;
	public String screen_name;
	public String name;
	public String location;
	public String profile_image_url;
	public String created_at;
	public String dob;
	public String url;
	public String description;
	public int friends_count;
	public int statuses_count;
	public int favourites_count;
	public int gender;
	public String oauth_token;
	public String oauth_token_secret;
	public boolean blocked;
	public int followers_count;
	public String active_code;
	public long time_update;
	/**
	 * Bit mask of NOTIFY_* flags: 23 = 16 + 4 + 2 + 1, that is NEW_FOLLOWER, FOLLOW_ONLY,
	 * PRIVATE_MESSAGE and UPDATE, without EVERYONE (8).
	 */
	public int notify_status = 23;
	public int notify_interval = 10;
	public boolean instant_photo = false;
	public boolean isDown = false;
	public boolean following = false;
	public boolean isSenting = false;
	public int mention = 1;
	/**
	 * The JSON key is the Java keyword protected, so the field has another name and is mapped to
	 * that key here.
	 */
	@SerializedName("protected")
	public boolean protect;
	public boolean is_active;
	public String time_zone;
	public String utc_offset;

	public enum Info {
		FULL_NAME, BIO, GENDER, LOCATION, BIRTHDAY
	};

	@Override
	public void setData(String data, boolean fromCache, Object tag) {
		super.setData(data, fromCache, tag);
		Gson gson = new Gson();
		UserDetailItem udi = gson.fromJson(data, UserDetailItem.class);

		this.name = udi.name;
		this.followers_count = udi.followers_count;
		this.screen_name = udi.screen_name;
		this.description = udi.description;
		this.location = udi.location;
		this.dob = udi.dob;
		this.id = udi.id;
		this.profile_image_url = udi.profile_image_url;
		this.blocked = udi.blocked;
		this.url = udi.url;
		this.verified = udi.verified;
		this.gender = udi.gender;
		this.created_at = udi.created_at;
		this.friends_count = udi.friends_count;
		this.statuses_count = udi.statuses_count;
		this.favourites_count = udi.favourites_count;
		this.utc_offset = udi.utc_offset;
		this.time_zone = udi.time_zone;
		this.protect = udi.protect;
		this.active_code = udi.active_code;
	}

	/**
	 * Codes for the gender field; a missing key leaves gender at 0, which is UNDEFINED.
	 */
	public static final int UNDEFINED = 0;

	public static final int MALE = 1;

	public static final int FEMALE = 2;

	public static final int NOTIFY_UPDATE = 1;

	public static final int NOTIFY_PRIVATE_MESSAGE = 2;

	public static final int NOTIFY_FOLLOW_ONLY = 4;

	public static final int NOTIFY_EVERYONE = 8;

	public static final int NOTIFY_NEW_FOLLOWER = 16;

	public static final int NOTIFY_NONE = 0;

	/**
	 * Sum of every flag above: 1 + 2 + 4 + 8 + 16.
	 */
	public static final int NOTIFY_ALL = 31;
}
