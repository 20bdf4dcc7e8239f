/*
 * Builds one assertEquals statement that compares a variable of an object, table or variable
 * reference with an expected value, and adds it to the generated block. The message argument names
 * the object and variable being checked. The expected argument is converted from the Value. The
 * actual argument is read through the variable's own type.
 */
package com.galberio.codegen;

import com.galberio.core.ClassStereotype;
import com.galberio.core.Value;
import com.galberio.core.ValueRef;
import com.galberio.core.Variable;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Generate smth like <code>
 * assertEquals("object.variable", expected, actual);
 * </code>
 * Works for objects, table and variables.
 */
public class GenerateAssertObjectVariable extends GenerateJava {
    private ValueRef object;
    private Variable var;
    private Value expected;

    public GenerateAssertObjectVariable(ValueRef object, Variable var, Value expected) {
        this.object = object;
        this.expected = expected;
        this.var = var;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void generate2() {
        MethodInvocation call = ast().newMethodInvocation();
        SimpleName methodName = ast().newSimpleName("assertEquals");
        call.setName(methodName);

        StringLiteral testName = ast().newStringLiteral();
        // The label joins the object and variable names with a dot, so object "order" with
        // variable "total" gives "order.total".
        testName.setLiteralValue(object.getName() + "." + var.getName());
        call.arguments().add(testName);

        Expression expectedValue = buildExpectedValue();

        call.arguments().add(expectedValue);

        Expression getActualValue = var.variableType().buildGetCode(ast(), object);
        call.arguments().add(getActualValue);

        ExpressionStatement expression = ast().newExpressionStatement(call);
        addStatement(expression);
    }

    private Expression buildExpectedValue() {
        // For a table classifier the expected value is always treated as a String. A value with no
        // quote at either end, such as abc, is wrapped to "abc". A value with a quote at either
        // end is passed unchanged.
        if (ClassStereotype.TABLE.equals(var.getClassifier().getStereotype())) {
            String value = expected.getValueString();
            if (!value.startsWith("\"") && !value.endsWith("\""))
                value = "\"" + value + "\"";
            return ASTUtil.simpleValueToExpression(ast(), "String", value);
        } else {
            return ASTUtil.simpleValueToExpression(ast(), var.getType(), expected);
        }
    }

}
