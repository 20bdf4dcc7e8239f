package com.galberio.dynamic;

import com.galberio.xstream.XStreamReader;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A list that registers its readers and notifies its dependents on every change. Iterators and
 * sub lists write through the notifying methods.
 */
public class DynamicList<T> extends DynamicValue implements List<T> {
	private final ArrayList<T> list = new ArrayList<T>();

	/**
	 * The list seen through the notifying methods, for iterators and sub lists. Transient and made
	 * on first use, so that a list saved by reflection neither writes it nor misses it when loaded.
	 */
	private transient List<T> view;

	private class View extends AbstractList<T> {
		public T get(int index) {
			return list.get(index);
		}

		public int size() {
			return list.size();
		}

		public T set(int index, T element) {
			return DynamicList.this.set(index, element);
		}

		public void add(int index, T element) {
			DynamicList.this.add(index, element);
		}

		public T remove(int index) {
			return DynamicList.this.remove(index);
		}
	}

	private List<T> view() {
		if (view == null) {
			view = new View();
		}
		return view;
	}

	public DynamicList(DynamicParent parent, String name) {
		super(parent, name);
	}

	/** The elements of initial are copied. */
	public DynamicList(DynamicParent parent, String name, List<T> initial) {
		super(parent, name);
		list.addAll(initial);
	}

	/** @return the live list, registering the dependency. */
	public List<T> get() {
		registerDerivedValue();
		return list;
	}

	/** @return the live list without registering a dependency. Changes through it notify nobody. */
	public List<T> getStatic() {
		return list;
	}

	/** Replaces all elements. */
	public void set(List<? extends T> elements) {
		ArrayList<T> copy = new ArrayList<T>(elements);
		list.clear();
		list.addAll(copy);
		updateDerivedValues();
	}

	public T lastElement() {
		registerDerivedValue();
		return list.get(list.size() - 1);
	}

	/** Replaces the elements with the list of this name read from in, if there is one. */
	public void unmarshal(DynamicParent owner, XStreamReader in) {
		DynamicList<T> read = in.readDynamicList(owner, getName());
		if (read != null) {
			read.dispose();
			set(read.getStatic());
		}
	}

	private <R> R changed(R result) {
		updateDerivedValues();
		return result;
	}

	// Reads

	public int size() {
		registerDerivedValue();
		return list.size();
	}

	public boolean isEmpty() {
		registerDerivedValue();
		return list.isEmpty();
	}

	public boolean contains(Object o) {
		registerDerivedValue();
		return list.contains(o);
	}

	public boolean containsAll(Collection<?> c) {
		registerDerivedValue();
		return list.containsAll(c);
	}

	public T get(int index) {
		registerDerivedValue();
		return list.get(index);
	}

	public int indexOf(Object o) {
		registerDerivedValue();
		return list.indexOf(o);
	}

	public int lastIndexOf(Object o) {
		registerDerivedValue();
		return list.lastIndexOf(o);
	}

	public Object[] toArray() {
		registerDerivedValue();
		return list.toArray();
	}

	public <A> A[] toArray(A[] a) {
		registerDerivedValue();
		return list.toArray(a);
	}

	public Iterator<T> iterator() {
		registerDerivedValue();
		return view().iterator();
	}

	public ListIterator<T> listIterator() {
		registerDerivedValue();
		return view().listIterator();
	}

	public ListIterator<T> listIterator(int index) {
		registerDerivedValue();
		return view().listIterator(index);
	}

	public List<T> subList(int fromIndex, int toIndex) {
		registerDerivedValue();
		return view().subList(fromIndex, toIndex);
	}

	// Changes

	public boolean add(T e) {
		return changed(list.add(e));
	}

	public void add(int index, T element) {
		list.add(index, element);
		updateDerivedValues();
	}

	public boolean addAll(Collection<? extends T> c) {
		return list.addAll(c) ? changed(true) : false;
	}

	public boolean addAll(int index, Collection<? extends T> c) {
		return list.addAll(index, c) ? changed(true) : false;
	}

	public T set(int index, T element) {
		return changed(list.set(index, element));
	}

	public T remove(int index) {
		return changed(list.remove(index));
	}

	public boolean remove(Object o) {
		return list.remove(o) ? changed(true) : false;
	}

	public boolean removeAll(Collection<?> c) {
		return list.removeAll(c) ? changed(true) : false;
	}

	public boolean retainAll(Collection<?> c) {
		return list.retainAll(c) ? changed(true) : false;
	}

	public void clear() {
		if (!list.isEmpty()) {
			list.clear();
			updateDerivedValues();
		}
	}
}
