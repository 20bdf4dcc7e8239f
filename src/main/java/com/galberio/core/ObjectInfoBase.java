package com.galberio.core;

import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic_util.Validator;

import java.util.Collections;
import java.util.List;

/**
 * Represents a java value.
 */
public abstract class ObjectInfoBase extends DynamicParentImpl implements ObjectInfo {
	/**
	 * The type is held in a dynamic reference owned by this object. The no-argument constructor
	 * leaves it unset.
	 */
	private DynamicTypeRef type = new DynamicTypeRef(this, "type");

	public ObjectInfoBase() {
	}

	public ObjectInfoBase(TypeRef cl) {
		// A null type is rejected before anything is stored.
		Validator.checkNotNull(cl, "class");
		type.set(cl);
	}

	public boolean isNull() {
		return false;
	}

	public TypeRef getType() {
		return type.get();
	}

	public TypeRef getTypeStatic() {
		return type.getStatic();
	}

	/** Returns true if the object represents a class, not an instance. */
	public boolean isClass() {
		return false;
	}

	public String getObjectId() {
		return null;
	}

	public String getValueString() {
		return null;
	}

	public boolean isDesignedCode() {
		return type.get().isDesignedCode();
	}

	/**
	 * Returns true if the class is imported.
	 * 
	 * @return true if the class is imported.
	 */
	public boolean isImported() {
		TypeRef t = type.get();
		// Only ClassifierData types can report being imported. Every other type counts as not
		// imported.
		if (t instanceof ClassifierData) {
			ClassifierData ct = (ClassifierData) t;
			if (ct.isImported())
				return true;
		}
		return false;
	}

	public abstract List<Variable> getVariables();

	public boolean isOk() {
		return true;
	}

	public List<String> getErrors() {
		return Collections.emptyList();
	}

	@Override
	public String[] getVariableNames() {
		// Names and types come from separate getVariables calls. They line up index by index only
		// if both calls return the same order.
		List<Variable> vars = getVariables();
		String[] varNames = new String[vars.size()];
		for (int i = 0; i < vars.size(); i++) {
			varNames[i] = vars.get(i).getName();
		}
		return varNames;
	}

	@Override
	public String[] getVariableTypes() {
		List<Variable> vars = getVariables();
		String[] varTypes = new String[vars.size()];
		for (int i = 0; i < vars.size(); i++) {
			varTypes[i] = vars.get(i).getTypeName();
		}
		return varTypes;
	}

	/**
	 * Returns true if it is a variable that can be inspected in the debugger. A static or meta data variable is not used.
	 * 
	 * @param var
	 * @return true if it is a real variable
	 */
	public static boolean useVariable(Variable var) {
		// Static members belong to the class and meta-data relations are not object state, so
		// neither is shown as a variable.
		if (var.isStatic())
			return false;
		com.galberio.core.Variable.RelationType relationType = var.getRelationType();
		if (relationType.isMetaData())
			return false;
		return true;
	}
}
