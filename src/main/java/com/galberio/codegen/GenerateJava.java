/*
 * Base class for code-generation nodes. generate stores the AST and the target block only for the
 * duration of generate2 and clears both in a finally block, so ast(), block(), addStatement and
 * the helpers work only inside generate2. Subclasses either add statements to the current block or
 * return an expression from getValue. generate is synchronized because the AST and block live in
 * instance fields.
 */
package com.galberio.codegen;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Generates Java code.
 */
public abstract class GenerateJava implements GetExpression {

	/**
	 * Set by the containing block, for example through addElse, when this node is added as a
	 * child.
	 */
	private GenerateBlock parent;
	private AST ast;
	private Block block;

	public void setParent(GenerateBlock parent) {
		this.parent = parent;
	}

	public GenerateBlock getParent() {
		return parent;
	}

	/** Return current ast builder. May be called only during generate. */
	protected final AST ast() {
		return this.ast;
	}

	/** Returns current code block. May be called only during generate. */
	protected final Block block() {
		return block;
	}

	/**
	 * Builds an expression.
	 * 
	 * @param ast
	 * @return The expression, <code>null</code> by default
	 * 
	 * @see GetExpression
	 * @see GenerateLocalVariable
	 */
	public Expression getValue(AST ast) {
		return null;
	}

	public void addStatement(Statement st) {
		block().statements().add(st);
	}

	public void setBlock(Block b) {
		block = b;
	}

	public synchronized void generate(AST ast, Block block) {
		// A null block is rejected up front, because statements added during generate2 would have
		// nowhere to go.
		if (block == null) {
			throw new IllegalStateException(this + "[block=null]");
		}
		this.block = block;
		this.ast = ast;
		try {
			generate2();
		}
		finally {
			// Reset even when generate2 throws, so no stale AST or block survives the call.
			this.ast = null;
			this.block = null;
		}
	}

	protected abstract void generate2();

	public ClassInstanceCreation buildNew(String typeName) {
		return buildNew(typeName, null);
	}

	public ClassInstanceCreation buildNew(String typeName, List<String> typeArguments) {
		ClassInstanceCreation create = ast().newClassInstanceCreation();

		Type type = ASTUtil.buildElementType(ast(), typeName);
		// A null or empty list leaves the raw type. buildNew("ArrayList", ["String"]) yields new
		// ArrayList<String>().
		if (typeArguments != null && !typeArguments.isEmpty()) {
			ParameterizedType parameterizedType = ast.newParameterizedType(type);

			for (String typeParam : typeArguments) {
				Type typeParameter = ASTUtil.buildType(ast, typeParam);
				parameterizedType.typeArguments().add(typeParameter);
			}

			type = parameterizedType;
		}

		create.setType(type);

		return create;
	}

	/**
	 * Builds "type name = value;" from the AST stored by generate, so it may be called only during
	 * generate2.
	 */
	protected VariableDeclarationStatement variable(String type, String variableName, Expression value) {
		Type varType = ASTUtil.buildType(ast, type);

		VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
		fragment.setName(ast.newSimpleName(variableName));
		fragment.setInitializer(value);

		VariableDeclarationStatement declaration = ast.newVariableDeclarationStatement(fragment);
		declaration.setType(varType);
		return declaration;
	}

	/**
	 * Wraps the expression as (type) expression, with the type parsed by ASTUtil.buildType.
	 */
	protected Expression typeCast(Expression expression, String type) {
		CastExpression cast = ast().newCastExpression();
		cast.setExpression(expression);
		cast.setType(ASTUtil.buildType(ast(), type));
		return cast;
	}

}
