/*
 * A local variable that points at another ValueRef. Its value and its generated expression both
 * come from that target, which setValueRef can replace.
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

public class LocalAssociation extends LocalVariable implements ObjectRef {
    private ValueRef theValue;

    public LocalAssociation(Variable var, ValueRef value) {
        super(var);
        theValue = value;
    }
    public void setValueRef(ValueRef value) {
        theValue = value;
    }

    public ValueRef getValueRef() {
        return theValue;
    }

    public Value getValue() {
        // A missing target yields null instead of failing.
        return theValue!=null ? theValue.getValue() : null;
    }

    @Override
    public Expression buildExpression(AST ast) {
        // Builds the expression from the target value, not from the local's own name as
        // LocalVariable does.
        return ASTUtil.buildVariableExpression(ast, theValue);
    }
}
