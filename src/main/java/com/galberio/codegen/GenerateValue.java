package com.galberio.codegen;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

/**
 * Generate code for the value that a field or local variable is initialized to.
 **/
interface GenerateValue {
    /**
     * Generates the specified expression.
     */
    public Expression getValue(AST ast);
}
