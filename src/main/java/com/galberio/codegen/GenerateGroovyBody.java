package com.galberio.codegen;

import groovy.lang.Closure;

import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * Method body made by a Groovy closure, e.g. in a project's "JavaBeanVariableGenerator.groovy":
 * <code>method.setBody(new GenerateGroovyBody(method, { "return " + var.name + ";" }))</code>.
 * The closure returns the Java statements of the body as text. It is called on evaluation, so
 * the model values it reads make the body dirty when they change.
 */
public class GenerateGroovyBody extends GenerateBody {

	private final Closure<?> closure;

	private String javaCode;

	public GenerateGroovyBody(GenerateMethod generateMethod, Closure<?> closure) {
		super(generateMethod);
		this.closure = closure;
	}

	protected void evaluate() {
		javaCode = String.valueOf(closure.call());
		makeDirty();
	}

	@Override
	public void generateBody(MethodDeclaration method) {
		method.setBody(generateMethod.builder.reverseEngineerStatements(javaCode));
		clearDirty();
	}
}
