/*
 * Draws a value as a rectangle with two compartments: a name line and an optional list of
 * attribute lines, taking the value from a ValueRef when one is set and otherwise from a value
 * given directly. Each drawn line is owned by a DerivedValue helper whose evaluate method rebuilds
 * its text and background color and writes them only when they change. DrawAttributes rebuilds the
 * whole attribute list whenever its inputs change. Attribute lines may be compared with an
 * expected value and colored as errors, and typing helpers let a user edit an attribute either
 * through a statement or directly on the object. A nested converter writes and reads the symbol's
 * fields in a fixed order.
 */
package com.galberio.core.statements.ui;

import com.galberio.classes.ClassSymbol;
import com.galberio.core.AttributeType;
import com.galberio.core.AttributeValue;
import com.galberio.core.Classifier;
import com.galberio.core.DesignColors;
import com.galberio.core.DesignedObjects;
import com.galberio.core.ObjectInfo;
import com.galberio.core.ObjectRef;
import com.galberio.core.SimpleObject;
import com.galberio.core.SimpleValue;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.core.ValueRef;
import com.galberio.core.Variable;
import com.galberio.core.statements.SetAttribute;
import com.galberio.core.xstream.ValueRefReader;
import com.galberio.core.xstream.ValueRefWriter;
import com.galberio.data.DataView;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic_util.StringUtil;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.FontSize;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.TypeHandler;
import com.galberio.objects.ObjectDiagram;
import com.galberio.types.JavaTypes;
import com.galberio.util.Util;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A small rectangle box with a variable and value, to be used as a part of a statement.
 * 
 * 
 */
@SuppressWarnings("serial")
public class ValueSymbol extends RectSymbol implements DataView {
	private static final boolean SHOW_ERRORS = true;

	/**
	 * Writes the reference, the direct value, the expected value, the two display flags and the
	 * attribute visibility after the rectangle's own data; unmarshal reads them back in the same
	 * order, so adding or moving a field means changing both methods together.
	 */
	public static class ValueSymbolConverter<T extends ValueSymbol> extends RectSymbolConverter<T> {
		public ValueSymbolConverter(Class<T> clazz) {
			super(clazz);
		}

		@Override
		protected void marshal(T org, XStreamWriter out) {
			super.marshal(org, out);
			ValueRefWriter.current.get().write(out, ((ValueSymbol) org).valueRef);
			out.writeObject("value", ((ValueSymbol) org).theValue);
			out.writeObject(((ValueSymbol) org).expect);
			out.writeBoolean("showTypes", ((ValueSymbol) org).showTypes);
			out.writeBoolean("showObjectName", org.showObjectName);
			out.writeString("attributesVisible", ((ValueSymbol) org).attributeVisibility.name());
		}

		@Override
		protected void unmarshal(T dup, XStreamReader in) {
			super.unmarshal(dup, in);
			((ValueSymbol) dup).valueRef = ValueRefReader.current.get().read(in);
			((ValueSymbol) dup).theValue = in.readObject(dup, "value", Value.class);
			// The expect field is not reassigned; the reader is handed the existing DynamicObject
			// created by the field initializer.
			in.readObject(dup, ((ValueSymbol) dup).expect, Value.class);
			((ValueSymbol) dup).showTypes = in.readBoolean("showTypes");
			dup.showObjectName = in.readBoolean("showObjectName");
			in.skip("canTypeAttributes");
			((ValueSymbol) dup).attributeVisibility = Visibility.valueOf(in.readString("attributesVisible"));
		}
	}

	/**
	 * Chooses which attribute lines are drawn: ALL draws every attribute, NONE hides the
	 * compartment, and ONLY_SET draws attributes whose value is non-null and not an ObjectInfo
	 * (see DrawAttributes and AttributeText.show).
	 */
	public enum Visibility {
		ALL, NONE, ONLY_SET
	};

	private static final Logger log = Logger.getLogger(ValueSymbol.class);

	/** Compartment numbers **/
	public static final int NAME = 0;
	/**
	 * Compartment index of the attribute lines; NAME holds a single line at index 0.
	 */
	public static final int ATTRIBUTES = 1;

