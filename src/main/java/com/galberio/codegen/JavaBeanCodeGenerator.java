/*
 * Generates the primary Java bean class through the inherited generator, then either adds a DTO
 * alongside it or disposes the DTO generator, depending on the factory's options.
 */
package com.galberio.codegen;

import com.galberio.core.ClassifierData;

public class JavaBeanCodeGenerator extends AbstractBeanCodeGenerator {

	public JavaBeanCodeGenerator(JavaBeanFactory factory, ClassifierData c)
		{ super(factory, c); }

	protected VariableGenerator getVariableGenerator()
		{ return getGroovyVariableGenerator(JavaBeanVariableGenerator.class); }

	public Generated generate(Generated oldGenerated, boolean saveAll) throws Exception
		{
		// Generate primary java class
		Generated generated = super.generate(oldGenerated, saveAll);

		JavaBeanFactory jbFactory = (JavaBeanFactory)factory;
		// The DTO options come from the project's persistent-stereotype factory; when there is no
		// such factory, isGenerateDTO returns false and the DTO generator is disposed.
		if (factory != null && jbFactory.isGenerateDTO())
			{
			String dtoPackage = jbFactory.getDTOPackage();
			boolean generateManyAssociations = jbFactory.isGenerateDTOManyAssociations();
			generateDTO(generated, saveAll, dtoPackage, generateManyAssociations);
			}
		else
			disposeDTOGenerator();

		return generated;
		}

	}
