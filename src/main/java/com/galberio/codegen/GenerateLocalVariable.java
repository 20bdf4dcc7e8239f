/*
 * Emits a local declaration "type name = value;". The initializer is either a fixed Expression or
 * a GenerateJava node evaluated against the current AST, and it is optionally cast to the declared
 * type.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Statement;

public class GenerateLocalVariable extends GenerateStatement {

	private GenerateJava generateValue;
	private Expression value;
	private String variableType;
	private String variableName;
	private boolean typeCast;

	public GenerateLocalVariable(String type, String name, GenerateJava value) {
		this.variableType = type;
		this.variableName = name;
		this.generateValue = value;
		// A call passed as the value gets this declaration as its inline parent.
		if (value instanceof GenerateAbstractCall) {
			((GenerateAbstractCall) value).setInlineParent(this);
		}
	}

	public GenerateLocalVariable(String type, String name, Expression value) {
		this.variableType = type;
		this.variableName = name;
		this.value = value;
	}

	public void setTypeCast(boolean b) {
		this.typeCast = b;
	}

	@Override
	protected Statement generateStatement() {
		Expression expression = generateValue();
		// With type "String" and value x this yields String name = (String) x.
		if (typeCast) {
			expression = typeCast(expression, variableType);
		}
		return variable(variableType, variableName, expression);
	}

	private Expression generateValue() {
		// The fixed expression wins; the GenerateJava constructor leaves it null, so that node is
		// asked instead.
		if (value != null) {
			return value;
		}
		return this.generateValue.getValue(this.ast());
	}
}
