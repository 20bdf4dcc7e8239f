/*
 * Supplies a PersistenceHelperCodeGenerator for each classifier and turns off unit-test generation
 * for its targets.
 */
package com.galberio.codegen.hibernate;

import com.galberio.build.ClassBuilder;
import com.galberio.codegen.AbstractCodeGenerator;
import com.galberio.codegen.AbstractFactory;
import com.galberio.core.ClassifierData;

public class PersistenceHelperFactory extends AbstractFactory<ClassBuilder> {
	public PersistenceHelperFactory(){
		super();
	}
	@Override
	public AbstractCodeGenerator createGeneratorImpl(final ClassifierData c) {
		return new PersistenceHelperCodeGenerator(this, c);
	}

	@Override
	public boolean newUnitTestIsEnabled(final ClassifierData target) {
		return false;
	}

}
