/*
 * Builds JDT AST code for a JavaBean-style multi-valued property that is reached only through its
 * getter. Reading is obj.getter(). Changing calls add or remove on the collection the getter
 * returns, for example obj.getItems().add(x).
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

class MultiPropertyJavaBean implements VariableType {
	private String getterName;

	public MultiPropertyJavaBean(String getter) {
		getterName = getter;
	}

	public Expression buildGetCode(AST ast, ValueRef obj) {
		return ASTUtil.buildMethodInvocation(ast, obj, getterName);
	}

	public Statement buildSetCode(AST ast, ValueRef obj, Expression newValue, Expression oldValue) {
		// Calls add or remove on the collection returned by the getter
		MethodInvocation getCollection = ASTUtil.buildMethodInvocation(ast, obj, getterName);

		// The getter call built above becomes the receiver, so the change lands in whatever
		// collection the getter hands back.
		MethodInvocation invocation;
		if (!ASTUtil.isNull(newValue)) {
			invocation = ASTUtil.buildMethodInvocation(ast, getCollection, "add", newValue);
		} else {
			// A null newValue with a null oldValue means neither add nor remove can be built, so
			// this is an error.
			if (ASTUtil.isNull(oldValue)) {
				throw new IllegalArgumentException("Both new value and old value is null");
			}
			invocation = ASTUtil.buildMethodInvocation(ast, getCollection, "remove", oldValue);
		}
		// The invocation is an expression, so it is wrapped as a statement.
		return ast.newExpressionStatement(invocation);
	}
}
