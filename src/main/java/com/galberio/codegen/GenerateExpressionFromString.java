/*
 * Turns a Java expression written as text into an AST expression, choosing the node kind through
 * checks applied in a fixed order. The first matching check wins.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Generate expression from a String, supports constants and names
 */
public class GenerateExpressionFromString implements GetExpression, GenerateValue {
    private String value;

    public GenerateExpressionFromString(String value) {
        this.value = value;
    }

    public Expression getValue(AST ast) {
        if (value.equals("null")) {
            return ast.newNullLiteral();
        } else if (value.equals("this")) {
            return ast.newThisExpression();
        } else if (value.equals("true") || value.equals("false")) {
            return ast.newBooleanLiteral(Boolean.parseBoolean(value));
        } else if (value.length() >= 1 && Character.isDigit(value.charAt(0))) {
            return ast.newNumberLiteral(value);
        } else if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            StringLiteral str = ast.newStringLiteral();
            str.setEscapedValue(value);
            return str;
        } else if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
            CharacterLiteral ch = ast.newCharacterLiteral();
            ch.setEscapedValue(value);
            return ch;
        } else {
            // Any other text, such as count or other.count, is handed to ASTUtil.buildName to
            // build a name.
            return ASTUtil.buildName(ast, value);
        }
    }

}
