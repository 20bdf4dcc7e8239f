package com.galberio.data;

import com.galberio.dynamic.DynamicList;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of data owned by a collection: adding an element makes the owner its superior, removing
 * it clears the superior. Names are unique, optionally ignoring case.
 */
public class DataList<T extends Data> extends DynamicList<T> implements IDataList<T> {
	private final DataCollection owner;
	private boolean ignoreCase;

	public DataList(DataCollection owner, String name) {
		super(owner, name);
		this.owner = owner;
	}

	/** The superiors of the initial elements are left to the caller. */
	public DataList(DataCollection owner, String name, List<T> initial) {
		super(owner, name, initial);
		this.owner = owner;
	}

	/**
	 * @throws NameConflictException if an element with the same name is in the list.
	 */
	@Override
	public boolean add(T d) throws NameConflictException {
		if (findStatic(d.getNameStatic()) != null) {
			throw new NameConflictException("'" + d.getNameStatic() + "' already exists in " + owner.getNameStatic());
		}
		addSafe(d);
		return true;
	}

	/** Adds without a name check. */
	public void addSafe(T d) {
		d.setSuperior(owner);
		super.add(d);
	}

	/** Removes the element and clears its superior. */
	@Override
	public boolean remove(Object o) {
		if (!super.remove(o)) {
			return false;
		}
		((Data) o).setSuperior(null);
		return true;
	}

	/** Replaces the elements and makes the owner their superior. */
	@Override
	public void set(List<? extends T> elements) {
		super.set(elements);
		for (T d : elements) {
			d.setSuperior(owner);
		}
	}

	/** @return the element with this name, or null. */
	public T find2(String name) {
		registerDerivedValue();
		return findStatic(name);
	}

	private T findStatic(String name) {
		for (T d : getStatic()) {
			if (DataCollection.sameName(name, d.getNameStatic(), ignoreCase)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * @param numbered if false, base itself is used when free.
	 * @return base followed by the first number from 1 that gives an unused name.
	 */
	public String newName(String base, boolean numbered) {
		List<String> names = new ArrayList<String>();
		for (T d : getStatic()) {
			names.add(d.getNameStatic());
		}
		return DataCollection.newName(base, numbered, names, ignoreCase);
	}

	/** Removes d here and adds it to the other list, whose owner becomes its superior. */
	public void move(T d, DataList<T> to) {
		if (to != this && to.findStatic(d.getNameStatic()) != null) {
			throw new NameConflictException("'" + d.getNameStatic() + "' already exists in " + to.owner.getNameStatic());
		}
		remove(d);
		to.add(d);
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}
}
