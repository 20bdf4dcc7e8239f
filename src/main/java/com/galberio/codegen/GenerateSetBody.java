/*
 * Builds a setter body that assigns the incoming parameter to the field described by a
 * VariableData. evaluate caches the static flag and the name, then marks the generator dirty.
 * generateBody creates a fresh block, fills it through generateSetCode, installs it on the method
 * and clears the dirty flag. Subclasses override generateSetCode to add statements around the
 * plain assignment.
 */
package com.galberio.codegen;

import com.galberio.core.VariableData;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class GenerateSetBody extends GenerateBody {
    protected final VariableData    var;
    private boolean                 isStatic;
    private String                  varName;

    public GenerateSetBody(GenerateMethod generateMethod, VariableData var) {
        super(generateMethod);
        this.var = var;
    }

    /**
     * Must run before generateBody, because generateSetCode reads only the isStatic and varName
     * values cached here.
     */
    protected void evaluate() {
        this.isStatic = var.isStatic();
        this.varName = var.getName();
        makeDirty();
    }

    public String getVarName() {
        return varName;
    }

    @Override
    public void generateBody(MethodDeclaration method) {
        Block body = generateMethod.builder.ast.newBlock();
        generateSetCode(body,generateMethod.builder);
        method.setBody(body);
        clearDirty();
    }

    protected void generateSetCode(Block body, ASTBuilder builder) {
        // For a static field named count the right-hand side is _count; for an instance field it
        // is count, the same name as the field.
        String paramName = isStatic ? "_" + varName : varName;
        Expression value = builder.name(paramName);
        Expression expr = builder.fieldAccess(varName, isStatic);

        Assignment set = builder.ast.newAssignment();
        set.setLeftHandSide(expr);
        set.setRightHandSide(value);

        ExpressionStatement setStatement = builder.ast.newExpressionStatement(set);
        body.statements().add(setStatement);
    }

}
