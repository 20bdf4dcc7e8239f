/*
 * Supplies the Hibernate API types that the helper generator uses: each getter wraps a fixed,
 * fully qualified Hibernate class name in a new TypeName, and getExceptions gives
 * HibernateException as the only exception for generated throws clauses.
 */
package com.galberio.codegen.hibernate;

import com.galberio.core.Project;
import com.galberio.core.TypeName;
import com.galberio.core.TypeRef;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.JavaModelException;

/**
 * Information about the Hibernate API.
 */
public class HibernateLibrary implements PersistenceLibrary {
	
	public static final String SESSION_CLASS = "org.hibernate.Session";

	public static final String SESSION_BEGIN_TRANSACTION = "beginTransaction";
	public static final String SESSION_SAVE = "save";

	public static final String TRANSACTION_CLASS = "org.hibernate.Transaction";

	public static final String TRANSACTION_COMMIT = "commit";
	
	/**
	 * The project is accepted but not stored, so instances hold no state.
	 */
	HibernateLibrary(Project project) {
	}
	
	/**
	 * Create a type reference to the given class.
	 * 
	 * @param className full name of the class to import.
	 */
	private TypeRef findImportedClass(String className) throws IllegalStateException, JavaModelException {
		// A new TypeName is built from the given name on each call, and no lookup in the project
		// is made.
		return new TypeName(className);
	}

	public TypeRef getConfigurationClass() throws IllegalStateException, JavaModelException {
		return findImportedClass("org.hibernate.cfg.Configuration");
	}

	public TypeRef getMappingExceptionClass() throws IllegalStateException, JavaModelException {
		return findImportedClass("org.hibernate.MappingException");
	}

	public TypeRef getFactoryClass() throws IllegalStateException, JavaModelException {
		return findImportedClass("org.hibernate.SessionFactory");
	}

	private TypeRef getHibernateExceptionClass() throws IllegalStateException, JavaModelException {
		return findImportedClass("org.hibernate.HibernateException");
	}

	public TypeRef getSessionClass() throws IllegalStateException, JavaModelException {
		return findImportedClass(SESSION_CLASS);
	}

	@Override
	public List<TypeRef> getExceptions() throws IllegalStateException, JavaModelException {
		// A one-element list containing only HibernateException.
		return Collections.singletonList(getHibernateExceptionClass());
	}

}
