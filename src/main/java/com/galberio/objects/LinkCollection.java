package com.galberio.objects;

import com.galberio.core.Value;
import com.galberio.core.ValueCollection;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Represents all the links to objects from a collection value.
 * 
 * Uses a list of {@link LinkValue} to display {@link LinkSymbol}s from a
 * collection.
 * 
 */
public class LinkCollection {
	private ObjectDiagram diagram; /** is the diagram to draw the links to */
	private ObjectSymbol fromSymbol; /** is the symbol from which the links should start */
	private ValueCollection objects; /** is the collection of objects to draw links to */
	private Vector<LinkValue> links = new Vector<LinkValue>();
	private boolean drawObjects;

	/**
	 * Constructor.
	 * 
	 * @param diagram
	 *            is the diagram to draw the links to.
	 * @param from
	 *            is the symbol from which the links should start.
	 * @param drawObjects if all objects should be drawn.
	 */
	public LinkCollection(ObjectDiagram diagram, ObjectSymbol from, boolean drawObjects) {
		if (diagram == null) {
			throw new NullPointerException("diagram");
		}
		if (from == null) {
			throw new NullPointerException("from");
		}
		this.diagram = diagram;
		fromSymbol = from;
		this.drawObjects = drawObjects;
	}

	/**
	 * Applies the flag to every existing link. A link that has no symbol yet may draw its target
	 * when the flag is turned on.
	 */
	void setDrawObjects(boolean b) {
		this.drawObjects = b;
		for( LinkValue link : links ) {
			link.setDrawObject(b);
		}
	}

	public boolean isDrawObjects() {
		return drawObjects;
	}
	
	/**
	 * Give a descriptive name.
	 */
	@Override
	public String toString() {
		return "CollectionLinks " + fromSymbol.getValue();
	}

	/**
	 * Update the list of links to the objects in the collection.
	 * 
	 * @param objects is a collection of object to draw links to.
	 * @return the number of changes made to the graphic objects.
	 */
	public int update(ValueCollection objects) {
		// Links are matched to elements by position: links[i] shows elements[i].
		this.objects = objects;
		int change = 0;
		int linksSize = links.size();
		List<Value> elements = objects.getElements();
		int objectsSize = elements.size();
		// Only the common prefix is updated in place. With 5 links and 3 elements, links 0 to 2
		// are updated and links 4 and 3 are removed.
		int updateSize = objectsSize < linksSize ? objectsSize : linksSize;
		
		for (int i = 0; i < updateSize; i++) {
			LinkValue aLink = links.get(i);
			Value element = elements.get(i);
			change += aLink.update(element);
		}
		if (objectsSize < linksSize) {
			// Goes from the end so that removing by index does not shift the indexes still to be
			// visited.
			for (int i = linksSize - 1; i >= objectsSize; i--) {
				LinkValue aLink = links.get(i);
				change += aLink.remove();
				links.remove(i);
			}
		}
		else 
			if (objectsSize > linksSize) {
			for (int i = linksSize; i < objectsSize; i++) {
				Value element = elements.get(i);
				// Gives names such as "items[3]" for a collection named "items".
				String linkName = objects.getName() + "[" + i + "]";
				LinkValue aLink = new LinkValue(diagram, fromSymbol, linkName, drawObjects);
				aLink.setValue(element);
				links.add(aLink);
				change += aLink.update(element);
			}
		}
		// After an update there is exactly one link per element.
		assert (links.size() == elements.size());
		return change;
	}

	/**
	 * Remove objects from the diagram.
	 * 
	 * @return the number of changes made to the graphic objects.
	 */
	public int remove() {
		int changes = 0;
		Iterator<LinkValue> i = links.iterator();
		while (i.hasNext()) {
			LinkValue aLink = i.next();
			changes += aLink.remove();
			// Removing through the iterator empties the list without a
			// ConcurrentModificationException.
			i.remove();
		}
		return changes;
	}
}
