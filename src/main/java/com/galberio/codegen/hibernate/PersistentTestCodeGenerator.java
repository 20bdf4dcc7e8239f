package com.galberio.codegen.hibernate;

import com.galberio.build.PersistentTestClassBuilder;
import com.galberio.codegen.GenerateBlock;
import com.galberio.codegen.UnitTestCodeGenerator;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedObjects;

public class PersistentTestCodeGenerator extends UnitTestCodeGenerator {

	public PersistentTestCodeGenerator(PersistentTestFactory factory, ClassifierData c) {
		super(factory, c);
	}

    /**
     * Generates a code fragment that creates persistent versions of the
     * given objects, wrapped in the start and end code of a session.
     * 
     * @param objects Objects to create
     * @param gd The block the code is generated into.
     * @param sessionVariable 
     */
	@Override
	protected void buildObjects(DesignedObjects objects, GenerateBlock gd, String sessionVariable) {		
		// Start session
		GeneratePersistentObjects generatePersistObjects=
			new GeneratePersistentObjects(objects, PersistentTestClassBuilder.HELPER);
		// Session start code has to come first, because the object-creation code below uses its
		// session variable.
		generatePersistObjects.generateStart(gd);
		
		// Passes the session variable from the persist generator instead of the incoming one, so
		// the objects are created inside that session.
		super.buildObjects(objects, gd, generatePersistObjects.getSessionVariable());
		
		// The session end code follows all generated objects.
		generatePersistObjects.generateEnd(gd);
	}

}
