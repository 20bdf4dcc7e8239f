package com.galberio.codegen;

import com.galberio.dynamic_util.Validator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Statement;

public class GenerateJavaFromText extends GenerateJava {

	/** The Java text */
	private String text;
	/**
	 * Transient, so it is not serialized with the text.
	 */
	private transient NormalReverseEngineering reverseEngineering = new NormalReverseEngineering();

	/**
	 * Generates Java statements from text
	 */
	public GenerateJavaFromText(String text) {
		// The text is required up front, so generate2 never parses null.
		Validator.checkNotNull(text, "text");
		this.text = text;
	}

	@Override
	protected void generate2() {
		Block body = reverseEngineering.reverseEngineerStatements(ast(), this.text);
		List<Statement> statements = new ArrayList<Statement>();
		// Copy the statements before detaching them from the parsed block
		for (Object obj : body.statements()) {
			statements.add((Statement) obj);
		}
		// A JDT node can have only one parent. The statements must be detached from the parsed
		// block before addStatement attaches them to the current block, or the add is rejected.
		body.statements().clear();
		for (Statement st : statements) {
			this.addStatement(st);
		}
	}

}
