package com.galberio.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.io.InputStream;

import org.codehaus.groovy.control.CompilationFailedException;

public class GroovyUtils {

	/**
	 * Reads a file in the class-library starting with "/".
	 */
	public static Class<?> readGroovyClass(Class<?> cl, String groovyFile)
	    throws CompilationFailedException
	{
		// Without a leading "/" the path is resolved relative to the package of cl.
		InputStream in = cl.getResourceAsStream(groovyFile);
		// Fails here with the resource name instead of handing a null stream to the parser.
		if (in == null) throw new IllegalArgumentException("Resource not found: " + groovyFile + " from class " + cl.getCanonicalName());
		return readGroovyClass(cl, in);
	}
	
	public static Class<?> readGroovyClass(Class<?> cl, InputStream in)
	    throws CompilationFailedException
	{
		// A new loader on every call, with cl's loader as parent, so the script can use classes
		// that cl can see; parsed classes are not shared between calls.
		GroovyClassLoader loader = new GroovyClassLoader(cl.getClassLoader());
		// Groovy 3 no longer has parseClass(InputStream), so the stream gets a generated name.
		return loader.parseClass(in, "script" + System.currentTimeMillis() + ".groovy");
	}
	
	public static GroovyObject readGroovyClassAndInstantiate(Class<?> cl, String groovyFile)
	    throws CompilationFailedException, InstantiationException, IllegalAccessException
	{
		Class<?> groovyClass = readGroovyClass(cl, groovyFile);
		return instantiate(groovyClass);
	}

	public static GroovyObject parseGroovyTextAndInstantiate(Class<?> cl, String groovyText)
	    throws CompilationFailedException, IllegalAccessException, InstantiationException
	{
		Class<?> groovyClass = parseGroovyText(cl, groovyText);
		return instantiate(groovyClass);
	}

	/**
	 * Input the content of a .groovy-file,
	 * then you get a Groovy-class.
	 * In addition you need the corresponding Java-class,
	 * and then you can simply call newInstance
	 * and you get a Groovy-object, which can be cast
	 * to the Java-class.
	 */
	public static Class<?> parseGroovyText(Class<?> cl, String groovyText)
	    throws CompilationFailedException, IllegalAccessException
	{
		GroovyClassLoader loader = new GroovyClassLoader(cl.getClassLoader());
		return loader.parseClass(groovyText);
	}
	
	/**
	 * Input a Groovy-class,
	 * and then a GroovyObject
	 * is returned.
	 */
	public static GroovyObject instantiate(Class<?> groovyClass)
	    throws InstantiationException, IllegalAccessException
	{
		// Needs a no-argument constructor, and the cast fails for a class that does not implement
		// GroovyObject.
		GroovyObject ret = (GroovyObject)groovyClass.newInstance();
		return ret;
	}
}
