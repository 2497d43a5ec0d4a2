// Stand-in for the Facebook Android SDK 3.x's com.facebook.model.GraphUser: a user in a graph
// answer.
package com.facebook.model;

/**
 * The SDK's GraphUser also has getters and setters for name, birthday, location and more.
 */
public interface GraphUser extends GraphObject {
	String getId();
}
