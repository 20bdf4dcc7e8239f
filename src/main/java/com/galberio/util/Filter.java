package com.galberio.util;

/**
 * Decides which objects a FilterIterator passes on.
 */
public interface Filter<T>
{

	/** @return true if the object is to be used. */
	boolean use(T obj);

}
