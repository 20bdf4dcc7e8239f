package com.galberio.codegen;

import org.eclipse.jdt.core.dom.Statement;

/**
 * Generate an empty statement: just a semicolon
 */
public class GenerateEmptyStatement extends GenerateStatement {

    @Override
    protected Statement generateStatement() {
        // Produces a lone ";".
        return ast().newEmptyStatement();
    }

}
