/*
 * Models one timeline status and the client state around it. setData lets the base ResultObject
 * take the raw text, parses a temporary copy with Gson and copies the server fields over. It then
 * derives days_ago, days_ago_en and time from created_at through TimeText, and fileType from
 * FILE_ATTACHMENT through FileType. setData never overwrites the replies and likes lists or the
 * isDown, isGap, isDeleting and isOnline flags, so they keep their client-side values.
 */
package esse.emc2.mimo.data.dataitem;

import com.google.gson.Gson;

import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.FileType;
import esse.emc2.util.TimeText;

public class UserTimeline extends ResultObject{

	private static final long serialVersionUID = 1L;
	
	public String text;
	public boolean truncated;
	public String orig_created_at;
	public String created_at;
	public String days_ago;
	/**
	 * Set from TimeText.time for the same created_at that yields days_ago.
	 */
	public long time;
	public long in_reply_to_status_id;
	public String source;
	public int id;
	public String in_reply_to_user_id;
	public String in_reply_to_screen_name;
	public boolean favorited;
	public UserDetailItem user;
	public String FILE_ATTACHMENT;
	public String location;
	public String latitude;
	public String liked_by;
	public String longitude;
	public String days_ago_en;
	public String text_time;
	public String content_embed;
	public boolean isDown = false;
	public boolean isDownReplies;
	public boolean isDownLikes;
	public boolean isDownLarge;
  public int comment_cnt;//# of comments
  public int like_cnt;  //# of likes.
	
	public int fileType;
	
	/**
	 * Each instance starts with its own empty lists, including instances Gson builds, because the
	 * class has a no-argument constructor and field initializers run.
	 */
	public ArrayListObservable<UserTimeline> replies = new ArrayListObservable<UserTimeline>();//Reply to this status. Added by client
	public ArrayListObservable<UserDetailItem> likes = new ArrayListObservable<UserDetailItem>();//Other users who liked the status. Added by client
	public boolean isGap =false;
	public boolean isDeleting = false;//Using to inform that this entry is delete form list
	public boolean isOnline = true;//Is this message got form server side
	
	/**
	 * Used by Gson and by callers that fill the fields by hand; the field initializers still run.
	 */
	public UserTimeline(){}//Default constructor
	
	/**
	 * Copies only some search fields and leaves days_ago, time and fileType unset; a to_user_id of
	 * 42 becomes in_reply_to_user_id "42", and a missing id becomes "0".
	 */
	public UserTimeline(Search s)
	{
		this.text = s.text;
		this.in_reply_to_user_id= String.valueOf(s.to_user_id);
		this.in_reply_to_screen_name = s.to_user;
		this.id =  s.id;
		this.source = s.source;
		this.FILE_ATTACHMENT = s.FILE_ATTACHMENT;
		this.created_at = s.created_at;
		this.favorited = s.favorited;
		this.user = s.user;
	}
	
	public void setData(String data,boolean fromCache,Object tag){
		super.setData(data,fromCache,tag);
		Gson gson = new Gson();
		UserTimeline udi = gson.fromJson(data, UserTimeline.class);
		
		this.text = udi.text;
		this.truncated = udi.truncated;
		this.orig_created_at = udi.orig_created_at;
		this.created_at = udi.created_at;
		this.in_reply_to_status_id = udi.in_reply_to_status_id;
		this.source = udi.source;
		this.id = udi.id;
		this.in_reply_to_user_id = udi.in_reply_to_user_id;
		this.in_reply_to_screen_name = udi.in_reply_to_screen_name;
		this.favorited = udi.favorited;
		this.user = udi.user;
		this.FILE_ATTACHMENT = udi.FILE_ATTACHMENT;
		this.location = udi.location;
		this.latitude = udi.latitude;
		this.liked_by = udi.liked_by;
		this.longitude = udi.longitude;
		this.content_embed = udi.content_embed;
    this.like_cnt = udi.like_cnt;
    this.comment_cnt = udi.comment_cnt;
		
		TimeText tt = new TimeText();
		tt.convertDaysAgo(udi.created_at);
		this.days_ago = tt.days_ago;
		this.days_ago_en = tt.days_ago_en;
		this.time = tt.time;
		// Derived from the attachment URL instead of being copied from the parsed copy.
		fileType = FileType.getUrlFileType(udi.FILE_ATTACHMENT);
	}
	
  @Override
  public String toString()
  {
    // Lists only some fields; days_ago_en, time, content_embed, the counts, fileType, replies and
    // likes are left out.
    return "UserTimeLine [text=" + text + ", truncated=" + truncated
      + ", orig_created_at=" + orig_created_at + ", created_at="
      + created_at + ", days_ago=" + days_ago
      + ", in_reply_to_status_id=" + in_reply_to_status_id + ", source="
      + source + ", id=" + id + ", in_reply_to_user_id="
      + in_reply_to_user_id + ", in_reply_to_screen_name="
      + in_reply_to_screen_name + ", favorited=" + favorited + ", user="
      + user + ", FILE_ATTACHMENT=" + FILE_ATTACHMENT + ", location=" + location
      + ", latitude=" + latitude + ", liked_by=" + liked_by + ", longitude="
      + longitude + "]";
  }
}
