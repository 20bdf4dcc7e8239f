package com.galberio.dynamic;

/**
 * Holds one string, null until set.
 */
public class DynamicString extends DynamicValue {
	private String value;

	public DynamicString(DynamicParent parent, String name) {
		super(parent, name);
	}

	public String get() {
		registerDerivedValue();
		return value;
	}

	public String getStatic() {
		return value;
	}

	/** An equal string notifies nobody. */
	public void set(String value) {
		if (value == null ? this.value != null : !value.equals(this.value)) {
			this.value = value;
			updateDerivedValues();
		}
	}
}
