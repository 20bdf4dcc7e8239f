/*
 * Builds a class literal expression (Type.class) for a type given either as a TypeRef or as a
 * plain type name. generate2 builds the literal and stores it in value. getValue returns that
 * stored expression and ignores its AST argument, so it yields null until generate2 has run.
 */
package com.galberio.codegen;

import com.galberio.core.TypeRef;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeLiteral;

class GenerateTypeLiteral extends GenerateJava {

    private TypeRef typeRef;

    private String typeName;

    /**
     * The literal built by the last generate2; null before generation.
     */
    private transient Expression value;

    public GenerateTypeLiteral(TypeRef typeRef) {
        this.typeRef = typeRef;
    }

    public GenerateTypeLiteral(String typeName) {
        this.typeName = typeName;
    }

    @Override
    protected void generate2() {
        TypeLiteral classRef = ast().newTypeLiteral();
        Type type = buildType();
        classRef.setType(type);
        value = classRef;
    }

    @Override
    public Expression getValue(AST ast) {
        return value;
    }

    private Type buildType() {
        // Each constructor sets only one of typeRef and typeName; the TypeRef is checked first.
        if (typeRef != null) {
            return ASTUtil.buildType(ast(), typeRef);
        } else {
            return ASTUtil.buildType(ast(), typeName);
        }
    }

}
