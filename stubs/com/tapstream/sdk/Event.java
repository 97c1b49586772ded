// Stand-in for the Tapstream analytics SDK: an event. new Event(name, oneTimeOnly); addPair(key, value)
// adds a pair to it.
package com.tapstream.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class Event {
	final String mName;
	final boolean mOneTimeOnly;
	final Map<String, String> mPairs = new LinkedHashMap<String, String>();

	public Event(String name, boolean oneTimeOnly) {
		mName = name;
		mOneTimeOnly = oneTimeOnly;
	}

	public void addPair(String key, String value) {
		mPairs.put(key, value);
	}
}
