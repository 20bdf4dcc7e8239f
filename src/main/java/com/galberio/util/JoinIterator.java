/*
 * Exhausts each part in array order before moving to the next.
 */
package com.galberio.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates through several iterators, one after another.
 */
public class JoinIterator<T> implements Iterator<T>
{

	private final Iterator<? extends T>[] parts;

	private int index = 0;

	public JoinIterator(Iterator<? extends T>[] parts)
	{
		this.parts = parts;
	}

	public boolean hasNext()
	{
		// Advancing index past empty parts leaves it on the part that next reads from; an empty
		// array yields nothing.
		while (index < parts.length) {
			if (parts[index].hasNext())
				return true;
			index++;
		}
		return false;
	}

	public T next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		return parts[index].next();
	}

}
