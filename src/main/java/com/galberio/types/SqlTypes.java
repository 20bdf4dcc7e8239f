package com.galberio.types;

import java.util.Arrays;
import java.util.List;

/**
 * Facts about SQL column type names.
 */
public final class SqlTypes
{

	private static final List<String> NUMBERS = Arrays.asList("TINYINT", "SMALLINT", "INTEGER",
			"INT", "BIGINT", "DECIMAL", "NUMERIC", "REAL", "FLOAT", "DOUBLE");

	private static final List<String> BOOLEANS = Arrays.asList("BIT", "BOOLEAN");

	private SqlTypes()
	{
	}

	/**
	 * @return "0" for numeric types, "false" for boolean types, otherwise null (no value). Case is
	 *         ignored.
	 */
	public static String defaultValue(String sqlTypeName)
	{
		String name = sqlTypeName.toUpperCase();
		if (NUMBERS.contains(name))
			return "0";
		if (BOOLEANS.contains(name))
			return "false";
		return null;
	}

}
