package com.galberio.codegen;

import com.galberio.core.TypeRef;

import java.util.List;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;

/**
 * Generate a constructor call and save result in local variable
 */

public class GenerateCreateObject extends GenerateAbstractCall {
    protected final String type;
    private List<String> typeArguments = null;

    /**
     * Instantiate a object and assign it to a variable
     * 
     * @param className Class to create
     */
    public GenerateCreateObject(String className) {
        this.type = className;
    }

    /**
     * Instantiate a object and assign it to a variable
     * 
     * @param type Class to create
     */
    public GenerateCreateObject(TypeRef type) {
        // Uses the type's generated name, not its full name.
        this(type.getGeneratedName());
    }

    public void setTypeArguments(List<String> typeArguments) {
        this.typeArguments = typeArguments;
    }

    @Override
    public String toString() {
        return "GenerateCreateObject " + type;
    }

    @Override
    protected Expression buildCall() {
        return buildNew(type);
    }

    @Override
    protected List<?> argumentList(Expression call) {
        // buildNew must return a ClassInstanceCreation, otherwise this cast throws.
        return ((ClassInstanceCreation)call).arguments();
    }
}
