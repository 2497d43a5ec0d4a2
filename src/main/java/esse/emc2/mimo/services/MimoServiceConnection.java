/*
 * Builds and sends requests for a social service's REST API. Each public method turns its
 * arguments into a RequestObject with an endpoint URL, an HTTP method, optional OAuth token fields
 * and named parameters. It hands that request to one shared ServiceConnection, together with a new
 * result object whose type matches the endpoint, an ApiMethod tag, the caller's state and the
 * listener given at construction. Endpoint URLs are static strings fixed when the class
 * initialises; some have a %s slot that String.format fills with an id or name. Signed calls take
 * their tokens either from the MimoApplication when the request is built or from explicit token
 * arguments in overloads.
 */
package esse.emc2.mimo.services;

import android.app.Activity;
import android.graphics.Bitmap;

import com.welvano.mimovn.MimoApplication;

import esse.emc2.mimo.data.dataitem.RegisterDataItem;
import esse.emc2.mimo.data.dataitem.SearchResult;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserDetailItems;
import esse.emc2.mimo.data.dataitem.UserMessage;
import esse.emc2.mimo.data.dataitem.UserMessages;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.mimo.data.dataitem.UserTimelines;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.RequestObject;
import esse.emc2.services.ResultObject;
import esse.emc2.services.ServiceConnection;
import esse.emc2.services.ServiceConnection.RequestMethod;
import esse.emc2.util.CSVString;

public class MimoServiceConnection {

    /**
     * Read once from the mimo.api.root system property when the class initialises, falling back to
     * the default when it is unset. Every constant below that concatenates ROOT_API captures the
     * value at that moment, so setting the property later changes none of them.
     */
    private static final String ROOT_API = System.getProperty("mimo.api.root", "https://www.social.example/api/");
    private static final String API_REGISTER = ROOT_API + "account/register.json";
    /**
     * The %s slot takes the user id or name. getProfile fills it with String.format, so an idUser
     * of "17" gives a path ending in users/show/17.json.
     */
    private static final String API_PROFILE = ROOT_API + "users/show/%s.json";
    private static final String API_CHECK_USER_NAME = ROOT_API + "account/checkusername.json";
    private static final String API_CHECK_EMAIL = ROOT_API + "account/checkemail.json";
    private static final String API_IMPORT_ADDRESS_BOOK = ROOT_API + "account/upload_addr_book.json";

    /**
     * Filled with the update id. getUpdateLikes formats a long here, so 9001 gives a path ending
     * in statuses/show_fave_users/9001.json.
     */
    private static final String API_GET_LIKES_OF_AN_UPDATE = ROOT_API + "statuses/show_fave_users/%s.json";
    /**
     * Same path as API_GET_DETAIL_UPDATE. The two requests differ only by the show_replies
     * parameter (1 here, 0 there) and by the result type they are loaded into.
     */
    private static final String API_GET_REPLIES_OF_AN_UPDATE = ROOT_API + "statuses/show/%s.json";

    private static final String API_CHECK_FRIENDSHIP = ROOT_API + "friendships/exists.json";
    /**
     * Follow, unfollow, block and unblock each put the other user's numeric id into the %s slot,
     * after converting the int to a string with + "".
     */
    private static final String API_FOLLOW_FRIEND = ROOT_API + "friendships/create/%s.json";
    private static final String API_UNFOLLOW_FRIEND = ROOT_API + "friendships/destroy/%s.json";
    private static final String API_BLOCK_FRIEND = ROOT_API + "blocks/create/%s.json";
    private static final String API_UNBLOCK_FRIEND = ROOT_API + "blocks/destroy/%s.json";

    private static final String API_USER_TIMELINES = ROOT_API + "statuses/user_timeline/%s.json";

    /**
     * The followers and followings paths take the user id string as given, with no numeric
     * conversion, and are paged through the page and size parameters.
     */
    private static final String API_LIST_FOLLOWERS = ROOT_API + "statuses/followers/%s.json";
    private static final String API_LIST_FOLLOWINGS = ROOT_API + "statuses/friends/%s.json";
    private static final String API_FIND_PEOPLE_TO_FOLLOW = ROOT_API + "users/peopleyoumaylike.json";
    private static final String API_FIND_HOT_UPDATES = ROOT_API + "statuses/hotonmimo.json";
    private static final String API_FIND_CELEBRITIES = ROOT_API + "statuses/celebs_timeline.json";
    private static final String API_FIND_NEARBY = ROOT_API + "users/peoplenearby.json";

    /**
     * The two search endpoints are the only ones called with GET, and their methods set no OAuth
     * token fields.
     */
    private static final String API_SEARCH_UPDATES = ROOT_API + "search.json";
    private static final String API_SEARCH_PEOPLE = ROOT_API + "searchpeople.json";

