package com.galberio.types;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facts about Java type names: which are simple (primitive or void), attribute (value) or
 * collection types, their default values, and the legality of identifiers. Type names may be
 * given in short or full form ("String" or "java.lang.String").
 */
public class JavaTypes
{

	private static final List<String> PRIMITIVES = Arrays.asList("boolean", "byte", "char", "short",
			"int", "long", "float", "double");

	private static final List<String> NUMBERS = Arrays.asList("byte", "char", "short", "int",
			"long", "float", "double");

	/** The model's date pseudo-types; their names are the javax.persistence.TemporalType names. */
	private static final List<String> SPECIAL_DATE_TYPES = Arrays.asList("DATE", "TIME", "TIMESTAMP");

	private static final List<String> ATTRIBUTE_CLASSES = Arrays.asList("java.lang.Boolean",
			"java.lang.Byte", "java.lang.Character", "java.lang.Short", "java.lang.Integer",
			"java.lang.Long", "java.lang.Float", "java.lang.Double", "java.lang.String",
			"java.math.BigDecimal", "java.math.BigInteger", "java.util.Date", "java.util.Calendar",
			"java.sql.Date", "java.sql.Time", "java.sql.Timestamp");

	private static final List<String> COLLECTION_CLASSES = Arrays.asList("java.util.Collection",
			"java.util.List", "java.util.ArrayList", "java.util.LinkedList", "java.util.Vector",
			"java.util.Set", "java.util.HashSet", "java.util.LinkedHashSet", "java.util.SortedSet",
			"java.util.TreeSet", "java.util.Map", "java.util.HashMap", "java.util.LinkedHashMap",
			"java.util.SortedMap", "java.util.TreeMap", "java.util.Hashtable");

	/** Classes outside java.lang whose simple names are looked up in their package by default. */
	private static final List<String> DEFAULT_IMPORTS = Arrays.asList("java.util.Date",
			"java.util.Calendar", "java.util.Iterator", "java.math.BigDecimal", "java.math.BigInteger");

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("abstract",
			"assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
			"continue", "default", "do", "double", "else", "enum", "extends", "final", "finally",
			"float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface",
			"long", "native", "new", "package", "private", "protected", "public", "return", "short",
			"static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws",
			"transient", "try", "void", "volatile", "while", "true", "false", "null"));

	private static final Set<String> attributes = new HashSet<String>();

	private static final Set<String> collections = new HashSet<String>();

	/** Simple class name to its package, for the common classes outside java.lang. */
	private final Map<String, String> defaultImports = new HashMap<String, String>();

	static {
		attributes.addAll(PRIMITIVES);
		attributes.addAll(SPECIAL_DATE_TYPES);
		addWithShortNames(attributes, ATTRIBUTE_CLASSES);
		addWithShortNames(collections, COLLECTION_CLASSES);
	}

	/** Made after the lists above, which its constructor reads. */
	private static final JavaTypes instance = new JavaTypes();

	private JavaTypes()
	{
		for (String name : COLLECTION_CLASSES)
			defaultImports.put(shortName(name), "java.util");
		for (String name : DEFAULT_IMPORTS)
			defaultImports.put(shortName(name), name.substring(0, name.lastIndexOf('.')));
	}

	private static void addWithShortNames(Set<String> set, List<String> fullNames)
	{
		for (String name : fullNames) {
			set.add(name);
			set.add(shortName(name));
		}
	}

	public static JavaTypes getInstance()
	{
		return instance;
	}

	/**
	 * @return the package of a commonly used class outside java.lang with this simple name (e.g.
	 *         "java.util" for "List"), or null.
	 */
	public String getDefaultImport(String simpleName)
	{
		return defaultImports.get(simpleName);
	}

	/** @return true for the primitive types and void. */
	public static boolean isSimple(String typeName)
	{
		return PRIMITIVES.contains(typeName) || isVoid(typeName);
	}

	public static boolean isVoid(String typeName)
	{
		return "void".equals(typeName);
	}

	/**
	 * @return true for value types: primitives, their wrappers, String, numbers and dates
	 *         (including the model's DATE, TIME and TIMESTAMP).
	 */
	public static boolean isAttribute(String typeName)
	{
		return attributes.contains(typeName);
	}

	/** @return true for the java.util collection and map types; type arguments are ignored. */
	public static boolean isCollection(String typeName)
	{
		int generic = typeName.indexOf('<');
		return collections.contains(generic < 0 ? typeName : typeName.substring(0, generic));
	}

	/** @return true for the model's date pseudo-types DATE, TIME and TIMESTAMP. */
	public static boolean isSpecialDateType(String typeName)
	{
		return SPECIAL_DATE_TYPES.contains(typeName);
	}

	/** @return the part after the last dot. */
	public static String shortName(String fullName)
	{
		return fullName.substring(fullName.lastIndexOf('.') + 1);
	}

	/** @return pkg.cls, or cls when the package is null or empty. */
	public static String fullName(String pkg, String cls)
	{
		return pkg == null || pkg.length() == 0 ? cls : pkg + "." + cls;
	}

	/**
	 * @return the literal text of a primitive type's default value ("0" or "false"), or null (no
	 *         value) for other types.
	 */
	public static String defaultValue(String typeName)
	{
		if (NUMBERS.contains(typeName))
			return "0";
		if ("boolean".equals(typeName))
			return "false";
		return null;
	}

	/**
	 * @return an error message, or null when the name is a legal Java identifier.
	 */
	public static String checkLegalJavaIdentifier(String name)
	{
		return checkLegalJavaIdentifier(name, false);
	}

	/**
	 * @param qualified true to accept a dotted name such as "a.b.C", each part being checked.
	 * @return an error message, or null when the name is legal.
	 */
	public static String checkLegalJavaIdentifier(String name, boolean qualified)
	{
		if (name == null || name.length() == 0)
			return "The name is empty";
		for (String part : qualified ? name.split("\\.", -1) : new String[] { name }) {
			if (KEYWORDS.contains(part))
				return "'" + part + "' is a reserved Java word";
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0)))
				return "'" + name + "' is not a legal Java identifier";
			for (int i = 1; i < part.length(); i++)
				if (!Character.isJavaIdentifierPart(part.charAt(i)))
					return "'" + name + "' is not a legal Java identifier";
		}
		return null;
	}

}
