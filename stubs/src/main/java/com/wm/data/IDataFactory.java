package com.wm.data;

import java.util.LinkedHashMap;

/**
 * Stand-in for the Integration Server's document factory, which the host supplies.
 */
public class IDataFactory {

	private static class Document extends LinkedHashMap<String, Object> implements IData {
	}

	public static IData create() {
		return new Document();
	}
}
