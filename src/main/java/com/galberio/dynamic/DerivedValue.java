package com.galberio.dynamic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A value computed by evaluate(). The dynamic values read during an evaluation become its
 * dependencies, and a change to any of them runs evaluate() again. A value that is evaluating is
 * not re-entered, so derived values that write each other's inputs settle down.
 */
public abstract class DerivedValue extends DynamicValue {
	/** The derived value whose evaluation is running, or null. */
	static DerivedValue current;
	private static int pauseCount;
	/** Values changed while paused, with the value that changed, run on the outermost continue. */
	private static final Map<DerivedValue, DynamicValue> pending = new LinkedHashMap<DerivedValue, DynamicValue>();
	/** Starts held by dontStartYet, or null when no hold is active. */
	private static Set<DerivedValue> held;
	private static int created, evaluations;

	transient Set<DynamicValue> dependencies = new LinkedHashSet<DynamicValue>();
	private List<DynamicParent> otherParents;
	private boolean started, evaluating;
	private DerivedValue outer;
	private int pauseBase;
	private DynamicValue source;
	private List<String> dirtyValues;

	/** Registers with the parent; does not evaluate. */
	protected DerivedValue(DynamicParent parent, String name) {
		super(parent, name);
		created++;
	}

	@Override
	protected Object readResolve() {
		dependencies = new LinkedHashSet<DynamicValue>();
		return super.readResolve();
	}

	/** Computes the value; values read with get() become the dependencies. */
	protected abstract void evaluate();

	/**
	 * Evaluates now and re-evaluates on every change of a dependency. Starting a started value
	 * evaluates it again. While starts are held the value is queued instead.
	 */
	public void start() {
		if (held != null) {
			held.add(this);
			return;
		}
		started = true;
		run(null);
	}

	/** Stops re-evaluating; may be called from evaluate(). start() makes it evaluate again. */
	public void stop() {
		started = false;
		dropDependencies();
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	public void dispose() {
		stop();
		if (otherParents != null) {
			for (DynamicParent p : otherParents) {
				p.removeValue(this);
			}
		}
		super.dispose();
	}

	/** Also registers this value under a second parent. */
	public void addDynamicValueParent(DynamicParent parent) {
		if (otherParents == null) {
			otherParents = new ArrayList<DynamicParent>();
		}
		otherParents.add(parent);
		parent.addValue(this);
	}

	/** The value whose change started the running evaluation, null on start. */
	public DynamicValue getSource() {
		return source;
	}

	/** Called by a dependency that changed. */
	void changed(DynamicValue changed) {
		if (!started || evaluating) {
			return;
		}
		if (dirtyValues != null) {
			dirtyValues.add(changed.getFullName());
		}
		if (held != null) {
			held.add(this);
		} else if (pauseCount > 0) {
			if (!pending.containsKey(this)) {
				pending.put(this, changed);
			}
		} else {
			run(changed);
		}
	}

	private void run(DynamicValue changed) {
		if (evaluating) {
			return;
		}
		evaluations++;
		source = changed;
		evaluateStart();
		try {
			evaluate();
		} finally {
			evaluateEnd();
			source = null;
		}
	}

	/**
	 * The values read until evaluateEnd() become the dependencies of this value, as if read in
	 * evaluate(). The old dependencies are dropped.
	 */
	public void evaluateStart() {
		dropDependencies();
		outer = current;
		current = this;
		evaluating = true;
		pauseBase = pauseCount;
	}

	public void evaluateEnd() {
		current = outer;
		outer = null;
		evaluating = false;
		if (!started) {
			dropDependencies();
		}
	}

	/** Reads register only when no pause began during this evaluation. */
	boolean isRecording() {
		return pauseCount == pauseBase;
	}

	private void dropDependencies() {
		for (DynamicValue value : dependencies) {
			value.dependents.remove(this);
		}
		dependencies.clear();
	}

	/** Same as evaluatePause(). */
	public void pause() {
		evaluatePause();
	}

	/** Same as evaluateContinue(). */
	public void play() {
		evaluateContinue();
	}

	/**
	 * Pauses derived evaluation until the matching evaluateContinue(). Pauses nest. While paused,
	 * reads register nothing and changed values are evaluated at the outermost continue.
	 */
	public static void evaluatePause() {
		pauseCount++;
	}

	public static void evaluateContinue() {
		pauseCount--;
		while (pauseCount == 0 && !pending.isEmpty()) {
			Iterator<Map.Entry<DerivedValue, DynamicValue>> i = pending.entrySet().iterator();
			Map.Entry<DerivedValue, DynamicValue> next = i.next();
			i.remove();
			if (next.getKey().started) {
				next.getKey().run(next.getValue());
			}
		}
	}

	/** Holds every start (and re-evaluation) until startNow() or cancelStart(). */
	public static void dontStartYet() {
		if (held == null) {
			held = new LinkedHashSet<DerivedValue>();
		}
	}

	/** Ends the hold and starts the held values in request order. */
	public static void startNow() {
		Set<DerivedValue> starts = held;
		held = null;
		if (starts != null) {
			for (DerivedValue value : starts) {
				value.start();
			}
		}
	}

	/** Ends the hold and drops the held starts; does nothing when no hold is active. */
	public static void cancelStart() {
		held = null;
	}

	public static String getStatistics() {
		return "Derived values created: " + created + ", evaluations: " + evaluations;
	}

	/** From now on, records which dependencies cause a re-evaluation. */
	public void storeDirtyValues() {
		dirtyValues = new ArrayList<String>();
	}

	public void clearDirtyValues() {
		if (dirtyValues != null) {
			dirtyValues.clear();
		}
	}

	/** The recorded dependencies that caused re-evaluation, separated by ", ". */
	public String getDirtyValues() {
		if (dirtyValues == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (String value : dirtyValues) {
			buf.append(buf.length() > 0 ? ", " : "").append(value);
		}
		return buf.toString();
	}
}
