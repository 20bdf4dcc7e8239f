/*
 * Holds an ordered list of values with a type and a name, and exposes them as a value collection
 * whose variable names are the positions "0", "1" and so on. It always reports itself as designed,
 * existing and free of errors.
 */
package com.galberio.core;

import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic_util.StringUtil;

import java.util.Collections;
import java.util.List;

public class DesignedValueCollection implements ValueCollection {

	private TypeRef type;

	private String name;

	/**
	 * Created with no parent.
	 */
	private DynamicList<Value> elements = new DynamicList<Value>(null, "elements");

	/**
	 * Leaves type and name null, unlike the checked constructor below.
	 */
	public DesignedValueCollection() {

	}

	public DesignedValueCollection(Variable variable) {
		this(variable.getType(), variable.getName());
	}

	public DesignedValueCollection(TypeRef type, String name) {
		if (type == null) throw new IllegalArgumentException("type");
		if (name == null) throw new IllegalArgumentException("name");
		this.type = type;
		this.name = name;

	}

	public String getName() {
		return name;
	}

	/**
	 * Zero elements give null, one gives that value's own string, and more are joined with commas.
	 */
	public String getValueString() {
		List<Value> values = elements.get();
		switch (values.size()) {
		case 0:
			return null;
		case 1:
			return values.get(0).getValueString();
		default:
			return StringUtil.concat(values, ",", Value.STRING_CONVERTER);
		}
	}

	@Override
	public String toString() {
		return name + "=[" + StringUtil.concat(elements.get(), ",") + "]";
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

	public TypeRef getType() {
		return type;
	}

	public List<Value> getElements() {
		return elements;
	}

	/**
	 * Clears first, so afterwards exactly this one value is held.
	 */
	public void set(Value value) {
		elements.clear();
		add(value);
	}

	public void add(Value value) {
		elements.add(value);
	}

	public void remove(Value value) {
		elements.remove(value);
	}

	/**
	 * One entry per element, each the type's full name.
	 */
	public String[] getVariableTypes() {
		String typeName = getType().getFullName();
		String[] array = new String[elements.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = typeName;
		}
		return array;
	}

	public String[] getVariableNames() {
		String[] indices = new String[elements.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = "" + i;
		}
		return indices;
	}

	/**
	 * varName must be a decimal index; any other text throws NumberFormatException.
	 */
	public Value getValue(String varName) {
		int index = Integer.parseInt(varName);
		return elements.get(index);
	}

	/**
	 * An index equal to the size appends and a smaller one replaces: with 2 elements, "2" appends
	 * a third and "1" replaces the second.
	 */
	public void setValue(String varName, Value v) {
		int index = Integer.parseInt(varName);
		if (index == elements.getStatic().size()) {
			elements.add(v);
		} else {
			elements.set(index, v);
		}

	}
}
