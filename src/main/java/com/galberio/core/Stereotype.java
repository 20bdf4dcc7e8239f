package com.galberio.core;

import java.io.Serializable;

/**
 * A named stereotype of a class, operation or variable. Stereotypes are looked up by name, so two
 * stereotypes of the same kind (class, operation or variable) are equal when their names are:
 * a class stereotype typed as "Persistent" equals ClassStereotype.PERSISTENT.
 */
public abstract class Stereotype implements Serializable
{

	private static final long serialVersionUID = 1L;

	private final String name;

	protected Stereotype(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/** @return the name in guillemets as shown in diagrams, e.g. "&lt;&lt;Persistent&gt;&gt;". */
	public String getStereotypeText()
	{
		return "<<" + name + ">>";
	}

	/** @return the direct subclass of Stereotype this one belongs to. */
	private Class<?> kind()
	{
		Class<?> c = getClass();
		while (c.getSuperclass() != Stereotype.class)
			c = c.getSuperclass();
		return c;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Stereotype && kind() == ((Stereotype) obj).kind()
				&& name.equals(((Stereotype) obj).name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

}
