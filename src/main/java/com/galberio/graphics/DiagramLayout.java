package com.galberio.graphics;

/** Arranges the symbols of a diagram. */
public interface DiagramLayout {

	void apply(Diagram diagram) throws Exception;
}
