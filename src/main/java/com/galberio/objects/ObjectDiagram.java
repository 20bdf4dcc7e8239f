/*
 * Keeps a diagram of object and link symbols and hands its name, package and project lookups to a
 * DesignedObjects model when the superior collection is one, otherwise to a DesignedPackage or to
 * the inherited data. Edits such as creating objects, setting attributes, removing links and
 * setting links are first recorded in the model when one exists and then drawn here. Lookups scan
 * the visible symbols on every call and match by identity, so a symbol is found only for the very
 * same Value instance. The nested converter stores the attribute-types flag and tags object and
 * link symbols so they can be told apart when read back.
 */
package com.galberio.objects;

import com.galberio.core.AbstractDiagramData;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedObjects;
import com.galberio.core.DesignedPackage;
import com.galberio.core.ObjectInfo;
import com.galberio.core.ObjectRef;
import com.galberio.core.Operation;
import com.galberio.core.OperationData;
import com.galberio.core.Project;
import com.galberio.core.Value;
import com.galberio.core.Variable;
import com.galberio.core.statements.CreateObject;
import com.galberio.core.statements.SetAttribute;
import com.galberio.core.statements.SetLink;
import com.galberio.core.statements.ui.SelectAssociation;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.data.DataCollection;
import com.galberio.data.NameException;
import com.galberio.data.NameGenerator;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.Symbol;
import com.galberio.util.Filter;
import com.galberio.util.FilterIterator;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A diagram for drawing objects and the links between them.
 */
