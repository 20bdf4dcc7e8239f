/*
 * Builds read-only access to one column of a database table for generated code. buildGetCode emits
 * an AST expression that queries the owning table for the row whose primary key equals the
 * object's name, then reads this variable's column from the first result row; buildSetCode always
 * throws.
 */
package com.galberio.core;

import com.galberio.codegen.ASTUtil;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

class DbUnitColumn implements VariableType {
	/**
	 * Its classifier supplies the table name and its own name is the column that is read.
	 */
	private VariableData var;

	public DbUnitColumn(VariableData var) {
		this.var = var;
	}


	public Expression buildGetCode(AST ast, ValueRef obj) {
		ClassifierData cl = var.getClassifier();
		String tableName = cl.getName();
		String columnName = var.getName();
		Variable pkVar = cl.getPrimaryKey();
		// The generated query selects the row by primary key, so without one no expression can be
		// built.
		if ( pkVar ==null )
			throw new IllegalStateException("No primary key is defined for table '"+tableName+"'");
		String pkColumn = pkVar.getName();
		String pk = obj.getName();
		// Generates: this.getConnection().createQueryTable("result", "SELECT ...").getValue(0, "column")
		MethodInvocation connection = ASTUtil.buildMethodInvocation(ast, ast.newThisExpression(), "getConnection");
		MethodInvocation queryTable = ASTUtil.buildMethodInvocation(ast, connection, "createQueryTable");
		queryTable.arguments().add(ASTUtil.simpleValueToExpression(ast,"String","\"result\""));
		// The quotes are part of the string so it is emitted as a Java string literal, e.g. table
		// Item, key id and object name 7 give "SELECT * FROM Item WHERE id='7'".
		String select = "\"SELECT * FROM "+tableName+" WHERE "+pkColumn+"='"+pk+"'\"";
		queryTable.arguments().add(ASTUtil.simpleValueToExpression(ast,"String",select));
		// Row 0 is the first row of the query result, so the key is expected to select a single
		// row.
		int rowNo = 0;
		MethodInvocation getValue = ASTUtil.buildMethodInvocation(ast, queryTable, "getValue");
		getValue.arguments().add(ASTUtil.simpleValueToExpression(ast,"int",""+rowNo));
		getValue.arguments().add(ASTUtil.simpleValueToExpression(ast,"String","\""+columnName+"\""));
		return getValue;
	}
	public Statement buildSetCode(AST ast, ValueRef obj, Expression newValue, Expression oldValue) {
		throw new UnsupportedOperationException("Cannot set values in DbUnit tables");
	}

}
