/*
 * Builds one catch clause of a try statement. The clause parameter is declared from the exception
 * type and variable name, the clause body is this generator's block, and child generators then
 * fill that block.
 */
package com.galberio.codegen;

import com.galberio.core.TypeRef;

import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * Create catch statements
 * 
 * @see GenerateTry
 */
public class GenerateCatch extends GenerateBlock {
    private TypeRef exceptionType;
    private String exceptionObject;
    /**
     * Null until generate2 runs; afterwards getCatchClause returns the clause from the latest
     * generation.
     */
    private transient CatchClause catchClause;

    /**
     * The constructor is package-private and takes a GenerateTry as parent, so catch clauses are
     * created through the try rather than on their own.
     */
    GenerateCatch(GenerateTry generateTry, TypeRef exceptionType, String exceptionObject) {
        setParent(generateTry);
        this.exceptionType = exceptionType;
        this.exceptionObject = exceptionObject;
    }

    @Override
    protected void generate2() {
        catchClause = ast().newCatchClause();
        SingleVariableDeclaration exception = ast().newSingleVariableDeclaration();
        exception.setName(ast().newSimpleName(exceptionObject));
        exception.setType(ASTUtil.buildType(ast(), exceptionType));
        catchClause.setException(exception);
        catchClause.setBody(block());

        generateChildren();
    }

    public CatchClause getCatchClause() {
        return catchClause;
    }
}
