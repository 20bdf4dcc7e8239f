/*
 * Builds a class instance creation expression with no constructor arguments for a given type name.
 * When type arguments are supplied, the base type is wrapped in a parameterized type; for example,
 * type "java.util.ArrayList" with arguments {"String"} yields a creation of ArrayList<String>.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;

public class GenerateNew implements GenerateValue {

	private String type;
	private String[] typeArguments = null;

	public GenerateNew(String type, String[] typeArguments) {
		this.type = type;
		this.typeArguments = typeArguments;
	}
	
	public Expression getValue(AST ast) {
		ClassInstanceCreation initializer = ast.newClassInstanceCreation();
		Type valueType = buildType(ast, type);
		initializer.setType(valueType);
		return initializer;
	}
	
	private Type buildType(AST ast, String typeName) {
		Type baseType = ASTUtil.buildType(ast, typeName);
		// A null or empty array leaves the type raw.
		if (typeArguments != null && typeArguments.length > 0) {
			ParameterizedType parameterizedType = ast.newParameterizedType(baseType);
			for (String typeParam : typeArguments) {
				Type typeParameter = ASTUtil.buildType(ast, typeParam);
				parameterizedType.typeArguments().add(typeParameter);
			}
			return parameterizedType;
		}
		return baseType;
	}

}
