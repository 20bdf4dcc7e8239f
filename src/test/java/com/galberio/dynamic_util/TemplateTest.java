/*
 * Checks that buildTemplateCode fills both ${Var} and $var forms from the map, treats var and Var
 * as different names, and leaves a placeholder that has no entry as written.
 */
package com.galberio.dynamic_util;

import static org.junit.Assert.assertEquals;

import com.galberio.codegen.AbstractCodeGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Code templates as the code generators fill them.
 */
public class TemplateTest
{

	@Test
	public void fillsBothVariableFormsCaseSensitively()
	{
		Properties templates = new Properties();
		templates.setProperty("add", "get${Var}().add($param); // $var, $unknown");
		Map<String, String> variables = new HashMap<String, String>();
		variables.put("var", "items");
		variables.put("Var", "Items");
		variables.put("param", "item");
		assertEquals("getItems().add(item); // items, $unknown",
				AbstractCodeGenerator.buildTemplateCode(templates, "add", variables));
	}

}
