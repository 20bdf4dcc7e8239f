/*
 * Boolean dynamic value. get registers the evaluating derived value as a dependent, getStatic does
 * not, and set notifies dependents.
 */
package com.galberio.dynamic;

/**
 * Holds one boolean, false until set.
 */
public class DynamicBoolean extends DynamicValue {
	private boolean value;

	public DynamicBoolean(DynamicParent parent, String name) {
		super(parent, name);
	}

	public DynamicBoolean(DynamicParent parent, String name, boolean value) {
		super(parent, name);
		this.value = value;
	}

	public boolean get() {
		registerDerivedValue();
		return value;
	}

	public boolean getStatic() {
		return value;
	}

	public void set(boolean value) {
		// Writing the same value notifies nobody, so dependents re-evaluate only on a real change.
		if (value != this.value) {
			this.value = value;
			updateDerivedValues();
		}
	}
}
