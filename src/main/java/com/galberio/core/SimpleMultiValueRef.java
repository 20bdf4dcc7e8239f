/*
 * Array-valued reference that is rendered as a JDT array creation with an inline initializer.
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Type;

/**
 * An array of values.
 */
public class SimpleMultiValueRef extends AbstractValueRef {
	private static final Logger log = Logger.getLogger(SimpleMultiValueRef.class);
	private static final int DIMENSIONS = 1;
	private List<AbstractValueRef> elements = new ArrayList<AbstractValueRef>();
	
	public SimpleMultiValueRef(TypeRef type, String name, Value value) {
		super(type, name, value);
	}

	@Override
	public Expression buildExpression(AST ast) {
		log.warn("Not implemented");
		ArrayCreation array = ast.newArrayCreation();
		Type type = ASTUtil.buildType(ast, getType());
		ArrayType arrayType = ast.newArrayType(type , DIMENSIONS);
		array.setType(arrayType);
		ArrayInitializer initializer = ast.newArrayInitializer();
		for (AbstractValueRef element: elements) {
			Expression elementValue = element.buildExpression(ast);
			initializer.expressions().add(elementValue);			
		}
		array.setInitializer(initializer);
		return array;
	}
	
	
}
