package com.galberio.objects;

import com.galberio.core.ObjectRef;
import com.galberio.core.Value;
import com.galberio.core.ValueCollection;
import com.galberio.core.Variable;
import com.galberio.core.statements.ui.SelectAssoc;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.DrawLine;
import com.galberio.graphics.Symbol;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * A link drawn in the object diagram from one object to another.
 * 
 */
public class DesignLink extends DrawLine {

	private static final org.apache.log4j.Logger log = Logger.getLogger(DesignLink.class);
	private final SelectAssoc select;
	private LinkSymbol link;
	private Variable assoc;

	/**
	 * Constructor.
	 * 
	 * @param diagram
	 *            is the diagram containing the first line.
	 * @param select
	 *            is the interface to query the user when a link is drawn.
	 */
	public DesignLink(Diagram diagram, SelectAssoc select) {
		super(diagram);
		this.select = select;
		// The prompt walks the user through two clicks: the from object first, then the to object.
		diagram.setStatus("Select the object that the link goes from.");
	}

	/**
	 * Returns the drawn link.
	 */
	public LinkSymbol getLink() {
		return link;
	}

	/**
	 * Returns the association for the drawn link.
	 */
	public Variable getAssoc() {
		return assoc;
	}

	/**
	 * Get the object that the link starts with.
	 */
	public ObjectRef getFromObject() {
		// The cast holds because canDrawLineFrom only accepts ObjectSymbol as the start.
		return ((ObjectSymbol) getFrom()).getObjectRef();
	}

	/**
	 * Get the object that the link ends with.
	 */
	public ObjectRef getToObject() {
		return ((ObjectSymbol) getTo()).getObjectRef();
	}

	/**
	 * A link can be started from an object on the diagram. Linking from a
	 * class is not allowed.
	 */
	@Override
	protected boolean canDrawLineFrom(Symbol sym, int x, int y) {
		if (sym instanceof ObjectSymbol && !((ObjectSymbol) sym).isClass())
			return true;
		return false;
	}

	/**
	 * Draw the first line when link is created from an object. The user will be
	 * prompted to select an association after the second line has been
	 * completed.
	 */
	@Override
	protected void lineFrom(Symbol sym, int x, int y) {
		setFrom(sym);
		LinkSymbol line = new LinkSymbol((ValueSymbol) sym);
		setLine(line);
		// Both ends start at the press point, so the line has zero length until it is dragged.
		line.setEnd(0, x, y);
		line.setEnd(1, x, y);
		diagram.add(line);
		diagram.select(line);
		startAt(line, x, y);
		diagram.setStatus("Select the object that the link goes to.");
		diagram.repaint();
	}

	/**
	 * A link can be ended at an object on the diagram. Linking to a class is
	 * not allowed.
	 */
	@Override
	protected boolean canDrawLineTo(Symbol sym, int x, int y) {
		if (sym instanceof ObjectSymbol && !((ObjectSymbol) sym).isClass())
			return true;
		return false;
	}

	/**
	 * End the line at a symbol. Asks the user to select the association and
	 * sets the link value.
	 */
	@Override
	protected void lineTo(Symbol sym, int x, int y) {
		log.info("lineTo(" + sym + ")");
		// Only a non-class ObjectSymbol can end a link. Any other symbol gets an error status and
		// the line is removed below.
		if (sym instanceof ObjectSymbol && !((ObjectSymbol) sym).isClass()) {
			log.info("lineTo: from=" + getFrom());
			link = (LinkSymbol) getLine();
			ObjectSymbol fromObj = (ObjectSymbol) getFrom();
			ObjectSymbol toObj = (ObjectSymbol) sym;
			setTo(toObj);
			try {
				assoc = select.selectAssociation(fromObj, toObj);
				// Null means the user cancelled. The finally block then removes the line.
				if (assoc == null)
					return;
				// The model value is set before end 1 is attached. If it throws, the catch removes
				// the unfinished line.
				setLinkValue(link, fromObj.getObjectRef(), assoc, toObj.getObjectRef());
				link.setEnd(1, toObj);
				assert (link.getTo() == toObj);
				addedLink(link);
				return;
			} catch (RuntimeException e) {
				diagram.remove(getLine());
				log.error("Draw link failed", e);
				diagram.setErrorStatus(e.getMessage());
				return;
			} finally {
				finished = true;
				endDragging();
				if (assoc == null) {
					diagram.remove(link);
				}
			}
		} else {
			diagram.setErrorStatus("This is not an object. Cannot draw a link to this symbol.");
		}
		endDragging();
		diagram.remove(getLine());
	}

	/**
	 * Update the value in the from object so that it refers to the other
	 * object, and set the association of the link.
	 * 
	 * @param link
	 *            is the link to add to the objects.
	 * @param from
	 *            is the object that the link starts at.
	 * @param assoc
	 *            is the association for the other end of the link.
	 * @param to
	 *            is the other end of the link.
	 */
	public static void setLinkValue(LinkSymbol link, ObjectRef from, Variable assoc, ObjectRef to) {
		// This puts the to value into the from object under the association name. For a multiple
		// association, the cast below expects that slot to hold a ValueCollection.
		String assocName = assoc.getName();
		Value instance = from.getValue();
		instance.setValue(assocName, to.getValue());
		if (assoc.isMultiple()) {
			Value v = instance.getValue(assocName);
			ValueCollection collection = (ValueCollection) v;
			List<Value> elements = collection.getElements();
			// The new target is taken to be the last element. With 3 elements, the link gets index
			// 2.
			int index = elements.size() - 1;
			link.setValue(from, assoc, index);
		} else {
			link.setValue(from, assoc);
		}
	}

	/**
	 * Announce that the link was drawn. Can be overridden to add the line to
	 * some user interface.
	 */
	protected void addedLink(LinkSymbol link) {
	}

	/**
	 * Stop dragging the line.
	 */
	@Override
	public void endDragging() {
		super.endDragging();
		// Clears the prompt left by the constructor or by lineFrom.
		diagram.setStatus("");
	}

}
