/*
 * One name and value pair of a Tag. "(not set)" serves as the marker for a parameter that has no
 * value.
 */
package com.galberio.core;

import com.galberio.data.AbstractData;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.GetSetProperty;
import com.galberio.dynamic_util.Validator;

/**
 * Parameter in a Tag. Consists of a parameter=value or a parameter
 * whose value is "(not set)".
 */
public class TagParameter extends AbstractData implements GetSetProperty<String> {
	static final String NOT_SET = "(not set)";
	private DynamicString paramName = new DynamicString(this,"name");
	private DynamicString paramValue = new DynamicString(this,"value");

	public TagParameter() {
	}
	
	/**
	 * The name must not be null; the value may be.
	 */
	public TagParameter(String aName, String aValue) {
		this();
		Validator.checkNotNull(aName,"name");
		paramName.set(aName);
		paramValue.set(aValue);
	}
	
	@Override
	public String toString() {
		return paramName.getStatic()+"="+paramValue.getStatic();
	}

	/**
	 * Returns name=value or name
	 */
	public String getFullText() {
		String value = paramValue.get();
		return paramName.get() + 
		(NOT_SET.equals(value) ? ""  : "="+value); 
	}

	public String getId() {
		return getName();
	}

	public String getName() {
		return paramName.get();
	}

	// Do not call this method directly
	public String getNameStatic() {
		return paramName.getStatic();
	}

	/**
	 * Also true for a null value, because only the marker counts as unset.
	 */
	public boolean isValueSet() {
		return !NOT_SET.equals(paramValue.get());
	}
	
	public String getValue() {
		return paramValue.get();
	}

	public void setValue(String aValue) {
		paramValue.set(aValue);
	}
	
	// interface GetSetProperty
	@Override
	public String get() {
		// Tests for null, not for the marker, so x with "(not set)" yields "x=(not set)".
		String v = getValue();
		if (v!=null) return getName()+"="+v;
		return getName();
	}

	public void set(String s) {
		// Splits at the first "=": "a=b=c" gives a and "b=c", "a=" gives an empty value, and
		// "flag" gives a null value.
		int ix = s.indexOf("=");
		if (ix >=0 ) {
			paramName.set(s.substring(0,ix));
			paramValue.set(s.substring(ix+1));			
		} else {
			paramName.set(s);
			paramValue.set(null);
		}
	}
}