	/**
	 * When non-null, getValue reads through this reference and start creates a NameText for it;
	 * theValue is consulted only while this is null.
	 */
	private ValueRef valueRef;
	private Value theValue;
	/**
	 * Optional expected value; when it holds one, attribute lines whose string differs from the
	 * matching expected attribute get the error fill and the expected string in parentheses.
	 */
	private DynamicObject<Value> expect = new DynamicObject<Value>(this, "expected");
	/**
	 * Every AttributeText created by the latest DrawAttributes pass; null until the first pass and
	 * again after attributes are switched off, which is what isAttributesVisible tests.
	 */
	private ArrayList<AttributeText> attributeValues = null;
	/**
	 * The subset of attributeValues currently drawn, in line order: an AttributeText's line number
	 * is its index here, and AttributeText.show adds and removes entries.
	 */
	private ArrayList<AttributeText> attributeLines = null;
	private boolean showTypes;
	private DrawAttributes drawAttributes;
	private Visibility attributeVisibility;
	protected boolean showObjectName = true;

	/**
	 * Displayed attribute values longer than this are cut to this many characters plus "...".
	 */
	private static final int MAX_VALUE_LENGTH = 25;

	public ValueSymbol() {
		// Default constructor
		setCompartments(2); // Name, attributes
	}

	/**
	 * Shows a referenced value with no types and no attribute lines.
	 */
	public ValueSymbol(ValueRef ref) {
		this(ref, false, false, Visibility.NONE);
	}

	/**
	 * Both the reference and its current value must be non-null. The name text is left empty here
	 * and later filled by the NameText that start creates.
	 */
	protected ValueSymbol(ValueRef ref, boolean object, boolean showTypes, Visibility attributesVisibility) {
		setCompartments(2); // Name, attributes
		Validator.checkNotNull(ref, "variable");
		Validator.checkNotNull(ref.getValue(), "variable value");
		valueRef = ref;
		this.showTypes = showTypes;
		attributeVisibility = attributesVisibility;
		setText(NAME, 0, ""); // Set later
		setProperty(NAME, 0, "underline", true);
	}

	/**
	 * This is for a top-level object display
	 * 
	 * @param val
	 * @param symbolName
	 * @param showTypes
	 * @param attributesVisibility
	 */
	public ValueSymbol(Value val, String symbolName, boolean showTypes, Visibility attributesVisibility) {
		// No ValueRef is set on this path, so start creates no NameText and the name line keeps
		// the given symbolName.
		setCompartments(2); // Name, attributes
		Validator.checkNotNull(val, "value");
		theValue = val;
		this.showTypes = showTypes;
		attributeVisibility = attributesVisibility;
		setSymbolName(symbolName);
	}

	@Override
	protected boolean drawCompartmentSeparator(int beforeCompartment) {
		return false;
	}

	/**
	 * Shows or hides the attribute compartment from the stored visibility, creating DrawAttributes
	 * for ALL or ONLY_SET, and starts a NameText when a reference is present; the assertion
	 * requires a value to be available by this point.
	 */
	@Override
	public void start() {
		super.start();
		assert getValue() != null : "instance";
		if (log.isDebugEnabled())
			log.debug("init: attributesVisibility=" + attributeVisibility);
		if (log.isDebugEnabled())
			log.debug("init: showCompartment(1," + attributeVisibility + ")");
		if (attributeVisibility == Visibility.ALL || attributeVisibility == Visibility.ONLY_SET) {
			showCompartment(ATTRIBUTES, true);
			drawAttributes = new DrawAttributes();
		} else {
			showCompartment(ATTRIBUTES, false);
		}
		// Initialize name text object
		if (valueRef != null) {
			NameText nameText = new NameText(valueRef.getName());
			nameText.start();
		}
	}

	/**
	 * A referenced value is hidden when its reference has a type that does not exist; symbols
	 * without a reference or without a type stay visible whenever the rectangle itself is.
	 */
	@Override
	protected boolean evaluateVisible() {
		if (!super.evaluateVisible()) {
			return false;
		}
		if (valueRef == null) {
			return true;
		}
		TypeRef type = valueRef.getType();
		if (type == null) {
			return true;
		}
		boolean visi = type.exists();
		return visi;
	}

	/**
	 * Can this kind of symbol type the attributes.
	 * 
	 * @return
	 */
	protected boolean canTypeAttributes() {
		// Subclasses that return true let typeLine start editing attribute lines.
		return false;
	}

