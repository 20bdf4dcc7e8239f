/*
 * Generates helper code for designed objects and wraps the inherited object-building code in
 * persistence start and end code.
 */
package com.galberio.codegen.hibernate;

import com.galberio.codegen.GenerateBlock;
import com.galberio.codegen.SimpleCodeGenerator;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedObjects;

public class PersistenceHelperCodeGenerator extends SimpleCodeGenerator {

	public PersistenceHelperCodeGenerator(final PersistenceHelperFactory factory,
			final ClassifierData c) {
		super( factory, c);
	}

	@Override
	protected void buildObjects( DesignedObjects objects, GenerateBlock generateBlock, String sessionVariable){
		GeneratePersistentObjects generatePersistObjects = new GeneratePersistentObjects(objects,"this");
		generatePersistObjects.generateStart(generateBlock);
		super.buildObjects(objects, generateBlock, generatePersistObjects.getSessionVariable());
		generatePersistObjects.generateEnd(generateBlock);
	}

	
}
