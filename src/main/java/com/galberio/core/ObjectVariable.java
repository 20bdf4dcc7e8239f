package com.galberio.core;

import com.galberio.codegen.ASTUtil;
import com.galberio.dynamic_util.Validator;
import com.galberio.util.Util;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

/**
 * A dynamic variable model represents: a pointer into an object the declared member variable or setter/getter operations on the object.
 * 
 * One of:
 * 
 * <pre>
 * ObjectRef.variable
 * ObjectRef.getter()
 * </pre>
 */
public class ObjectVariable extends InstanceVariable implements ChangeableValueRef {
	/**
	 * Every read and write goes through this reference's current value, so a change of target
	 * object is followed.
	 */
	private ObjectRef fromRef;

	public ObjectVariable() {
	}

	/**
	 * Create a dynamic variable model that can find the declared member variable or setter/getter operations on the object.
	 * 
	 * @param from
	 *            dynamic reference to the object
	 * @param variable
	 *            a Variable found on the object
	 */
	public ObjectVariable(ObjectRef from, Variable variable) {
		super(variable);
		// The source must already resolve to a value when the variable is created.
		Validator.checkNotNull(from, "from");
		Validator.checkNotNull(from.getValue(), "from.object");
		fromRef = from;
	}

	@Override
	public String getVarName() {
		// A getter's name is preferred, e.g. "getName()", matching the expression buildExpression
		// generates.
		Operation getter = getVariable().getAccessor(MemberInfo.GETTER);
		if (getter != null)
			return getter.getNameStatic() + "()";
		else
			return super.getVarName();
	}

	@Override
	public TypeRef getType() {
		// The declared type wins over the type the superclass reports.
		TypeRef declaredType = getVariable().getDeclaredType();
		if (declaredType != null)
			return declaredType;
		return super.getType();
	}

	/**
	 * Returns false if it the variable is a static field on a class.
	 * 
	 * @return true if it is an object member, not a class member
	 */
	public boolean isObjectMember() {
		return true;
	}

	/**
	 * Gets the value of the variable from the referenced object.
	 */
	public Value getValue() {
		Value object = fromRef.getValue();
		String varName = getVariable().getName();
		return object.getValue(varName);
	}

	/** Set the object field or setter(). */
	public void setValue(Value value) {
		Value object = fromRef.getValue();
		String varName = getVariable().getName();
		object.setValue(varName, value);
		// Checked only with assertions on. It fails when the object does not hand back the same
		// instance it was given.
		assert getValue() == value;
	}

	public ObjectRef getFromRef() {
		return fromRef;
	}

	@SuppressWarnings("unused")
	private Value getFrom() {
		return fromRef.getValue();
	}

	public Expression buildExpression(AST ast) {
		// Same rule as getVarName: a getter yields from.getX(), otherwise a direct field access.
		Operation getter = getVariable().getAccessor(MemberInfo.GETTER);
		if (getter != null)
			return ASTUtil.buildMethodInvocation(ast, fromRef, getter.getName());
		else
			return ASTUtil.buildFieldAccess(ast, fromRef, getVariable());
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when the source references are equal and the variable names match. Variable types
		// are not compared.
		if (false == (obj instanceof ObjectVariable))
			return false;
		ObjectVariable x = (ObjectVariable) obj;
		if (fromRef.equals(x.fromRef) && getVariable().getName().equals(x.getVariable().getName()))
			return true;
		else
			return false;
	}

	@Override
	public String toString() {
		Variable var = getVariable();
		return Util.className(this) + "[from=" + fromRef + ", var=" + var.getNameStatic() + "]";
	}

}
