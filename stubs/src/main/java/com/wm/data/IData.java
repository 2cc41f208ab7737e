package com.wm.data;

import java.util.Map;

/**
 * Stand-in for the Integration Server's pipeline document, which the host supplies: here a map of
 * keys to values.
 */
public interface IData extends Map<String, Object> {
}
