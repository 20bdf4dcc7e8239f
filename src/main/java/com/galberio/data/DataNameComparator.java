/*
 * Compares data by name with String.compareTo, so the order is case-sensitive.
 */
package com.galberio.data;

import java.util.Comparator;

/**
 * Orders data by name.
 */
public class DataNameComparator implements Comparator<Data> {
	public int compare(Data d1, Data d2) {
		return d1.getNameStatic().compareTo(d2.getNameStatic());
	}
}
