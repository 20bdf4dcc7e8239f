/*
 * Builds the body of a plain getter. evaluate copies the variable's name and static flag from the
 * VariableData and marks the body dirty; generateBody then uses them to replace the method body
 * with one return of the field access and clears the flag. evaluate has to run first, or varName
 * and isStatic still hold null and false.
 */
package com.galberio.codegen;

import com.galberio.core.VariableData;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ReturnStatement;

/** Very simple get without any additional logic */
class GenerateGetBody extends GenerateBody {

	protected final VariableData var;
	private String varName;
	private boolean isStatic;

	public GenerateGetBody(GenerateMethod generateMethod, VariableData var) {
		super(generateMethod);
		this.var = var;
	}

	protected void evaluate() {
		this.varName = var.getName();
		this.isStatic = var.isStatic();
		this.makeDirty();
	}

	@Override
	public void generateBody(MethodDeclaration method) {
		AST ast = generateMethod.builder.ast;
		Block body = ast.newBlock();

		ReturnStatement ret = ast.newReturnStatement();
		Expression fieldValue = generateMethod.builder.fieldAccess(varName, isStatic);
		ret.setExpression(fieldValue);

		body.statements().add(ret);
		// setBody replaces whatever body the method already had, so repeated generation never
		// stacks bodies.
		method.setBody(body);
		clearDirty();
	}

}
