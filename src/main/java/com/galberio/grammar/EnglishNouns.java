package com.galberio.grammar;

/**
 * English nouns: the regular endings plus a small table of common irregular nouns. The nouns are
 * usually camel-case names such as "orderItem", so only the last word is changed. Irregular and
 * uncountable words match a whole name or its last camel-case word ("salesPerson" gives
 * "salesPeople", "human" does not give "humen").
 */
public class EnglishNouns implements Grammar
{

	/** Words with the same singular and plural form. */
	private static final String[] UNCOUNTABLE = { "data", "equipment", "fish", "information",
			"metadata", "news", "series", "sheep", "software", "species" };

	/** Singular and plural forms the endings below get wrong in at least one direction. */
	private static final String[][] IRREGULAR = { { "alias", "aliases" }, { "bus", "buses" },
			{ "cache", "caches" }, { "child", "children" }, { "cookie", "cookies" },
			{ "criterion", "criteria" }, { "echo", "echoes" }, { "foot", "feet" },
			{ "goose", "geese" }, { "half", "halves" }, { "hero", "heroes" }, { "knife", "knives" },
			{ "leaf", "leaves" }, { "life", "lives" }, { "man", "men" }, { "mouse", "mice" },
			{ "movie", "movies" }, { "person", "people" }, { "potato", "potatoes" },
			{ "self", "selves" }, { "shelf", "shelves" }, { "status", "statuses" },
			{ "thief", "thieves" }, { "tomato", "tomatoes" }, { "tooth", "teeth" },
			{ "wife", "wives" }, { "wolf", "wolves" }, { "woman", "women" } };

	public String toPlural(String noun)
	{
		if (noun == null || noun.length() == 0 || isWord(noun, UNCOUNTABLE))
			return noun;
		for (String[] forms : IRREGULAR)
			if (endsWithWord(noun, forms[0]))
				return replaceWord(noun, forms[0], forms[1]);
		String lower = noun.toLowerCase();
		if (lower.endsWith("sis"))
			return noun.substring(0, noun.length() - 2) + "es";
		if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("z")
				|| lower.endsWith("ch") || lower.endsWith("sh"))
			return noun + "es";
		if (lower.endsWith("y") && lower.length() > 1 && !isVowel(lower.charAt(lower.length() - 2)))
			return noun.substring(0, noun.length() - 1) + "ies";
		return noun + "s";
	}

	public String toSingular(String noun)
	{
		if (noun == null || noun.length() == 0 || isWord(noun, UNCOUNTABLE))
			return noun;
		for (String[] forms : IRREGULAR)
			if (endsWithWord(noun, forms[1]))
				return replaceWord(noun, forms[1], forms[0]);
		String lower = noun.toLowerCase();
		if (lower.endsWith("yses"))
			return noun.substring(0, noun.length() - 2) + "is";
		if (lower.endsWith("ies") && lower.length() > 3)
			return noun.substring(0, noun.length() - 3) + "y";
		if (lower.endsWith("sses") || lower.endsWith("xes") || lower.endsWith("zes")
				|| lower.endsWith("ches") || lower.endsWith("shes"))
			return noun.substring(0, noun.length() - 2);
		if (lower.endsWith("s") && !lower.endsWith("ss") && !lower.endsWith("us")
				&& !lower.endsWith("is"))
			return noun.substring(0, noun.length() - 1);
		return noun;
	}

	private static boolean isVowel(char c)
	{
		return "aeiou".indexOf(c) >= 0;
	}

	private static boolean isWord(String noun, String[] words)
	{
		for (String word : words)
			if (endsWithWord(noun, word))
				return true;
		return false;
	}

	/**
	 * @return true if the noun is the word, or ends with it as a camel-case word (starting with a
	 *         capital letter). Letter case is ignored otherwise.
	 */
	private static boolean endsWithWord(String noun, String word)
	{
		int start = noun.length() - word.length();
		return start >= 0 && noun.regionMatches(true, start, word, 0, word.length())
				&& (start == 0 || Character.isUpperCase(noun.charAt(start)));
	}

	/** Replaces the last word, keeping the case of its first letter. */
	private static String replaceWord(String noun, String word, String replacement)
	{
		int start = noun.length() - word.length();
		char first = replacement.charAt(0);
		if (Character.isUpperCase(noun.charAt(start)))
			first = Character.toUpperCase(first);
		return noun.substring(0, start) + first + replacement.substring(1);
	}

}
