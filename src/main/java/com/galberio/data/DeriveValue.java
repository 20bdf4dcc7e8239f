package com.galberio.data;

/**
 * A function that derives a value from another.
 */
public interface DeriveValue<T> {
	T derive(T value);
}
