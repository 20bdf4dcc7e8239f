package com.galberio.core;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

/**
 * Reference to a Value that can build a JDT {@link Expression} accessing it.
 */
public interface ValueRef {
	public Variable getVariable();

	public TypeRef getType();

	public String getName();

	public Value getValue();
	
	public boolean isObjectMember(); // else classifier static member

	/**
	 * JDT nodes belong to the AST that creates them, so the expression can only join trees of that
	 * AST.
	 */
	public Expression buildExpression(AST ast);
}
