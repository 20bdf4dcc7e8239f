/*
 * Base for values bound to a project Variable. Name and type are read from the wrapped
 * VariableData, and instances are ordered by name.
 */
package com.galberio.core;

import com.galberio.data.NameException;
import com.galberio.data.NameProperty;
import com.galberio.dynamic_util.Validator;

public abstract class InstanceVariable implements ValueRef, NameProperty, Comparable<ObjectRef> {
    /**
     * Stays null with the no-argument constructor, and every accessor here then throws
     * NullPointerException.
     */
    private VariableData var;

    public InstanceVariable() {
        // no variable set
    }

    public InstanceVariable(Variable variable) {
        Validator.checkNotNull(variable, "variable");
        // The cast requires the Variable to be a VariableData; any other implementation throws
        // ClassCastException.
        var = (VariableData)variable;
    }

    public String getName() {
        return var.getName();
    }

    public void setName(String s) throws NameException {
        // Renames the underlying variable itself, so every holder of that variable sees the new
        // name.
        var.setName(s);
    }

    public String getVarName() {
        return var.getName();
    }

    public TypeRef getType() {
        return var.getType();
    }

    public Variable getVariable() {
        return var;
    }

    @Override
    public String toString() {
        return "InstanceVariable "+var.getNameStatic();
    }

    public int compareTo(ObjectRef obj) {
        // Compares names with String.compareTo, so "a" sorts before "b".
        return getName().compareTo(obj.getName());
    }
}
