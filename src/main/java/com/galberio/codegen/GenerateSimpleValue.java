/*
 * Holds a type name and a value text, and on each getValue call converts them into an expression
 * for the given AST through ASTUtil.simpleValueToExpression.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

public class GenerateSimpleValue implements GetExpression, GenerateValue {
    private String type;
    private String value;

    public GenerateSimpleValue(String type, String value) {
        this.type = type;
        this.value=value;
    }

    public Expression getValue(AST ast) {
        return ASTUtil.simpleValueToExpression(ast, type, value);
    }
}
