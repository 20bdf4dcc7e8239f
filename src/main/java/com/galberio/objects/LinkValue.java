package com.galberio.objects;

import com.galberio.core.ObjectInfo;
import com.galberio.core.ObjectRef;
import com.galberio.core.SimpleObjectRef;
import com.galberio.core.Value;

/**
 * Represents a link to a target object. The link value works on a to need
 * bases and creates a new link symbol if needed.
 * <p>
 * The LinkValue is clearly a value based class - it is updated based on what is
 * done with a value.
 */
public class LinkValue {
	private ObjectDiagram diagram; /** is the diagram to draw the link to */
	private ObjectSymbol fromSymbol; /**is the object from which the link starts*/
	private String name; /** is the reference name for the links from - not necessary the same as in the symbols */
	private LinkSymbol symbol; /**the link symbol */
	private boolean drawObject = false;/** if the objects should be draw.*/
	private Value theValue; 

	/**
	 * Constructor.
	 * 
	 * @param diagram
	 *            is the diagram to draw the link to.
	 * @param from
	 *            is the object from which the link starts.
	 * @param name
	 *            is name for linked from values - not a fully qualified name.
	 * @param drawObject if the object to which the link goes to should be drawn.
	 */
	public LinkValue(ObjectDiagram diagram, ObjectSymbol from, String name, boolean drawObject) {
		if (diagram == null) {
			throw new NullPointerException("diagram");
		}
		if (from == null) {
			throw new NullPointerException("from");
		}
		if (name == null) {
			throw new NullPointerException("name");
		}
		this.diagram = diagram;
		fromSymbol = from;
		this.name = name;
		this.drawObject = drawObject;
	}
	
	/**
	 * Give a descriptive name.
	 */
	@Override
	public String toString() {
		return "LinkValue " + getFromRef() + "." + getName();
	}

	/**
	 * Get the from symbol of this link.
	 */
	public ObjectSymbol getFromSymbol() {
		return fromSymbol;
	}

	/**
	 * Get the name of this link, i.e. the declaring name of the value.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the referenced object from the value.
	 * @return the object in the value if the value contains an {@link ObjectInfo} instance.
	 * Otherwise null is returned.
	 * 
	 */
	public ObjectInfo getObject() {
		if( theValue instanceof ObjectInfo )
			return (ObjectInfo)theValue;
		return null;
	}

	/**
	 * Get the from reference.
	 */
	public ObjectRef getFromRef() {
		return fromSymbol.getObjectRef();
	}

	/**
	 * Set the value that the link reflects.
	 */
	void setValue(Value val) {
		theValue = val;
	}
	
	void setDrawObject(boolean b) {
		if( drawObject == b )
			return;
		drawObject = b;
		// Turning the flag on may draw the target now. Turning it off leaves an existing symbol in
		// place.
		if( drawObject && symbol == null )
			update();
	}

	/**
	 * Update the link according to the new value. Adds or remove the link symbol.
	 * @param val is the value that the link must reflect.
	 * @return the number of changes - i.e. symbols added or moved on the diagram.
	 */
	public int update(Value val) {
		assert (fromSymbol != null) : "Link.update: fromSymbol";
		setValue(val);
		return update();
	}

	/**
	 * Update the links.
	 * 
	 * @return the number of changes.
	 */
	private int update() {
		ObjectSymbol toSym = null;
		// A null object reference gives no target, so any existing symbol is removed below.
		if (theValue instanceof ObjectInfo && !((ObjectInfo)theValue).isNull()) {
			toSym = diagram.findObjectSymbol(theValue);
			// A missing target object is drawn only if this link is already on this diagram or
			// drawObject is set. Otherwise the link is dropped.
			if (toSym == null && (symbol != null && symbol.getDiagram() == diagram || drawObject)) {
				// The drawn object is named after this link, for example "items[2]".
				SimpleObjectRef valueRef = new SimpleObjectRef(theValue.getType(), name, theValue);
				toSym = diagram.drawObject(valueRef);
			}
		}
		if (toSym != null) {
			if (symbol == null) {
				symbol = new LinkSymbol(fromSymbol, toSym, name);
				diagram.add(symbol);
				return 1;
			}
			else {
				// Retargets end 1 and moves its point to the center of the new target.
				if (toSym != symbol.getEnd(1)) {
					symbol.setEnd(1, toSym);
					symbol.setPoint(1, toSym.getCenterX(), toSym.getCenterY());
					if (!diagram.isShowing(symbol)) {
						diagram.add(symbol);
					}
					return 1;
				}
			}
			// Re-adds the symbol if it was taken off the diagram elsewhere.
			if (!diagram.isShowing(symbol)) {
				diagram.add(symbol);
				return 1;
			}
			return 0;
		}
		// No target, so the existing symbol is removed and counts as one change.
		if (symbol != null) {
			diagram.remove(symbol);
			symbol = null;
			return 1;
		}
		return 0;
	}

	/**
	 * Reconnect the link to the given symbol if the value is the object of
	 * that symbol.
	 * 
	 * @param diagram is the diagram that should show the link.
	 * @param toSym is the symbol that the link may go to.
	 * @return the number of changes.
	 */
	public int updateIfItGoesTo(ObjectDiagram diagram, ObjectSymbol toSym) {
		// Compares by identity, not equals.
		if (theValue != toSym.getObjectInfo()) {
			return 0;
		}
		if (symbol == null) {
			throw new RuntimeException("Not implemented");
		}
		else {
			if (toSym != symbol.getEnd(1)) {
				symbol.setEnd(1, toSym);
				symbol.setPoint(1, toSym.getCenterX(), toSym.getCenterY());
				if (!diagram.isShowing(symbol)) {
					diagram.add(symbol);
				}
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Remove the symbol form the diagram.
	 * 
	 * @return the number of changes made to the canvas, which is usually one but can be zero if the
	 * symbol has already been deleted.
	 */
	public int remove() {
		// Uses the diagram the symbol is on, which may differ from this.diagram. A symbol already
		// detached counts as no change, but the reference is still dropped.
		if (symbol != null && symbol.getDiagram() != null) {
			symbol.getDiagram().remove(symbol);
			symbol = null;
			return 1;
		}
		symbol = null;
		return 0;
	}

}
