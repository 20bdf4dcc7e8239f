package com.galberio.dynamic;

import java.util.Iterator;

/**
 * Owner of dynamic values. A value created with a parent registers itself here.
 */
public interface DynamicParent {
	/** The owner of this parent, or null at the root. */
	DynamicParent getDynamicParent();

	void addValue(DynamicValue value);

	void removeValue(DynamicValue value);

	/** The registered values in registration order. */
	Iterator<DynamicValue> iterateValues();

	/** Disposes the registered values. */
	void dispose();
}
