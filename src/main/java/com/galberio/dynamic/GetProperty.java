package com.galberio.dynamic;

/**
 * A property that can be read.
 */
public interface GetProperty<T> {
	T get();
}
