package com.galberio.data;

import java.util.List;

/**
 * A list of data elements.
 */
public interface IDataList<T> extends List<T> {
}
