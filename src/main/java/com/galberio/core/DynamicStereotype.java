/*
 * A dynamic field holding a Stereotype. It is saved as the stereotype's name and read back by
 * choosing the kind of stereotype from the type of its parent.
 */
package com.galberio.core;

import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamValue;
import com.galberio.xstream.XStreamWriter;

public class DynamicStereotype<T extends Stereotype> extends DynamicObject<T> implements XStreamValue {

	public DynamicStereotype(DynamicParent owner, String name, T value) {
		super(owner, name, value);
	}

	public DynamicStereotype(DynamicParent owner, String name) {
		super(owner, name);
	}

	/**
	 * An empty or missing value leaves the field unset. Variables get variable stereotypes,
	 * operations get operation stereotypes, and classifiers and PackageData get class stereotypes;
	 * any other parent throws. The first check that matches wins.
	 */
	public void unmarshal(XStreamReader in) {
		String value = in.getValue();
		if (value == null || "".equals(value)) {
			// no stereotype
		} else if (getParent() instanceof Variable) {
			set((T) VariableStereotype.get(value));
		} else if (getParent() instanceof Operation) {
			set((T) OperationStereotype.get(value));
		} else if (getParent() instanceof Classifier) {
			set((T) ClassStereotype.get(value));
		} else if (getParent() instanceof PackageData) {
			set((T) ClassStereotype.get(value));
		} else {
			throw new RuntimeException("Cannot set stereotype of class " + getParent().getClass().getName());
		}
	}

	/**
	 * A null stereotype writes nothing, which reads back as unset.
	 */
	public void marshal(XStreamWriter out) {
		Stereotype value = getStatic();
		if (value != null) {
			out.writeString(getName(), value.getName());
		}
	}
}
