/*
 * Turns the plain setter body into a bound-property setter. It stores the current field value in a
 * local oldValue, performs the assignment through the parent class, and then, when propertySupport
 * is non-null, calls propertySupport.firePropertyChange. evaluate adds the field type and the
 * event-style choice to the state the parent caches.
 */
package com.galberio.codegen;

import com.galberio.core.TypeRef;
import com.galberio.core.VariableData;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class GenerateSetPropertyBody extends GenerateSetBody {
    private TypeRef varType;
    private boolean createPropertyChangeEvent;

    public GenerateSetPropertyBody(GenerateMethod generateMethod, VariableData var) {
        super(generateMethod, var);
    }

    @Override
    protected void evaluate() {
        super.evaluate();
        varType = var.getType();
        // Only non-attribute, multi-valued variables fire a prebuilt
        // java.beans.PropertyChangeEvent. Every other variable passes the name, old value and new
        // value as three separate arguments.
        createPropertyChangeEvent = !var.isAttributeType() && var.isMultiple();
        makeDirty();
    }

    @Override
    protected void generateSetCode(Block body, ASTBuilder builder) {
        // The local is always named oldValue, and the same name is reused below as the old-value
        // argument of the event call.
        String oldValueVar = "oldValue";
        String varName = getVarName();

        VariableDeclarationFragment oldValue = builder.ast.newVariableDeclarationFragment();
        oldValue.setName(builder.ast.newSimpleName(oldValueVar));
        oldValue.setInitializer(builder.fieldAccess(varName));

        VariableDeclarationStatement setOldValue = builder.ast.newVariableDeclarationStatement(oldValue);
        Type oldValueType;
        String typeName = varType.getName();
        // Only int and boolean keep their own type for oldValue. Every other type, including other
        // primitives such as long, is declared as Object, so a String field yields Object oldValue
        // = field.
        if ("int".equals(typeName) || "boolean".equals(typeName)) {
            oldValueType = builder.type(varType);
        } else {
            oldValueType = ASTUtil.buildType(builder.ast, "Object");
        }
        setOldValue.setType(oldValueType);

        body.statements().add(setOldValue);

        // The assignment is emitted after the oldValue declaration so that the local captures the
        // value before it is overwritten.
        super.generateSetCode(body, builder);

        // The if statement is appended to the body here, and its then-branch is filled in at the
        // end with the firePropertyChange call as its only statement.
        IfStatement ifNotNull = builder.ast.newIfStatement();
        InfixExpression checkNotNull = builder.ast.newInfixExpression();
        checkNotNull.setOperator(InfixExpression.Operator.NOT_EQUALS);
        checkNotNull.setLeftOperand(builder.ast.newSimpleName("propertySupport"));
        checkNotNull.setRightOperand(builder.ast.newNullLiteral());
        ifNotNull.setExpression(checkNotNull);
        body.statements().add(ifNotNull);

        MethodInvocation firePropertyChange = builder.callMethod("propertySupport", "firePropertyChange");

        String propertyName = JavaBeanCodeGenerator.getPropertyEventName(varName);
        // In both forms the property name, oldValue and the bare name varName are emitted as
        // simple names, so the new value is referenced by whatever varName resolves to in the
        // generated setter.
        if (createPropertyChangeEvent) {
            ClassInstanceCreation newPropertyChangeEvent = builder.ast.newClassInstanceCreation();
            newPropertyChangeEvent.setType(ASTUtil.buildType(builder.ast, "java.beans.PropertyChangeEvent"));
            newPropertyChangeEvent.arguments().add(builder.ast.newThisExpression());
            newPropertyChangeEvent.arguments().add(builder.ast.newSimpleName(propertyName));
            newPropertyChangeEvent.arguments().add(builder.ast.newSimpleName(oldValueVar));
            newPropertyChangeEvent.arguments().add(builder.ast.newSimpleName(varName));

            firePropertyChange.arguments().add(newPropertyChangeEvent);
        } else {
            firePropertyChange.arguments().add(builder.ast.newSimpleName(propertyName));
            firePropertyChange.arguments().add(builder.ast.newSimpleName(oldValueVar));
            firePropertyChange.arguments().add(builder.ast.newSimpleName(varName));
        }

        Statement st = builder.ast.newExpressionStatement(firePropertyChange);
        ifNotNull.setThenStatement(st);
    }

}
