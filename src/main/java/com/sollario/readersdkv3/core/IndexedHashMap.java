/*
 * Adds lookup by position to LinkedHashMap's insertion order, for callers that need both keyed and
 * ordered access.
 */
package com.sollario.readersdkv3.core;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A LinkedHashMap that keeps insertion order and can also hand back a value by its position.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	public IndexedHashMap()
	{
		super();
	}

	/**
	 * Returns the value at the given insertion position, or null when the index is out of range.
	 * @param index
	 * @return
	 */
	public V getByIndex(int index)
	{
		V result = null;
		try
		{
			if (index >= 0 && index < size())
			{
				Iterator<V> iterator = values().iterator();
				// Skips index values one by one, so a lookup costs O(index). With keys a, b and c
				// added in that order, getByIndex(2) skips two values and returns c's. Putting an
				// existing key again keeps its place.
				for (int i = 0; i < index; i++)
				{
					iterator.next();
				}
				result = iterator.next();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
}
