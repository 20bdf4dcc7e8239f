/*
 * Holds the value of one variable as a dynamic value, kept in a DesignedValueCollection that is
 * created on the first read or write. getValue registers the dependency before reading, and
 * setValue notifies dependents after writing.
 */
package com.galberio.core;

import com.galberio.dynamic.DynamicValue;

import java.util.List;

public class VariableValue extends DynamicValue {

	private Variable variable;
	private DesignedValueCollection value;
	
	public VariableValue(Object parent, Variable var) {
		super(null,var.getName()+".value");
		this.variable = var;
	}

	public VariableValue(Object parent, Variable var,Value value) {
		super(null,var.getName()+".value");
		this.variable = var;
		this.value=new DesignedValueCollection(variable);
		this.value.add(value);
	}

	public Variable getVariable() {
		return variable;
	}
	
	/**
	 * A multiple variable returns the whole collection. A single one returns null for zero
	 * elements, the element itself for one, and the collection for two or more.
	 */
	public Value getValue() {
		registerDerivedValue();
		if (value==null) {
			value=createValue(variable);
		}
		if (variable.isMultiple()) {
			return value;
		}
		List<Value> elements = value.getElements();
		switch (elements.size()) {
		case 0: return null;
		case 1: 
			return elements.get(0);
		}
		return value;
	}

	public void setValue(Value v) {
		if (this.value==null) {
			this.value=new DesignedValueCollection(variable);
		}
		// Multiple non-attribute variables add each value, while attribute types and single
		// variables replace it.
		if (!variable.isAttributeType() && variable.isMultiple()) {
			value.add(v);
		} else {
			value.set(v);
		}
		updateDerivedValues();
	}

	/**
	 * Attribute types start with one AttributeValue built from the type and name.
	 */
	private DesignedValueCollection createValue(Variable var) {
		value=new DesignedValueCollection(var);		
		if (var.isAttributeType()) {
			value.set(new AttributeValue(var.getType(), var.getName()));
		}
		return value;
	}

	@Override
	public String toString() {
		return variable.getNameStatic()+"="+value;
	}

}
