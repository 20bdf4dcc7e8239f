/*
 * Refers to one element, by position, of a multi-valued variable on an object. Reading asks the
 * superclass for the whole collection value, then picks the element at the stored index. So each
 * read reflects the collection as it is at that moment.
 */
package com.galberio.core;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

/**
 * A pointer into an object in a collection.
 */
public class ObjectAssociationInCollection extends ObjectVariable implements ObjectRef {
	private int index;

	public ObjectAssociationInCollection() {
	}

	public ObjectAssociationInCollection(ObjectRef from, Variable variable, int index) {
		super(from, variable);
		// This check runs only when assertions are enabled.
		assert variable.isMultiple() : variable + " is not multiple";
		this.index = index;
	}

	@Override
	public Value getValue() {
		// Throws ClassCastException if the value is not a ValueCollection; List.get throws
		// IndexOutOfBoundsException if the index is outside the current size.
		ValueCollection collection = (ValueCollection) super.getValue();
		return collection.getElements().get(index);
	}

	@Override
	public void setValue(Value value) {
		throw new RuntimeException( "Not implemented" );
	}

	@Override
	public Expression buildExpression(AST ast) {
		throw new RuntimeException( "Not implemented" );
	}
}
