package com.galberio.core.statements.ui;

import com.galberio.graphics.LineSymbol;
import com.galberio.objects.ObjectSymbol;

/**
 * A MessageSymbol is used to indicate that an OperationStatement, that is, a
 * method call exists in the code from one ObjectSymbol to another. It is
 * represented by a line between the two objects with a symbol at the end.
 * 
 * Since a MessageSymbol is also a LineSymbol; those methods are available too.
 */
public class MessageSymbol_Old extends LineSymbol {
	private String id;

	/**
	 * Create a new MessageSymbol with the given from and to symbols. Sets the
	 * text written on the line and adds a symbol at the to end. The identity
	 * is the from and to object names and the operation name.
	 */
	public MessageSymbol_Old(ObjectSymbol from, ObjectSymbol to,
                             String operationName) {
		super(from, to);
		// The operation name is the text drawn on the line.
		setText(operationName);
		// The end marker goes on end 1, the receiver's end of the line.
		setSymbol(1, 4);
		// The identity is built once here and only shown through toString.
		id = from.getObjectName() + "->" + to.getObjectName() + "."
				+ operationName;
	}

	public String toString() {
		return "MessageSymbol " + id;
	}
}
