/*
 * Records an assignment of a value to one attribute of a modelled object, and keeps the object's
 * earlier value so the assignment can be undone. The constructor reads that earlier value from the
 * object. modelIn opens a typing handler on the object's diagram symbol. drawIn or modelFinished
 * then writes the new value into the object, and undoDraw writes the earlier value back and
 * cancels typing. generateCodeElement turns the assignment into a Java statement: an array
 * creation for multi-valued attributes, or otherwise a simple expression, falling back to reverse
 * engineering the value text.
 */
package com.galberio.core.statements;

import com.galberio.codegen.ASTUtil;
import com.galberio.codegen.GenerateJava;
import com.galberio.codegen.GenerateStatement;
import com.galberio.codegen.NormalReverseEngineering;
import com.galberio.core.AttributeValue;
import com.galberio.core.ClassStereotype;
import com.galberio.core.ClassifierData;
import com.galberio.core.ObjectRef;
import com.galberio.core.Operation;
import com.galberio.core.Stereotype;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.core.Variable;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.TypeHandler;
import com.galberio.objects.ObjectDiagram;
import com.galberio.util.Util;

import java.util.List;

import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;

public class SetAttribute extends ModelableStatement {

    private ObjectRef onObject;
    private Variable attr;
    private boolean declare;
    private Value newValue;
    /**
     * Value the attribute held when the statement was built; undoDraw stores it back into the
     * object.
     */
    private Value oldValue;
	/**
	 * Transient, so it is not kept through serialization; it is used only when the value text
	 * cannot be converted to an expression directly.
	 */
	private transient NormalReverseEngineering reverseEngineer = new NormalReverseEngineering();

    public SetAttribute() {
    }

    public SetAttribute(ObjectRef inpObj, Variable inpAttr, String inpValue) {
        Validator.checkNotNull(inpObj, "onObject");
        Validator.checkNotNull(inpAttr, "inpAttr");
        // A null value is passed on unchanged; otherwise surrounding whitespace is removed before
        // it is wrapped.
        if (inpValue != null) inpValue = inpValue.trim();
        onObject = inpObj;
        attr = inpAttr;
        newValue = new AttributeValue(attr, inpValue);
        declare = false;

        String varName = inpAttr.getName();
        Value inpObjValue = inpObj.getValue();
        // The old value is read here, before anything is stored, so undo restores the state from
        // before this statement.
        oldValue = inpObjValue.getValue(varName);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(getNumber());
        buf.append("SetAttribute[").append(onObject != null ? onObject.getName() : "null").append(".");
        buf.append(attr.getNameStatic()).append("=");
        buf.append(newValue != null ? newValue.getValueString() : "?").append("]");
        return buf.toString();
    }

    /** @return Returns the onObject. */
    public ObjectRef getObject() {
        return onObject;
    }

    public Variable getVariable() {
        return attr;
    }

    /** @return Returns the value. */
    public String getValue() {
        return newValue.getValueString();
    }

    public String getPrevValue() {
        return oldValue.getValueString();
    }
    /**
     * Replaces the statement's value and also writes it into the object at once, without waiting
     * for modelFinished.
     */
    public void setValue(Value inpValue) {
        newValue = inpValue;
        storeAttributeValue(inpValue);
    }
    public void storeValue() {
        storeAttributeValue(newValue);
    }

    /**
     * The parameter shadows the field, so callers choose whether the new or the old value is
     * written under the attribute's name.
     */
    private void storeAttributeValue(Value newValue) {
        Value object = onObject.getValue();
        object.setValue(attr.getName(),newValue);
    }
    public void modelIn(ObjectDiagram diagram) {
        objectDiagram = diagram;

        ValueSymbol symbol = diagram.findObjectSymbol(onObject);
        if (symbol != null) {
            TypeHandler typeHandler =  symbol.typeAttributeValue(this);
            // A symbol that is found but gives no handler is treated as an error rather than
            // skipped.
            if (typeHandler == null) throw new RuntimeException(Util.className(symbol)
                    +".typeAttributeValue("+attr+") returned null");
            diagram.startTyping(typeHandler);
        }
    }
    /**
     * Drawing commits the typed value into the object and drops the diagram reference.
     */
    public void drawIn(ObjectDiagram diagram) {
        modelFinished();
        objectDiagram = null;
    }
    public void modelFinished() {
        storeValue();
    }
    @Override
    public void undoDraw(ObjectDiagram diagram) {
        // The old value is restored first, then typing is cancelled only if it is still in
        // progress; the assertion expects that clearing objectDiagram ends modeling.
        storeAttributeValue(oldValue);
        if (isModeling()) diagram.cancelTyping();
        objectDiagram = null;
        assert !isModeling() : "still modeling";
    }
    @Override
    protected GenerateJava generateCodeElement() {
    	ClassifierData type = (ClassifierData)onObject.getType();
    	Stereotype stereotype = type.getStereotype();
    	// Objects whose class has the TABLE stereotype produce no code element at all (null).
    	if (ClassStereotype.TABLE.equals(stereotype)) {
    		return null;
    	}
        return new GenerateStatement() {
            @Override
			protected Statement generateStatement() {

            	Validator.checkNotNull(SetAttribute.this.attr, "attr");
                String value = newValue.getValueString();

                TypeRef attrType = SetAttribute.this.attr.getType();

                Expression valueCode;
                if (SetAttribute.this.attr.isMultiple()) {
                    ArrayCreation createArrayCode = this.ast().newArrayCreation();
                    valueCode = createArrayCode;
                    Type elementType = ASTUtil.buildElementType(this.ast(), attrType.getName());
                    ArrayType arrayType = this.ast().newArrayType(elementType);
                    createArrayCode.setType(arrayType);
                    ArrayInitializer arrayCode = ASTUtil.createArrayInitializer(this.ast(), attrType, value);
                    createArrayCode.setInitializer(arrayCode);
                } else {
                	valueCode = null;
                	IllegalArgumentException exception = null;
					try {
						// Direct conversion may either throw or return null; a thrown exception is
						// kept and rethrown only if reverse engineering also yields nothing, so a
						// value that only parses as a general expression still produces code.
						valueCode = ASTUtil.simpleValueToExpression2(this.ast(), attrType, newValue);
					} catch (IllegalArgumentException e) {
						exception = e;
					}
                	if (valueCode==null)
                		valueCode = reverseEngineer.reverseEngineerExpression(this.ast(),  newValue.getValueString());
                	if (valueCode==null) {
                		if (exception!=null)
                			throw exception;
                		throw new IllegalArgumentException("Could not generate code for value: "+newValue.getValueString());
                	}
                }
                // No previous-value expression is passed, so the set code is built from the new
                // value alone.
                return SetAttribute.this.attr.variableType().buildSetCode(this.ast(), onObject, valueCode, null);
            }
        };
	}
    @Override
	public List<TypeRef> getThrows() {
        // When the attribute has an accessor at index 2, its declared exceptions replace the
        // default list.
        Operation accessor = attr.getAccessor(2);
        if (accessor!=null)
        	return accessor.getThrows();
        return super.getThrows();
 	}
}
