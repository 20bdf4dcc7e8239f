/*
 * Produces an expression reading a named field of a named type, such as Type.name; generate2
 * builds and caches it, and getValue returns that cache, null before generate2.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

public class GenerateGetField extends GenerateJava {
	private String type;
	private String name;
	private transient Expression value;

	public GenerateGetField(String type, String name) {
		this.type = type;
		this.name = name;
	}

	@Override
	public Expression getValue(AST ast) {
		return value;
	}

	@Override
	protected void generate2() {
		Expression obj = ast().newName(ASTUtil.nameElements(type));
		value = ASTUtil.buildFieldAccess(ast(), obj, name);
	}

}
