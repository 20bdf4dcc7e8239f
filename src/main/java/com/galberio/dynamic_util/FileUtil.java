package com.galberio.dynamic_util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reading text and properties.
 */
public final class FileUtil
{
	private static final Logger log = Logger.getLogger(FileUtil.class);

	private FileUtil()
	{
	}

	/**
	 * Reads everything from the reader and closes it.
	 */
	public static String readText(Reader in) throws IOException
	{
		try {
			StringBuilder text = new StringBuilder();
			char[] buf = new char[4096];
			for (int n; (n = in.read(buf)) != -1;)
				text.append(buf, 0, n);
			return text.toString();
		} finally {
			in.close();
		}
	}

	/**
	 * Loads the resource "&lt;SimpleName&gt;.properties" that lies beside the class. A missing or
	 * unreadable resource is logged and gives empty properties.
	 */
	public static Properties loadProperties(Class<?> c)
	{
		Properties properties = new Properties();
		String name = c.getSimpleName() + ".properties";
		InputStream in = c.getResourceAsStream(name);
		if (in == null) {
			log.error("Missing resource " + name + " beside " + c.getName());
			return properties;
		}
		try {
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log.error("Could not read " + name, e);
		}
		return properties;
	}

}
