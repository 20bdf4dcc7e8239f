/*
 * Generates a one-statement setter body that assigns the value named paramName to the field named
 * varName. evaluate only marks the generator dirty. generateBody builds the assignment, wraps it
 * in a new block and sets that block as the method body.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Statement;

public class GenerateSetter extends GenerateBody {

    String varName;

    String paramName;

    public GenerateSetter(GenerateMethod generateMethod) {
        super(generateMethod);
    }

    protected void evaluate() {
        makeDirty();
    }

    @Override
    public void generateBody(MethodDeclaration method) {
        Statement bodyStatement = generateSetCode(generateMethod.builder);

        Block body = generateMethod.builder.ast.newBlock();
        body.statements().add(bodyStatement);
        method.setBody(body);
    }

    private Statement generateSetCode(ASTBuilder builder) {

        Expression value = builder.name(paramName);
        // The field access is always built as instance access here. The package-visible varName
        // and paramName fields must be set before generateBody runs, because nothing in this class
        // assigns them.
        boolean isStatic = false;
        Expression expr = builder.fieldAccess(varName, isStatic);

        Assignment set = builder.ast.newAssignment();
        set.setLeftHandSide(expr);
        set.setRightHandSide(value);

        return builder.ast.newExpressionStatement(set);
    }

}
