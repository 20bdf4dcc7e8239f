package com.galberio.commons.ui.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galberio.config.ProjectProperties;

import java.util.Properties;

import org.junit.Test;

public class CommonsTest
{
	/**
	 * The options saved in the odx file leave out the root package that has no value yet, and
	 * options read back from a file replace only the keys it holds, so the others keep their
	 * defaults.
	 */
	@Test
	public void savedOptionsSkipNullsAndReadOptionsKeepDefaults()
	{
		Properties saved = new ProjectProperties(null).getOptions();
		assertFalse(saved.containsKey(ProjectProperties.ROOT_PACKAGE));
		assertEquals("true", saved.getProperty(ProjectProperties.CREATE_LOG4J_CONFIG));

		Properties read = new Properties();
		read.put(ProjectProperties.ROOT_PACKAGE, "com.example");
		read.put(ProjectProperties.CREATE_HIBERNATE_PROPERTIES, "false");
		ProjectProperties loaded = new ProjectProperties(null);
		loaded.setOptions(read);
		assertEquals("com.example", loaded.getRootPackage());
		assertFalse(loaded.createHibernateProperties());
		assertTrue(loaded.createLog4JProperties());
	}

}
