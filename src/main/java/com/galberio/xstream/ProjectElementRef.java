package com.galberio.xstream;

/**
 * A reference to a project element that is resolved after the whole project is read.
 */
public interface ProjectElementRef {

	/**
	 * Resolves the reference.
	 * 
	 * @param context is the loaded project.
	 * @throws NotResolvedException if an element it needs is not resolved yet; it is then tried
	 *         again in the next round.
	 */
	void resolve(Object context);
}
