/*
 * Stand-in for the parser of the quick-json library, which no reachable registry serves. It hands
 * the parsing on to Gson: a JSON object becomes a nested Map and a string a String, and malformed
 * JSON throws.
 */
package com.json.parsers;

import java.util.Map;

import com.google.gson.Gson;

public class JSONParser {
	private final Gson gson = new Gson();

	@SuppressWarnings("rawtypes")
	public Map parseJson(String json) {
		return gson.fromJson(json, Map.class);
	}
}
