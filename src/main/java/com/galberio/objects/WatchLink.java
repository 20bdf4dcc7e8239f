/*
 * Watches one named variable of an object and keeps the link symbols in an object diagram in step
 * with its value. A null or object value is shown by one LinkValue and a collection by one
 * LinkCollection; when the value switches kind, the old holder is removed before the new one is
 * used. Each evaluation adds up the change counts from these holders and repaints the diagram only
 * when the total is above zero.
 */
package com.galberio.objects;

import com.galberio.core.ObjectInfo;
import com.galberio.core.Value;
import com.galberio.core.ValueCollection;
import com.galberio.dynamic.DerivedValue;

/**
 * Link that handles updates of variables in the model that refers to objects.
 */
public class WatchLink extends DerivedValue
{
	private final ObjectDiagram diagram;
	
	private ObjectSymbol fromSymbol;
	private ObjectInfo theObject;
	private String var;
	private boolean drawObject;
	private LinkValue oneLink;
	private LinkCollection severalLinks;

	public WatchLink(ObjectDiagram diagram, ObjectSymbol from, String var, boolean drawObject)
	{
		super(diagram, "WatchLink " + var);
		this.diagram = diagram;
		this.fromSymbol = from;
		// The object is taken once here; evaluate always reads the variable from this instance.
		this.theObject = from.getObjectInfo();
		this.var = var;
		this.drawObject = drawObject;
		// Started only after every field is set, because evaluate reads all of them.
		start();
	}
	
	public String getVariableName()
	{
		return var;
	}
	
	@Override
	protected void evaluate()
	{
		int changes = 0;
		Value val = theObject.getValue(var);
		// Null goes through the single-link path, so update(null) handles a cleared reference;
		// values that are neither objects nor collections leave existing links as they are.
		if (val == null || val instanceof ObjectInfo) {
			if (severalLinks != null) {
				changes += severalLinks.remove();
				severalLinks = null;
			}
			if (oneLink == null) {
				oneLink = new LinkValue(diagram, fromSymbol, var, drawObject);
			} else {
				if (drawObject) oneLink.setDrawObject(drawObject); // draw object when changed from drawObject=false
			}
			changes += oneLink.update(val);
		} else if (val instanceof ValueCollection) {
			if (oneLink != null) {
				changes += oneLink.remove();
				oneLink = null;
			}
			ValueCollection objects = (ValueCollection) val;
			if (severalLinks == null) {
				severalLinks = new LinkCollection(diagram, fromSymbol, drawObject);
			} else {
				if (drawObject) severalLinks.setDrawObjects(drawObject); // draw object when changed from drawObject=false
			}
			changes += severalLinks.update(objects);
		}
		// For example, removing a collection's links and updating one link gives a positive total
		// and a single repaint.
		if (changes > 0) diagram.repaint();
	}

	public ObjectSymbol getFromSymbol()
	{
		return fromSymbol;
	}
	
	public void setDrawObject(boolean b)
	{
		this.drawObject = b;
		if (oneLink != null) oneLink.setDrawObject(b);
		if (severalLinks != null) severalLinks.setDrawObjects(b);
	}
	
	/** Force update of a link if it goes to a specific object. */
	public int updateIfItGoesTo(ObjectDiagram diagram, ObjectSymbol toSym)
	{
		// Only the single-link case is forced; with a collection or no link at all, zero changes
		// are reported.
		if (oneLink != null) return oneLink.updateIfItGoesTo(diagram, toSym);
		return 0;
	}
	
}
