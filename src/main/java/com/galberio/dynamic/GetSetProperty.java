package com.galberio.dynamic;

/**
 * A property that can be read and written.
 */
public interface GetSetProperty<T> extends GetProperty<T> {
	void set(T value);
}
