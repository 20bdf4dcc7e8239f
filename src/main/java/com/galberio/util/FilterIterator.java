/*
 * Buffers one accepted element ahead: hasNext pulls from the source until the filter passes one,
 * and next hands it out and clears the buffer.
 */
package com.galberio.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates lazily over the elements of a source iterator that the filter accepts, cast to T.
 */
public class FilterIterator<S, T> implements Iterator<T>
{

	private final Iterator<? extends S> source;

	private final Filter<? super S> filter;

	private S next;

	private boolean hasNext;

	public FilterIterator(Iterator<? extends S> source, Filter<? super S> filter)
	{
		this.source = source;
		this.filter = filter;
	}

	public boolean hasNext()
	{
		// The loop stops once an element is buffered, so repeated hasNext calls consume nothing
		// more.
		while (!hasNext && source.hasNext()) {
			S obj = source.next();
			if (filter.use(obj)) {
				next = obj;
				hasNext = true;
			}
		}
		return hasNext;
	}

	@SuppressWarnings("unchecked")
	public T next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		// Clearing the flag makes the next hasNext fetch a fresh element.
		hasNext = false;
		S obj = next;
		next = null;
		return (T) obj;
	}

}
