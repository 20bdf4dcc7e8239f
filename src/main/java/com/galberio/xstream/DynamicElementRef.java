package com.galberio.xstream;

import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;

/**
 * Dynamic reference to a project element. It is written as a reference by the subclass and read
 * back in two steps: unmarshalReference records the reference, and resolve looks the element up
 * once the whole project is read. In between, get and getStatic throw NotResolvedException.
 */
public abstract class DynamicElementRef<T> extends DynamicObject<T> implements XStreamValue, ProjectElementRef {

	/** True from unmarshal until resolve has set the element. */
	private transient boolean pending;

	protected DynamicElementRef(DynamicParent parent, String name, T value) {
		super(parent, name, value);
	}

	/**
	 * Looks up the element recorded by unmarshalReference.
	 * 
	 * @param context is the loaded project.
	 * @return the referenced element.
	 */
	public abstract T resolveElement(Object context);

	/**
	 * Records the reference while the reader is inside the reference's element.
	 */
	public abstract void unmarshalReference(XStreamReader in);

	@Override
	public T get() {
		if (pending) {
			throw new NotResolvedException(this);
		}
		return super.get();
	}

	@Override
	public T getStatic() {
		if (pending) {
			throw new NotResolvedException(this);
		}
		return super.getStatic();
	}

	/**
	 * Records the reference and queues it to be resolved after loading.
	 */
	public void unmarshal(XStreamReader in) {
		unmarshalReference(in);
		pending = true;
		ProjectElementResolver.instance.resolveLater(this);
	}

	/**
	 * Sets the element found by resolveElement. If the lookup throws, the reference stays pending.
	 */
	public void resolve(Object context) {
		T element = resolveElement(context);
		pending = false;
		set(element);
	}
}
