/*
 * Turns JSON text into the first value the org.json tokenizer reads; callers cast it.
 */
package com.quanero.iconnect.utils;

import org.json.JSONException;
import org.json.JSONTokener;

public class JsonParser {
	/** Parses a JSON text into a JSONObject, JSONArray or plain value. */
	public Object parseJson(String json) throws JSONException {
		return new JSONTokener(json).nextValue();
	}
}
