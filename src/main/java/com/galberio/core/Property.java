/*
 * Builds AST for reading and writing a value through a named getter and setter called on a given
 * object.
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

/**
 * VariableType representing properties, i.e. getter and setter.
 */
class Property implements VariableType {
	private String getterName;
	private String setterName;

	/**
	 * Set getter and setter names.
	 */
	public Property(String getter, String setter) {
		this.getterName = getter;
		this.setterName = setter;
	}

	@Override
	public Expression buildGetCode(AST ast, ValueRef obj) {
		return ASTUtil.buildMethodInvocation(ast, obj, getterName);
	}

	/**
	 * The old value is not used. The setter call is wrapped in an expression statement because a
	 * method invocation must be wrapped to be used as a statement.
	 */
	@Override
	public Statement buildSetCode(AST ast, ValueRef obj, Expression newValue, Expression oldValue) {
		MethodInvocation invocation = ASTUtil.buildMethodInvocation(ast, obj, setterName, //
				newValue);
		return ast.newExpressionStatement(invocation);
	}

}
