package com.galberio.core;

import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic_util.Validator;

import java.util.Collections;
import java.util.List;

/**
 * An attribute value is a value that has no sub variables.
 */
public class AttributeValue extends DynamicParentImpl implements Value, DynamicParent {

	/**
	 * Either var is set, by the Variable constructors, or type2 and name2 are set. When var is
	 * set, type and name come from the variable.
	 */
	private TypeRef type2;
	private String name2;
	private Variable var;
	private DynamicString value = new DynamicString(this, "value");

	//~ Constructors

	/**
	 * Empty constructor.
	 */
	public AttributeValue() {}

	/**
	 * Create value with type and name with an attribute type.
	 *
	 * @param type The (attribute) type of the variable.
	 * @param variableName The name of the variable in String form.
	 * @param value The value in String form.
	 */
	public AttributeValue(TypeRef type, String variableName, String value) {
		Validator.checkNotNull(type, "type");
		// Only attribute types are accepted. The variable name may be null.
		if (!type.isAttributeType()) { throw new IllegalArgumentException("Type "
				+ type.getName() + " is not attribute"); }
		type2 = type;
		name2 = variableName;
		this.value.set(value);
	}

	public AttributeValue(TypeRef cl, String variableName) {
		this(cl, variableName, null);
	}

	public AttributeValue(Variable var, String value) {
		Validator.checkNotNull(var, "var");
		this.var = var;
		this.value.set(value);
	}

	/**
	 * The variable constructors do not check that the variable's type is an attribute type.
	 */
	public AttributeValue(Variable var) {
		Validator.checkNotNull(var, "var");
		this.var = var;
	}



	//~ Methods

	/**
	 * @see com.galberio.core.ProjectElement#exists()
	 */
	public boolean exists() {
		return true;
	}

	/**
	 * {@link com.galberio.core.ValueRef#getType()}
	 */
	public TypeRef getType() {
		if (var != null) { return var.getType(); }
		return type2;
	}

	/**
	 * {@link com.galberio.core.ValueRef#getName()}
	 */
	public String getName() {
		if (var != null) { return var.getName(); }
		return name2;
	}

	/**
	 * @see com.galberio.data.NameProperty#getNameStatic()
	 */
	public String getNameStatic() {
		if (var != null) { return var.getNameStatic(); }
		return name2;
	}

	/**
	 * {@link com.galberio.data.Data#getId()}
	 */
	public String getId() {
		return getNameStatic();
	}

	/**
	 * @see com.galberio.core.Value#getValueString()
	 */
	public String getValueString() {
		return value.get();
	}

	/**
	 * Set the value in String form.
	 */
	public void setValueString(String s) {
		value.set(s);
	}

	/**
	 * {@link com.galberio.core.Value#getValue(String)}
	 */
	public Value getValue(String varName) {
		// This value has no sub variables, so every lookup or assignment by name throws.
		throw new IllegalStateException("This value has no variables.");
	}

	/**
	 * {@link com.galberio.core.Value#setValue(String, Value)}
	 */
	public void setValue(String varName, Value v) {
		throw new IllegalStateException("This value has no variables.");
	}

	/**
	 * {@link com.galberio.core.Value#isExecuting()}
	 */
	public boolean isExecuting() {
		return false;
	}

	/**
	 * {@link com.galberio.core.Value#isDesignedCode()}
	 */
	public boolean isDesignedCode() {
		return true;
	}

	/**
	 * {@link com.galberio.core.Value#isImported()}
	 */
	public boolean isImported() {
		return false;
	}

	public boolean isOk() {
		// getErrors here is always empty, so isOk is true unless a subclass reports errors.
		List<String> errors = getErrors();
		if (errors != null && !errors.isEmpty()) { return false; }
		return true;
	}

	/**
	 * {@link com.galberio.core.Value#getErrors() }
	 */
	public List<String> getErrors(){
		return Collections.emptyList();
	}

	/**
	 * @see com.galberio.core.Value#getVariableTypes()
	 */
	public String[] getVariableTypes() {
		// Empty arrays, consistent with having no sub variables.
		return new String[0];
	}

	/**
	 * @see com.galberio.core.Value#getVariableNames()
	 */
	public String[] getVariableNames() {
		return new String[0];
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getNameStatic() + "=" + value.getStatic();
	}
}
