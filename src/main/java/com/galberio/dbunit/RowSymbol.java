/*
 * Defines an object symbol for database rows whose attributes can always be typed.
 */
package com.galberio.dbunit;

import com.galberio.core.ObjectRef;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.objects.ObjectSymbol;

public class RowSymbol extends ObjectSymbol {

	public RowSymbol(ObjectRef objectRef) {
		super(objectRef);
	}

	public RowSymbol(ObjectRef objectRef, ValueSymbol.Visibility attributeVisibility) {
		super(objectRef, attributeVisibility);
	}
	
	/**
	 * Answers true unconditionally, regardless of the visibility mode passed in.
	 */
	@Override
	protected boolean canTypeAttributes() {
		return true;
	}
}
