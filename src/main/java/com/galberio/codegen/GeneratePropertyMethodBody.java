/*
 * Builds the body of a method that forwards to a propertySupport field. With create set, the body
 * first assigns new PropertyChangeSupport(this) to the field when it is null and then calls the
 * method. Without it, the call is guarded by a not-null check. evaluate only marks the body dirty,
 * and generateBody replaces the method's whole body and clears the flag.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

class GeneratePropertyMethodBody extends GenerateBody {
	private String methodName;
	private String propertyName;
	private String paramName;
	private boolean create;

	public GeneratePropertyMethodBody(GenerateMethod generateMethod, String methodName, String propertyName, String paramName, boolean create) {
		super(generateMethod);
		this.methodName = methodName;
		this.propertyName = propertyName;
		this.paramName = paramName;
		this.create = create;
	}

	/**
	 * There is nothing to precompute, so every evaluate simply forces the owning method to
	 * rebuild.
	 */
	protected void evaluate() {
		makeDirty();
	}

	@Override
	public void generateBody(MethodDeclaration method) {
		AST ast = generateMethod.builder.ast;
		Block body = ast.newBlock();
    	IfStatement ifNotNull = null;
		// Lazy creation, so the field is set up before the first call that needs it.
		if (create) {
	    	IfStatement ifNull = ast.newIfStatement();
	    	InfixExpression checkNull = ast.newInfixExpression();
	    	checkNull.setOperator(InfixExpression.Operator.EQUALS);
	    	checkNull.setLeftOperand(ast.newSimpleName("propertySupport"));
	    	checkNull.setRightOperand(ast.newNullLiteral());
	    	ifNull.setExpression(checkNull);
	    	ClassInstanceCreation newPropertyChangeSupport = newPropertySupport(ast);
			Assignment setPropertySupport = ast.newAssignment();
			setPropertySupport.setLeftHandSide(ast.newSimpleName("propertySupport"));
			setPropertySupport.setRightHandSide(newPropertyChangeSupport);
			ifNull.setThenStatement(ast.newExpressionStatement(setPropertySupport));
			body.statements().add(ifNull);
		} else {
	    	// Without create, a missing propertySupport makes the call a no-op.
	    	ifNotNull = ast.newIfStatement();
	    	InfixExpression checkNotNull = ast.newInfixExpression();
	    	checkNotNull.setOperator(InfixExpression.Operator.NOT_EQUALS);
	    	checkNotNull.setLeftOperand(ast.newSimpleName("propertySupport"));
	    	checkNotNull.setRightOperand(ast.newNullLiteral());
	    	ifNotNull.setExpression(checkNotNull);
			body.statements().add(ifNotNull);
	    }
	    
    	MethodInvocation addPropertyChangeListener = generateMethod.builder.callMethod("propertySupport", methodName);
		// The property name is emitted as a simple name expression, not a string literal, and
		// comes before the parameter argument.
		if (propertyName != null) {
	    	addPropertyChangeListener.arguments().add(ast.newSimpleName(propertyName));
		}
    	addPropertyChangeListener.arguments().add(ast.newSimpleName(paramName));
		Statement statement = ast.newExpressionStatement(addPropertyChangeListener);
		// The call becomes the then-branch of the not-null check, or a plain statement after the
		// lazy creation.
		if (ifNotNull != null) {
			ifNotNull.setThenStatement(statement);
		} else {
			body.statements().add(statement);
		}
		
		method.setBody(body);
		// The dirty state is cleared only after the new body is set on the method.
		clearDirty();
	}

	private ClassInstanceCreation newPropertySupport(AST ast) {
		ClassInstanceCreation newPropertyChangeSupport = ast.newClassInstanceCreation();
    	newPropertyChangeSupport.setType(ASTUtil.buildElementType(ast, "java.beans.PropertyChangeSupport"));
    	newPropertyChangeSupport.arguments().add(ast.newThisExpression());
		return newPropertyChangeSupport;
	}

}
