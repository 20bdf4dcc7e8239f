/*
 * Builds the body of an equals(Object obj) method using EqualsBuilder. evaluate reads the class's
 * identity variables, its superclass and the generated type name into fields and marks the body
 * dirty. generateBlock then turns those fields into a block of early-return checks, a cast and one
 * append per identity variable. evaluate must run before generateBlock, or these fields are empty
 * or null.
 */
package com.galberio.codegen;

import com.galberio.core.ClassifierData;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Generate the method <code>equals</code>. It is very simple implementation using the EqualsBuilder class from Apache
 * Commons Lang.
 */
public class GenerateEquals extends GenerateBodyBlock {
    private ClassifierData cl;
    /**
     * Rebuilt on each evaluate; the order of this list is the order of the append calls in the
     * generated code.
     */
    private ArrayList<String> identityVariablesNames = new ArrayList<String>();
    private TypeRef superclass;
    private String typeName;

    public GenerateEquals(GenerateMethod generateMethod, ClassifierData cl) {
        super(generateMethod);
        this.cl = cl;
    }

    protected void evaluate() {
        // Clearing first keeps a second evaluate from appending the same names again.
        identityVariablesNames.clear();
        List<Variable> identityVariables = AbstractCodeGenerator.getIdentityVariables(cl);
        for (Variable var : identityVariables) {
            String varName = var.getName();
            identityVariablesNames.add(varName);
        }
        superclass = cl.getSuperClass();
        typeName = generateMethod.builder.getTypeName();

        // Marking dirty after the fields change signals that the body must be regenerated from the
        // new values.
        makeDirty();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected GenerateBlock generateBlock(AST ast) {
        GenerateBlock block = new GenerateBlock();

        GenerateIf ifSame = new GenerateIf(ast, "this", InfixExpression.Operator.EQUALS, "obj");
        ifSame.add(new GenerateReturn(ast.newBooleanLiteral(true)));
        block.add(ifSame);

        // The null test comes before the getClass comparison because obj.getClass() would throw a
        // NullPointerException when obj is null.
        GenerateIf ifNull = new GenerateIf(ast, "obj", InfixExpression.Operator.EQUALS, "null");
        ifNull.add(new GenerateReturn(ast.newBooleanLiteral(false)));
        block.add(ifNull);

        // if (!super.equals(obj)) return false;
        if (superclass != null) {
            // The super.equals check is emitted only when the class has a superclass, so inherited
            // state is compared first, and a false result returns false.
            SuperMethodInvocation superEquals = ast.newSuperMethodInvocation();
            superEquals.setName(ast.newSimpleName("equals"));
            superEquals.arguments().add(ast.newSimpleName("obj"));
            GenerateIf ifNotSuperEquals = new GenerateIf(superEquals);
            ifNotSuperEquals.setNotIf();
            ifNotSuperEquals.add(new GenerateReturn(ast.newBooleanLiteral(false)));
            block.add(ifNotSuperEquals);
        }

        // if (getClass() != obj.getClass()) return false;
        MethodInvocation getClass = ASTUtil.buildMethodInvocation(ast, (Expression)null, "getClass", new Expression[0]);
        MethodInvocation objGetClass = ASTUtil.buildMethodInvocation(ast, ast.newSimpleName("obj"), "getClass");
        // Comparing getClass instead of using instanceof means an instance of a subclass never
        // equals an instance of its parent, and the cast that follows cannot fail.
        GenerateIf ifNotSameClass = new GenerateIf(ast, getClass, InfixExpression.Operator.NOT_EQUALS, objGetClass);
        ifNotSameClass.add(new GenerateReturn(ast.newBooleanLiteral(false)));
        block.add(ifNotSameClass);

        // final XXX other = (XXX)obj;
        CastExpression cast = ast.newCastExpression();
        cast.setType(ASTUtil.buildType(ast, typeName));
        cast.setExpression(ast.newSimpleName("obj"));
        VariableDeclarationFragment typeCast = ast.newVariableDeclarationFragment();
        typeCast.setName(ast.newSimpleName("other"));
        typeCast.setInitializer(cast);
        VariableDeclarationStatement other = ast.newVariableDeclarationStatement(typeCast);
        // The declared type and the cast both use typeName; for a type Order the line is final
        // Order other = (Order)obj; and the final modifier is added here.
        other.setType(ASTUtil.buildType(ast, typeName));
        other.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.FINAL_KEYWORD));
        block.add(other);

        // EqualsBuilder builder = new EqualsBuilder();
        String builderClass = "org.apache.commons.lang.builder.EqualsBuilder";
        GenerateCreateObject builder = new GenerateCreateObject(builderClass);
        builder.declareLocalVariable(builderClass, "builder");
        block.add(builder);

        // builder.append(xx, other.xx);
        for (String varName : identityVariablesNames) {
            // Each identity variable x yields builder.append(x, other.x), comparing this object's
            // field with the same field on the cast argument.
            GenerateCall append = new GenerateCall("builder", "append");
            append.addArgument(ast.newSimpleName(varName));
            FieldAccess otherVar = ast.newFieldAccess();
            otherVar.setName(ast.newSimpleName(varName));
            otherVar.setExpression(ast.newSimpleName("other"));
            append.addArgument(otherVar);
            block.add(append);
        }

        // return builder.isEquals();
        GenerateCall isEquals = new GenerateCall("builder", "isEquals");
        // With no identity variables no append is generated, and the method returns isEquals() of
        // a fresh EqualsBuilder, which is true.
        GenerateReturn returnValue = new GenerateReturn(isEquals);
        block.add(returnValue);
        
        return block;
    }
}