    private static final String API_FRIENDS_TIMELINES = ROOT_API + "statuses/friends_timeline.json";
    private static final String API_REPLIES = ROOT_API + "statuses/replies.json";
    private static final String API_RECEIVED_MESSAGE = ROOT_API + "direct_messages.json";
    private static final String API_SENT_MESSAGE = ROOT_API + "direct_messages/sent.json";

    private static final String API_GET_DETAIL_UPDATE = ROOT_API + "statuses/show/%s.json";
    /**
     * The %s slot takes the id of the user whose liked updates are listed. getUserLikes pages it
     * with a page parameter.
     */
    private static final String API_USER_LIKES = ROOT_API + "favorites/%s.json";

    /**
     * Endpoint for text-only updates. postUpdate replaces it with API_POST_UPDATE_WITH_FILE on the
     * request when an attachment is present.
     */
    private static final String API_POST_UPDATE = ROOT_API + "statuses/update.json";
    /**
     * The upload endpoints are on a separate host, set by mimo.upload.root and not built from
     * ROOT_API, so changing ROOT_API does not move them.
     */
    private static final String API_POST_UPDATE_WITH_FILE = System.getProperty("mimo.upload.root", "https://fs1.social.example/api/") + "upload/uploadAndPost.json";

    /**
     * The update id goes in the path, while the liking user's id travels separately as the
     * profile_id parameter.
     */
    private static final String API_LIKE = ROOT_API + "favorites/create/%s.json";
    private static final String API_DELETE_UPDATE = ROOT_API + "statuses/destroy/%s.json";

    /**
     * Built from a second lookup of mimo.upload.root made at class initialisation. Avatar uploads
     * therefore go to the same host as file posts.
     */
    private static final String API_CHANGE_AVATAR = System.getProperty("mimo.upload.root", "https://fs1.social.example/api/") + "account/update_avatar.json";
    private static final String API_UPDATE_LOCATION = ROOT_API + "account/update_location.json";
    private static final String API_UPDATE_FULLNAME = ROOT_API + "account/update_fullname.json";
    private static final String API_UPDATE_GENDER = ROOT_API + "account/update_gender.json";
    private static final String API_UPDATE_BIO = ROOT_API + "account/update_bio.json";
    private static final String API_UPDATE_DOB = ROOT_API + "account/update_dob.json";

    /**
     * Push notification endpoints. pushUpdate sends the device's interval and status, and pushShow
     * sends nothing beyond the tokens.
     */
    private static final String API_PUSH_UPDATE = ROOT_API + "notifications/pushupdate.json";
    private static final String API_PUSH_SHOW = ROOT_API + "notifications/showpush.json";
    
    private static final String API_CREATE_MESSAGE = ROOT_API + "direct_messages/new.json";
    /**
     * Inbox and outbox deletes put an int id into the path, so 42 gives a path ending in
     * destroy_inbox/42.json or destroy_outbox/42.json.
     */
    private static final String API_DELETE_INBOX_MESSAGE = ROOT_API + "direct_messages/destroy_inbox/%s.json";
    private static final String API_DELETE_OUTBOX_MESSAGE = ROOT_API + "direct_messages/destroy_outbox/%s.json";
    
    /**
     * changeUsername signs this endpoint with tokens passed by its caller, never with the
     * application's stored ones.
     */
    private static final String API_CHANGE_USERNAME = ROOT_API + "account/update_nickname.json";
    
    /**
     * Created in the constructor and shared by every request method of the instance.
     */
    private ServiceConnection mConnection;
    /**
     * Fixed at construction and passed to every load call, along with an ApiMethod tag and the
     * caller's state, which are what differ between calls.
     */
    private OnServiceListener mCallback;
    /**
     * Source of oauth_token and oauth_token_secret for the methods that sign with the
     * application's tokens. The fields are read each time a request is built, not at construction,
     * so later token changes are picked up.
     */
    private MimoApplication mApp;

    /**
     * Gives the connection the activity's cache directory path. The cast throws ClassCastException
     * if the activity's application is not a MimoApplication.
     */
    public MimoServiceConnection(Activity activity, OnServiceListener callback) {
        mConnection = new ServiceConnection(activity.getCacheDir().getAbsolutePath());
        mApp = (MimoApplication) activity.getApplication();
        mCallback = callback;
    }

    /**
     * With useCache false, the connection gets null instead of a cache directory path. With true,
     * it is built exactly as in the two-argument constructor.
     */
    public MimoServiceConnection(Activity activity, OnServiceListener callback, boolean useCache) {
        mConnection = new ServiceConnection(useCache ? activity.getCacheDir().getAbsolutePath() : null);
        mApp = (MimoApplication) activity.getApplication();
        mCallback = callback;
    }

