package com.galberio.core;

import com.galberio.data.DataCollection;

/**
 * This is an interface that allows some classes to transform the superior of a collection.
 */
public interface DataSuperior {

	/**
	 * Replace the old superior with a new superior.
	 *
	 * @param superior The new superior.
	 */
	public void setSuperiorRecursively(DataCollection superior);
}
