package com.galberio.types;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galberio.core.Project;

import org.junit.Test;

/**
 * Loading a project resolves basic type references, including void, through findSimpleType.
 */
public class JavaTypesTest
{

	@Test
	public void voidResolvesAsSimpleTypeButClassesDoNot()
	{
		Project project = new Project();
		assertSame(project.getVoidType(), project.findSimpleType("void"));
		assertSame(project.getIntType(), project.findSimpleType("int"));
		assertNull(project.findSimpleType("String"));
	}

}
