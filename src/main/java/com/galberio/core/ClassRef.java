/*
 * Treats a class literal such as List.class as an object reference: the name is the type's full
 * name plus ".class", and buildExpression emits a JDT TypeLiteral for the type. Equality and
 * hashing depend only on the wrapped type, and there is no variable or value behind it.
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;
import com.galberio.dynamic_util.Validator;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.TypeLiteral;

public class ClassRef implements ObjectRef {

	private TypeRef theType;

	public ClassRef(TypeRef type) {
		Validator.checkNotNull(type, "type");
		theType = type;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ClassRef) {
			ClassRef cr = (ClassRef)obj;
			return theType.equals(cr.theType);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses only theType's hash, matching equals; a type hash of 2 gives 17 + 2*31 = 79.
		return 17 + theType.hashCode()*31;
	}

	@Override
	public String toString() {
		return "ClassRef " + theType.getName();
	}

	public Expression buildExpression(AST ast) {
		TypeLiteral expression = ast.newTypeLiteral();
		expression.setType(ASTUtil.buildType(ast, theType));
		return expression;
	}

	public Variable getVariable() {
		return null;
	}
	public TypeRef getType() {
		return theType;
	}
	/**
	 * A full name of java.util.List yields "java.util.List.class".
	 */
	public String getName() {
		return (theType.getFullName() + ".class");
	}
	public Value getValue() {
		return null;
	}

	public boolean isObjectMember() {
		return false;
	}

}
