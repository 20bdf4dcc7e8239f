/*
 * An array-like value: a typed, named list of element Values shown in the debugger as one entry.
 * It exposes no named variables of its own, so getValue gives null and setValue ignores its input.
 * The elements are reached only through getElements.
 */
package com.galberio.core;

import com.galberio.dynamic_util.Validator;
import com.galberio.types.JavaTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MultiValue implements ValueCollection {
	private TypeRef type;
	private String name;
	private List<Value> elements;

	public MultiValue(TypeRef type, String name, Value[] elements) {
		Validator.checkNotNull(type, "type");
		Validator.checkNotNull(name, "name");
		Validator.checkNotNull(elements, "elements");
		this.type = type;
		this.name = name;
		// Arrays.asList wraps the given array without copying it, so the list has a fixed size and
		// stays linked to the caller's array.
		this.elements = Arrays.asList(elements);
	}

	public List<Value> getElements() {
		return elements;
	}

	public String getName() {
		return name;
	}

	public String getValueString() {
		String typeName = JavaTypes.shortName(type.getFullName());
		// Shows the short type name and the element count, for example a String array with 3
		// elements gives "String[3]".
		return typeName + "[" + elements.size() + "]";
	}

	@Override
	public String toString() {
		// Joins each element's toString with commas, giving for example "args=[a,b]".
		return name + "=" + "[" + StringUtils.join(elements.iterator(), ",") + "]";
	}

	public TypeRef getType() {
		return type;
	}

	/**
	 * The elements are reached by index through getElements, not by name, so there are no variable
	 * names or types to list.
	 */
	public String[] getVariableTypes() {
		return new String[0];
	}

	public String[] getVariableNames() {
		return new String[0];
	}

	public Value getValue(String varName) {
		return null;
	}

	public void setValue(String varName, Value v) {
		// do nothing
	}

	public boolean isExecuting() {
		return true;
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

}
