package com.galberio.core.xstream;

import com.galberio.core.ValueRef;
import com.galberio.xstream.XStreamReader;

/**
 * Reads a ValueRef from XStream input; the reader in use is kept per thread.
 * 
 */
public interface ValueRefReader {

	public ThreadLocal<ValueRefReader> current = new ThreadLocal<ValueRefReader>(); 

	ValueRef read(XStreamReader reader);

}
