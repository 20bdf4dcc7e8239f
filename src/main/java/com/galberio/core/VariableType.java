package com.galberio.core;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Statement;

/**
 * Supports building code for reading and modifying a variable.
 */
public interface VariableType {
	
	/** Return an expression that get the value of an element. */
    Expression buildGetCode(AST ast, ValueRef prefix);

    /** Generate a statement that sets the value. */
    Statement buildSetCode(AST ast, ValueRef prefix, Expression value, Expression index);
	
}
