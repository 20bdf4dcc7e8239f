/*
 * Int dynamic value. get makes the reading derived value a dependent, while getStatic reads
 * without registering.
 */
package com.galberio.dynamic;

/**
 * Holds one int, 0 until set.
 */
public class DynamicInt extends DynamicValue {
	private int value;

	public DynamicInt(DynamicParent parent, String name) {
		super(parent, name);
	}

	public DynamicInt(DynamicParent parent, String name, int value) {
		super(parent, name);
		this.value = value;
	}

	public int get() {
		registerDerivedValue();
		return value;
	}

	public int getStatic() {
		return value;
	}

	public void set(int value) {
		// Only a real change calls updateDerivedValues, so writing 5 over 5 triggers no
		// re-evaluation.
		if (value != this.value) {
			this.value = value;
			updateDerivedValues();
		}
	}
}
