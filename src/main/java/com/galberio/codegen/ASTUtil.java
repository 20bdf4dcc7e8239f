package com.galberio.codegen;

import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.InstanceVariable;
import com.galberio.core.LocalAssociation;
import com.galberio.core.ReverseEngineeringException;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.core.ValueRef;
import com.galberio.core.Variable;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.core.statements.DesignedStatement;
import com.galberio.dynamic_util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Utility functions for manipulating AST trees.
 */
public class ASTUtil {
	
	/** Log4j logger */
	private static Logger log = Logger.getLogger(ASTUtil.class);

	/**
	 * Extpand the type name '<code>package.name.Class</code>' into array of elements:
	 * '<code>["package", "name", "Class"]</code>'.
	 */
	public static String[] classNameElements(TypeRef type) {
		return nameElements(type.getFullName());
	}
	
	/**
	 * Extpand the type name '<code>package.name.Class</code>' into array of elements:
	 * '<code>["package", "name", "Class"]</code>'.
	 */
	public static String[] nameElements(String type) {
		ArrayList<String> packs = new ArrayList<String>();
		// Dots and '$' both separate elements, so "a.B$C" gives ["a", "B", "C"]. Empty tokens are
		// dropped: "a..b" gives ["a", "b"] and "" gives an empty array.
		StringTokenizer tokenizer = new StringTokenizer(type, ".$");
		while (tokenizer.hasMoreTokens()) {
			packs.add(tokenizer.nextToken());
		}
		String[] nameElements = packs.toArray(new String[packs.size()]);
		return nameElements;
	}

	/** Converts the <code>Name</code> to a qualified name. */
	public static String nameToString(Name name) {
		// Any non-simple name is taken to be a QualifiedName. The qualifier is built first, e.g.
		// a.b.c gives "a.b" + ".c".
		if (name.getNodeType() == ASTNode.SIMPLE_NAME) {
			return ((SimpleName) name).getIdentifier();
		}
		Name qualifier = ((QualifiedName) name).getQualifier();
		SimpleName simpleName = ((QualifiedName) name).getName();
		return nameToString(qualifier) + "." + simpleName.getIdentifier();
	}
	
	/**
	 * Builds a variable expression. The resulting {@link Name} may be qualifier variable names.
	 * Variable <code>null</code> gives a null literal.
	 */
	public static Expression buildVariableExpression(AST ast, ValueRef var) {
		// A null ValueRef yields a null literal instead of failing.
		if (var == null) return ast.newNullLiteral();
		return var.buildExpression(ast);
	}

	/** Returns <code>true</code> if the string is a (qualified) variable name. */
	public static boolean isVariableName(String s) {
		// Empty input is rejected before charAt(0). Only the first character is checked. this,
		// true, false and null are excluded so they are built as literals, not names.
		if (s.length() == 0) return false;
		if (Character.isJavaIdentifierStart(s.charAt(0))) {
			// TODO trim and check valid characters.
			return !s.equals("this") && !s.equals("true") && !s.equals("false") 
					&& !s.equals("null"); // reserved word
		}
		return false;
	}
	
	/** Builds a {@link Name} from a string. */
	public static Name buildName(AST ast, String s) {
		try {
			// Without a dot the whole string is used as one name, so a '$' is not split here as it
			// would be by nameElements.
			if (s.indexOf('.') < 0) {
				return ast.newSimpleName(s);
			}
			String[] elements = nameElements(s);
			return ast.newName(elements);
		}
		catch (IllegalArgumentException e) {
			CorePlugin.warning("Could not build Name "+s, e);
			try {
				return ast.newSimpleName("ILLEGAL_IDENTIFIER_"+s);
			}
			catch (IllegalArgumentException err) {
				return ast.newSimpleName("ILLEGAL_IDENTIFIER");
			}
		}
	}

	/** Builds a value, either a variable name or literal expression. */
	public static Expression valToExpression(AST ast, TypeRef type, Value value) {
		String valueString = value.getValueString();
		// Identifier-like text becomes a name; anything else is built as a literal of the given
		// type.
		if (isVariableName(valueString)) {
			return ast.newSimpleName(valueString);
		}
		return simpleValueToExpression(ast, type, valueString);
	}
	
	public static Expression simpleValueToExpression(AST ast, TypeRef type, Value value) {
		return simpleValueToExpression(ast, type, value.getValueString());
	}
	
