package com.galberio.codegen.hibernate;

import com.galberio.core.TypeRef;

import java.util.List;

import org.eclipse.jdt.core.JavaModelException;

/** Abstraction for persistence libraries, including names and exceptions code.
 *
 */
interface PersistenceLibrary {
	/**
	 * The library's factory type, for JPA the EntityManagerFactory.
	 */
	TypeRef getFactoryClass() throws IllegalStateException, JavaModelException;

	/** Exception types of the library's persistence operations.
	 */
	List<TypeRef> getExceptions() throws IllegalStateException, JavaModelException;
}
