/*
 * Stand-in for the factory of the quick-json library, which no reachable registry serves. It has
 * only the members that MBusParser calls and hands out JSONParser, the stand-in beside it.
 */
package com.json.parsers;

public class JsonParserFactory {
	private static final JsonParserFactory INSTANCE = new JsonParserFactory();

	public static JsonParserFactory getInstance() {
		return INSTANCE;
	}

	public JSONParser newJsonParser() {
		return new JSONParser();
	}
}
