package com.galberio.xstream;

/**
 * Collects references that are resolved once unmarshalling is finished.
 */
public abstract class ProjectElementResolver {

	/** The resolver of the load in progress. Set before unmarshalling starts. */
	public static ProjectElementResolver instance;

	/**
	 * Registers a reference to be resolved after unmarshalling.
	 * 
	 * @param ref is the reference.
	 */
	public abstract void resolveLater(ProjectElementRef ref);
}
