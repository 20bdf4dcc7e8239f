package com.galberio.dynamic_util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with variables written as ${name} or $name. generate replaces each variable found in the
 * map by its value; names are case-sensitive and unknown variables are left as written.
 */
public class Template
{

	private static final Pattern VARIABLE = Pattern
			.compile("\\$\\{([^}]*)\\}|\\$([A-Za-z_][A-Za-z0-9_]*)");

	private final String text;

	public Template(String text)
	{
		this.text = text;
	}

	/** Reads the template text (UTF-8) from the stream and closes it. */
	public Template(InputStream in) throws IOException
	{
		this(FileUtil.readText(new InputStreamReader(in, StandardCharsets.UTF_8)));
	}

	/** @return the text with the known variables replaced. */
	public String generate(Map<String, String> variables)
	{
		Matcher m = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String name = m.group(1) != null ? m.group(1) : m.group(2);
			String value = variables.get(name);
			m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(result);
		return result.toString();
	}

	/** @return the generated text as a UTF-8 stream. */
	public InputStream generateStream(Map<String, String> variables)
	{
		return new ByteArrayInputStream(generate(variables).getBytes(StandardCharsets.UTF_8));
	}

}
