/*
 * Creates a SimpleCodeGenerator for a classifier, passing itself as the generator's factory.
 */
package com.galberio.codegen;

import com.galberio.build.ClassBuilder;
import com.galberio.core.ClassifierData;

public class SimpleFactory extends AbstractFactory<ClassBuilder> {

@Override
public AbstractCodeGenerator createGeneratorImpl(ClassifierData c)
	{ return new SimpleCodeGenerator(this, c); }

}
