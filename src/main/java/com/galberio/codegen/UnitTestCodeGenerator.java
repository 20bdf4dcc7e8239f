package com.galberio.codegen;

import com.galberio.core.ClassifierData;

/**
 * Code generator for unit tests of a class.
 */
public class UnitTestCodeGenerator extends SimpleCodeGenerator {

/**
 * Inherits simple generation unchanged. Only the generator type tells unit tests apart.
 */
public UnitTestCodeGenerator(AbstractFactory factory, ClassifierData c)
	{ super(factory, c); }

}
