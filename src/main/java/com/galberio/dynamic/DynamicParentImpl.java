package com.galberio.dynamic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the dynamic values of an owner. Used as a delegate or as a superclass.
 */
public class DynamicParentImpl implements DynamicParent {
	private DynamicParent parent;
	private final List<DynamicValue> values = new ArrayList<DynamicValue>();

	public DynamicParentImpl() {
	}

	public DynamicParentImpl(DynamicParent parent) {
		this.parent = parent;
	}

	public DynamicParent getDynamicParent() {
		return parent;
	}

	public void addValue(DynamicValue value) {
		values.add(value);
	}

	public void removeValue(DynamicValue value) {
		values.remove(value);
	}

	public Iterator<DynamicValue> iterateValues() {
		return values.iterator();
	}

	/** Disposing a value removes it from this list, so a copy is walked. */
	public void dispose() {
		for (DynamicValue value : new ArrayList<DynamicValue>(values)) {
			value.dispose();
		}
	}

	/**
	 * @return the first value registered under parent with this name, or null. Names need not be
	 *         unique.
	 */
	public static DynamicValue getValueByName(DynamicParent parent, String name) {
		for (Iterator<DynamicValue> i = parent.iterateValues(); i.hasNext();) {
			DynamicValue value = i.next();
			if (name.equals(value.getName())) {
				return value;
			}
		}
		return null;
	}

	/** @return the first value registered under parent that is an instance of type, or null. */
	public static DynamicValue getValueByType(DynamicParent parent, Class<?> type) {
		for (Iterator<DynamicValue> i = parent.iterateValues(); i.hasNext();) {
			DynamicValue value = i.next();
			if (type.isInstance(value)) {
				return value;
			}
		}
		return null;
	}
}
