package com.galberio.dynamic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A derived value that keeps something in step with a set of elements: evaluate() passes the
 * current elements to setValues, which calls remove for each vanished element and add for each
 * new one. Unchanged elements are left alone.
 */
public abstract class DerivedSet<T> extends DerivedValue {
	private List<T> values = new ArrayList<T>();

	public DerivedSet(DynamicParent parent, String name) {
		super(parent, name);
	}

	protected void setValues(Collection<? extends T> newValues) {
		List<T> old = values;
		values = new ArrayList<T>(newValues);
		for (T value : old) {
			if (!values.contains(value)) {
				remove(value);
			}
		}
		for (T value : values) {
			if (!old.contains(value)) {
				add(value);
			}
		}
	}

	public abstract void add(T value);

	public abstract void remove(T value);
}
