package com.galberio.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Gives the object to use for an interface: the one registered for it, or else a new instance of
 * a default implementation. Tests register mocks (e.g. ui.MockDialogs) here in place of dialogs.
 */
public class NamedObjects
{
	private static final Logger log = Logger.getLogger(NamedObjects.class);

	private static final NamedObjects instance = new NamedObjects();

	private final Map<Class<?>, Object> objects = new HashMap<Class<?>, Object>();

	private NamedObjects()
	{
	}

	public static NamedObjects getInstance()
	{
		return instance;
	}

	/**
	 * Registers the object to return for the interface; null removes the registration.
	 */
	public synchronized <T> void register(Class<T> iface, T obj)
	{
		if (obj == null)
			objects.remove(iface);
		else
			objects.put(iface, obj);
	}

	/**
	 * @return the object registered for the interface, or a new instance of defaultImpl made with
	 *         its no-argument constructor.
	 */
	public synchronized <T> T create(Class<T> iface, Class<? extends T> defaultImpl)
	{
		Object obj = objects.get(iface);
		if (obj != null)
			return iface.cast(obj);
		try {
			return defaultImpl.newInstance();
		} catch (Exception e) {
			log.error("Could not create " + defaultImpl.getName(), e);
			throw new IllegalStateException("Could not create " + defaultImpl.getName() + " for "
					+ iface.getName(), e);
		}
	}

}
