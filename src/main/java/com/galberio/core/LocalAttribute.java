/*
 * A local variable of attribute type whose value is an AttributeValue built from text, starting
 * with the variable's default value.
 */
package com.galberio.core;

public class LocalAttribute extends LocalVariable {
    private Value value;

    public LocalAttribute(Variable var) {
        super(var);
        assert var.isAttributeType();
        String valueString = var.getDefaultValue();
        setValueText(valueString);
    }

    public void setValueText(String s) {
        // Each call replaces the value with a new AttributeValue instead of changing the old one.
        value = new AttributeValue(getVariable(), s);
    }

    public Value getValue() {
        return value;
    }
}
