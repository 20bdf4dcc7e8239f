package com.galberio.data;

import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicValue;

import java.util.Iterator;

/**
 * Base of data elements: keeps the superior and the dynamic values of the element.
 */
public abstract class AbstractData implements Data, DynamicParent {
	private final DynamicParentImpl values = new DynamicParentImpl();
	/** Read through get in getSuperior, through getStatic in getDistinguishedName. */
	private final DynamicObject<DataCollection> superior = new DynamicObject<DataCollection>(this, "superior");

	public DataCollection getSuperior() {
		return superior.get();
	}

	public void setSuperior(DataCollection superior) {
		this.superior.set(superior);
	}

	/** An element exists while attached to a superior that itself exists. */
	public boolean exists() {
		DataCollection sup = getSuperior();
		return sup != null && sup.exists();
	}

	/** The superior's distinguished name, "/" and the name; just the name without a superior. */
	public String getDistinguishedName() {
		DataCollection sup = superior.getStatic();
		return sup != null ? sup.getDistinguishedName() + "/" + getNameStatic() : getNameStatic();
	}

	/** The superior. */
	public DataCollection getDynamicParent() {
		return getSuperior();
	}

	public void addValue(DynamicValue value) {
		values.addValue(value);
	}

	public void removeValue(DynamicValue value) {
		values.removeValue(value);
	}

	public Iterator<DynamicValue> iterateValues() {
		return values.iterateValues();
	}

	/** Disposes the dynamic values of this element. */
	public void dispose() {
		values.dispose();
	}
}
