// Stand-in for the Facebook Android SDK 3.x's com.facebook.model.GraphObjectList: a list view of
// a JSON array in a graph answer.
package com.facebook.model;

import java.util.List;

/**
 * The SDK's GraphObjectList also declares getInnerJSONArray, which this stub lacks.
 */
public interface GraphObjectList<T> extends List<T> {
	<U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);
}
