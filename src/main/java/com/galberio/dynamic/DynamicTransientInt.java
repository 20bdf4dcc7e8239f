package com.galberio.dynamic;

/**
 * A DynamicInt that is not saved.
 */
public class DynamicTransientInt extends DynamicInt {
	public DynamicTransientInt(DynamicParent parent, String name) {
		super(parent, name);
	}

	@Override
	public boolean isTransient() {
		return true;
	}
}
