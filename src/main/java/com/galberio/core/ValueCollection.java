package com.galberio.core;

import java.util.List;

/**
 * A Value that holds a list of element Values.
 */
public interface ValueCollection extends Value {
	
	/**
	 * Elements are themselves Values, so collections can nest.
	 */
	public List<Value> getElements();

	public String getName();
	
}