    /**
     * For callers without an activity. The cache path and the token holder both come from the
     * application object, so no cast is needed.
     */
    public MimoServiceConnection(MimoApplication app, OnServiceListener callback) {
        mConnection = new ServiceConnection(app.getCacheDir().getAbsolutePath());
        mApp = app;
        mCallback = callback;
    }

    /**
     * Delegates to the underlying ServiceConnection's destroy.
     */
    public void destroy() {
        mConnection.destroy();
    }

    /**
     * Tag passed to the connection with each request beside the caller's state. There is no tag
     * for API_POST_UPDATE_WITH_FILE: postUpdate passes API_POST_UPDATE whether or not it uploads a
     * file.
     */
    public enum ApiMethod {
        API_REGISTER,
        API_PROFILE,
        API_CHECK_USER_NAME,
        API_CHECK_EMAIL,
        API_IMPORT_ADDRESS_BOOK,
        API_GET_LIKES_OF_AN_UPDATE,
        API_GET_REPLIES_OF_AN_UPDATE,
        API_CHECK_FRIENDSHIP,
        API_FOLLOW_FRIEND,
        API_UNFOLLOW_FRIEND,
        API_BLOCK_FRIEND,
        API_UNBLOCK_FRIEND,
        API_USER_TIMELINES,
        API_LIST_FOLLOWERS,
        API_LIST_FOLLOWINGS,
        API_FIND_PEOPLE_TO_FOLLOW,
        API_FIND_HOT_UPDATES,
        API_FIND_CELEBRITIES,
        API_FIND_NEARBY,
        API_SEARCH_UPDATES,
        API_SEARCH_PEOPLE,
        API_FRIENDS_TIMELINES,
        API_REPLIES,
        API_RECEIVED_MESSAGE,
        API_SENT_MESSAGE,
        API_GET_DETAIL_UPDATE,
        API_USER_LIKES,
        API_POST_UPDATE,
        API_LIKE,
        API_DELETE_UPDATE,
        API_CHANGE_AVATAR,
        API_UPDATE_LOCATION,
        API_UPDATE_FULLNAME,
        API_UPDATE_GENDER,
        API_UPDATE_BIO,
        API_UPDATE_DOB,
        API_PUSH_UPDATE,
        API_PUSH_SHOW,
        API_CREATE_MESSAGE,
        API_DELETE_INBOX_MESSAGE,
        API_DELETE_OUTBOX_MESSAGE,
        API_CHANGE_USERNAME
    }
    
