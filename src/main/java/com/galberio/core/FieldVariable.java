/*
 * Builds JDT AST code that reads or assigns a variable as a field of the object given by obj,
 * handing the work to ASTUtil.
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Statement;

class FieldVariable implements VariableType {
    /**
     * The variable whose field access and assignment are generated.
     */
    private VariableData variable;

    FieldVariable(VariableData variable) {
        this.variable = variable;
    }

    public Expression buildGetCode(AST ast, ValueRef obj) {
        return ASTUtil.buildFieldAccess(ast, obj, variable);
    }

    public Statement buildSetCode(AST ast, ValueRef obj, Expression newValue, Expression oldValue) {
        return ASTUtil.buildSetField(ast, variable, obj, newValue);
    }
}
