package com.galberio.core;

import com.galberio.actions.ActionMethod;
import com.galberio.classes.CommentSymbol;
import com.galberio.config.DiagramProperties;
import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.data.NameException;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.Symbol;
import com.galberio.ui.InputText;
import com.galberio.ui.InputTextDialog;
import com.galberio.util.NamedObjects;
import com.galberio.util.Util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractDiagramData extends Diagram implements DiagramData,
		Comparable<Data> {

	/**
	 * getDistinguishedName, getPackage and getProject read this through getStatic. getSuperior and
	 * getDynamicParent read it through get.
	 */
	private DynamicObject<DataCollection> parent = new DynamicObject<DataCollection>(this, "parent");

	public AbstractDiagramData() {
		this(null);
	}

	public AbstractDiagramData(String inpName) {
		super(inpName);
	}

	@Override
	public String toString() {
		return Util.className(getClass()) + " " + getDistinguishedName();
	}

	/**
	 * Open a dialog to get the name of the diagram and then change the name.
	 *
	 * @param name The new name or null if the dialog should be displayed.
	 * @throws Exception If there is a name clash.
	 */
	@ActionMethod
	public void renameDiagram(String name) throws Exception {
		if (name == null) {
			InputText inputHandler = NamedObjects.getInstance().create(
					InputText.class, InputTextDialog.class);

			// The dialog starts with the current name. A null answer means the rename was
			// cancelled and the name stays unchanged.
			name = inputHandler.input("Rename Diagram", "Enter name:", getName());
		}
		if (name == null) { return; }
		setName(name);
	}


	public void save() throws Exception {
		// Requires the diagram to be in a package, or this throws NullPointerException. If
		// project.save throws, the dirty flag stays set.
		Project project = getPackage().getProject();
		project.save();
		setDirty(false);
	}


	@Override
	public void setName(String newName) throws NameException {
		// The package renames first, so a name clash throws NameException before the local name
		// changes.
		getPackage().renameDiagram(this, newName);
		super.setName(newName);
	}


	public String getDistinguishedName() {
		DataCollection superior = (parent != null) ? parent.getStatic()
				: null;
		// A package with distinguished name P and a diagram named D give "P/D". An unattached
		// diagram gives just D.
		if (superior instanceof DesignedPackage) { return ((DesignedPackage)superior)
				.getDistinguishedName()
				+ "/" + getNameStatic(); }
		return getNameStatic();
	}

	/**
	 * For a diagram the unique id is simply the name of the object since it must be unique in its package.
	 *
	 * {@link com.galberio.data.Data#getId()}
	 */
	public String getId() {
		// The id is the name, so it changes whenever the diagram is renamed.
		return getName();
	}

	public DynamicParent getDynamicParent() {
		return parent != null ? parent.get() : null;
	}

	/**
	 * {@link com.galberio.data.Data#getSuperior()}
	 */
	public final DataCollection getSuperior() {
		return parent.get();
	}

	/**
	 * Set the dynamic parent to a different instance.
	 *
	 * @param superior
	 *            The new parent
	 */
	public void setSuperior(DataCollection superior) {
		// Symbols are stopped before the parent is cleared.
		if (superior == null) {
			// Removing the diagram from its parent stops its symbols.
			stopAllSymbols();
		}
		parent.set(superior);
	}


	public int compareTo(Data obj) {
		// Orders by name only, so two diagrams with the same name compare as 0.
		return getName().compareTo(obj.getName());
	}

	/**
	 * Find all comment symbols connected to a symbol.
	 *
	 * @param symbol
	 *            The symbol the comments are connected to.
	 * @return A list of all comment symbols connected to the symbol.
	 */
	public List<CommentSymbol> findComments(Symbol symbol) {
		List<CommentSymbol> list = new LinkedList<CommentSymbol>();
		Iterator<Symbol> i = iterateVisibleSymbols();
		while (i.hasNext()) {
			Symbol sym = i.next();
			if (sym instanceof CommentSymbol) {
				CommentSymbol comment = (CommentSymbol)sym;
				// Identity match, and only visible symbols are considered.
				if (comment.getConnectedTo() == symbol) {
					list.add(comment);
				}
			}
		}
		return list;
	}

	/**
	 * @return The package containing this Data.
	 */
	public DesignedPackage getPackage() {
		DataCollection superior = parent != null ? parent
				.getStatic() : null;
		// The type test uses getStatic, but the returned package comes from get.
		if (superior instanceof DesignedPackage) { return (DesignedPackage) parent
				.get(); }
		return null;
	}

	/**
	 * @return The project containing this Data.
	 */
	public Project getProject() {
		DataCollection superior = parent != null ? parent
				.getStatic() : null;
		if (superior instanceof DesignedPackage) {
			DesignedPackage pack = (DesignedPackage)superior;
			return pack.getProject();
		}
		return null;
	}

	/**
	 * @see com.galberio.core.ProjectElement#exists()
	 */
	public boolean exists() {
		DataCollection pack = getSuperior();
		// A diagram exists only while attached to a superior that itself exists.
		if (pack != null && pack.exists()) { return true; }
		return false;
	}


	public String getDiagramProperty(String propertyName) {
		// Throws NullPointerException if the diagram is not in a package. A package without a
		// project gives null.
		Project project = getPackage().getProject();
		if (project == null) { return null; }
		DiagramProperties properties = project.getDiagramProperties();
		return properties.get(propertyName);
	}


	public static abstract class AbstractDiagramDataConverter<T extends AbstractDiagramData> extends DiagramConverter<T> {

		public AbstractDiagramDataConverter(Class<T> clazz) {
			super(clazz);
		}
	}

}
