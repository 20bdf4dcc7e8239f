/*
 * Describes one method parameter and builds its SingleVariableDeclaration. The two-argument
 * constructor moves the first generic part out of a type such as "List<String>", giving type
 * "List" and genericParameter "String". build then wraps the short type name in that generic type,
 * then in array dimensions, then in any extra type arguments. equals and hashCode compare by
 * value, so GenerateMethod can skip a change when an equal parameter array is set again.
 */
package com.galberio.codegen;

import com.galberio.dynamic_util.StringUtil;
import com.galberio.util.Util;

import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;

public class GenerateParameter {
	String type;
	String name;
	String genericParameter;
	/**
	 * Number of array dimensions; zero means not an array.
	 */
	int dimensions;
	/**
	 * Extra type arguments, applied in build after the array dimensions.
	 */
	private String[] typeArguments = null;

	public GenerateParameter(String type, String name) {
		this.type = type;
		this.name = name;
		String genericParameters = null;
		if (type != null) {
			int ix = type.indexOf("<");
			// A '<' at index 0 or missing leaves the type unsplit; without a matching '>' the
			// constructor throws.
			if (ix > 0) {
				int ix2 = type.indexOf(">", ix+1);
				if (ix2 < 0) {
					throw new IllegalArgumentException("Missing '>' in type: "+type);
				}
				genericParameter = type.substring(ix+1,ix2);
				this.type = type.substring(0,ix);
			}
		}
	}
	
	public GenerateParameter(String type, String name, int dimensions) {
		this(type, name);
		this.dimensions = dimensions;
	}

	public GenerateParameter(String type, String name, String genericParameter, int dimensions) {
		this(type, name);
		this.genericParameter = genericParameter;
		this.dimensions = dimensions;
	}

	public String toJava() {
		StringBuffer buf = new StringBuffer();
		buf.append(getType());
		// Type arguments appear through getType, and genericParameter is appended after them.
		if (genericParameter != null) {
			buf.append("<").append(genericParameter).append(">");
		}
		for (int i=0; i<dimensions; i++) {
			buf.append("[]");
		}
		buf.append(" ");
		buf.append(name);
		return buf.toString();
	}
	
	public String getType() {
		if (typeArguments == null || typeArguments.length == 0) {
			return type;
		}
		return type + "<" + StringUtil.array2string(typeArguments, ",") + ">";
	}
	
	//	Array of type parameters. For type List<String>, typeParams={String}
	public String[] getTypeArguments() {
		return typeArguments;
	}
	
	public void setTypeArguments(String... typeParams) {
		if (Util.arrayEquals(typeArguments, typeParams)) {
			return;
		}
		// An equal array is ignored, so the stored reference changes only when the content
		// differs.
		typeArguments = typeParams;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GenerateParameter)) {
			return false;
		}
		GenerateParameter other = (GenerateParameter)obj;
		if (Util.equalObjects(type, other.type) &&
					Util.equalObjects(name, other.name) &&
					Util.equalObjects(genericParameter, other.genericParameter) &&
					dimensions == other.dimensions &&
					Util.arrayEquals(typeArguments, other.typeArguments)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Equal parameters always produce equal hashes, since every field used here is also
		// compared in equals.
		int hash = 13;
		hash += dimensions * 17;
		if (type != null) {
			hash += type.hashCode() * 37;
		}
		if (name != null) {
			hash += name.hashCode();
		}
		if (typeArguments != null) {
			for (String arg : typeArguments) {
				hash = hash*31 + arg.hashCode(); 
			}
		}
		return hash;
	}

	public SingleVariableDeclaration build(ASTBuilder builder) {
    	String shortType = builder.shortTypeName(type);
    	SingleVariableDeclaration declaration = builder.ast.newSingleVariableDeclaration();
    	declaration.setName(builder.simpleName(name));
    	Type astType = ASTUtil.buildType(builder.ast, shortType);
    	// The order matters: the generic wrapper applies to the element type, and the array is
    	// built around it.
    	if (genericParameter != null) {
			astType = builder.createGenericType(astType, genericParameter);
		}
    	if (dimensions > 0) {
			astType = builder.ast.newArrayType(astType, dimensions);
		}
		if (typeArguments != null && typeArguments.length > 0) {
			astType = ASTUtil.buildGenericType(builder.ast, astType, typeArguments);
		}
		declaration.setType(astType);
		return declaration;
	}

}
