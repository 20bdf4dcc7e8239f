/*
 * Generates a throw statement whose expression is either a new instance of an exception type or an
 * existing named object. Each constructor sets only one of the two fields, and buildExpression
 * checks the type first, then the name. If neither was given, it throws IllegalStateException.
 */
package com.galberio.codegen;

import com.galberio.core.TypeRef;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.ThrowStatement;

public class GenerateThrow extends GenerateStatement {
    private String  exceptionObject;
    private TypeRef exceptionType;

    public GenerateThrow(String exceptionObject) {
        this.exceptionObject = exceptionObject;
    }

    public GenerateThrow(TypeRef exceptionType) {
        this.exceptionType = exceptionType;
    }

    @Override
    protected Statement generateStatement() {
        ThrowStatement st = ast().newThrowStatement();
        Expression exception = buildExpression();
        st.setExpression(exception);
        return st;
    }

    /**
     * A type is passed to buildNew by its fully qualified name, such as java.io.IOException. A
     * name such as e is emitted as is, giving throw e.
     */
    protected Expression buildExpression() {
        if (exceptionType != null) {
            return buildNew(exceptionType.getFullName());
        } else if (exceptionObject != null) {
            return ast().newName(exceptionObject);
        } else
            throw new IllegalStateException("No exception object or type is specified");
    }
}
