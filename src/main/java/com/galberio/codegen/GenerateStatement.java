/*
 * Base for generators that produce exactly one statement: generate2 obtains it from
 * generateStatement and appends it to the current block.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.dom.Statement;

public abstract class GenerateStatement extends GenerateJava {

    @Override
    protected void generate2() {
        Statement statement = generateStatement();
        addStatement(statement);
    }

    protected abstract Statement generateStatement();
}
