/*
 * Describes JPA as a PersistenceLibrary: EntityManagerFactory is the factory type, EntityManager
 * is also exposed, and no exception types are declared.
 */
package com.galberio.codegen.hibernate;

import com.galberio.core.Project;
import com.galberio.core.TypeName;
import com.galberio.core.TypeRef;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.JavaModelException;

public class JPALibrary implements PersistenceLibrary {


	/**
	 * The project argument is not stored or used.
	 */
	JPALibrary(Project project) {
	}
	
	private TypeRef findImportedClass(String className) throws IllegalStateException,
	JavaModelException   {
		// Wraps the fully qualified name in a TypeName without any lookup in the project.
		return new TypeName(className);
	}
	@Override
	public TypeRef getFactoryClass() throws IllegalStateException, JavaModelException {
		return findImportedClass("javax.persistence.EntityManagerFactory");
	}

	public TypeRef getEntityManagerClass() throws IllegalStateException, JavaModelException {
		return findImportedClass("javax.persistence.EntityManager");
	}
	
	@Override
	public List<TypeRef> getExceptions(){
		// Collections.EMPTY_LIST is immutable, so callers must not add to it.
		return Collections.EMPTY_LIST; 
	}

}
