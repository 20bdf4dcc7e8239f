/*
 * Keeps a detached snapshot of an object's type and variables. Names and types sit in two parallel
 * lists in insertion order, and each value is stored as a new SimpleValue built from the source
 * value. The constructor always copies the type but copies variables only when asked, so callers
 * can fill them later through addValue.
 */
package com.galberio.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Object information holding copies of variable values.
 */
public class SimpleObject implements ObjectInfo {
	private TypeRef type;
	private List<String> variableTypes = new LinkedList<String>();
	private List<String> variableNames = new LinkedList<String>();
	private Map<String, SimpleValue> values = new HashMap<String, SimpleValue>();

	public SimpleObject(ObjectInfo org, boolean copyValues) {
		type = org.getType();
		if (copyValues) setValues(org);
	}
	
	@Override
	public String toString() {
		return "SimpleObject";
	}

	/**
	 * Replaces both lists with copies of the source's arrays, then copies each named value.
	 */
	public void setValues(ObjectInfo org) {
		variableTypes = new LinkedList<String>(Arrays.asList(org.getVariableTypes()));
		variableNames = new LinkedList<String>(Arrays.asList(org.getVariableNames()));
		for (String varName : variableNames) {
			setValue(varName, org.getValue(varName));
		}
	}

	/**
	 * A name that is already present only has its value replaced, so the lists hold no duplicates.
	 * A new name appends its type and name at matching positions.
	 */
	public void addValue(String type,String name,Value value) {
		if (values.get(name)==null) {
			variableTypes.add(type);
			variableNames.add(name);
		}
		setValue(name,value);
	}
	
	public String getClassFullName() {
		return type.getFullName();
	}

	public TypeRef getType() {
		return type;
	}

	public boolean isNull() {
		return false;
	}

	public boolean isClass() {
		return false;
	}

	public String getValueString() {
		return null;
	}

	public String[] getVariableTypes() {
		return variableTypes.toArray(new String[0]);
	}

	public String[] getVariableNames() {
		return variableNames.toArray(new String[0]);
	}

	public Value getValue(String varName) {
		return values.get(varName);
	}

	public Value getValue(Variable var) {
		return getValue(var.getName());
	}

	public void setValue(String varName, Value v) {
		SimpleValue value = new SimpleValue(v);
		values.put(varName, value);
	}

	public boolean isExecuting() {
		return false;
	}

	public boolean isDesignedCode() {
		return true;
	}

	public boolean isImported() {
		return false;
	}

	public boolean exists() {
		return true;
	}

	public boolean isOk() {
		return true;
	}

	public List<String> getErrors() {
		return Collections.emptyList();
	}

}
