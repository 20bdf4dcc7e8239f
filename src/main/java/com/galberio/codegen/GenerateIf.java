/*
 * Generates an if statement from a comparison or a given condition. generate2 optionally negates
 * the condition, adds the if to the enclosing block, then generates the inherited child statements
 * into the then block and any else statements into a separate else block.
 */
package com.galberio.codegen;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;

public class GenerateIf extends GenerateBlock {

	private Expression expression;

	/**
	 * Builds an if statement with a comparison expression
	 * 
	 * @param ast
	 * @param left
	 *            The left operand
	 * @param operator
	 * @param right
	 *            The right operand
	 * @see #compareExpression(AST, String, InfixExpression.Operator, String)
	 */
	public GenerateIf(AST ast, String left, InfixExpression.Operator operator, String right) {
		// Each operand string goes through ASTUtil.valueToExpressionOrName, so literals and names
		// can be mixed.
		expression = compareExpression(ast, left, operator, right);
	}

	/**
	 * Builds a comparison expression
	 * 
	 * @param ast
	 * @param left
	 *            The left operand
	 * @param operator
	 * @param right
	 *            The right operand
	 * @return The expression
	 */
	public static Expression compareExpression(AST ast, String left, InfixExpression.Operator operator,
			String right) {
		InfixExpression expression = ast.newInfixExpression();
		expression.setLeftOperand(ASTUtil.valueToExpressionOrName(ast, left));
		expression.setOperator(operator);
		expression.setRightOperand(ASTUtil.valueToExpressionOrName(ast, right));
		return expression;
	}

	/**
	 * Set by setNotIf; generate2 then emits the condition wrapped in a logical not.
	 */
	private boolean not = false;

	/**
	 * Created lazily on the first addElse; null means the if gets no else block at all.
	 */
	private List<GenerateJava> elseStatements;

	public GenerateIf(AST ast, Expression left, InfixExpression.Operator operator, Expression right) {
		InfixExpression compare = ast.newInfixExpression();
		compare.setLeftOperand(left);
		compare.setOperator(operator);
		compare.setRightOperand(right);
		expression = compare;
	}

	public GenerateIf(Expression expression) {
		this.expression = expression;
	}

	public void setNotIf() {
		not = true;
	}

	public void addElse(GenerateJava statement) {
		// A node added to its own else list would make it its own child and parent.
		if (statement == this) {
			throw new IllegalArgumentException("Cannot be its own child: " + this);
		}
		if (elseStatements == null) {
			elseStatements = new LinkedList<GenerateJava>();
		}
		elseStatements.add(statement);
		statement.setParent(this);
	}

	@Override
	protected void generate2() {
		IfStatement ifStatement = ast().newIfStatement();
		if (this.not) {
			PrefixExpression notExpression = ast().newPrefixExpression();
			notExpression.setOperator(PrefixExpression.Operator.NOT);
			// Parentheses keep the negation over the whole comparison: without them a == b would
			// print as !a == b, which parses as (!a) == b.
			if (expression instanceof InfixExpression) {
				ParenthesizedExpression parenthesized = ast().newParenthesizedExpression();
				parenthesized.setExpression(expression);
				notExpression.setOperand(parenthesized);
			} else {
				notExpression.setOperand(expression);
			}
			ifStatement.setExpression(notExpression);
		} else {
			ifStatement.setExpression(expression);
		}
		Block body = ast().newBlock();
		ifStatement.setThenStatement(body);
		// The if must join the enclosing block before setBlock switches block() to the then body;
		// in the other order addStatement would put the if inside its own body.
		addStatement(ifStatement);
		// Generate all statements to the body
		setBlock(body);
		generateChildren();

		// Generate else statements

		if (elseStatements != null) {
			Block elseBlock = ast().newBlock();
			ifStatement.setElseStatement(elseBlock);
			// Else statements go into their own block, apart from the then body that
			// generateChildren filled.
			generateList(elseBlock, elseStatements);
		}
	}

}
