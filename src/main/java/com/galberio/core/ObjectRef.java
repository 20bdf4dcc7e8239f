package com.galberio.core;

/**
 * A reference to an object that can not be changed at client side.
 */
public interface ObjectRef extends ValueRef {
	// Marker interface just to have type info
}