	/**
	 * Set the name text in this symbol.
	 * 
	 * @param symbolName
	 */
	protected void setSymbolName(String symbolName) {
		setText(NAME, 0, symbolName);
		// The name is underlined only when the value is an ObjectInfo that is not a class.
		ObjectInfo object = getValue() instanceof ObjectInfo ? (ObjectInfo) getValue() : null;
		setProperty(NAME, 0, "underline", object != null && !object.isClass());
	}

	/**
	 * Switch whether types are shown for attributes.
	 * 
	 * @param showTypes
	 */
	public void setTypesVisible(boolean showTypes) {
		// Each existing attribute line is started again so its text can be rebuilt with or without
		// the type prefix; when no attribute lines exist only the flag changes.
		this.showTypes = showTypes;
		if (attributeValues != null) {
			for (AttributeText valueText : attributeValues) {
				valueText.start();
			}
			return;
		}
	}

	/**
	 * Get object instance for this symbol.
	 * 
	 * @return
	 */
	public Value getValue() {
		if (valueRef != null) {
			return valueRef.getValue();
		}
		return theValue;
	}

	public ValueRef getValueRef() {
		return valueRef;
	}

	/**
	 * Create a copy of the value that this symbol represents. Can be the name of variable or a value.
	 * 
	 * @return
	 */
	public Value copyValue() {
		// The result is a new SimpleValue built from the current value, whether that came from the
		// reference or was given directly.
		Value org = getValue();
		SimpleValue copy = new SimpleValue(org);
		return copy;
	}

	/**
	 * Set an object that is used to determine if attributes are "correct" or "incorrect".
	 * 
	 * @param expected
	 */
	public void setExpected(Value expected) {
		expect.set(expected);
	}

	/**
	 * Set if attributes and values should be shown or not.
	 * 
	 * @param visi
	 */
	public void setAttributesVisible(boolean visi) {
		setAttributeVisibility(visi ? Visibility.ALL : Visibility.NONE);
	}

	/**
	 * Set if attributes and values should be shown or not.
	 * 
	 * @param visi
	 */
	public void setAttributeVisibility(Visibility visi) {
		attributeVisibility = visi;
		// Any previous attribute display is torn down first: the compartment is hidden,
		// DrawAttributes and every AttributeText are stopped, and attributeValues goes back to
		// null.
		if (drawAttributes != null) {
			showCompartment(ATTRIBUTES, false);
			drawAttributes.stop();
			drawAttributes = null;
			if (attributeValues != null) {
				for (AttributeText line : attributeValues) {
					line.stop();
				}
			}
			attributeValues = null;
		}
		// isAttributesVisible turns true only once a DrawAttributes evaluation has created
		// attributeValues, so the first assertion expects that to have happened while the new
		// DrawAttributes was constructed.
		if (visi == Visibility.ALL || visi == Visibility.ONLY_SET) {
			showCompartment(ATTRIBUTES, true);
			drawAttributes = new DrawAttributes();
			assert isAttributesVisible();
			assert drawAttributes != null;
		} else if (visi == Visibility.NONE) {
			assert !isAttributesVisible();
			assert drawAttributes == null;
		}
	}

	/**
	 * Returns true if the attributes are visible.
	 * 
	 * @return
	 */
	public boolean isAttributesVisible() {
		// Judged by whether attribute lines have been built, not by attributeVisibility, so it
		// stays false until DrawAttributes has evaluated.
		if (attributeValues != null) {
			return true;
		}
		return false;
	}

	public Color fillColor(boolean sel) {
		return DesignColors.getInstance().fillColor(getValue(), sel, true);
	}

	/**
	 * Class that updates the attribute values, in case any variable changes.
	 * 
	 */
	private class DrawAttributes extends DerivedValue {
		/**
		 * The constructor starts the derived value itself, so callers only create it.
		 */
		public DrawAttributes() {
			super(ValueSymbol.this, "attributes");
			start();
		}

		@Override
		protected void evaluate() {
			if (valueLog.isDebugEnabled()) {
				valueLog.debug("DrawAttributes.evaluate");
			}
			// Each evaluation discards every attribute line, builds them again from scratch and
			// then repaints.
			clearAttributes();
			drawAttributes();
			repaint();
		}

