package com.galberio.data;

/**
 * A view that shows model data.
 */
public interface DataView {
	/** The data shown by this view. */
	Object[] getData();

	/** The data of the selected part, or null. */
	Object getSelectedData();
}
