/*
 * Named, typed reference to a simple value, turned into a Java expression by ASTUtil from its type
 * and current value.
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

public class SimpleValueRef extends AbstractValueRef {

	public SimpleValueRef(TypeRef type, String name, Value value) {
		super(type, name, value);
	}
	
	@Override
	public Expression buildExpression(AST ast) {
		return ASTUtil.simpleValueToExpression(ast, getType(), getValue());
	}

}
