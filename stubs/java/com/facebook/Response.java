// Stand-in for the Facebook Android SDK 3.x's com.facebook.Response: a graph request's answer.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.util.Locale;

public class Response {
	private final Request request;
	private final GraphObject graphObject;

	public enum PagingDirection {
		/**
		 * Only NEXT here; the SDK also has PREVIOUS.
		 */
		NEXT
	}

	Response(Request request, GraphObject graphObject) {
		this.request = request;
		this.graphObject = graphObject;
	}

	/** Null when the request failed. */
	public final GraphObject getGraphObject() {
		return graphObject;
	}

	public final <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return graphObject != null ? GraphObject.Factory.create(graphObject.getInnerJSONObject(), graphObjectClass) : null;
	}

	/** The request for the page the answer's paging link names, or null when there is none. */
	public Request getRequestForPagedResults(PagingDirection direction) {
		JSONObject paging = graphObject != null ? graphObject.getInnerJSONObject().optJSONObject("paging") : null;
		String link = paging != null ? paging.optString(direction.name().toLowerCase(Locale.US), null) : null;
		if (link == null)
			return null;
		Uri uri = Uri.parse(link);
		Bundle parameters = new Bundle();
		for (String key : uri.getQueryParameterNames())
			parameters.putString(key, uri.getQueryParameter(key));
		return new Request(request.session, uri.getPath().substring(1), parameters, HttpMethod.GET);
	}
}
