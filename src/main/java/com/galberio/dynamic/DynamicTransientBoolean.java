package com.galberio.dynamic;

/**
 * A DynamicBoolean that is not saved.
 */
public class DynamicTransientBoolean extends DynamicBoolean {
	public DynamicTransientBoolean(DynamicParent parent, String name, boolean value) {
		super(parent, name, value);
	}

	@Override
	public boolean isTransient() {
		return true;
	}
}
