package com.galberio.core.statements;

import java.util.List;

/**
 * Supplies a method's statements and registers listeners for statement changes.
 */
public interface StatementList {

	/*
	* @return static list of statements in method.
	*/
	List<DesignedStatement> getStatements();

	public void addStatementListener(StatementListener listener);
	public void removeStatementListener(StatementListener listener);

}
