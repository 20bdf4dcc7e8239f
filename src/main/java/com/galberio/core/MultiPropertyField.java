/*
 * Builds JDT AST code for a multi-valued property stored directly in a field that holds a
 * collection. Reading is a plain field access, obj.field. Changing calls add or remove on that
 * field, for example obj.items.add(x), instead of going through accessor methods.
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

class MultiPropertyField implements VariableType {
	private String field;

	/**
	 * Only the variable's name is kept, read once here; later renames of the Variable are not
	 * seen.
	 */
	public MultiPropertyField(Variable var) {
		field = var.getName();
	}

	public Expression buildGetCode(AST ast, ValueRef obj) {
		return ASTUtil.buildFieldAccess(ast, obj, field);
	}

	public Statement buildSetCode(AST ast, ValueRef obj, Expression newValue, Expression oldValue) {
		// Calls add or remove on the collection held in the field

		FieldAccess fieldValue = ASTUtil.buildFieldAccess(ast, obj, field);

		MethodInvocation invocation;
		// Add takes priority: a non-null newValue always gives add, even when oldValue is also
		// given. Only a null newValue leads to remove(oldValue), and both null is rejected.
		if (!ASTUtil.isNull(newValue)) {
			invocation = ASTUtil.buildMethodInvocation(ast, fieldValue, "add", newValue);
		} else {
			if (ASTUtil.isNull(oldValue)) {
				throw new IllegalArgumentException("Both new value and old value is null");
			}
			invocation = ASTUtil.buildMethodInvocation(ast, fieldValue, "remove", oldValue);
		}
		return ast.newExpressionStatement(invocation);
	}
}
