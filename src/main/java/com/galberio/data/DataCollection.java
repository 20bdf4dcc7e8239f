package com.galberio.data;

import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicMap;
import com.galberio.dynamic.DynamicValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Data that owns other data. The helpers set the superior of what they add, clear it on remove and
 * refuse names that are already used.
 */
@SuppressWarnings("unchecked")
public abstract class DataCollection extends AbstractData implements Comparable<Data> {

	public abstract void add(Data d) throws NameException;

	public abstract void remove(Data d);

	/**
	 * Appends d and makes this collection its superior.
	 * @throws NameConflictException if an element with the same name is already in the list.
	 */
	protected void add(DynamicList<? extends Data> list, Data d) throws NameConflictException {
		for (Data e : list.getStatic()) {
			if (e.getNameStatic() != null && e.getNameStatic().equals(d.getNameStatic())) {
				throw new NameConflictException("'" + d.getNameStatic() + "' already exists in " + getNameStatic());
			}
		}
		addSafe((DynamicList<Data>) list, d);
	}

	/** Appends d without a name check and makes this collection its superior. */
	protected <T extends Data> void addSafe(DynamicList<T> list, T d) {
		d.setSuperior(this);
		list.add(d);
	}

	/** Removes d and clears its superior. */
	protected void remove(DynamicList<? extends Data> list, Data d) {
		list.remove(d);
		d.setSuperior(null);
	}

	/** @return base followed by the first number from 1 that no element of the list is named. */
	protected <T extends Data> String newName(DynamicList<T> list, String base) {
		List<String> names = new ArrayList<String>();
		for (T d : list.getStatic()) {
			names.add(d.getNameStatic());
		}
		return newName(base, true, names, false);
	}

	/**
	 * Puts d under key and makes this collection its superior.
	 * @throws NameConflictException if the key is already used.
	 */
	protected void add(DynamicMap<String, ? extends Data> map, String key, Data d) throws NameException {
		if (map.getStatic().containsKey(key)) {
			throw new NameConflictException("'" + key + "' already exists in " + getNameStatic());
		}
		addSafe((DynamicMap<String, Data>) map, key, d);
	}

	/** Puts d under key without a check and makes this collection its superior. */
	protected <T extends Data> void addSafe(DynamicMap<String, T> map, String key, T d) {
		d.setSuperior(this);
		map.put(key, d);
	}

	/** Removes the entry of key and clears the superior of d. */
	protected void remove(DynamicMap<String, ? extends Data> map, String key, Data d) {
		map.remove(key);
		d.setSuperior(null);
	}

	/**
	 * Moves d from oldKey to newKey.
	 * @throws NameConflictException if newKey is used by another element.
	 */
	protected void rename(DynamicMap<String, ? extends Data> map, Data d, String oldKey, String newKey) throws NameException {
		if (newKey.equals(oldKey)) {
			return;
		}
		if (map.getStatic().containsKey(newKey)) {
			throw new NameConflictException("'" + newKey + "' already exists in " + getNameStatic());
		}
		map.remove(oldKey);
		((DynamicMap<String, Data>) map).put(newKey, d);
	}

	/** @return base followed by the first number from 1 that is not a key of the map. */
	protected String newName(DynamicMap<String, ? extends Data> map, String base) {
		return newName(base, true, map.getStatic().keySet(), false);
	}

	/**
	 * @return base itself unless numbered or used, else base followed by the first number from 1
	 *         that gives an unused name.
	 */
	static String newName(String base, boolean numbered, Collection<String> used, boolean ignoreCase) {
		for (int i = numbered ? 1 : 0;; i++) {
			String name = i == 0 ? base : base + i;
			boolean free = true;
			for (String u : used) {
				free &= !sameName(name, u, ignoreCase);
			}
			if (free) {
				return name;
			}
		}
	}

	static boolean sameName(String name1, String name2, boolean ignoreCase) {
		return name1 != null && (ignoreCase ? name1.equalsIgnoreCase(name2) : name1.equals(name2));
	}

	/** Makes this collection the superior of every non-null child. */
	public void setSuperiorOfChildren(Collection<? extends Data> children) {
		for (Data d : children) {
			if (d != null) {
				d.setSuperior(this);
			}
		}
	}

	public void setSuperiorOfChildren(Data[] children) {
		for (Data d : children) {
			if (d != null) {
				d.setSuperior(this);
			}
		}
	}

	/** Starts the derived values registered with this collection that are not started yet. */
	public void start() {
		List<DynamicValue> values = new ArrayList<DynamicValue>();
		for (Iterator<DynamicValue> i = iterateValues(); i.hasNext();) {
			values.add(i.next());
		}
		for (DynamicValue value : values) {
			if (value instanceof DerivedValue && !((DerivedValue) value).isStarted()) {
				((DerivedValue) value).start();
			}
		}
	}

	/** Orders by name. */
	public int compareTo(Data d) {
		return getNameStatic().compareTo(d.getNameStatic());
	}
}
