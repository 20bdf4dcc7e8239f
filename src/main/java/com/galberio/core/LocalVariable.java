/*
 * Base for variables local to generated code: isObjectMember reports false, and the generated
 * expression is the variable's plain name.
 */
package com.galberio.core;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

public abstract class LocalVariable extends InstanceVariable {

    public LocalVariable(Variable var) {
        super(var);
    }

    public boolean isObjectMember() {
        return false;
    }

    public Expression buildExpression(AST ast) {
        // Produces a bare SimpleName with no object qualifier, matching isObjectMember returning
        // false.
        return ast.newSimpleName(getVariable().getName());
    }

    @Override
    public String toString() {
        return "VariableValue "+getType()+" "+getName()+"="+getValue();
    }

}
