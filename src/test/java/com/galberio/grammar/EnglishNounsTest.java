/*
 * Checks the English grammar returned by CodeGenerationProperties once GRAMMAR_ENGLISH is set. On
 * camel-case names only the last word changes, in plural and in singular.
 */
package com.galberio.grammar;

import static org.junit.Assert.assertEquals;

import com.galberio.config.CodeGenerationProperties;

import org.junit.Test;

/**
 * The "English" grammar option, as code generation gets it from the project's properties.
 */
public class EnglishNounsTest
{

	/**
	 * Each test takes its grammar from fresh properties set to the English option.
	 */
	private Grammar english()
	{
		CodeGenerationProperties properties = new CodeGenerationProperties(null);
		properties.setGrammar(CodeGenerationProperties.GRAMMAR_ENGLISH);
		return properties.getGrammar();
	}

	@Test
	public void plural()
	{
		Grammar g = english();
		assertEquals("orderItems", g.toPlural("orderItem"));
		assertEquals("categories", g.toPlural("category"));
		assertEquals("keys", g.toPlural("key"));
		assertEquals("addresses", g.toPlural("address"));
		assertEquals("analyses", g.toPlural("analysis"));
		// Irregular plurals apply to the last word too: salesPerson becomes salesPeople.
		assertEquals("salesPeople", g.toPlural("salesPerson"));
		assertEquals("humans", g.toPlural("human"));
		// data is its own plural and comes back unchanged.
		assertEquals("data", g.toPlural("data"));
	}

	@Test
	public void singular()
	{
		Grammar g = english();
		assertEquals("orderItem", g.toSingular("orderItems"));
		assertEquals("category", g.toSingular("categories"));
		assertEquals("address", g.toSingular("addresses"));
		assertEquals("box", g.toSingular("boxes"));
		assertEquals("case", g.toSingular("cases"));
		assertEquals("child", g.toSingular("children"));
		// A word that already ends in s may be singular: status is left alone, while statuses
		// loses its es.
		assertEquals("status", g.toSingular("status"));
		assertEquals("status", g.toSingular("statuses"));
	}

}
