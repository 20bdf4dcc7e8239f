package com.galberio.codegen;

import java.util.HashMap;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;

public class NormalReverseEngineering {
/**
 * The caches are keyed by source text and are never cleared, so they grow with every distinct
 * fragment.
 */
private HashMap<String,Block> blocks = new HashMap<String,Block>();
private HashMap<String,Expression> expressions = new HashMap<String,Expression>();

/**
 *	Reverse-engineer a series of statements (just like a method body).<br>
 *	Results are cached.
 */
public Block reverseEngineerStatements(AST ast, String fragment) {
	Block block = blocks.get(fragment);
	if (block==null) {

		// Create a parser
		ASTParser parser = ASTParser.newParser(ast.apiLevel());

		// K_STATEMENTS yields a Block, which makes the cast below hold.
		parser.setKind(ASTParser.K_STATEMENTS); // Will only parse the statements parts
		parser.setSource( fragment.toCharArray() );

		//	Now, we can parse the string and return an AST:
		block = (Block)parser.createAST(null);

		blocks.put(fragment,block);
		}

	// A JDT node belongs to one AST and can have only one parent. Each caller therefore gets a
	// fresh copy in its own AST, and the cached node stays unattached.
	return (Block)ASTNode.copySubtree(ast, block);
	}
/**
 *	Reverse-engineer a expression.<br>
 *	Results are cached.
 */
public Expression reverseEngineerExpression(AST ast, String fragment) {
	Expression expression = expressions.get(fragment);
	if (expression==null) {
		// Create a parser
		ASTParser parser = ASTParser.newParser(ast.apiLevel());

		// K_EXPRESSION yields an Expression node for the cast below.
		parser.setKind(ASTParser.K_EXPRESSION); // Will only parse an expression
		parser.setSource( fragment.toCharArray() );

		//	Now, we can parse the string and return an AST:
		expression = (Expression)parser.createAST(null);
		expressions.put(fragment,expression);
		}
	return (Expression)ASTNode.copySubtree(ast, expression);
	}

	}
