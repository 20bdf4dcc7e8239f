/*
 * Generates a single assertEquals call for a named value reference and appends it as a statement.
 * The arguments follow the message, expected, actual order: the reference name as a string
 * literal, the expected Value converted using the reference's type, and an expression that reads
 * the reference's current value.
 */
package com.galberio.codegen;

import com.galberio.core.Value;
import com.galberio.core.ValueRef;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Generate smth like <code>
 * assertEquals("name", expected, actual);
 * </code> 
 */

public class GenerateAssertValue extends GenerateJava {
    private ValueRef ref;
    private Value expected;


    public GenerateAssertValue(ValueRef ref, Value expected) {
        this.ref = ref;
        this.expected = expected;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void generate2() {
        MethodInvocation call = ast().newMethodInvocation();
        SimpleName methodName = ast().newSimpleName("assertEquals");
        call.setName(methodName);
        
        StringLiteral testName = ast().newStringLiteral();
        testName.setLiteralValue(ref.getName());
        call.arguments().add(testName);
        
        // The reference's declared type, not the Value itself, selects how the expected value is
        // turned into an expression.
        Expression expectedValue = ASTUtil.simpleValueToExpression(ast(), ref.getType(), expected);
        call.arguments().add(expectedValue);
        
        Expression getActualValue = ASTUtil.buildVariableExpression(ast(), ref);
        call.arguments().add(getActualValue);
        
        ExpressionStatement expression = ast().newExpressionStatement(call);
        addStatement(expression);
    }
}