public class ObjectDiagram
	extends AbstractDiagramData
{
	public static class XStreamConverter extends AbstractDiagramDataConverter<ObjectDiagram>
	{
		public XStreamConverter()
		{
			super(ObjectDiagram.class);
		}
		
		@Override
		protected void marshal(ObjectDiagram org, XStreamWriter out)
		{
			super.marshal(org, out);
			// Written right after the superclass fields; unmarshal reads it back in the same
			// position.
			out.writeBoolean("attributeTypesVisible", org.attributeTypesVisible);
		}
		
		@Override
		protected void unmarshal(ObjectDiagram dup, XStreamReader in)
		{
			super.unmarshal(dup, in);
			dup.attributeTypesVisible = in.readBoolean("attributeTypesVisible");
		}
		
		@Override
		protected void writeObject(Object obj, XStreamWriter out)
		{
			if (obj instanceof ObjectSymbol) {
				out.writeObject("objectSymbol", obj);
			} else if (obj instanceof LinkSymbol) {
				out.writeObject("link", obj);
			} else {
				super.writeObject(obj, out);
			}
		}
		
		@Override
		protected Object readObject(Object current, XStreamReader in)
		{
			// Each readObject call returns null when the current element does not carry that tag,
			// so the tags are tried in turn and the superclass gets anything left over.
			Object obj = in.readObject(current, "objectSymbol", ObjectSymbol.class);
			if (obj == null) obj = in.readObject(current, "link", LinkSymbol.class);
			if (obj == null) obj = super.readObject(current, in);
			return obj;
		}
	}
	
	/** Should the attribute types be shown on symbols in this diagram? */
	private boolean attributeTypesVisible = true;
	
	/**
	 * Created on the first call to newName; the converter writes no field for it.
	 */
	private NameGenerator names;
	
	/** Create an unnamed ObjectDiagram */
	public ObjectDiagram()
	{
	}
	
	public ObjectDiagram(String inpName)
	{
		super(inpName);
	}
	
	public ObjectDiagram(DesignedObjects model)
	{
		// The diagram takes its name from the model here, and while the model stays its superior,
		// getName, getNameStatic and setName all go through the model.
		super(model.getNameStatic());
		setSuperior(model);
	}
	
	/** Called when we are added to the DesignedObjects model data. */
	public void init(DesignedObjects parent)
	{
		setSuperior(parent);
	}
	
	public DesignedObjects getModel()
	{
		DataCollection sup = getSuperior();
		// Null means there is no model, either because no superior is set or because it is of
		// another type; the methods below treat that as a fallback case.
		return sup instanceof DesignedObjects ? (DesignedObjects) sup : null;
	}
	
	@Override
	public DesignedPackage getPackage()
	{
		DataCollection sup = getSuperior();
		if (sup instanceof DesignedPackage) return (DesignedPackage) sup;
		
		// Without a package as superior, the package is found through the chain model, operation,
		// classifier; a null at any step gives null.
		DesignedObjects model = getModel();
		if (model == null) return null;
		OperationData oper = model.getOperation();
		if (oper == null) return null;
		ClassifierData cl = oper.getClassifier();
		if (cl == null) return null;
		return cl.getPackage();
	}
	
	@Override
	public Project getProject()
	{
		DataCollection sup = getSuperior();
		if (sup instanceof DesignedPackage) return ((DesignedPackage) sup).getProject();
		
		// Mirrors getPackage: the project comes from the package superior, or else from the
		// model's operation, and is null when either is missing.
		DesignedObjects model = getModel();
		if (model == null) return null;
		
		OperationData oper = model.getOperation();
		if (oper == null) return null;
		
		return oper.getProject();
	}
	
	/** Get the name of this diagram. */
	@Override
	public String getName()
	{
		DesignedObjects model = getModel();
		if (model != null) return model.getName();
		return super.getName();
	}
	
	@Override
	public String getNameStatic()
	{
		DesignedObjects model = getModel();
		if (model != null) return model.getNameStatic();
		return super.getNameStatic();
	}
	
	@Override
	public void setName(String inp)
		throws NameException
	{
		DesignedObjects model = getModel();
		if (model != null) {
			// Renaming goes to the model so that diagram and model keep one name; a NameException
			// from the model reaches the caller.
			model.setName(inp);
		} else {
			super.setName(inp);
		}
	}
	
	/** Generate a new name from a base. */
	public String newName(String base)
	{
		if (names == null) names = new NameGenerator();
		return names.newName(base);
	}
	
	/** Draw an object in this diagram if it is not there alredy. */
	public ObjectSymbol drawObject(ObjectRef var)
	{
		Value obj = var.getValue();
		if (obj == null) {
			throw new IllegalArgumentException("object is null"); //$NON-NLS-1$
		}
		
		// Returning the existing symbol keeps one symbol per object, so drawing the same object
		// twice does not add a second symbol.
		ObjectSymbol sym = findObjectSymbol(obj);
		if (sym != null) return sym;
		
		sym = new ObjectSymbol(var);
		
		// Check that the object is not already in the diagram.
		ObjectSymbol sym2 = findObjectSymbol(obj);
		if (sym2 != null) return sym2; // simultaneous find. Should never happen.
		
		drawObject(sym);
		// Checks that the symbol just drawn is now visible and matched by identity.
		assert sym == findObjectSymbol(obj) : "findObjectSymbol failed"; //$NON-NLS-1$
		repaint();
		return sym;
	}
	
	public void setAttributeTypesVisible(boolean visible)
	{
		attributeTypesVisible = visible;
	}
	
	protected void drawObject(ObjectSymbol symbol)
	{
		// The flag is copied when a symbol is drawn, so setAttributeTypesVisible affects only
		// symbols drawn after it is called.
		symbol.setTypesVisible(attributeTypesVisible);
		draw(symbol);
	}
	
	public void removeObject(ObjectRef var)
	{
		// The value is cast to ObjectInfo; the symbol leaves the diagram first, and then the
		// model, if any, drops the object.
		ObjectInfo obj = (ObjectInfo) var.getValue();
		ObjectSymbol symbol = findObjectSymbol(obj);
		if (symbol != null) remove(symbol);
		DesignedObjects model = getModel();
		if (model != null) model.removeObject(var);
	}
	
	public ObjectSymbol findObjectSymbol(ObjectRef ref)
	{
		if (ref.getValue() != null) return findObjectSymbol(ref.getValue());
		throw new IllegalArgumentException("object is null"); //$NON-NLS-1$
	}
	
	public ObjectSymbol findObjectSymbol(Value object)
	{
		Validator.checkNotNull(object, "object"); //$NON-NLS-1$
		// Only visible symbols are scanned, so a symbol that is not visible is never returned.
		Iterator<Symbol> i = iterateVisibleSymbols();
		while (i.hasNext()) {
			Symbol sym = i.next();
			if (sym instanceof ObjectSymbol) {
				ObjectInfo symbolObject = ((ObjectSymbol) sym).getObjectInfo();
				// Identity, not equals: an equal but distinct object gives no match and the method
				// returns null.
				if (symbolObject == object) return (ObjectSymbol) sym;
			}
		}
		return null;
	}
	
	/** Get all symbols of this diagram that represent a value, including object symbols. */
	public Iterator<ValueSymbol> valueSymbols()
	{
		// The filter runs lazily while the caller iterates, keeping every symbol that is a
		// ValueSymbol, object symbols included.
		return new FilterIterator<Symbol, ValueSymbol>(iterateVisibleSymbols(),
			new Filter<Symbol>() {
				public boolean use(Symbol obj)
				{
					return obj instanceof ValueSymbol;
				}
			});
		
	}
	
	public ValueSymbol findValueSymbol(Value object)
	{
		Validator.checkNotNull(object, "object");
		for (Iterator<ValueSymbol> i = valueSymbols(); i.hasNext();) {
			ValueSymbol sym = i.next();
			if (sym.getValue() == object) return sym;
		}
		return null;
	}
	
	/**
	 * Find a link from one symbol to another with a specified name.
	 */
	public LinkSymbol findLink(ObjectSymbol objectSymbol, ObjectSymbol to, String varName)
	{
		Iterator<LinkSymbol> i = findLinks(objectSymbol, to).iterator();
		while (i.hasNext()) {
			LinkSymbol aLink = i.next();
			// Returns the first link in symbol order whose name matches; a link with a null name
			// would throw here.
			if (aLink.getName().equals(varName)) return aLink;
		}
		return null;
	}
	
	public List<LinkSymbol> findLinks(ValueSymbol from, ValueSymbol to)
	{
		ArrayList<LinkSymbol> links = new ArrayList<LinkSymbol>();
		Iterator<Symbol> i = iterateVisibleSymbols();
		while (i.hasNext()) {
			Symbol sym = i.next();
			if (sym instanceof LinkSymbol) {
				LinkSymbol link = (LinkSymbol) sym;
				// Both ends are compared by identity, so reversed links are not included; the list
				// is empty when nothing matches.
				if (link.getFrom() == from && link.getTo() == to) {
					links.add(link);
				}
			}
		}
		return links;
	}
	
	/** Get a list of all links from the object. */
	public List<LinkSymbol> findLinksFrom(ValueSymbol from)
	{
		ArrayList<LinkSymbol> links = new ArrayList<LinkSymbol>();
		Iterator<Symbol> i = iterateVisibleSymbols();
		while (i.hasNext()) {
			Symbol sym = i.next();
			if (sym instanceof LinkSymbol) {
				LinkSymbol link = (LinkSymbol) sym;
				if (link.getFrom() == from) {
					links.add(link);
				}
			}
		}
		return links;
	}
	
	public CreateObject createObject(Classifier type, Operation constructor, String objectName, Point location)
	{
		DesignedObjects model = getModel();
		CreateObject statement;
		if (model != null) {
			// With a model, the model builds the statement and the constructor argument is not
			// used; it is used only when there is no model.
			statement = model.createObject(type, objectName);
		} else {
			statement = new CreateObject(type, constructor, objectName);
		}
		if (location != null) statement.setObjectLocation(location);
		// The statement draws its own symbols into this diagram; a null location keeps whatever
		// position the statement already had.
		statement.drawIn(this);
		repaint();
		return statement;
	}
	
	public void setAttribute(SetAttribute statement)
	{
		DesignedObjects model = getModel();
		// The model records the statement before the statement models itself in this diagram.
		if (model != null) model.setAttribute(statement);
		statement.modelIn(this);
	}
	
	public void removeLink(LinkSymbol link)
	{
		remove(link);
		repaint();
		DesignedObjects model = getModel();
		if (model != null) {
			// The link's start is cast to ObjectSymbol, and the model removes the link by object
			// reference, variable and value.
			ObjectSymbol objectSymbol = (ObjectSymbol) link.getFrom();
			ObjectRef object = objectSymbol.getObjectRef();
			Variable variable = link.getVariable();
			Value value = link.getValue();
			model.removeLink(object, variable, value);
		}
	}
	
	public void drawLinkSet()
	{
		SelectAssociation selectAssoc = new SelectAssociation("Set Link", true); //$NON-NLS-1$
		// The DesignLink is created only for its side effect; each link the user finishes becomes
		// a SetLink that addSetLink records and draws.
		new DesignLink(this, selectAssoc)
		{
			@Override
			protected void addedLink(LinkSymbol link)
			{
				SetLink set = SetLink.createSetLink(link);
				addSetLink(set, link);
			}
		};
	}
	
	public void addSetLink(SetLink set, LinkSymbol link)
	{
		DesignedObjects model = getModel();
		// As with setAttribute, the model records the statement before it is drawn here.
		if (model != null) model.setLink(set);
		set.drawIn(this);
	}
	
}
