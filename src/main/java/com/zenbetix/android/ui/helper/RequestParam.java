package com.zenbetix.android.ui.helper;

import com.zenbetix.android.sync.StringPair;

/**
 * One request parameter: a name and its value.
 */
public class RequestParam extends StringPair {

	public RequestParam(String name, String value) {
		super(name, value);
	}

	public String getName() {
		return getFirst();
	}

	public String getValue() {
		return getSecond();
	}
}
