/*
 * Generates a try statement. The inherited child statements form the try body, followed by catch
 * clauses and an optional finally block. Catch and finally content is collected through addCatch
 * and addFinally before generation, and generate2 emits everything into one TryStatement appended
 * to the enclosing block.
 */
package com.galberio.codegen;

import com.galberio.core.TypeRef;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.TryStatement;

public class GenerateTry extends GenerateBlock {
    private List<GenerateCatch> catchBlocks;
    private List<GenerateJava>  finallyStatements;

    /**
     * The catch list is created lazily. Each call appends a new GenerateCatch tied to this try,
     * the caller fills its body through the returned object, and clauses are emitted in insertion
     * order.
     */
    public GenerateCatch addCatch(TypeRef exception, String exceptionObject) {
        if (catchBlocks == null)
            catchBlocks = new LinkedList<GenerateCatch>();
        GenerateCatch c = new GenerateCatch(this, exception, exceptionObject);
        catchBlocks.add(c);
        return c;
    }

    public void addFinally(GenerateJava statement) {
        // Self-parenting is rejected because setParent below makes this try the parent of every
        // finally statement.
        if (statement == this)
            throw new IllegalArgumentException("Cannot be its own child: " + this);
        if (finallyStatements == null)
            finallyStatements = new LinkedList<GenerateJava>();
        finallyStatements.add(statement);
        statement.setParent(this);
    }

    @Override
    protected void generate2() {
        TryStatement tryStatement = ast().newTryStatement();

        Block tryBlock = ast().newBlock();
        tryStatement.setBody(tryBlock);
        // The try is attached to the outer block before the current block switches to tryBlock, so
        // generateChildren writes the inherited children inside the try body rather than after it.
        addStatement(tryStatement);
        setBlock(tryBlock);
        generateChildren();

        // Each catch generates into its own fresh block, and the finished clause is read back with
        // getCatchClause afterwards.
        if (catchBlocks != null)
            for (GenerateCatch c : catchBlocks) {
                Block catchBody = ast().newBlock();
                c.generate(ast(), catchBody);
                CatchClause catchClause = c.getCatchClause();
                tryStatement.catchClauses().add(catchClause);
            }

        // A finally block is created only when addFinally was called at least once; otherwise the
        // try has no finally clause.
        if (finallyStatements != null) {
            Block finallyBlock = ast().newBlock();
            tryStatement.setFinally(finallyBlock);
            generateList(finallyBlock, finallyStatements);
        }
    }

}
