package com.galberio.dynamic;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A named value owned by a DynamicParent. Reading it with a registering getter while a
 * DerivedValue evaluates makes that derived value depend on it; a change re-evaluates the
 * dependents before the write returns.
 */
public class DynamicValue {
	protected static final Logger valueLog = Logger.getLogger(DynamicValue.class);

	private DynamicParent parent;
	private final String name;
	/**
	 * The derived values that read this value during their last evaluation. Transient: refilled
	 * empty by readResolve when the value is loaded by reflection.
	 */
	transient Set<DerivedValue> dependents = new LinkedHashSet<DerivedValue>();

	/**
	 * A non-null parent registers the new value.
	 */
	public DynamicValue(DynamicParent parent, String name) {
		this.parent = parent;
		this.name = name;
		if (parent != null) {
			parent.addValue(this);
		}
	}

	public String getName() {
		return name;
	}

	public DynamicParent getParent() {
		return parent;
	}

	/** Sets the field only; registering with the parent is up to the caller. */
	public void setParent(DynamicParent parent) {
		this.parent = parent;
	}

	/** The parent followed by "." and the name, or just the name without a parent. */
	public String getFullName() {
		return parent != null ? parent + "." + name : name;
	}

	/** Called by XStream after loading the value by reflection, which skips the transient fields. */
	protected Object readResolve() {
		dependents = new LinkedHashSet<DerivedValue>();
		return this;
	}

	/** A transient value is not saved. */
	public boolean isTransient() {
		return false;
	}

	/**
	 * Makes the derived value that is evaluating depend on this value. Nothing is recorded outside
	 * an evaluation or while evaluation is paused.
	 */
	public void registerDerivedValue() {
		DerivedValue reader = DerivedValue.current;
		if (reader != null && reader != this && reader.isRecording()) {
			reader.dependencies.add(this);
			dependents.add(reader);
		}
	}

	/** Re-evaluates the dependents of this value (or queues them while paused or held). */
	public void updateDerivedValues() {
		for (DerivedValue dependent : new ArrayList<DerivedValue>(dependents)) {
			dependent.changed(this);
		}
	}

	/** For debugging: the derived values that depend on this value. */
	public String getDerivedValues() {
		return dependents.toString();
	}

	/** Detaches the value from its parent and from its dependents. */
	public void dispose() {
		if (parent != null) {
			parent.removeValue(this);
		}
		for (DerivedValue dependent : dependents) {
			dependent.dependencies.remove(this);
		}
		dependents.clear();
	}

	@Override
	public String toString() {
		return getFullName();
	}
}
