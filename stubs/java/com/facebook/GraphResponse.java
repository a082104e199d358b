/*
 * Stand-in for the Facebook Android SDK 4.x (Graph API, not available here): the reply handed to
 * a Graph callback next to the JSON answer; the app reads nothing from it.
 */
package com.facebook;

public class GraphResponse {

	GraphResponse() {
	}
}
