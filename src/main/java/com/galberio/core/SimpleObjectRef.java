/*
 * Named, typed reference to an object value. It renders as a Java name, or as a this-expression
 * when the name is "this".
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;
import com.galberio.dynamic_util.Validator;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

public class SimpleObjectRef extends AbstractValueRef implements ChangeableObjectRef {
	public SimpleObjectRef() {
	}

	public SimpleObjectRef(TypeRef type, String name, Value value) {
		super(type, name, value);
		Validator.checkNotNull(type, "type");
		Validator.checkNotNull(name, "name");
		Validator.checkNotNull(value, "value");
	}

	/**
	 * Creates and stores a default object the first time no value is set. The type must be a
	 * Classifier, or the cast fails.
	 */
	Value initObjectValue() {
		Classifier type = (Classifier) getType();
		Value value = getValue();
		if (value == null) {
			value = DesignedObject.createAndInitialize(type);
			setValue(value);
		}
		return value;
	}

	@Override
	public Variable getVariable() {
		return null;
	}

	@Override
	public Expression buildExpression(AST ast) {
		String s = getName();
		if (s.equals("this")) {
			return ast.newThisExpression();
		}
		return ASTUtil.buildName(ast, s);
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
