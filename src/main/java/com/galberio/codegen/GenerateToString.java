/*
 * Builds a toString body that returns the class name followed by " name=value" pairs for selected
 * variables. evaluate snapshots the class name, and each chosen variable's name and array
 * dimension count, into the Var list. generateBlock folds these into one chain of string
 * concatenations and wraps it in a return. evaluate must run first, since generateBlock reads only
 * the cached values.
 */
package com.galberio.codegen;

import com.galberio.core.ClassifierData;
import com.galberio.core.Variable;
import com.galberio.types.JavaTypes;

import java.util.ArrayList;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

public class GenerateToString extends GenerateBodyBlock {
    private static class Var {
        String      name;
        int         arrayCount;
    }

    // Input
    private ClassifierData              cl;

    // Cached
    private String                      className;
    /**
     * Cleared and rebuilt on every evaluate, so repeated evaluation never duplicates entries.
     */
    private ArrayList<Var>      variables = new ArrayList<Var>();

    public GenerateToString(GenerateMethod generateMethod, ClassifierData cl) {
        super(generateMethod);
        this.cl = cl;
    }

    protected void evaluate() {
        this.className = cl.getName();
        this.variables.clear();
        for (Variable variable : cl.getVariables()) {
            if (useVariableInToString(variable)) {
                Var var = new Var();
                var.name = variable.getName();
                var.arrayCount = variable.getArrayCount();
                variables.add(var);
            }
        }
        makeDirty();
    }

    @Override
    protected GenerateBlock generateBlock(AST ast) {
        GenerateBlock block = new GenerateBlock();
        StringLiteral className = ast.newStringLiteral();
        className.setLiteralValue(this.className);
        // For class Point with fields x and y, the chain becomes "Point" + " x=" + x + " y=" + y,
        // which yields text like Point x=1 y=2.
        Expression toReturn = className;
        for (Var var : variables) {
            StringLiteral varName = ast.newStringLiteral();
            // The leading space separates each pair from the class name or from the previous
            // value.
            varName.setLiteralValue(" " + var.name + "=");
            toReturn = ASTUtil.plus(ast, toReturn, varName);

            SimpleName varValue = generateMethod.builder.simpleName(var.name);
            // Arrays go through Arrays.toString, or Arrays.deepToString when multi-dimensional;
            // concatenating an array directly would only show its identity.
            if (var.arrayCount > 0) {
                MethodInvocation invocation = ast.newMethodInvocation();
                invocation.setExpression(ASTUtil.buildName(ast, "java.util.Arrays"));
                // A field int[][] grid becomes java.util.Arrays.deepToString(grid), and int[] a
                // becomes java.util.Arrays.toString(a).
                invocation.setName(ast.newSimpleName(var.arrayCount > 1 ? "deepToString" : "toString"));
                invocation.arguments().add(varValue);
                toReturn = ASTUtil.plus(ast, toReturn, invocation);
            } else {
                toReturn = ASTUtil.plus(ast, toReturn, varValue);
            }
        }

        GenerateReturn ret = new GenerateReturn(toReturn);
        block.add(ret);
        return block;
    }

    /**
     * Date-like types are always included. Otherwise only attribute-type variables that are
     * neither static nor final qualify, so constants and static state are left out.
     */
    protected boolean useVariableInToString(Variable var) {
        String typeName = var.getTypeName();
        if (JavaTypes.isSpecialDateType(typeName))
            return true;

        if (var.isAttributeType() && !var.isStatic() && !var.isFinal())
            return true;

        return false;
    }

}
