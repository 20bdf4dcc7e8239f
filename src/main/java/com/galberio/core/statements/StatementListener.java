package com.galberio.core.statements;

/**
 * Receives notice of each statement added to a method.
 */
public interface StatementListener {

    /*
     * Add a statement to method.
     * @param st is added to method.
     */
    void addedStatement(DesignedStatement st);
}
