package com.galberio.actions;

import java.util.Iterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Select an object from a selection
 *
 * @param <T>
 */
public class Selection<T> {
	private final Class cl;
	private T selection;

	public Selection(Class cl) {
		this.cl = cl;
	}
	/**
	 * Get the selected object from a selection
	 * @param sel
	 * @return selected object or null if not found
	 */
	public T select(ISelection sel) {
		// Keeps the last element that is an instance of cl. A non-structured selection or no match
		// gives null and also resets getSelection().
		selection = null;
		if(sel instanceof IStructuredSelection) {
			Iterator i = ((IStructuredSelection)sel).iterator();
			while(i.hasNext()) {
				Object element = i.next();
				if(cl.isInstance(element)) {
					selection = (T) element;
				}
			}
		}
		return selection;
	}
	
	public T getSelection() {
		return selection;
	}

}
