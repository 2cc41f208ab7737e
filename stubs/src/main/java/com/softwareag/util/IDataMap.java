package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.AbstractMap;
import java.util.Set;

/**
 * Stand-in for the Integration Server's map view of a pipeline document, which the host supplies:
 * reads and writes go through to the IData it wraps.
 */
public class IDataMap extends AbstractMap<String, Object> {
	private final IData data;

	public IDataMap() {
		this(IDataFactory.create());
	}

	public IDataMap(IData data) {
		this.data = data;
	}

	@Override
	public Object put(String key, Object value) {
		return data.put(key, value);
	}

	@Override
	public Object get(Object key) {
		return data.get(key);
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		return data.entrySet();
	}

	public IData getIData() {
		return data;
	}

	public IData[] getAsIDataArray(String key) {
		return (IData[]) data.get(key);
	}
}
