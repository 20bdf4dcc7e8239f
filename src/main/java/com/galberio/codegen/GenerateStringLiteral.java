/*
 * Produces a string literal for the stored text on each call. setLiteralValue adds the quotes and
 * escapes, so text He said "hi" becomes the literal "He said \"hi\"".
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.StringLiteral;

public class GenerateStringLiteral implements GenerateValue {
    private String literalValue;

    public GenerateStringLiteral(String literalValue) {
        this.literalValue=literalValue;
    }

    public Expression getValue(AST ast) {
        StringLiteral constantValue = ast.newStringLiteral();
        constantValue.setLiteralValue(literalValue);
        return constantValue;
    }

}
