package com.galberio.codegen;

import com.galberio.build.ClassBuilder;
import com.galberio.core.ClassifierData;

/**
 * Abstract factory whose classes do not offer creating a new unit test.
 * 
 */
public abstract class AbstractTestFactory<T extends ClassBuilder> extends AbstractFactory<T> {
	/**
	 * Classes of this factory never offer creating a new unit test.
	 */
	@Override
	public boolean newUnitTestIsEnabled(ClassifierData target) {
		return false;
	}
}