	/**
	 * Maps a value to a literal expressions. The passed type and value should refer simple
	 * types (e.g. <code>Integer</code>, not <code>java.lang.Integer</code>.
	 */
	public static Expression simpleValueToExpression(AST ast, TypeRef type, String value) {
		// Non-attribute types throw here, before the catching overload is reached.
		if (!type.isAttributeType())
			throw new IllegalArgumentException("Not attribute type: "+type.getName());
		return simpleValueToExpression(ast, type.getName(), value);
	}

	/**
	 * Maps a value to a literal expressions. The passed type and value should refer simple
	 * types (e.g. <code>Integer</code>, not <code>java.lang.Integer</code>.
	 */
	public static Expression simpleValueToExpression(AST ast, String type, String value) {
		// Runs with throwException set, so an unsupported type, a bad boolean or a token that
		// NumberLiteral rejects becomes an ILLEGAL_VALUE expression here instead of an exception.
		// A null from the branches that reject spaces or dots is returned as is.
		try {
			return simpleValueToExpression2(ast, type, value, true);
		}
		catch (RuntimeException e) {
			return buildErrorExpression(ast, "type="+type+", value="+value, e);
		}
	}
	
	/**
	 * Build a special error expression for wrong values.
	 * The expression is a string concatenation, e.g. <code>ILLEGAL_VALUE + "Wrong value"</code>.
	 */
	private static Expression buildErrorExpression(AST ast, String details, Exception e) {
		// The message is the details, plus the exception message when it is non-empty. E.g.
		// ILLEGAL_VALUE + "type=boolean, value=yes: Value is not a boolean: 'yes'".
		log.error("ILLEGAL_VALUE: "+details, e);
		String message = details;
		if (e.getMessage() != null && e.getMessage().length() > 0) {
			message += ": "+e.getMessage();
		}
		StringLiteral messageString = ast.newStringLiteral();
		messageString.setLiteralValue(message);
		InfixExpression error = ast.newInfixExpression();
		error.setOperator(InfixExpression.Operator.PLUS);
		error.setLeftOperand(ast.newSimpleName("ILLEGAL_VALUE"));
		error.setRightOperand(messageString);
		return error;
	}

// TODO Maybe switch to call this if {@link #simpleValueToExpression(AST, TypeRef, Value)} fails.
	public static Expression simpleValueToExpression2(AST ast, TypeRef type, Value value) {
		// Uses the full type name and no throwing. Unsupported types and bad booleans give null
		// here, and the java.lang prefix is stripped in the callee.
		return simpleValueToExpression2(ast, type.getFullName(), value.getValueString(), false);
	}
	
	
	/**
	 * Maps a value to a literal expressions. The passed type and value should refer simple
	 * types (e.g. <code>Integer</code>, not <code>java.lang.Integer</code>.
	 */
	private static Expression simpleValueToExpression2(AST ast, String type, String value, boolean throwException) {
		if (value == null) {
			return ast.newNullLiteral();
		}
		// TODO We need to check the validity more properly, or get stuck in compication and get crappy errors
		value = value.trim();
		// Only java.lang is stripped, so "java.lang.Integer" and "Integer" match alike. This is
		// also why java.util.Date is tested by both forms further down.
		if (type.startsWith("java.lang.")) {
			type = type.substring("java.lang.".length());
		}
		// A quoted char value is longer than two characters, e.g. 'a' or '\n', and is taken as
		// escaped source. Other char values, such as 65 or '', fall into the integer branch below
		// and become number literals.
		if ((type.equals("char") || type.equals("Character"))
				&& value.length() > 2 && value.charAt(0) == '\'' && value.charAt(value.length() -1) == '\'') {
			CharacterLiteral ch = ast.newCharacterLiteral();
			ch.setEscapedValue(value);
			return ch;
		}
		else if (type.equals("int") || type.equals("Integer")
				|| type.equals("byte") || type.equals("Byte")
				|| type.equals("short") || type.equals("Short")
				|| type.equals("char") || type.equals("Character")) {
			// Values with a space or a decimal point give null rather than a literal, so callers
			// must allow for a null expression.
			if (value.indexOf(' ') >= 0) {
				return null;
			}
			if (value.indexOf('.') >= 0) {
				return null;
			}
			NumberLiteral num = ast.newNumberLiteral(value);
			return num;
		}
		else if (type.equals("long") || type.equals("Long")) {
			if (value.indexOf(' ') >= 0) {
				return null;
			}
			if (value.indexOf('.') >= 0) {
				return null;
			}
			// Only an upper-case L counts as present; any other ending gets L appended, e.g.
			// 5000000000 becomes 5000000000L.
			if (!value.endsWith("L")) {
				value = value+"L";
			}
			NumberLiteral num = ast.newNumberLiteral(value);
			return num;
		}
		else if (type.equals("float") || type.equals("Float")) {
			if (value.indexOf(' ') >= 0) {
				return null;
			}
			// Gives e.g. "3" becomes "3.0f" and "2.5" becomes "2.5f". A value already ending in f
			// is kept as is.
			if (!value.endsWith("f")) {
				if (value.indexOf('.') < 0 && value.indexOf('e') < 0 && value.indexOf('E') < 0) {
					value = value+".0";
				}
				value = value+"f";
			}
			NumberLiteral num = ast.newNumberLiteral(value);
			return num;
		}
		else if (type.equals("double") || type.equals("Double")) {
			if (value.indexOf(' ') >= 0) {
				return null;
			}
			// Makes e.g. "3" into "3.0", so the literal is a double and not an int.
			if (value.indexOf('.') < 0 && value.indexOf('e') < 0 && value.indexOf('E') < 0) {
				value = value+".0";
			}
			NumberLiteral num = ast.newNumberLiteral(value);
			return num;
		}
		else if (type.equals("boolean") || type.equals("Boolean")) {
			if (value.equals("true")) {
				return ast.newBooleanLiteral(true);
			}
			if (value.equals("false")) {
				return ast.newBooleanLiteral(false);
			}
			if (throwException) throw new IllegalArgumentException("Value is not a boolean: '"+value+"'");
			return null;
		}
		else if (type.equals("String")) {
			// Only the exact text null becomes a null literal. Any other value is taken as escaped
			// Java source and must carry its own quotes, e.g. "\"abc\"". setEscapedValue throws
			// IllegalArgumentException otherwise.
			if (value.equals("null")) {
				return ast.newNullLiteral();
			}
			StringLiteral str = ast.newStringLiteral();
			str.setEscapedValue(value);
			return str;
		}
		else if (type.equals("Date") || type.equals("java.util.Date")) {
			// Produces new java.util.Date(value), with value taken as escaped source, so it must
			// be quoted as for String.
			ClassInstanceCreation create = ast.newClassInstanceCreation();
			Type typeExpression = buildElementType(ast, "java.util.Date");
			create.setType(typeExpression);
			StringLiteral str = ast.newStringLiteral();
			str.setEscapedValue(value);
			create.arguments().add(str); 
			return create;
		}
		else {
			if (throwException) {
				throw new IllegalArgumentException("Cannot generate code for value of type '"+type+"'");
			}
			return null;
		}
	}
	

