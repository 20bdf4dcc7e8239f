/*
 * Produces an expression belonging to the given AST.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

/**
 * Generates the specified expression.
 */
interface GetExpression {
    public Expression getValue(AST ast);
}
