// Stand-in for the Tapstream analytics SDK (obfuscated in the app as com.e.a): an event, i.e.
// Tapstream's Event. new i(name, oneTimeOnly); a(key, value) adds a pair to it.
package com.e.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class i {
	final String mName;
	final boolean mOneTimeOnly;
	final Map<String, String> mPairs = new LinkedHashMap<String, String>();

	public i(String name, boolean oneTimeOnly) {
		mName = name;
		mOneTimeOnly = oneTimeOnly;
	}

	public void a(String key, String value) {
		mPairs.put(key, value);
	}
}
