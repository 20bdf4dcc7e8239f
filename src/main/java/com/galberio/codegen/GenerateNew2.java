/*
 * Builds a class instance creation from a class name and a text argument list, and can render the
 * same creation back as Java source. getParameters strips one outer pair of parentheses and splits
 * on commas. For example, "(a, 1)" gives "a" and " 1", which getValue trims and turns into
 * expressions or names, while "()" or null gives no arguments.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Type;

public class GenerateNew2 implements GenerateValue {
	
	private static final String[] EMPTY_ARRAY = new String[0];
	private String className;
	private String parameters;

	public GenerateNew2(String className, String parameters) {
		this.className = className;
		this.parameters = parameters;
	}
	
	public Expression getValue(AST ast) {
    	ClassInstanceCreation create = ast.newClassInstanceCreation();
    	Type type = ASTUtil.buildType(ast, className);
    	create.setType(type);
		for (String param : getParameters()) {
			param = param.trim();
			Expression expression = ASTUtil.valueToExpressionOrName(ast, param);
			create.arguments().add(expression);
		}
    	return create;
	}
	
	String[] getParameters() {
		if (parameters == null || parameters.length()==0) {
			return EMPTY_ARRAY;
		}
		String s;
		if (parameters.startsWith("(") && parameters.endsWith(")")) {
			s = parameters.substring(1, parameters.length()-1);
		} else {
			s = parameters;
		}
		if (s.length()==0) {
			return EMPTY_ARRAY;
		}
		// Commas are not matched against nesting, so an argument that itself contains a comma is
		// split into parts.
		return s.split(",");
	}
	
	public String toJava() {
		StringBuffer buf = new StringBuffer();
		buf.append("new ");
		buf.append(className);
		// The stored argument text is appended verbatim, so any parentheses come from that text;
		// only null produces "()".
		if (parameters != null) {
			buf.append(parameters);
		} else {
			buf.append("()");
		}
		return buf.toString();
	}
    
}
