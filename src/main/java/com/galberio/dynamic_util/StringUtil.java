package com.galberio.dynamic_util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtil
{

	/** The line terminator of this platform. */
	public static final String NEWLINE = System.getProperty("line.separator");

	private StringUtil()
	{
	}

	/** Joins the elements' strings with exactly sep between them. */
	public static String array2string(Object[] a, String sep)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (i > 0)
				buf.append(sep);
			buf.append(a[i]);
		}
		return buf.toString();
	}

	/** Joins the converted elements with exactly sep between them. */
	public static <T> String array2string(T[] a, String sep, Converter<? super T> c)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (i > 0)
				buf.append(sep);
			buf.append(c.convert(a[i]));
		}
		return buf.toString();
	}

	/** Joins the elements' strings with exactly sep between them. */
	public static String concat(Collection<?> c, String sep)
	{
		return array2string(c.toArray(), sep);
	}

	/** Joins the converted elements with exactly sep between them. */
	public static <T> String concat(Collection<? extends T> c, String sep, Converter<? super T> conv)
	{
		StringBuilder buf = new StringBuilder();
		for (Iterator<? extends T> i = c.iterator(); i.hasNext();) {
			buf.append(conv.convert(i.next()));
			if (i.hasNext())
				buf.append(sep);
		}
		return buf.toString();
	}

	/**
	 * Splits a camel-case name into words and capitalises the first one, e.g. "renameDiagram"
	 * gives "Rename Diagram".
	 */
	public static String camelCaseToSeparateWords(String s)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (i == 0)
				c = Character.toUpperCase(c);
			else if (Character.isUpperCase(c) && Character.isLetterOrDigit(s.charAt(i - 1))
					&& !Character.isUpperCase(s.charAt(i - 1)))
				buf.append(' ');
			buf.append(c);
		}
		return buf.toString();
	}

	/** @return s with every occurrence of what removed. */
	public static String remove(String s, String what)
	{
		return s.replace(what, "");
	}

	/** @return s without the prefix, or s unchanged if it does not start with it. */
	public static String removeStart(String s, String prefix)
	{
		return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
	}

	/** @return s without the suffix, or s unchanged if it does not end with it. */
	public static String removeEnd(String s, String suffix)
	{
		return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}

	/**
	 * @return the lines of the text (without terminators) in a new, modifiable list. A terminator
	 *         at the very end starts no extra line.
	 */
	public static List<String> separateLines(String text)
	{
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\r\n|\r|\n", -1))
			lines.add(line);
		if (lines.get(lines.size() - 1).length() == 0)
			lines.remove(lines.size() - 1);
		return lines;
	}

	/**
	 * @return the parts of s between the separators; an empty string gives an empty list.
	 */
	public static List<String> split(String s, String sep)
	{
		List<String> parts = new ArrayList<String>();
		if (s.length() == 0)
			return parts;
		int start = 0;
		for (int end; (end = s.indexOf(sep, start)) >= 0; start = end + sep.length())
			parts.add(s.substring(start, end));
		parts.add(s.substring(start));
		return parts;
	}

	/** @return the part of s before the first c, or all of s if there is no c. */
	public static String stringBefore(String s, char c)
	{
		int i = s.indexOf(c);
		return i < 0 ? s : s.substring(0, i);
	}

	/** @return the part of s after the first c, or "" if there is no c. */
	public static String stringAfter(String s, char c)
	{
		int i = s.indexOf(c);
		return i < 0 ? "" : s.substring(i + 1);
	}

	/** @return the string in double quotes, or "null". */
	public static String quoteString(String s)
	{
		return s == null ? "null" : "\"" + s + "\"";
	}

}
