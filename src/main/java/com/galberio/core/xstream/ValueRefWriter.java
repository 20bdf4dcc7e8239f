package com.galberio.core.xstream;

import com.galberio.core.ValueRef;
import com.galberio.xstream.XStreamWriter;

/**
 * Writes a ValueRef to XStream output; the writer in use is kept per thread.
 * 
 */
public interface ValueRefWriter {
	
	public ThreadLocal<ValueRefWriter> current = new ThreadLocal<ValueRefWriter>(); 

	void write(XStreamWriter out, ValueRef value);

}
