package com.galberio.codegen;

import com.galberio.core.LocalVariable;
import com.galberio.core.TypeRef;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Statement;

/**
 * Abstract interface for making a method or constructor call. The arguments can be added by calling addArgument. The call is assigned
 * to a variable, if declared using declareLocalVariable or setVariable.
 */
public abstract class GenerateAbstractCall extends GenerateJava {
    /**
     * Entries are String expressions wrapped in GenerateExpressionFromString, GetExpression
     * generators, JDT Expressions or LocalVariables. They become call arguments in insertion
     * order.
     */
    private LinkedList<Object> arguments = new LinkedList<Object>();
    private String variableType;
    private String variableName;
    private GenerateJava inlineParent = null;
    private boolean typeCast;

    /**
     * Holds the expression built by the last generate2. For an inline call, getValue hands it out
     * once and then clears it.
     */
    private transient Expression value;

    /**
     * This call is generated inline inside another GenerateJava
     * 
     * @param parent The parent which is actually generating the code
     */
    public void setInlineParent(GenerateJava parent) {
        // An inline call yields only an expression inside its parent's code, so it cannot also
        // declare a variable. declareLocalVariable enforces the same rule from the other side.
        if (variableName != null)
            throw new IllegalStateException("Cannot declare variable inline");
        this.inlineParent = parent;
    }

    /**
     * Declare a variable for this statement instead of just generating a statement.
     * 
     * @param type Type of variable, fully qualified name
     * @param name Name of variable
     */
    public void declareLocalVariable(TypeRef type, String name) {
        declareLocalVariable(type.getFullName(), name);
    }

    /**
     * Declare a variable for this statement instead of just generating a statement.
     * 
     * @param type Type of variable, fully qualified name
     * @param name Name of variable
     */
    public void declareLocalVariable(String type, String name) {
        if (inlineParent != null)
            throw new IllegalStateException("Cannot declare variable inline");
        variableType = type;
        variableName = name;
    }

    /**
     * Set name of variable for this statement instead of just generating a statement.
     * This can be used when there already is a local variable declared.
     * 
     * @param variableName Name of existing variable
     */
    public void setVariable(String variableName) {
        this.variableName = variableName;
    }

    /**
     * Set true if a type cast is required
     * 
     * @param b
     */
    public void setTypeCast(boolean b) {
        this.typeCast = b;
    }

    /**
     * Add a constant argument as a Java expression.
     * 
     * @param name Java expression in string format
     */
    public void addArgument(String name) {
        arguments.add(new GenerateExpressionFromString(name));
    }

    /**
     * Add an expression which delays the creation until generation. Usually variable declarations.
     * 
     * @param generateValue Generator for argument expression
     */
    public void addArgument(GetExpression generateValue) {
        arguments.add(generateValue);
    }

    /**
     * Add an expression as argument
     * 
     * @param name Variable, field or scoped name
     */
    public void addArgument(Expression name) {
        arguments.add(name);
    }

    /**
     * This call is generated inline inside the call: <br />
     * <code>
     * methodCall(<b>calculateCall()</b>);
     * </code>
     * 
     * @param generateValue A GenerateJava which generates the inline call
     */
    public void addInlineArgument(GenerateAbstractCall generateValue) {
        generateValue.setInlineParent(this);
        arguments.add(generateValue);
    }

    /**
     * Appends to any arguments already added rather than replacing them. Each LocalVariable is
     * turned into an expression by ASTUtil.buildArgument during generation.
     */
    public void setArguments(LocalVariable[] arguments) {
        this.arguments.addAll(Arrays.asList(arguments));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void generate2() {
        Expression call = buildCall();
        buildArguments(argumentList(call));
        // The cast target is variableType, which only declareLocalVariable sets.
        value = typeCast ? typeCast(call, variableType) : call;
        // Inline calls add no statement of their own. The parent pulls the expression through
        // getValue and embeds it.
        if (inlineParent == null) {
            Statement st = buildStatement(value);
            addStatement(st);
        }
    }

    @Override
    public Expression getValue(AST ast) {
        // With a declared or existing variable, the value is that variable's name, not the call.
        // The call's own statement has to be generated before the name is used.
        if (variableName != null)
            return ast.newSimpleName(variableName);

        // Inline generation happens here, on demand, in the parent's AST and block. Each call
        // regenerates the expression, and the stored one is dropped once returned.
        if (inlineParent != null) {
            generate(inlineParent.ast(), inlineParent.block());
            Expression ret = value;
            value = null;
            return ret;
        }

        throw new IllegalStateException("No variable is declared by " + this);
    }

    /**
     * Build call
     * 
     * @return
     */
    protected abstract Expression buildCall();

    /**
     * Get argument list for call
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    protected abstract List argumentList(Expression call);

    /**
     * Build arguments and add to list
     * 
     * @param argumentList
     */
    @SuppressWarnings("unchecked")
    private void buildArguments(List argumentList) {
        // An element of any type other than these three adds no argument.
        for (Object obj : arguments) {
            if (obj instanceof Expression) {
                Expression expr = (Expression)obj;
                argumentList.add(expr);
            } else if (obj instanceof LocalVariable) {
                LocalVariable arg = (LocalVariable)obj;
                Expression paramValue = ASTUtil.buildArgument(ast(), arg);
                argumentList.add(paramValue);
            } else if (obj instanceof GetExpression) {
                GetExpression gen = (GetExpression)obj;
                Expression value = gen.getValue(ast());
                argumentList.add(value);
            }
        }
    }

    /**
     * Build statement either assigning the call to a variable, whether new or existing, or just performing the call. Override if
     * something else is desired.
     * 
     * @param call Call to be performed
     */
    protected Statement buildStatement(Expression call) {
        // Three forms: declaration with the call as initializer, assignment to an existing name,
        // or the call as a bare statement.
        if (variableName != null && variableType != null) {
            return variable(variableType, variableName, call);
        } else if (variableName != null) {
            Assignment assign = ast().newAssignment();
            assign.setLeftHandSide(ASTUtil.buildName(ast(), variableName));
            assign.setRightHandSide(call);
            return ast().newExpressionStatement(assign);
        }
        return ast().newExpressionStatement(call);
    }
}