	/**
	 * Maps a String to a literal expressions or variable name.
	 * The passed string refers a simple valueo may be quoted to indicate that this is a String, but that is ignored in Java.
	 */
	public static Expression valueToExpressionOrName(AST ast, String value) {
		// Literals are tried first so true, null, this and numbers are not built as names.
		// buildName never returns null, so neither does this.
		Expression expression = buildLiteral(ast, value);
		if (expression == null) {
			expression = buildName(ast, value);
		}
		return expression; 
	}

	public static Expression buildLiteral(AST ast, String value) {
		if (value.equals("null")) {
			return ast.newNullLiteral();
		}
		else if (value.equals("this")) {
			return ast.newThisExpression();
		}
		else if (value.equals("true")) {
			return ast.newBooleanLiteral(true);
		}
		else if (value.equals("false")) {
			return ast.newBooleanLiteral(false);
		}
		else if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() -1) == '"') {
			StringLiteral string = ast.newStringLiteral();
			string.setEscapedValue(value);
			return string;
		}
		else if (isNumeric(value)){
			NumberLiteral number = ast.newNumberLiteral(value);
			return number;
		}
		else {
			return null;
		}
	}

	public static boolean isNumeric(String s) {
		// Only the first one or two characters are checked. "-5" and ".5" count as numeric, "-"
		// and "-x" do not. "1abc" counts too and is left for newNumberLiteral to reject.
		if (s.length() > 0 && Character.isDigit(s.charAt(0))) return true;
		if (s.length() > 1 && (s.charAt(0) == '-' || s.charAt(0) == '.') && Character.isDigit(s.charAt(1))) return true;
		return false;
	}
	
	/** Converts an expression into an attributeValue (string). */
	public static String expressionToString(Expression expression) throws ReverseEngineeringException {
		// Reverse of the literal builders. String and char literals return their escaped form with
		// quotes, so the result can be fed back to setEscapedValue. Other node types throw
		// ReverseEngineeringException.
		int expressionType = expression.getNodeType();
		switch(expressionType) {
			case ASTNode.NULL_LITERAL: 
				return "null";
			case ASTNode.NUMBER_LITERAL: 
				return ((NumberLiteral)expression).getToken();
			case ASTNode.STRING_LITERAL: 
				return ((StringLiteral)expression).getEscapedValue();
			case ASTNode.BOOLEAN_LITERAL: 
				return ((BooleanLiteral)expression).booleanValue()+"";
			case ASTNode.CHARACTER_LITERAL: 
				return ((CharacterLiteral)expression).getEscapedValue();
			case ASTNode.SIMPLE_NAME:
			case ASTNode.QUALIFIED_NAME: 
				return nameToString((Name)expression);
			case ASTNode.THIS_EXPRESSION:
				return "this";
			case ASTNode.FIELD_ACCESS: {
				// x.y
				FieldAccess fieldAccess = (FieldAccess)expression;
				// Recurses on the target, e.g. this.x gives "this.x".
				return expressionToString(fieldAccess.getExpression())+"."+
					fieldAccess.getName();
			}
			default:
				throw new ReverseEngineeringException(expression, "Not implemented: "+expression.getClass().getName());
		}
	}
	
	/** Returns <code>true</code> if the expression represents an attribute type (string, number, boolean). */
	public static boolean isAttributeType(Expression expression) {
		// Null literals and names are not attribute types.
		switch(expression.getNodeType()) {
			case ASTNode.NUMBER_LITERAL: 
			case ASTNode.STRING_LITERAL: 
			case ASTNode.BOOLEAN_LITERAL: 
			case ASTNode.CHARACTER_LITERAL: 
				return true;
			default:
				return false;
		}
	}

	/**
	 * Builds a {@link MethodInvocation}.
	 */
	public static MethodInvocation buildMethodInvocation(AST ast, ValueRef obj, 
			String name, Expression... parameters) {
		SimpleName methodName = ast.newSimpleName(name);
		MethodInvocation invocation = ast.newMethodInvocation();
		invocation.setName(methodName);
		// Receiver comes from buildVariableExpression, so a null ValueRef gives a null literal
		// receiver, unlike the Expression overload.
		Expression fromName = buildVariableExpression(ast, obj);
		invocation.setExpression(fromName);
		// Arguments keep their order. Each must be an unparented node of this AST, or JDT throws
		// IllegalArgumentException.
		for (Expression param: parameters) {
			invocation.arguments().add(param);
		}
		return invocation;
	}
	
	/**
	 * Builds a {@link MethodInvocation}. 
	 * Note that <code>this</code> represented by a <code>null</code> object
	 * reference, i.e. <code>o1.m1(args)</code> means (o1 != null) ? o1.m1(args) : m1(args);
	 */
	public static MethodInvocation buildMethodInvocation(AST ast, Expression obj, 
			String name, Expression... parameters) {
		SimpleName methodName = ast.newSimpleName(name);
		MethodInvocation invocation = ast.newMethodInvocation();
		invocation.setName(methodName);
		// A null receiver leaves the expression unset, giving the unqualified call m1(args) that
		// stands for this.
		if (obj != null) {
			invocation.setExpression(obj);
		}
		for (Expression param: parameters) {
			invocation.arguments().add(param);
		}
		return invocation;
	}
	
	/**
	 * Builds a statement "<code>obj.name = value"</code>,
	 * e.g. "<code>object1.title = "Title"</code>".
	 */
	public static ExpressionStatement buildSetField(AST ast, Variable assoc, 
			ValueRef from, Expression value) {
		Expression fromName = buildVariableExpression(ast, from);
		Assignment setExpression = buildAssignment(ast, assoc.getName(), fromName, value);
		ExpressionStatement setStatement = ast.newExpressionStatement(setExpression);
		return setStatement;
	}
	
	/**
	 * Builds a statement "<code>obj.name = value"</code>,
	 * e.g. "<code>object1.title = "Title"</code>".
	 * Fails if <code>fromName</code> is null.
	 */
	public static Assignment buildAssignment(AST ast, String var, Expression fromName, Expression value) {
		// Checked first because the field access needs a target expression.
		Validator.checkNotNull(fromName, "object name");
		FieldAccess fieldName = ast.newFieldAccess();
		fieldName.setExpression(fromName);
		fieldName.setName(ast.newSimpleName(var));
		Assignment setExpression = ast.newAssignment();
		setExpression.setLeftHandSide(fieldName);
		setExpression.setRightHandSide(value);
		return setExpression;
	}

	/** Builds a field access, e.g. <code>obj.fieldName</code>. */
	public static FieldAccess buildFieldAccess(AST ast, ValueRef obj, Variable var) {
		return buildFieldAccess(ast, obj, var.getName());
	}

	/** Builds a field access, e.g. <code>obj.fieldName</code>. */
	public static FieldAccess buildFieldAccess(AST ast, String obj, String fieldName) {
		Name objName = buildName(ast, obj);
		return buildFieldAccess(ast, objName, fieldName);
	}

	/** Builds a field access, e.g. <code>obj.fieldName</code>. */
	public static FieldAccess buildFieldAccess(AST ast, ValueRef obj, String fieldName) {
		Expression objName = obj.buildExpression(ast);
		return buildFieldAccess(ast, objName, fieldName);
	}
	
	/** Builds a field access, e.g. <code>obj.fieldName</code>. */
	public static FieldAccess buildFieldAccess(AST ast, Expression objName, String fieldName) {
		FieldAccess fieldAccess = ast.newFieldAccess();
		fieldAccess.setExpression(objName);
		fieldAccess.setName(ast.newSimpleName(fieldName));
		return fieldAccess;
	}
	
	/**
	 * Combine the method generators into a complete set of statements.
	 */
	public static String generateCode(DesignedStatement statement, AST ast) {
		Block block = ast.newBlock();
		// A null generator array gives null, not an empty string; an empty array gives "".
		GenerateJava[] generators = statement.generateCode();
		if (generators == null) {
			return null;
		}
		// All generators append to one shared block, so their order sets statement order.
		for (GenerateJava gen: generators) {
			gen.generate(ast, block);
		}
		StringBuffer buf = new StringBuffer();
		int lineNo = 0;
		for (Object i: block.statements()) {
			Statement st = (Statement) i;
			if (lineNo > 0) buf.append("\n");
			buf.append(st.toString());
		}
		String code = buf.toString();
		return code;
	}

	/** 
	 * Builds a variable declaration with initializer,
	 * e.g. "<code>Personal p = new Personal()</code>".
	 */
	public static VariableDeclarationStatement buildDeclarationStatement(AST ast, Type varType, ValueRef var, Expression value) {
		VariableDeclarationFragment fragment = buildDeclarationFragment(ast, var, value);
		VariableDeclarationStatement declaration = ast.newVariableDeclarationStatement(fragment);
		declaration.setType(varType);
		return declaration;
	} 

	/** 
	 * Builds a variable declaration with initializer,
	 * e.g. "<code>(Personal p = new Personal())</code>".
	 */
	public static VariableDeclarationExpression buildDeclarationExpression(AST ast, Type varType, ValueRef var, Expression value) {
		VariableDeclarationFragment fragment = buildDeclarationFragment(ast, var, value);
		VariableDeclarationExpression declaration = ast.newVariableDeclarationExpression(fragment);
		declaration.setType(varType);
		return declaration;
	} 

	/** 
	 * Builds a variable declaration with initializer,
	 * e.g. "<code>Personal p = new Personal()</code>".
	 */
	public static VariableDeclarationFragment buildDeclarationFragment(AST ast, ValueRef var, Expression value) {
		VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
		SimpleName variableName = ast.newSimpleName(var.getName());
		fragment.setName(variableName);
		fragment.setInitializer(value);
		return fragment;
	} 

	/** Builds a type node. */
	public static Type buildType(AST ast, TypeRef cl) {
		String[] typeElements = classNameElements(cl);
		// Only a single primitive name such as "int" becomes a PrimitiveType. "java.util.List"
		// becomes a SimpleType over a qualified name.
		if (typeElements.length == 1 && isPrimitiveType(typeElements[0])) {
			return buildPrimitiveType(ast, typeElements[0]);
		}
		Name typeName = ast.newName(typeElements);
		Type type = ast.newSimpleType(typeName);
		return type;
	}

	/** Builds a Java AST type from a string, e.g. <code>"String"</code>. */

	public static Type buildType(AST ast, String s) {
		// Only one level of type arguments is read: the text between the first '<' and the next
		// '>'. "Map<String,Integer>" gives Map with String and Integer. A '<' with no later '>'
		// makes substring throw.
		int ix = s.indexOf("<");
		if (ix >= 0) {
			int end = s.indexOf(">", ix+1);
			String basicType = s.substring(0, ix);
			String typeParameters = s.substring(ix+1, end);
			Type elementType = buildElementType(ast, basicType);
			ParameterizedType type = ast.newParameterizedType(elementType);
			// buildElementType trims each part, so "String, Integer" also works.
			for (String t: typeParameters.split(",")) {
				Type typeParam = buildElementType(ast, t);
				type.typeArguments().add(typeParam);
			}
			return type;
		}
		return buildElementType(ast, s);
	}
	
	/** Builds a parametric type.. */
	public static Type buildGenericType(AST ast, Type baseType, String[] typeArguments) {
		ParameterizedType parameterizedType = ast.newParameterizedType(baseType);
		for (String typeParam: typeArguments) {
			Type typeParameter = buildType(ast, typeParam);
			parameterizedType.typeArguments().add(typeParameter);
		}
		return parameterizedType;
	}

	/**
	 * Builds a Java AST type from a string, e.g. <code>"String"</code> or <code>"java.lang.String"</code>. 
	 */
	// TODO This won't work for an array type but that is not currently supported in the UI.
	public static Type buildElementType(AST ast,  String s) {
		s = s.trim();
		if (isPrimitiveType(s)) {
			return buildPrimitiveType(ast, s);
		}
		try {
			Name typeName = buildName(ast, s);
			return ast.newSimpleType(typeName);
		}
		catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Illegal Java name: "+s);
		}
	}
	
	/** Returns tru if the string is a primitive type. */
	public static boolean isPrimitiveType(String s) {
		// toCode returns null for non-primitive names. "void" counts as primitive here.
		PrimitiveType.Code code = PrimitiveType.toCode(s);
		if (code != null) return true;
		return false;
	}

	/** Builds a primitive type. */
	public static Type buildPrimitiveType(AST ast,  String s) {
		PrimitiveType.Code code = PrimitiveType.toCode(s);
		return ast.newPrimitiveType(code);
	}
	
	/**
	 * Converts a type to a string. The {@link PrimitiveType} and {@link SimpleType} types
	 * are supported, but the names may be partially qualified.
	 */
	public static String typeToString(Type type) {
		switch (type.getNodeType()) {
			case ASTNode.SIMPLE_TYPE:
				return nameToString(((SimpleType)type).getName());
			case ASTNode.PRIMITIVE_TYPE:
				return type.toString();
			case ASTNode.QUALIFIED_TYPE:
				return typeToString(((QualifiedType)type).getQualifier()) + "." + nameToString(((QualifiedType)type).getName());
			case ASTNode.ARRAY_TYPE:
				// Element type followed by one "[]" per dimension.
				ArrayType arr = (ArrayType) type;
				// One "[]" per dimension, e.g. two dimensions of String give "String[][]".
				StringBuffer buf = new StringBuffer(typeToString(arr.getElementType()));
				int dims = arr.getDimensions();
				for (int i = 0; i < dims; i++)
					buf.append("[]");
				return buf.toString();
			case ASTNode.PARAMETERIZED_TYPE:
				ParameterizedType paramType = (ParameterizedType) type;
				buf = new StringBuffer(typeToString(paramType.getType()));
				buf.append("<");
				for (int i=0; i<paramType.typeArguments().size(); i++)
				{
					Type genericArg = (Type) paramType.typeArguments().get(i);
					// Arguments are joined with a bare comma, e.g. "Map<String,Integer>", the form
					// buildType(AST, String) splits again.
					if (i > 0) buf.append(",");
					buf.append(typeToString(genericArg));
				}
				buf.append(">");
				return buf.toString();
		}
		throw new IllegalArgumentException("Illegal node type: "+type.getClass().getName());
	}

	public static CastExpression buildCast(AST ast, TypeRef type, Expression value) {
		Type castTo = buildType(ast, type);
		CastExpression castExpression = ast.newCastExpression();
		castExpression.setType(castTo);
		castExpression.setExpression(value);
		return castExpression;
	}

	/**
	 * Builds an argument to a method call. The passed <code>InstanceVariable</code> may be
	 * a <code>LocalAssociation</code>, TypedValue or IVariable.
	 */
	public static Expression buildArgument(AST ast, InstanceVariable value) {
		// TODO Does this cover all situations? Maybe not literals, as these should be set to Value?
		if (value instanceof LocalAssociation) {
			// A LocalAssociation builds its own expression through buildVariableExpression.
			return buildVariableExpression(ast, value);
		}
		else {
			try {
				// The throwing form, as the public one turns a value that is no literal of the
				// type into ILLEGAL_VALUE before the fallback below is reached.
				return simpleValueToExpression2(ast, value.getType().getName(), value.getValue().getValueString(), true);
			}
			catch (IllegalArgumentException err) {
				// Assume the passed value is a variable name, not a literal
				String varName = value.getValue().getValueString();
				return ast.newSimpleName(varName);
			}
		}
	}

	/** Print all nodes in a tree (for debugging). */
	public static void printNodes(ASTNode subTree) {
		subTree.accept(new ASTVisitor() {
			public void preVisit(ASTNode node) {
				StringBuffer buf = new StringBuffer();
				// Two spaces of indentation per ancestor.
				for (ASTNode n = node.getParent(); n != null; n = n.getParent()) {
					buf.append("  ");
				}
				buf.append(node.getClass().getName());
				buf.append("  \"").append(node).append("\"");
				System.out.println(buf);
			}
		});
	}

	/** Returns a list with the names of the package fragment roots except archives. */
	@SuppressWarnings("restriction")
	public static List<String> getPackageFragmentRoots(IJavaProject javaProject) throws JavaModelException {
		ArrayList<String> roots = new ArrayList<String>();
		// A null or nonexistent project gives an empty list rather than an exception. Archive
		// roots are left out.
		if (javaProject == null || !javaProject.exists()) return roots;
		for (IPackageFragmentRoot root: javaProject.getPackageFragmentRoots()) {
			if (!root.isArchive()) {
				String rootName = packageFragmentRootName(root);
				roots.add(rootName);
			}
		}
		return roots;
	}
	
	/** Creates a new package function root. */
	@SuppressWarnings("restriction")
	public static IPackageFragmentRoot createPackageFragmentRoot(IJavaProject javaProject, String name) throws CoreException, IllegalStateException {
		// Existing roots are matched by the same name form getPackageFragmentRoots shows, so an
		// existing root is returned unchanged.
		for (IPackageFragmentRoot root: javaProject.getPackageFragmentRoots()) {
			if (root.isArchive()) continue;
			String rootName = packageFragmentRootName(root);
			if (name.equals(rootName)) return root;
		}
		// Need to add the root
		boolean force = true;
		boolean local = true;
		IProgressMonitor monitor = ProgressHandler.getCurrent();
		IFolder folder = javaProject.getProject().getFolder(name);
		// The folder is created only when absent so a second call does not fail. force overrides
		// out-of-sync resources and local marks the folder as local.
		if (!folder.exists()) {
			folder.create(force, local, monitor);
		}
		
		IClasspathEntry[] oldEntries = javaProject.getRawClasspath();
		IClasspathEntry entry = JavaCore.newSourceEntry(folder.getFullPath());
		boolean entryExists = false;
		ArrayList<IClasspathEntry> entries = new ArrayList<IClasspathEntry>(oldEntries.length + 1);
		// Existing entries keep their order and the new source entry goes last. The classpath is
		// rewritten only when the entry is absent, so repeated calls add no duplicate. The output
		// location is kept.
		for (IClasspathEntry oldEntry: oldEntries) {
			if (oldEntry.equals(entry)) {
				entryExists = true;
			}
			entries.add(oldEntry);
		}
		if (!entryExists) {
			entries.add(entry);
			IClasspathEntry[] entriesArray = entries.toArray(new IClasspathEntry[entries.size()]);
			javaProject.setRawClasspath(entriesArray, javaProject.getOutputLocation(), monitor);
		}

		IPackageFragmentRoot root = javaProject.getPackageFragmentRoot(folder);
		return root;
	}

	private static String packageFragmentRootName(IPackageFragmentRoot root) {
		// What is the name of the folder? Most be VERY careful to get it right, 
		// so we can present the same values in the UI.
		IJavaProject javaProject = root.getJavaProject();
		String projectName = javaProject.getProject().getName();
		String dirName = root.getPath().toString();
		// A root at the project itself is shown as "/". For project "p", "/p/src" gives "src". A
		// path not containing the project name is returned whole.
		if (dirName.equals("/"+projectName)) return "/";
		int ix = dirName.indexOf(projectName + "/");
		if (ix >= 0) {
			return dirName.substring(ix + projectName.length() + 1);
		}
		else {
			return dirName;
		}
	}

	/**
	 * Both a Java null and a null literal count as null.
	 */
	public static boolean isNull(Expression value) {
		if (value == null) return true;
		return (value instanceof NullLiteral);
	}

	/**
	 * Builds an {@link ArrayInitializer} from a string. The string is a comma delimited list
	 * of values, each of the proper type.
	 */
	public static ArrayInitializer createArrayInitializer(AST ast, TypeRef attrType, String value) {
		ArrayInitializer arrayCode = ast.newArrayInitializer();
		// Each element keeps its own quotes and is converted with the array's element type.
		List<String> elements = splitArrayElements(value);
		for (String element: elements) {
			Expression elementValue = simpleValueToExpression(ast, attrType, element);
			if (elementValue == null) {
				elementValue = buildErrorExpression(ast, "type="+attrType.getName()+", value="+element, new IllegalArgumentException("Not a valid value"));
			}
			arrayCode.expressions().add(elementValue);
		}
		return arrayCode;
	}

	/**
	 * Splits the comma delimited values in the text. The values may be quoted. 
	 * Values are returned quoted or unquoted depending on the input.
	 */
	static List<String> splitArrayElements(String value) {
		ArrayList<String> elements = new ArrayList<String>();
		if (value.trim().length() > 0) {
			// Delimiters are returned as tokens, so quotes can be paired up by parseString and
			// commas inside quotes stay in the value. For example `1, 2` gives ["1", "2"] and
			// `"a,b", 'c'` gives ["\"a,b\"", "'c'"]. Blank tokens and commas are skipped, so ",,"
			// adds no empty element.
			StringTokenizer tokenizer = new StringTokenizer(value, ",\"'", true);
			while (tokenizer.hasMoreTokens()) {
				String element = tokenizer.nextToken();
				element = element.trim();
				if ("".equals(element) || ",".equals(element)) {
					continue;
				}
				else if ("\"".equals(element)) {
					String string = parseString(tokenizer, "\"");
					elements.add(string);
				}
				else if ("'".equals(element)) {
					String string = parseString(tokenizer, "'");
					elements.add(string);
				}
				else {
					elements.add(element);
				}
			}
		}
		return elements;
	}
	
	/**
	 * The opening quote is already consumed. Tokens, including commas and the other quote
	 * character, are copied untrimmed up to the matching quote. A missing closing quote throws
	 * IllegalArgumentException.
	 */
	private static String parseString(StringTokenizer tokenizer, String quote) {
		StringBuffer buf = new StringBuffer();
		buf.append(quote);
		while(tokenizer.hasMoreTokens()) {
			String element = tokenizer.nextToken();
			if (quote.equals(element)) {
				buf.append(quote);
				return buf.toString();
			}
			buf.append(element);
		}
		throw new IllegalArgumentException("Expected "+quote+" to terminate "+buf.toString());
	}

	/** Build a call to binary "+" operator. */
	public static Expression plus(AST ast, Expression lhs, Expression rhs) {
		InfixExpression expression = ast.newInfixExpression();
		expression.setOperator(InfixExpression.Operator.PLUS);
		expression.setLeftOperand(lhs);
		expression.setRightOperand(rhs);
		return expression;
	}

}
