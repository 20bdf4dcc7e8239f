/*
 * Builds JDT AST code that reads and changes a multi-valued property only through three named
 * methods on the owning object. Reading calls the getter with no arguments. Changing calls the
 * adder or the remover, so the collection itself is never touched directly.
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

class MultiPropertyAddRemove implements VariableType {
	private String getterName;
	private String adderName;
	private String removerName;

	public MultiPropertyAddRemove(String getter, String adder, String remover) {
		getterName = getter;
		adderName = adder;
		removerName = remover;
	}

	public Expression buildGetCode(AST ast, ValueRef obj) {
		return ASTUtil.buildMethodInvocation(ast, obj, getterName);
	}

	/**
	 * A non-null newValue means add, giving obj.adder(newValue); otherwise oldValue is removed
	 * with obj.remover(oldValue). If both are null there is nothing to do, so it throws
	 * IllegalArgumentException.
	 */
	public Statement buildSetCode(AST ast, ValueRef obj, Expression newValue, Expression oldValue) {
		MethodInvocation invocation;
		if (!ASTUtil.isNull(newValue)) {
			invocation = ASTUtil.buildMethodInvocation(ast, obj, adderName, newValue);
		} else {
			if (ASTUtil.isNull(oldValue)) {
				throw new IllegalArgumentException("Both new value and old value is null");
			}
			invocation = ASTUtil.buildMethodInvocation(ast, obj, removerName, oldValue);
		}
		// The invocation is an expression, so it is wrapped in an ExpressionStatement to satisfy
		// the Statement return type.
		return ast.newExpressionStatement(invocation);
	}
}
