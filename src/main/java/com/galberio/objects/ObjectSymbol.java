package com.galberio.objects;

import com.galberio.core.Classifier;
import com.galberio.core.DesignColors;
import com.galberio.core.DesignedMethod;
import com.galberio.core.DesignedObject;
import com.galberio.core.DesignedObjects;
import com.galberio.core.ObjectInfo;
import com.galberio.core.ObjectRef;
import com.galberio.core.SimpleObject;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.core.ValueRef;
import com.galberio.core.Variable;
import com.galberio.core.statements.CreateObject;
import com.galberio.core.statements.SetAttribute;
import com.galberio.core.statements.ui.StatementDiagram;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.data.DataView;
import com.galberio.data.NameProperty;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.TypeHandler;
import com.galberio.types.JavaTypes;

import java.awt.Color;

/**
 * Symbol that represent an object.
 */
public class ObjectSymbol
	extends ValueSymbol
	implements DataView
{
	public static class XStreamConverter extends ValueSymbolConverter<ObjectSymbol>
	{
		public XStreamConverter()
		{
			super(ObjectSymbol.class);
		}
	}
	
	/** Drawn by a designed method for its "this"; not stored. */
	private transient boolean methodThis;
	
	public ObjectSymbol()
	{
	}
	
	/** Create a symbol for an object. */
	public ObjectSymbol(ObjectRef var)
	{
		this(var, (Value) null, Visibility.ALL);
	}
	
	public ObjectSymbol(ObjectRef var, Visibility attributeVisibility)
	{
		this(var, (Value) null, attributeVisibility);
	}
	
	/** Create a symbol for an object that has already been created. */
	public ObjectSymbol(ObjectRef var, CreateObject creator)
	{
		this(var, creator, Visibility.ALL);
	}
	
	public ObjectSymbol(ObjectRef var, DesignedMethod creator)
	{
		this(var, creator, Visibility.ALL);
		methodThis = true;
	}
	
	/**
	 * The creator argument is not passed on. The assertion requires the symbol's value to be the
	 * reference's object.
	 */
	private ObjectSymbol(ObjectRef var, Value creator, Visibility attributeVisibility)
	{
		super(var, true, false, attributeVisibility);
		assert var.getValue() == getValue();
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ObjectSymbol ");
		sb.append(getValueRef());
		return sb.toString();
	}
	
	/** Get full name of the type of this object. */
	public String getClassifierName()
	{
		return getValue().getType().getFullName();
	}
	
	/** Does this symbol represent a class? */
	public boolean isClass()
	{
		return getObjectInfo().isClass();
	}
	
	/** Select a line of this symbol, if it can be selected. */
	public void selectLine(int compNo, int lineNo)
	{
		// Line 0 of compartment 0 is the name, selectable only for a DesignedObject. Compartment 1
		// lines are selectable only when the reference has a type. Other requests are ignored.
		if (compNo == 0 && lineNo == 0) {
			if (getValue() instanceof DesignedObject) {
				select(compNo, lineNo);
			}
		} else if (compNo == 1 && getValueRef().getType() != null) {
			select(compNo, lineNo);
		}
	}
	
	@Override
	public TypeHandler typeLine(int compNo, int lineNo, int x)
	{
		// Type in object name?
		if (compNo == 0 && lineNo == 0) {
			ValueRef var = getValueRef();
			// The name is editable only when shown and the reference can be renamed. Otherwise
			// this falls through to the superclass.
			if (showObjectName && var instanceof NameProperty)
				return new RectSymbol.TypeName(this, compNo, lineNo, (NameProperty) var, true);
		} else if (compNo == 1) { // Assign to attribute?
			TypeHandler typeSetAttribute = typeSetAttribute(lineNo);
			if (typeSetAttribute != null) return typeSetAttribute;
		}
		
		return super.typeLine(compNo, lineNo, x);
	}
	
	/**
	 * Registers a SetAttribute with a null value in the model before editing starts; a statement
	 * diagram models it as its next statement. Returns null when the line has no attribute or there
	 * is no model, so typeLine falls back to the superclass.
	 */
	protected TypeHandler typeSetAttribute(int lineNo)
	{
		Variable attr = getAttribute(lineNo);
		if (attr == null) return null;
		if (getDiagram() instanceof StatementDiagram) {
			((StatementDiagram) getDiagram()).setAttribute(new SetAttribute(getObjectRef(), attr, null));
			return getDiagram().getTypeHandler();
		}
		
		DesignedObjects designedObjects = getDesignedObjects();
		if (designedObjects == null) return null;
		SetAttribute set = new SetAttribute(getObjectRef(), attr, null);
		designedObjects.setAttribute(set);
		return typeAttributeValue(set);
	}
	
	public ObjectInfo getObjectInfo()
	{
		return (ObjectInfo) getValue();
	}
	
	public String getObjectName()
	{
		return getValueRef() != null ? getValueRef().getName() : ""; //$NON-NLS-1$
	}
	
	/** Make a copy of the object used by this symbol. */
	@Override
	public Value copyValue()
	{
		ObjectInfo org = getObjectInfo();
		// Attribute values are stored into the new object, which the symbol does not keep.
		SimpleObject copy = new SimpleObject(org, false);
		storeAttributeValuesIn(copy); // copy all attribute values
		return copy;
	}
	
	/** Get the color to fill this symbol when it is/is not selected. */
	@Override
	public Color fillColor(boolean sel)
	{
		ValueRef ref = getValueRef();
		if (ref != null) {
			String valueName = ref.getName();
			// A name that is not a legal Java identifier fills the symbol with the error colour,
			// selected or not.
			String error = checkName(valueName);
			if (error != null) return DesignColors.getInstance().errorFill(sel);
		}
		return super.fillColor(sel);
	}
	
	/** Get an error message for the symbol. */
	@Override
	public String getError()
	{
		// The identifier error is reported only while the object itself is selected.
		if (getSelectedData() == getValue()) {
			ValueRef ref = getValueRef();
			if (ref != null) {
				String valueName = ref.getName();
				return checkName(valueName);
			}
		}
		return super.getError();
	}
	
	/** The designed method's own object is named "this" by the method, which Java allows. */
	private String checkName(String valueName)
	{
		return methodThis && valueName.equals("this") ? null : JavaTypes.checkLegalJavaIdentifier(valueName);
	}
	
	public ObjectRef getObjectRef()
	{
		return (ObjectRef) getValueRef();
	}
	
	public Variable getAttribute(int lineNo)
	{
		// Only Classifier types have attributes. Other types, or lines without a variable name,
		// give null.
		TypeRef objectType = getObjectRef().getType();
		if (objectType instanceof Classifier) {
			String varName = getVarName(lineNo);
			if (varName == null) return null;
			return ((Classifier) objectType).findVariable(varName);
		}
		return null;
	}
	
	public Variable getSelectedAttribute()
	{
		// Attributes live in compartment 1. A negative line means nothing is selected.
		if (getSelectedCompartment() != 1) return null;
		int lineNo = getSelectedLine();
		if (lineNo < 0) return null;
		return getAttribute(lineNo);
	}
	
	@Override
	public Object[] getData()
	{
		return new Object[] { getValue() };
	}
	
}