		private void clearAttributes() {
			clearCompartment(ATTRIBUTES);
			// Remove old listener
			if (attributeValues != null) {
				// Old lines are stopped before the list is reused; the list object is kept, while
				// attributeLines is replaced by an empty list that the new lines fill through
				// show.
				for (AttributeText line : attributeValues) {
					line.stop();
				}
				attributeValues.clear();
			} else {
				attributeValues = new ArrayList<AttributeText>();
			}
			attributeLines = new ArrayList<AttributeText>();
		}

		private void drawAttributes() {
			Value inst = ValueSymbol.this.getValue();
			if (inst == null) {
				valueLog.debug("DrawAttributes.drawAttributes: No object instance");
				return;
			}
			// When the value's type is a Classifier, variables it marks as non-attributes are
			// skipped; without a classifier every variable name is considered.
			Classifier cl = getClassifierSafe();
			String[] variableNames = inst.getVariableNames();
			if (valueLog.isDebugEnabled())
				valueLog.debug(
						"DrawAttributes.drawAttributes: " + "visibility=" + attributeVisibility + ", variableNames=" + StringUtil.array2string(variableNames, ","));
			for (int i = 0; i < variableNames.length; i++) {
				if (cl != null && !isAttribute(cl, variableNames[i])) {
					continue;
				}
				// The index i into variableNames is kept as varNo, so skipped names leave gaps:
				// with names a, b, c and b skipped, the lines get varNo 0 and 2.
				AttributeText valueText = new AttributeText(i, variableNames[i]);
				// ALL keeps every attribute, ONLY_SET keeps it only when the attribute currently
				// has a non-null value, and under NONE every attribute is dropped.
				if (!(attributeVisibility == Visibility.ALL || (attributeVisibility == Visibility.ONLY_SET && valueText.value() != null))) {
					if (valueLog.isDebugEnabled())
						valueLog.debug("DrawAttributes.drawAttributes: Attribute is not visible: " + valueText);
					continue;
				}
				if (valueLog.isDebugEnabled())
					valueLog.debug("DrawAttributes.drawAttributes: Draw attribute " + valueText);
				// The line joins attributeLines only later, when its own evaluate calls show.
				attributeValues.add(valueText);
				valueText.start();
			}
		}
	}

	/**
	 * Get the type of the value that this object symbol is representing.
	 * 
	 * @return
	 * @throws RuntimeException
	 */
	private TypeRef getType() throws RuntimeException {
		Value inst = getValue();
		return inst != null ? inst.getType() : null;
	}

