package com.galberio.codegen.hibernate;

import com.galberio.import_classes.ImportPackage;

import java.io.Reader;

/** Imports a Hibernate mapping into a package.
 */
public interface IImportHibernateMapping {
	
	/**
	 * Adds what the mapping read from reader describes under parent. Any failure reaches the
	 * caller as an Exception.
	 */
	void parse(Reader reader, ImportPackage parent) throws Exception;

}
