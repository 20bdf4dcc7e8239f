package com.galberio.codegen;

/**
 * A code generator has all the data to generate code for one class.
 */
public interface CodeGenerator {
	/**
	 * Generates the files of its class, starting from the previous result.
	 */
	Generated generate(Generated oldGenerated, boolean saveAll) throws Exception;

	void restore();
}