	/**
	 * Get the classifier for the type that this value represents, or null if no classifier.
	 * 
	 * @return
	 */
	private Classifier getClassifierSafe() {
		// Any exception while fetching the type is treated as having no classifier.
		try {
			TypeRef type = getType();
			if (!(type instanceof Classifier))
				return null;
			return (Classifier) type;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isAttribute(Classifier cl, String variableName) {
		// A variable the classifier does not know is shown. Variables for which
		// ClassSymbol.attributeType returns 64 or 128 are hidden, and every other result is shown.
		Variable variable = cl.findVariable(variableName);
		if (variable == null) {
			return true; // Guess.
		}
		int attributeType = ClassSymbol.attributeType(variable);
		if (attributeType == 64) {
			return false;
		} else if (attributeType == 128) {
			return false;
		} else {
			return true; // Show
		}
	}

	/**
	 * Adds the type, name and current value of each drawn attribute to obj; filtered or hidden
	 * attributes are not stored. attributeLines must already exist, which holds once
	 * DrawAttributes has evaluated.
	 */
	protected void storeAttributeValuesIn(SimpleObject obj) {
		for (AttributeText valueText : attributeLines) {
			valueText.storeIn(obj);
		}
	}

	/**
	 * Get the variable type for the given attribute line. Only call this method if the symbol is considered valid.
	 * 
	 * @param lineNo
	 * @return
	 */
	public String getVarType(int lineNo) {
		// lineNo is an index into attributeLines and must be in range, or ArrayList.get throws;
		// the same holds for getVarName and getValue(int).
		if (attributeLines == null) {
			return null;
		}
		AttributeText valueText = attributeLines.get(lineNo);
		return valueText.getType();
	}

	/**
	 * Get the variable name for the given attribute line. Only call this method if the symbol is considered valid.
	 * 
	 * @param lineNo
	 * @return
	 */
	public String getVarName(int lineNo) {
		if (attributeLines == null) {
			return null;
		}
		AttributeText valueText = attributeLines.get(lineNo);
		return valueText.getName();
	}

	/**
	 * Get the value text for the given attribute line. Only call this method if the symbol is considered valid.
	 * 
	 * @param lineNo
	 *            line number, 0-based
	 * @return variable value as string
	 */
	public String getValue(int lineNo) {
		if (attributeLines == null) {
			return null;
		}
		// Returns the display string, which may be shortened to MAX_VALUE_LENGTH and may carry the
		// expected value in parentheses, not the raw value.
		AttributeText valueText = attributeLines.get(lineNo);
		return valueText.value;
	}

	/**
	 * Only an ObjectDiagram supplies a model; elsewhere null is returned, and clearing an
	 * attribute in TypeSetAttribute then does nothing.
	 */
	protected DesignedObjects getDesignedObjects() {
		Diagram diagram = getDiagram();
		if (diagram instanceof ObjectDiagram) {
			ObjectDiagram objectDiagram = (ObjectDiagram) diagram;
			return objectDiagram.getModel();
		}
		return null;
	}

	public Object[] getData() {
		return new Object[] {
			getValue()
		};
	}

	/**
	 * With an attribute line selected, the attribute's own Value is returned; with no line
	 * selected or no lines built, the result is null; any other compartment gives the whole value.
	 */
	public Object getSelectedData() {
		if (getSelectedCompartment() == ATTRIBUTES) {
			int lineNo = getSelectedLine();
			if (lineNo < 0) {
				return null;
			}
			if (attributeLines == null) {
				return null;
			}
			AttributeText valueText = attributeLines.get(lineNo);
			return valueText.value();
		} else {
			return getValue();
		}
	}

	/**
	 * Returns null when the statement's variable has no line among attributeValues.
	 */
	public TypeHandler typeAttributeValue(SetAttribute set) {
		AttributeText text = findAttributeText(set.getVariable());
		if (text == null) {
			return null;
		}
		return new TypeSetAttribute(text, set);
	}

	public TypeHandler typeLine(int compNo, int lineNo, int x) {
		// Editing a line directly needs the attribute compartment, built lines and a subclass that
		// allows it.
		if (!(compNo == ATTRIBUTES && attributeLines != null && canTypeAttributes())) {
			return null;
		}
		AttributeText text = attributeLines.get(lineNo);
		// varNo indexes the value's current variable name array, so it matches the line only while
		// that array keeps the order it had when DrawAttributes ran.
		String varName = getValue().getVariableNames()[text.varNo];
		return new TypeAttributeValue(text, varName);
	}

	private AttributeText findAttributeText(Variable var) {
		if (attributeValues == null) {
			return null;
		}
		// Lines are matched by variable name, and the first match in attributeValues wins.
		String varName = var.getName();
		for (AttributeText t : attributeValues) {
			if (t.variable.equals(varName)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Gives -1 when the line is not currently drawn.
	 */
	private int attributeLine(AttributeText text) {
		return attributeLines.indexOf(text);
	}

	/**
	 * Helper class for typing a statements set attribute value.
	 * 
	 * 
	 */
	private class TypeSetAttribute extends TypeLine {
		/**
		 * Types a value into a SetAttribute statement shown on this symbol: the statement, not the
		 * object, receives the typed text.
		 */
		private ObjectInfo object;
		private Variable attr;
		private AttributeText text;
		private SetAttribute set;

		public TypeSetAttribute(AttributeText text, SetAttribute set) {
			super(ValueSymbol.this, ATTRIBUTES, attributeLine(text));
			// The symbol's value must be an ObjectInfo here, or the cast fails.
			object = (ObjectInfo) ValueSymbol.this.getValue();
			attr = set.getVariable();
			this.text = text;
			this.set = set;
			Diagram diagram = ValueSymbol.this.getDiagram();
			// The editable text starts as the statement's own value, falls back to the object's
			// current attribute string, and then to an empty string.
			text.value = set.getValue();
			if (text.value == null) {
				Value attributeValue = object.getValue(attr.getName());
				text.value = attributeValue != null ? attributeValue.getValueString() : "";

			}
			// The typing flag makes the line end in '=' (see AttributeText.getText), and the line
			// is selected for editing.
			text.typing = true;
			diagram.setSelection(ValueSymbol.this, ATTRIBUTES, attributeLine(text));
		}

		/******************************************************/
		/** Typing methods **/
		/******************************************************/
		public String getText() {
			// Reads the object's current attribute string, giving an empty string when the
			// attribute or its string is null.
			String attrName = attr.getName();
			Value attrValue = object.getValue(attrName);
			String text = attrValue != null ? attrValue.getValueString() : null;
			return text != null ? text : "";
		}

		public void setTextImpl(String s) {
			text.typing = false;
			// Non-empty text becomes the statement's new value, and the assertion expects the
			// statement to report the same string back. Empty text instead applies the statement
			// to the designed objects and then clears it there; outside an ObjectDiagram nothing
			// happens.
			if (s != null && s.length() > 0) {
				Value newValue = new AttributeValue(attr, s);
				set.setValue(newValue);
				assert s.equals(set.getValue());
			} else {
				DesignedObjects designedObjects = getDesignedObjects();
				if (designedObjects != null) {
					designedObjects.setAttribute(set);
					designedObjects.clearAttribute(set);
				}
			}
		}

		/**
		 * When typing ends in a StatementDiagram, focus moves on to the next statement.
		 */
		public void typeFinished() {
			Diagram diagram = ValueSymbol.this.getDiagram();
			if (diagram instanceof StatementDiagram) {
				((StatementDiagram) diagram).nextStatement();
			}
		}

		@Override
		public Rectangle getBounds(FontSize painter) {
			Rectangle bounds = super.getBounds(painter);
			// The edit area starts after the name prefix: attributeText with an empty value yields
			// "x=", or "int x=" with types shown, and that width is cut from the left of the line
			// bounds.
			String attributeName = attributeText(text.type, text.variable, "");
			int textWidth = painter.getStringWidth(attributeName);
			bounds.x += textWidth;
			bounds.width -= textWidth;
			return bounds;
		}
	}

	/**
	 * Helper inner class for typing an attribute value.
	 * 
	 * 
	 */
	private class TypeAttributeValue extends TypeLine {
		/**
		 * Types a new attribute value straight into the object, replacing the attribute's Value.
		 */
		private ObjectInfo object;
		private String varName;
		private AttributeText text;

		public TypeAttributeValue(AttributeText text, String varName) {
			super(ValueSymbol.this, ATTRIBUTES, attributeLine(text));
			object = (ObjectInfo) ValueSymbol.this.getValue();
			this.varName = varName;
			this.text = text;
			// The object must already hold a value for varName, because getValueString is called
			// on it.
			text.value = object.getValue(varName).getValueString();
			text.typing = true;

			// The line text, including the trailing '=' added while typing, is written at once and
			// the line is selected when a diagram is present.
			int lineNo = attributeLine(text);
			String drawText = text.getText();
			ValueSymbol.this.setText(ATTRIBUTES, lineNo, drawText);
			Diagram diagram = ValueSymbol.this.getDiagram();
			if (diagram != null) {
				diagram.setSelection(ValueSymbol.this, ATTRIBUTES, lineNo);
			}
		}

		/******************************************************/
		/** Typing methods **/
		/******************************************************/
		public String getText() {
			return text.value;
		}

		public void setTextImpl(String s) {
			text.typing = false;
			// The new value keeps the line's displayed type name, and the assertion checks that
			// the object returns exactly the typed string.
			TypeRef attrType = new AttributeType(text.type);
			Value newValue = new AttributeValue(attrType, text.variable, s);
			object.setValue(varName, newValue);
			assert s.equals(object.getValue(varName).getValueString()) : "" + StringUtil.quoteString(s) + " != " + StringUtil.quoteString(object.getValue(varName).getValueString());
		}

		@Override
		public Rectangle getBounds(FontSize painter) {
			Rectangle bounds = super.getBounds(painter);
			// Same width adjustment as in TypeSetAttribute.
			String attributeName = attributeText(text.type, text.variable, "");
			int textWidth = painter.getStringWidth(attributeName);
			bounds.x += textWidth;
			bounds.width -= textWidth;
			return bounds;
		}
	}

	/**
	 * The attribute must have a line in attributeValues; the result is its display string.
	 */
	public String getAttributeValueString(Variable attr) {
		AttributeText text = findAttributeText(attr);
		return text.value;
	}

	/**
	 * Return the text for this object. It can be of the form "name:class" or "class". The class name is shortened.
	 * 
	 * @return
	 */
	protected String objectText() {
		// Class objects show only their short class name, and anything else shows name:class, with
		// the name left out when showObjectName is false. For a reference p to an object whose
		// short class name is Person, the text is p:Person, or :Person without the name.
		Value value = valueRef.getValue();
		if (value == null) {
			return "null";
		}
		ObjectInfo object = value instanceof ObjectInfo ? (ObjectInfo) value : null;
		String className = JavaTypes.shortName(value.getType().getFullName());
		if (object != null && object.isClass()) {
			return className;
		}

		String objectName;
		if (showObjectName && valueRef != null) {
			objectName = valueRef.getName();
		} else {
			objectName = "";
		}
		return objectName + ":" + className;
	}

	/**
	 * Return the text for an attribute.
	 * 
	 * @param type
	 *            the variable type or null
	 * @param variable
	 *            the variable name
	 * @param value
	 *            the value or null
	 * @return
	 */
	protected String attributeText(String type, String variable, String value) {
		// For type int, variable x and value 5 this gives "int x=5" when types are shown and "x=5"
		// otherwise; a null value drops the '=' part, giving "x", while an empty value gives "x=".
		StringBuffer buf = new StringBuffer();
		if (showTypes && type != null) {
			buf.append(type).append(' ');
		}
		buf.append(variable);
		if (value != null) {
			buf.append("=").append(value);
		}
		return buf.toString();
	}

	/**
	 * Base of the per-line helpers: subclasses fill type, value and color in evaluate and then
	 * call update, which writes the line only when something changed.
	 */
	private abstract class ValueText extends DerivedValue {
		// Configuration
		final int compNo;
		final String variable;

		/**
		 * Results of the last evaluation; type and value are also read by the typing helpers and
		 * the line getters.
		 */
		transient String type;
		transient String value;
		transient boolean typing = false;

		// Results
		transient String theText;
		transient Color color;

		public ValueText(int compNo, String name, String varName) {
			super(ValueSymbol.this, name);
			this.compNo = compNo;
			this.variable = varName;
		}

		public String toString() {
			return Util.className(this) + " " + variable + "=" + StringUtil.quoteString(value);
		}

		abstract int lineNo();

		/**
		 * Text and background color are compared with what was last written, so repeated
		 * evaluations with unchanged results do not touch the compartment or repaint.
		 */
		void update() {
			String text = getText();
			int lineNo = lineNo();
			if (!text.equals(theText) || !Util.equalObjects(color, getPropertyColor(compNo, lineNo, "background-color"))) {
				theText = text;
				setText(compNo, lineNo, theText);

				// The name line also refreshes its underline, since the value may have changed
				// between an object and a class.
				if (compNo == NAME) {
					ObjectInfo object = ValueSymbol.this.getValue() instanceof ObjectInfo ? (ObjectInfo) ValueSymbol.this.getValue() : null;
					setProperty(NAME, 0, "underline", object != null && !object.isClass());
				}
				setPropertyColor(compNo, lineNo, "background-color", color);
				repaint();
			}
		}

		public String getName() {
			return variable;
		}

		public String getType() {
			return type;
		}

		public abstract String getText();

		/**
		 * A 30-character string becomes its first 25 characters plus "...", 28 characters in all;
		 * null stays null.
		 */
		protected String valueText(String s) {
			if (s == null)
				return null;
			if (s.length() <= MAX_VALUE_LENGTH)
				return s;
			return s.substring(0, MAX_VALUE_LENGTH) + "...";
		}
	}

	/******************************************************/
	/**
	 * Helper class used to draw name part.
	 * 
	 **/
	private class NameText extends ValueText {
		/**
		 * The reference's name serves both as the derived value's name and as the variable shown.
		 */
		NameText(String varName) {
			super(NAME, varName, varName);
		}

		@Override
		protected void evaluate() {
			// Reads the reference's value string and type name, so the line changes when either of
			// them changes.
			if (valueRef == null)
				return;
			Value val = valueRef.getValue();
			value = val != null ? val.getValueString() : null;
			TypeRef refType = valueRef.getType();
			type = refType != null ? refType.getName() : null;
			update();
		}

		@Override
		public String getText() {
			// Objects are shown as name:class, and plain values as name=value, with the type when
			// types are shown.
			if (valueRef instanceof ObjectRef || theValue instanceof ObjectInfo)
				return objectText();
			return attributeText(type, variable, value);
		}

		Value value() {
			return ValueSymbol.this.getValue();
		}

		Value expectedValue() {
			return expect.get();
		}

		String type() {
			Value val = valueRef.getValue();
			return val != null ? JavaTypes.shortName(val.getType().getFullName()) : null;
		}

		int lineNo() {
			return 0;
		}

		boolean show(Value val) {
			return true;
		}
	}

	/**
	 * One attribute line; varNo is the attribute's index in the value's variable arrays and is
	 * used to look up its type.
	 */
	private class AttributeText extends ValueText {
		private final int varNo;

		public AttributeText(int varNo, String varName) {
			super(ATTRIBUTES, "attribute." + varName, varName);
			this.varNo = varNo;
		}

		@Override
		public String getText() {
			String s = attributeText(type, variable, value);
			// While typing, a line whose value is null still ends in '=' so the user sees where
			// the value goes.
			if (typing && !s.contains("=")) {
				s += "=";
			}
			return s;
		}

		Value value() {
			Value inst = ValueSymbol.this.getValue();
			return inst.getValue(variable);
		}

		Value expectedValue() {
			// Only called when expect holds a value.
			return expect.get().getValue(variable);
		}

		protected void storeIn(SimpleObject obj) {
			Value value = ValueSymbol.this.getValue().getValue(variable);
			obj.addValue(type, variable, value);
		}

		/**
		 * Gives -1 until show has added this line to attributeLines.
		 */
		int lineNo() {
			return attributeLines.indexOf(this);
		}

		/**
		 * The type comes from the value's variable types at varNo, so the types array must be
		 * parallel to the names array.
		 */
		String type() {
			Value inst = ValueSymbol.this.getValue();
			return inst.getVariableTypes()[varNo];
		}

		boolean show(Value val) {
			// Unless visibility is ALL, an attribute holding an ObjectInfo is hidden: its value is
			// cleared, its line text is removed, and it leaves attributeLines, which shifts later
			// lines up. Otherwise it is appended to attributeLines once, at the end.
			if (!(attributeVisibility == Visibility.ALL || (val == null || !(val instanceof ObjectInfo)))) {
				value = null;
				// No attributes
				if (attributeLines.contains(this)) {
					int lineNo = attributeLines.indexOf(this);
					setText(compNo, lineNo, null);
					attributeLines.remove(this);
				}
				return false;
			}
			if (!attributeLines.contains(this)) {
				attributeLines.add(this);
			}
			return true;
		}

		@Override
		protected void evaluate() {
			// A line left over from an earlier DrawAttributes pass stops itself instead of
			// drawing.
			if (!attributeValues.contains(this)) {
				valueLog.warn("AttributeText " + toString() + " was not stopped");
				stop();
				return;
			}

			// Get all needed values
			Value val = value();
			if (!show(val)) { // Don't show value
				if (valueLog.isDebugEnabled()) {
					valueLog.debug(this + ": Don't show " + val);
				}
				return;
			}
			String valueString = val != null ? val.getValueString() : null;

			// Find color
			boolean selected = isSelected(compNo, lineNo());
			// A null attribute takes the fill color of the whole value.
			color = DesignColors.getInstance().fillColor(val != null ? val : ValueSymbol.this.getValue(), selected, true);

			// Mark as error if different from expected
			Value expected = expect.get();
			// A value of "3" with an expected "4" becomes "3 (4)" with the error fill, while equal
			// strings keep the normal color. The suffix is added before shortening, so a long
			// value can cut it off.
			if (expected != null && valueString != null) {
				Value expectedValue = expectedValue();
				if (expectedValue != null) {
					String expectedString = expectedValue.getValueString();
					if (!expectedString.equals(valueString)) {
						valueString += " (" + expectedString + ")";
						color = DesignColors.getInstance().errorFill(selected);
					}
				}
			}
			// Shorten text
			value = valueText(valueString);
			type = type();
			update();
		}
	}
}
