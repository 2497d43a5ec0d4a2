// Stand-in for the Facebook Android SDK 3.x's com.facebook.Request. Graph requests are answered
// from the session's local account (see Session), never over the network: GET me, GET me/friends
// (pages of 25, a "paging"."next" link while more remain), POST me/feed (kept with the account).
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private static final int PAGE_SIZE = 25;
	final Session session;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private Bundle parameters;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	private Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, null, callback);
	}

	public final Bundle getParameters() {
		return parameters;
	}

	public final void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** A failed request gives a Response without a graph object. */
	public final Response executeAndWait() {
		// Failures are only logged here; the SDK's Response would also carry a
		// FacebookRequestError for them, which this stub cannot report.
		GraphObject result = null;
		try {
			result = GraphObject.Factory.create(answer());
		} catch (Exception e) {
			Log.w("Request", httpMethod + " " + graphPath + ": " + e.getMessage());
		}
		Response response = new Response(this, result);
		if (callback != null)
			callback.onCompleted(response);
		return response;
	}

	private JSONObject answer() throws JSONException {
		JSONObject account = session != null ? session.account : null;
		if (account == null)
			throw new IllegalStateException("The session is not open");
		String[] path = graphPath.split("/");
		if (!path[0].equals("me") && !path[0].equals(account.getString("id")))
			throw new IllegalArgumentException("Unknown object " + path[0]);
		synchronized (account) {
			if (path.length == 1 && httpMethod == HttpMethod.GET)
				return profile(account);
			if (path.length == 2 && path[1].equals("friends") && httpMethod == HttpMethod.GET)
				return friends(account.optJSONArray("friends"));
			if (path.length == 2 && path[1].equals("feed") && httpMethod == HttpMethod.POST)
				return post(account);
		}
		throw new IllegalArgumentException("Unsupported request");
	}

	/** The profile, with e-mail and birthday only where the session was granted them. */
	private JSONObject profile(JSONObject account) throws JSONException {
		JSONObject me = new JSONObject(account.toString());
		me.remove("friends");
		me.remove("feed");
		if (!session.permissions.contains("email"))
			me.remove("email");
		if (!session.permissions.contains("user_birthday"))
			me.remove("birthday");
		return me;
	}

	private JSONObject friends(JSONArray friends) throws JSONException {
		int count = friends != null ? friends.length() : 0;
		int offset = Integer.parseInt(parameters.getString("offset", "0"));
		int limit = Integer.parseInt(parameters.getString("limit", String.valueOf(PAGE_SIZE)));
		JSONArray data = new JSONArray();
		for (int i = offset; i < Math.min(count, offset + limit); i++)
			data.put(friends.get(i));
		JSONObject page = new JSONObject().put("data", data);
		if (offset + limit < count) {
			Uri.Builder next = Uri.parse("https://graph.facebook.com/" + graphPath).buildUpon();
			for (String key : parameters.keySet())
				if (!key.equals("offset") && !key.equals("limit"))
					next.appendQueryParameter(key, parameters.getString(key));
			next.appendQueryParameter("limit", String.valueOf(limit));
			next.appendQueryParameter("offset", String.valueOf(offset + limit));
			page.put("paging", new JSONObject().put("next", next.build().toString()));
		}
		return page;
	}

	private JSONObject post(JSONObject account) throws JSONException {
		if (!session.permissions.contains("publish_stream"))
			throw new IllegalStateException("Posting needs the publish_stream permission");
		JSONArray feed = account.optJSONArray("feed");
		if (feed == null)
			account.put("feed", feed = new JSONArray());
		JSONObject item = new JSONObject().put("id", account.getString("id") + "_" + (feed.length() + 1));
		for (String key : parameters.keySet())
			item.put(key, parameters.getString(key));
		feed.put(item);
		return new JSONObject().put("id", item.getString("id"));
	}
}