    /**
     * Signs with the tokens passed in rather than those held by mApp, and sends the new name as
     * the nickname parameter. The reply is loaded into a plain ResultObject.
     */
    public void changeUsername(String nickname, String oauth_token, String oauth_token_secret, Object state) {
        
        RequestObject rObj = new RequestObject(API_CHANGE_USERNAME, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = oauth_token;
        rObj.oauth_token_secret = oauth_token_secret;
        rObj.addParam("nickname", nickname);
        mConnection.loadMethod(rObj, new ResultObject(), ApiMethod.API_CHANGE_USERNAME, state, mCallback);
    }
    
    /**
     * Sends no parameters beyond the application's tokens. The message to delete is named only by
     * the id in the path.
     */
    public void deleteOutbox(int idUser, Object state) {
        
        String ext = String.format(API_DELETE_OUTBOX_MESSAGE, idUser + "");
        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        mConnection.loadMethod(rObj, new ResultObject(), ApiMethod.API_DELETE_OUTBOX_MESSAGE, state, mCallback);
    }
    
    /**
     * Same shape as deleteOutbox, against the inbox endpoint.
     */
    public void deleteInbox(int idUser, Object state) {
        
        String ext = String.format(API_DELETE_INBOX_MESSAGE, idUser + "");
        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        mConnection.loadMethod(rObj, new ResultObject(), ApiMethod.API_DELETE_INBOX_MESSAGE, state, mCallback);
    }
    
    /**
     * The user and text parameters are always added, while screen_name and user_id are added only
     * when non-null. The reply is loaded into a UserMessage, and the load call passes a trailing
     * false.
     */
    public void createMessage(String user, String screen_name, String user_id, String text, Object state) {
        
        RequestObject rObj = new RequestObject(API_CREATE_MESSAGE, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("user", user);
        
        if (screen_name != null) {
            rObj.addParam("screen_name", screen_name);
        }
        
        if (user_id != null) {
            rObj.addParam("user_id", user_id);
        }
        
        rObj.addParam("text", text);
        mConnection.loadMethod(rObj, new UserMessage(), ApiMethod.API_CREATE_MESSAGE, state, mCallback, false);
    }
    
    /**
     * Signs with the tokens passed in, and always adds deviceid, notif_interval and notif_status
     * as given.
     */
    public void pushUpdate(String deviceid, String notif_interval, String notif_status, String oauth_token, String oauth_token_secret, Object state) {
        RequestObject rObj = new RequestObject(API_PUSH_UPDATE, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = oauth_token;
        rObj.oauth_token_secret = oauth_token_secret;
        rObj.addParam("deviceid", deviceid);
        rObj.addParam("notif_interval", notif_interval);
        rObj.addParam("notif_status", notif_status);
        mConnection.loadMethod(rObj, new ResultObject(), ApiMethod.API_PUSH_UPDATE, state, mCallback, false);
    }
    
    /**
     * Sends only the application's tokens and loads the reply into a plain ResultObject.
     */
    public void pushShow(Object state) {
        RequestObject rObj = new RequestObject(API_PUSH_SHOW, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        mConnection.loadMethod(rObj, new ResultObject(), ApiMethod.API_PUSH_SHOW, state, mCallback, false);
    }

    /**
     * phone and email are each added only when csvString is non-null and that field is non-null,
     * so a null csvString sends neither. The other String argument is added only when non-null.
     * Results are loaded into UserDetailItems.
     */
    public void importAddressBookContact(CSVString csvString, String facebook, Object state) {
        RequestObject rObj = new RequestObject(API_IMPORT_ADDRESS_BOOK, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        if (csvString != null) {
            if (csvString.phones != null) {
                rObj.addParam("phone", csvString.phones);
            }
            if (csvString.emails != null) {
                rObj.addParam("email", csvString.emails);
            }
        }
        if (facebook != null) {
            rObj.addParam("facebook", facebook);
        }

        mConnection.loadMethod(rObj, new UserDetailItems(), ApiMethod.API_IMPORT_ADDRESS_BOOK, state, mCallback,
                false);
    }
    
    /**
     * Identical to the overload above, except that the request is signed with the tokens passed in
     * instead of mApp's.
     */
    public void importAddressBookContact(CSVString csvString, String facebook, String oauth_token, String oauth_token_secret, Object state) {
        RequestObject rObj = new RequestObject(API_IMPORT_ADDRESS_BOOK, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = oauth_token;
        rObj.oauth_token_secret = oauth_token_secret;
        if (csvString != null) {
            if (csvString.phones != null) {
                rObj.addParam("phone", csvString.phones);
            }
            if (csvString.emails != null) {
                rObj.addParam("email", csvString.emails);
            }
        }
        if (facebook != null) {
            rObj.addParam("facebook", facebook);
        }

        mConnection.loadMethod(rObj, new UserDetailItems(), ApiMethod.API_IMPORT_ADDRESS_BOOK, state, mCallback,
                false);
    }

    /**
     * Sends keyword, page and rpp under q, page and rpp, with the ints turned into strings; page 2
     * and rpp 20 give page=2 and rpp=20. Results are loaded into a SearchResult.
     */
    public void searchUpdates(String keyword, int page, int rpp, Object state) {
        RequestObject rObj = new RequestObject(API_SEARCH_UPDATES, ServiceConnection.RequestMethod.GET);
        rObj.addParam("q", keyword);
        rObj.addParam("page", page + "");
        rObj.addParam("rpp", rpp + "");
        mConnection.loadMethod(rObj, new SearchResult(), ApiMethod.API_SEARCH_UPDATES, state, mCallback);
    }

    /**
     * Same parameters as searchUpdates against the people endpoint, with results loaded into
     * UserDetailItems.
     */
    public void searchPeople(String keyword, int page, int rpp, Object state) {
        RequestObject rObj = new RequestObject(API_SEARCH_PEOPLE, ServiceConnection.RequestMethod.GET);
        rObj.addParam("q", keyword);
        rObj.addParam("page", page + "");
        rObj.addParam("rpp", rpp + "");
        mConnection.loadMethod(rObj, new UserDetailItems(), ApiMethod.API_SEARCH_PEOPLE, state, mCallback);
    }

    /**
     * The five profile field updates from here through updateLocation share this shape: one named
     * parameter, the application's tokens, POST, and a UserDetailItem as the result.
     */
    public void updateFullname(String fullname, Object state) {
        RequestObject rObj = new RequestObject(API_UPDATE_FULLNAME, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("fullname", fullname);
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_UPDATE_FULLNAME, state, mCallback);
    }

    public void updateGender(String gender, Object state) {
        RequestObject rObj = new RequestObject(API_UPDATE_GENDER, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("gender", gender);
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_UPDATE_GENDER, state, mCallback);
    }

    public void updateBio(String bio, Object state) {
        RequestObject rObj = new RequestObject(API_UPDATE_BIO, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("bio", bio);
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_UPDATE_BIO, state, mCallback);
    }
    
    /**
     * The dob string is passed through unchanged; no date format is checked or applied here.
     */
    public void updateDOB(String dob, Object state) {
        RequestObject rObj = new RequestObject(API_UPDATE_DOB, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("dob", dob);
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_UPDATE_DOB, state, mCallback);
    }

    /**
     * Location is sent as a single text value under location, whereas postUpdate also sends
     * coordinates.
     */
    public void updateLocation(String location, Object state) {
        RequestObject rObj = new RequestObject(API_UPDATE_LOCATION, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("location", location);
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_UPDATE_LOCATION, state, mCallback);
    }

    /**
     * The attachment goes in the request's attach field, and no parameters are added. The request
     * is signed with the application's tokens.
     */
    public void changeAvatar(Object attach, Object state) {
        RequestObject rObj = new RequestObject(API_CHANGE_AVATAR, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.attach = attach;
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_CHANGE_AVATAR, state, mCallback);
    }

    /**
     * Same request as the overload above, but signed with the tokens passed in.
     */
    public void changeAvatar(Object attach, String oauth_token, String oauth_token_secret, Object state) {
        RequestObject rObj = new RequestObject(API_CHANGE_AVATAR, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = oauth_token;
        rObj.oauth_token_secret = oauth_token_secret;
        rObj.attach = attach;
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_CHANGE_AVATAR, state, mCallback);
    }
    
    /**
     * Overload resolution picks this method when the first argument's static type is Bitmap. It
     * stores the bitmap in the same attach field, so it builds the same request as the Object
     * overload.
     */
    public void changeAvatar(Bitmap bm, String oauth_token, String oauth_token_secret, Object state) {
        RequestObject rObj = new RequestObject(API_CHANGE_AVATAR, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = oauth_token;
        rObj.oauth_token_secret = oauth_token_secret;
        rObj.attach = bm;
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_CHANGE_AVATAR, state, mCallback);
    }

    /**
     * Sends previous_timestamp as its only parameter besides the tokens and loads the reply into
     * UserTimelines.
     */
    public void getCelebrityUpdates(String previous_timestamp, int rpp, Object state) {

        RequestObject rObj = new RequestObject(API_FIND_CELEBRITIES, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("previous_timestamp", previous_timestamp);
        mConnection.loadMethod(rObj, new UserTimelines(), ApiMethod.API_FIND_CELEBRITIES, state, mCallback);
    }

    /**
     * Coordinates are sent only when lat is not 0.0, and then lat and long go together. A call
     * with lat 0.0 and lon 105.8 sends neither, leaving just the tokens. -0.0 also compares equal
     * to 0.0 and skips them.
     */
    public void getPeopleNearby(double lat, double lon, Object state) {
        RequestObject rObj = new RequestObject(API_FIND_NEARBY, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        if (lat != 0.0) {
            rObj.addParam("lat", lat + "");
            rObj.addParam("long", lon + "");
        }
        mConnection.loadMethod(rObj, new UserDetailItems(), ApiMethod.API_FIND_NEARBY, state, mCallback);
    }

    /**
     * Builds the same URL, method and parameters as getHotOnMimo, but passes them to loadCacheSync
     * instead of loadMethod. rpp is sent under the name count, and no tokens are set.
     */
    public void getHotOnMimoFromCache(int page, int rpp, Object state) {
        RequestObject rObj = new RequestObject(API_FIND_HOT_UPDATES, ServiceConnection.RequestMethod.POST);
        rObj.addParam("page", page + "");
        rObj.addParam("count", rpp + "");
        mConnection.loadCacheSync(rObj, new UserTimelines(), ApiMethod.API_FIND_HOT_UPDATES, state, mCallback);
    }

    /**
     * Network counterpart of getHotOnMimoFromCache. Its parameters are added with the same names,
     * in the same order, as in the cache version.
     */
    public void getHotOnMimo(int page, int rpp, Object state) {
        RequestObject rObj = new RequestObject(API_FIND_HOT_UPDATES, ServiceConnection.RequestMethod.POST);
        rObj.addParam("page", page + "");
        rObj.addParam("count", rpp + "");
        mConnection.loadMethod(rObj, new UserTimelines(), ApiMethod.API_FIND_HOT_UPDATES, state, mCallback);
    }

    /**
     * The update id is formatted into the path and nothing else is sent. The reply is loaded into
     * a ResultObject.
     */
    public void deleteUpdate(int idUpdate, Object state) {
        String ext = String.format(API_DELETE_UPDATE, idUpdate + "");
        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        mConnection.loadMethod(rObj, new ResultObject(), ApiMethod.API_DELETE_UPDATE, state, mCallback);
    }

    /**
     * id names the update in the path, while idUser travels as profile_id. For example, like(9001,
     * 17, s) posts to a path ending in favorites/create/9001.json with profile_id=17.
     */
    public void like(int id, int idUser, Object state) {
        String ext = String.format(API_LIKE, id + "");
        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("profile_id", idUser + "");
        mConnection.loadMethod(rObj, new ResultObject(), ApiMethod.API_LIKE, state, mCallback);
    }

    /**
     * Chooses between two endpoints. With an attachment, the url given to the constructor is
     * overwritten with the upload endpoint and the text goes under message. Without one, the text
     * goes under status. Either way, a null status adds no text parameter.
     */
    public void postUpdate(String status, String lat, String lon, String location, int in_reply_to_status_id,
            int in_reply_to_user_id, Object attch, Object state) {

        RequestObject rObj = new RequestObject(API_POST_UPDATE, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        if (attch != null) {
            rObj.attach = attch;
            rObj.url = API_POST_UPDATE_WITH_FILE;
            if (status != null) {
                rObj.addParam("message", status);
            }
        } else if (status != null) {
            rObj.addParam("status", status);
        }
        // lat alone decides whether location data is sent. When lat is non-null, long and location
        // are added as given as well.
        if (lat != null) {
            rObj.addParam("lat", lat);
            rObj.addParam("long", lon);
            rObj.addParam("location", location);
        }
        // Only a positive status id marks a reply; 0 or below adds neither reply field, whatever
        // in_reply_to_user_id holds. Values 55 and 17 add in_reply_to_status_id=55 and
        // in_reply_to_user_id=17.
        if (in_reply_to_status_id > 0) {
            rObj.addParam("in_reply_to_status_id", in_reply_to_status_id + "");
            rObj.addParam("in_reply_to_user_id", in_reply_to_user_id + "");
        }
        // The reply is loaded into a single UserTimeline and tagged API_POST_UPDATE for both the
        // plain path and the upload path.
        mConnection.loadMethod(rObj, new UserTimeline(), ApiMethod.API_POST_UPDATE, state, mCallback, false);
    }

    /**
     * Block and unblock take the target's id in the path and load the reply into a UserDetailItem.
     */
    public void blockUser(int idUser, Object state) {
        String ext = String.format(API_BLOCK_FRIEND, idUser + "");
        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_BLOCK_FRIEND, state, mCallback);
    }

    public void unBlockUser(int idUser, Object state) {
        String ext = String.format(API_UNBLOCK_FRIEND, idUser + "");
        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_UNBLOCK_FRIEND, state, mCallback);
    }

    /**
     * idUser selects whose likes are listed, page is sent as a string, and the reply is loaded
     * into UserTimelines.
     */
    public void getUserLikes(int idUser, int page, Object state) {
        String ext = String.format(API_USER_LIKES, idUser + "");
        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("page", page + "");
        mConnection.loadMethod(rObj, new UserTimelines(), ApiMethod.API_USER_LIKES, state, mCallback);
    }

    /**
     * Loads the reply into a UserDetailItem, as followFriend does.
     */
    public void unFollowFriend(int idFriend, Object state) {
        String ext = String.format(API_UNFOLLOW_FRIEND, idFriend + "");

        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_UNFOLLOW_FRIEND, state, mCallback);
    }

    /**
     * updateId is a long, so ids beyond int range still format into the path. profile_id is sent
     * alongside it.
     */
    public void getUpdateLikes(long updateId, int profile_id, Object state) {

        String ext = String.format(API_GET_LIKES_OF_AN_UPDATE, updateId + "");
        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("profile_id", profile_id + "");
        mConnection.loadMethod(rObj, new UserDetailItems(), ApiMethod.API_GET_LIKES_OF_AN_UPDATE, state, mCallback);
    }

    /**
     * Both ids arrive as strings and are used as given. show_replies is 0, and the reply is a
     * single UserTimeline rather than a list.
     */
    public void getUpdateDetail(String updateId, String profile_id, Object state) {

        String ext = String.format(API_GET_DETAIL_UPDATE, updateId);

        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("profile_id", profile_id);
        rObj.addParam("show_replies", 0 + "");
        mConnection.loadMethod(rObj, new UserTimeline(), ApiMethod.API_GET_DETAIL_UPDATE, state, mCallback);
    }

    /**
     * Same path as getUpdateDetail, but with show_replies set to 1 and the reply loaded into
     * UserTimelines.
     */
    public void getUpdateReplies(long updateId, int profile_id, Object state) {
        String ext = String.format(API_GET_REPLIES_OF_AN_UPDATE, updateId + "");

        RequestObject rObj = new RequestObject(ext, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("profile_id", profile_id + "");
        rObj.addParam("show_replies", 1 + "");
        mConnection.loadMethod(rObj, new UserTimelines(), ApiMethod.API_GET_REPLIES_OF_AN_UPDATE, state, mCallback);
    }

    /**
     * Received messages, sent messages and replies are each paged with a single page parameter and
     * signed with the application's tokens.
     */
    public void getReceivedMessage(int page, Object state) {
        RequestObject rObj = new RequestObject(API_RECEIVED_MESSAGE, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("page", page + "");
        mConnection.loadMethod(rObj, new UserMessages(), ApiMethod.API_RECEIVED_MESSAGE, state, mCallback);
    }

    public void getSentMessage(int page, Object state) {
        RequestObject rObj = new RequestObject(API_SENT_MESSAGE, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("page", page + "");
        mConnection.loadMethod(rObj, new UserMessages(), ApiMethod.API_SENT_MESSAGE, state, mCallback);
    }

    public void getReplies(int page, Object state) {
        RequestObject rObj = new RequestObject(API_REPLIES, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("page", page + "");
        mConnection.loadMethod(rObj, new UserTimelines(), ApiMethod.API_REPLIES, state, mCallback);
    }

    /**
     * The profile is named by a string in the path and signed with the application's tokens. The
     * reply is a single UserDetailItem.
     */
    public void getProfile(String idUser, Object state) {
        String ext = String.format(API_PROFILE, idUser + "");
        RequestObject rObj = new RequestObject(ext, RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_PROFILE, state, mCallback);
    }
    
    /**
     * Same request as the overload above, but signed with the tokens passed in.
     */
    public void getProfile(String idUser, String oauth_token, String oauth_token_secret, Object state) {
        String ext = String.format(API_PROFILE, idUser + "");
        RequestObject rObj = new RequestObject(ext, RequestMethod.POST);
        rObj.oauth_token = oauth_token;
        rObj.oauth_token_secret = oauth_token_secret;
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_PROFILE, state, mCallback);
    }

    /**
     * rpp is sent under the name size here, unlike rpp in search or count in getHotOnMimo.
     */
    public void getListFollowers(String idUser, int page, int rpp, Object state) {
        String ext = String.format(API_LIST_FOLLOWERS, idUser);
        RequestObject rObj = new RequestObject(ext, RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("page", page + "");
        rObj.addParam("size", rpp + "");
        mConnection.loadMethod(rObj, new UserDetailItems(), ApiMethod.API_LIST_FOLLOWERS, state, mCallback);
    }

    public void getListFollowings(String idUser, int page, int rpp, Object state) {
        String ext = String.format(API_LIST_FOLLOWINGS, idUser);
        RequestObject rObj = new RequestObject(ext, RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("page", page + "");
        rObj.addParam("size", rpp + "");
        mConnection.loadMethod(rObj, new UserDetailItems(), ApiMethod.API_LIST_FOLLOWINGS, state, mCallback);
    }

    /**
     * Same requests as the two above, but signed with the tokens passed in.
     */
    public void getListFollowers(String idUser, int page, int rpp, String oauth_token, String oauth_token_secret, Object state) {
        // Formats the path inline; otherwise the request matches the overload without token
        // arguments.
        RequestObject rObj = new RequestObject(String.format(API_LIST_FOLLOWERS, idUser), RequestMethod.POST);
        rObj.oauth_token = oauth_token;
        rObj.oauth_token_secret = oauth_token_secret;
        rObj.addParam("page", page + "");
        rObj.addParam("size", rpp + "");
        mConnection.loadMethod(rObj, new UserDetailItems(), ApiMethod.API_LIST_FOLLOWERS, state, mCallback);
    }

    public void getListFollowings(String idUser, int page, int rpp, String oauth_token, String oauth_token_secret, Object state) {
        RequestObject rObj = new RequestObject(String.format(API_LIST_FOLLOWINGS, idUser), RequestMethod.POST);
        rObj.oauth_token = oauth_token;
        rObj.oauth_token_secret = oauth_token_secret;
        rObj.addParam("page", page + "");
        rObj.addParam("size", rpp + "");
        mConnection.loadMethod(rObj, new UserDetailItems(), ApiMethod.API_LIST_FOLLOWINGS, state, mCallback);
    }

    /**
     * notifications is passed through as a string, and the reply is loaded into a UserDetailItem.
     */
    public void followFriend(int idFriend, String notifications, Object state) {
        String ext = String.format(API_FOLLOW_FRIEND, idFriend + "");
        RequestObject rObj = new RequestObject(ext, RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("notifications", notifications);
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_FOLLOW_FRIEND, state, mCallback);
    }
    
    public void followFriend(int idFriend, String notifications, String oauth_token, String oauth_token_secret, Object state) {
        String ext = String.format(API_FOLLOW_FRIEND, idFriend + "");
        RequestObject rObj = new RequestObject(ext, RequestMethod.POST);
        rObj.oauth_token = oauth_token;
        rObj.oauth_token_secret = oauth_token_secret;
        rObj.addParam("notifications", notifications);
        mConnection.loadMethod(rObj, new UserDetailItem(), ApiMethod.API_FOLLOW_FRIEND, state, mCallback);
    }

    /**
     * Reads through loadCache, not loadCacheSync as getHotOnMimoFromCache does. It signs with the
     * application's tokens, whereas getPeopleMayYouLike uses tokens passed in.
     */
    public void getPeopleMayYouLikeFromCache(Object state) {
        RequestObject rObj = new RequestObject(API_FIND_PEOPLE_TO_FOLLOW, RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        mConnection.loadCache(rObj, new UserDetailItems(), ApiMethod.API_FIND_PEOPLE_TO_FOLLOW, state, mCallback);
    }
    
    /**
     * Network version of the suggestion request; it sends no parameters beyond the tokens.
     */
    public void getPeopleMayYouLike(String oauth_token, String oauth_token_secret, Object state) {
        RequestObject rObj = new RequestObject(API_FIND_PEOPLE_TO_FOLLOW, RequestMethod.POST);
        rObj.oauth_token = oauth_token;
        rObj.oauth_token_secret = oauth_token_secret;
        mConnection.loadMethod(rObj, new UserDetailItems(), ApiMethod.API_FIND_PEOPLE_TO_FOLLOW, state, mCallback);
    }

    /**
     * Sets no tokens. username, email, password, fullname, gender and dob are always added,
     * location only when non-null, and the reply is loaded into a RegisterDataItem.
     */
    public void registerNewUser(String username, String email, String password, String fullname, String gender,
            String dob, String location, Object state) {
        RequestObject rObj = new RequestObject(API_REGISTER, RequestMethod.POST);
        rObj.addParam("username", username);
        rObj.addParam("email", email);
        rObj.addParam("password", password);
        rObj.addParam("fullname", fullname);
        rObj.addParam("gender", gender);
        rObj.addParam("dob", dob);
        if (location != null) {
            rObj.addParam("location", location);
        }
        mConnection.loadMethod(rObj, new RegisterDataItem(), ApiMethod.API_REGISTER, state, mCallback);
    }

    /**
     * Unsigned request that sends only the username and loads the reply into a plain ResultObject.
     */
    public void checkUsername(String username, Object state) {
        RequestObject rObj = new RequestObject(API_CHECK_USER_NAME, RequestMethod.POST);
        rObj.addParam("username", username);

        mConnection.loadMethod(rObj, new ResultObject(), ApiMethod.API_CHECK_USER_NAME, state, mCallback);
    }

    /**
     * Unsigned request that sends only the email and loads the reply into a plain ResultObject.
     */
    public void checkEmail(String email, Object state) {
        RequestObject rObj = new RequestObject(API_CHECK_EMAIL, RequestMethod.POST);
        rObj.addParam("email", email);

        mConnection.loadMethod(rObj, new ResultObject(), ApiMethod.API_CHECK_EMAIL, state, mCallback);
    }

    /**
     * screen_name goes into the path as given, so this timeline is addressed by name rather than
     * by numeric id.
     */
    public void getUserTimelines(String screen_name, int page, Object state) {
        String ext = String.format(API_USER_TIMELINES, screen_name);
        RequestObject rObj = new RequestObject(ext, RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("page", page + "");
        mConnection.loadMethod(rObj, new UserTimelines(), ApiMethod.API_USER_TIMELINES, state, mCallback);
    }

    /**
     * previous_timestamp is always added, and greater_than_timestamp only when grTimestamp is
     * non-null. The reply is loaded into UserTimelines.
     */
    public void getFriendsTimeLines(String preTimestamp, String grTimestamp, int rpp, Object state) {

        RequestObject rObj = new RequestObject(API_FRIENDS_TIMELINES, ServiceConnection.RequestMethod.POST);
        rObj.oauth_token = mApp.oauth_token;
        rObj.oauth_token_secret = mApp.oauth_token_secret;
        rObj.addParam("previous_timestamp", preTimestamp);
        if (grTimestamp != null) {
            rObj.addParam("greater_than_timestamp", grTimestamp);
        }
        mConnection.loadMethod(rObj, new UserTimelines(), ApiMethod.API_FRIENDS_TIMELINES, state, mCallback);
    }
}
