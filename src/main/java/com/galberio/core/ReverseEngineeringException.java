/*
 * Checked exception for reverse-engineering failures. It can carry the source text of a JDT AST
 * node, which getMessage appends in quotes on a new line.
 */
package com.galberio.core;

import org.eclipse.jdt.core.dom.ASTNode;

public class ReverseEngineeringException extends Exception {

	private static final long serialVersionUID = 3977302109668653367L;
	private String javaCode;

	public ReverseEngineeringException(String s) {
		super(s);
	}

	public ReverseEngineeringException(ASTNode context, String s) {
		super(s);
		setContext(context);
	}
	
	/**
	 * Takes the node's toString at call time; null clears any text stored before.
	 */
	public void setContext(ASTNode context) {
		if (context!=null) {
			javaCode = context.toString();
		} else {
			javaCode = null;
		}
	}

	@Override
	public String getMessage() {
		String msg = super.getMessage();
		if (javaCode!=null) {
			return msg+"\n\""+javaCode+"\"";
		} 
		return msg;
	}


}
