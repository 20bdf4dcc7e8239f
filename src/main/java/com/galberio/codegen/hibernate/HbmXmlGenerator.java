/*
 * Contract for rendering a classifier into a String, failing with IOException.
 */
package com.galberio.codegen.hibernate;

import com.galberio.core.Classifier;

import java.io.IOException;

public interface HbmXmlGenerator {
	
	public abstract String generate(Classifier data) throws IOException;
}
