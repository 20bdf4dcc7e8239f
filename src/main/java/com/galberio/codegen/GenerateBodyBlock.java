package com.galberio.codegen;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * Abstract base class for generating body in a GenerateMethod, which creates a block. It is reevaluated if evaluate() makes it dirty.
 */
public abstract class GenerateBodyBlock extends GenerateBody {

    public GenerateBodyBlock(GenerateMethod generateMethod) {
        super(generateMethod);
    }

    @Override
    public void generateBody(MethodDeclaration method) {
        // The method builder's AST is used, because JDT rejects nodes created by a different AST.
        AST ast = generateMethod.builder.ast;
        GenerateBlock block = generateBlock(ast);
        Block body = ast.newBlock();
        block.generate(ast, body);
        method.setBody(body);
        
        // Cleared only after the body is set, so a failed generation leaves the flag dirty.
        clearDirty();
    }

    /**
     * Generate block.
     * 
     * @param ast
     * @return new block
     */
    protected abstract GenerateBlock generateBlock(AST ast);
}
