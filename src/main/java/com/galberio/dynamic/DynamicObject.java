package com.galberio.dynamic;

/**
 * Holds one object. Unset (null) until set.
 */
public class DynamicObject<T> extends DynamicValue {
	private T value;

	public DynamicObject(DynamicParent parent, String name) {
		super(parent, name);
	}

	public DynamicObject(DynamicParent parent, String name, T value) {
		super(parent, name);
		this.value = value;
	}

	/** Reads the value and registers the dependency. */
	public T get() {
		registerDerivedValue();
		return value;
	}

	/** Reads the value without registering a dependency. */
	public T getStatic() {
		return value;
	}

	/** Setting the same object again notifies nobody. */
	public void set(T value) {
		if (value != this.value) {
			this.value = value;
			updateDerivedValues();
		}
	}
}
