package datastructures;

import java.util.HashMap;

/**
 * A hashtable keyed on primitive ints (e.g. pixel offsets into an image).
 */
public class IntHashtable {

	HashMap table = new HashMap();

	public IntHashtable()
	{
	}

	/**
	 * Maps the key to the value and returns the value the key held before (or null).
	 */
	public Object put(int key, Object value)
	{
		return table.put(Integer.valueOf(key), value);
	}

	/**
	 * Returns the value mapped to the key, or null if there is none.
	 */
	public Object get(int key)
	{
		return table.get(Integer.valueOf(key));
	}
}
