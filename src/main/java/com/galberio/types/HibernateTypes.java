package com.galberio.types;

/**
 * Maps between Hibernate basic type names and Java type names.
 */
public class HibernateTypes
{

	private static final HibernateTypes instance = new HibernateTypes();

	/**
	 * Each row: the Hibernate type, the Java type it reads as, then other Java types that map to
	 * it. The first row naming a Java type gives its Hibernate type.
	 */
	private static final String[][] TYPES = { { "integer", "int", "java.lang.Integer" },
			{ "long", "long", "java.lang.Long" }, { "short", "short", "java.lang.Short" },
			{ "float", "float", "java.lang.Float" }, { "double", "double", "java.lang.Double" },
			{ "character", "char", "java.lang.Character" }, { "byte", "byte", "java.lang.Byte" },
			{ "boolean", "boolean", "java.lang.Boolean" }, { "yes_no", "boolean" },
			{ "true_false", "boolean" }, { "string", "java.lang.String" },
			{ "text", "java.lang.String" }, { "date", "DATE", "java.sql.Date" },
			{ "time", "TIME", "java.sql.Time" },
			{ "timestamp", "TIMESTAMP", "java.util.Date", "java.sql.Timestamp" },
			{ "calendar", "java.util.Calendar" }, { "big_decimal", "java.math.BigDecimal" },
			{ "big_integer", "java.math.BigInteger" }, { "locale", "java.util.Locale" },
			{ "timezone", "java.util.TimeZone" }, { "currency", "java.util.Currency" },
			{ "class", "java.lang.Class" }, { "binary", "byte[]" }, { "clob", "java.sql.Clob" },
			{ "blob", "java.sql.Blob" } };

	private HibernateTypes()
	{
	}

	public static HibernateTypes getInstance()
	{
		return instance;
	}

	/**
	 * @return the Java type for a Hibernate type name (the model's DATE, TIME and TIMESTAMP for
	 *         the date types), or null when there is none.
	 */
	public String hibernate2Java(String hibernateType)
	{
		for (String[] row : TYPES)
			if (row[0].equals(hibernateType))
				return row[1];
		return null;
	}

	/**
	 * @return the Hibernate type for a Java type name (java.lang classes may be given by their
	 *         short name), or null when there is none.
	 */
	public String javaType2hibernateType(String javaFullName)
	{
		String langName = "java.lang." + javaFullName;
		for (String[] row : TYPES)
			for (int i = 1; i < row.length; i++)
				if (row[i].equals(javaFullName) || row[i].equals(langName))
					return row[0];
		return null;
	}

}
