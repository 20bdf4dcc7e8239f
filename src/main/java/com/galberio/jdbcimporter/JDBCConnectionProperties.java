package com.galberio.jdbcimporter;

import com.galberio.commons.ui.properties.AbstractConfigurableElement;
import com.galberio.dynamic.DynamicParent;

import java.util.HashMap;
import java.util.Map;

/**
 * The JDBC connection settings stored with a project: driver class, database URL, user and
 * password. All start empty.
 */
public class JDBCConnectionProperties extends AbstractConfigurableElement
{
	public static final String DRIVER = "driver";
	public static final String URL = "url";
	public static final String USER = "user";
	public static final String PASSWORD = "password";

	public JDBCConnectionProperties(DynamicParent parent)
	{
		super(parent);
		Map<String, String> options = new HashMap<String, String>();
		options.put(DRIVER, "");
		options.put(URL, "");
		options.put(USER, "");
		options.put(PASSWORD, "");
		setOptions(options);
	}

	@Override
	public String toString()
	{
		return "JDBCConnectionProperties";
	}
}
