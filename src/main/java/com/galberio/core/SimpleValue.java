/*
 * Scalar value that holds a type and a string. It has no variables, so the per-variable accessors
 * throw and both name lists are empty.
 */
package com.galberio.core;

import com.galberio.dynamic.DynamicString;

import java.util.Collections;
import java.util.List;

public class SimpleValue implements Value {
	private TypeRef type;
	private DynamicString value = new DynamicString(null, "value");
	private boolean executing = false;

	public SimpleValue(TypeRef type, String value) {
		this.type = type;
		this.value.set(value);
	}	
	
	/**
	 * A SimpleValue source gives its stored string through getStatic, while any other Value gives
	 * getValueString. A null source type is caught only when assertions are enabled.
	 */
	public SimpleValue(Value v) {
		type = v.getType();
		assert type != null : "no type";	
		if (v instanceof SimpleValue) {
			value.set(((SimpleValue)v).value.getStatic());
		} else {
			value.set(v.getValueString());			
		}
	}

	@Override
	public String toString() {
		return value.getStatic();
	}

	public void setValue(String s) {
		value.set(s);
	}

	public String getValueString() {
		return value.get();
	}

	public Value getValue(String varName) {
		throw new RuntimeException("This value has no variables.");
	}

	public void setValue(String varName, Value v) {
		throw new RuntimeException("This value has no variables.");
	}

	public TypeRef getType() {
		return type;
	}

	public void setExecuting(boolean b) {
		executing = b;
	}

	public boolean isExecuting() {
		return executing;
	}

	public boolean isDesignedCode() {
		return false;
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

	public String[] getVariableTypes() {
		return new String[0];
	}

	public String[] getVariableNames() {
		return new String[0];
	}

}
