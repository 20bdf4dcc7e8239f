/*
 * Checks DerivedValue, which evaluates on start and again when a value read in its last evaluation
 * changes. Watch records what each evaluation read, so each expected list traces exactly when a
 * reevaluation happened. The tests cover switching what is read, list changes, nested pauses,
 * values that feed each other, and held starts.
 */
package com.galberio.dynamic;

import static org.junit.Assert.assertEquals;

import com.galberio.core.ErrorList;
import com.galberio.core.Tag;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DynamicTest {

	/** Counts its evaluations and records what it read. */
	private static class Watch extends DerivedValue {
		final List<Object> seen = new ArrayList<Object>();
		/**
		 * The base reads nothing. Subclasses override this to choose the dynamic values the watch
		 * depends on.
		 */
		Object read() {
			return null;
		}
		Watch() {
			super(null, "watch");
		}
		protected void evaluate() {
			seen.add(read());
		}
	}

	@Test
	public void derivedValueFollowsWhatItReadsAndDropsWhatItNoLongerReads() {
		final Tag first = new Tag("a");
		final Tag second = new Tag("b");
		final DynamicBoolean useFirst = new DynamicBoolean(null, "useFirst", true);
		Watch watch = new Watch() {
			Object read() {
				return useFirst.get() ? first.getName() : second.getName();
			}
		};
		watch.start();
		first.setName("a2");
		useFirst.set(false);
		first.setName("a3");
		second.setName("b2");
		// Start reads "a", and a2 reevaluates. The switch reads "b", after which a3 records
		// nothing because first is no longer read, and b2 reevaluates.
		assertEquals(List.of("a", "a2", "b", "b2"), watch.seen);
	}

	@Test
	public void listChangeReevaluatesReaderBeforeTheWriteReturns() {
		final ErrorList errors = new ErrorList(null);
		Watch watch = new Watch() {
			Object read() {
				return errors.getErrors().size();
			}
		};
		watch.start();
		errors.add("missing type");
		assertEquals(List.of(0, 1), watch.seen);
	}

	@Test
	public void pausesNestAndRunTheChangesAtTheOutermostContinue() {
		final DynamicInt value = new DynamicInt(null, "value");
		Watch watch = new Watch() {
			Object read() {
				return value.get();
			}
		};
		watch.start();
		DerivedValue.evaluatePause();
		DerivedValue.evaluatePause();
		value.set(1);
		DerivedValue.evaluateContinue();
		// The inner continue still leaves the outer pause open, so only the start's 0 is recorded.
		assertEquals(List.of(0), watch.seen);
		DerivedValue.evaluateContinue();
		assertEquals(List.of(0, 1), watch.seen);
	}

	@Test
	public void derivedValuesThatWriteEachOthersInputsSettle() {
		final DynamicInt x = new DynamicInt(null, "x");
		final DynamicInt y = new DynamicInt(null, "y");
		new DerivedValue(null, "x to y") {
			protected void evaluate() {
				y.set(x.get() + 1);
			}
		}.start();
		new DerivedValue(null, "y to x") {
			protected void evaluate() {
				x.set(y.get() + 1);
			}
		}.start();
		x.set(10);
		// Setting x to 10 gives y 11. The assertion holds only if the cycle back through x stops
		// there instead of counting up.
		assertEquals(11, y.getStatic());
	}

	@Test
	public void heldStartsRunOnStartNowAndAreDroppedByCancelStart() {
		Watch kept = new Watch();
		Watch dropped = new Watch();
		DerivedValue.dontStartYet();
		kept.start();
		assertEquals(0, kept.seen.size());
		DerivedValue.startNow();
		assertEquals(1, kept.seen.size());

		DerivedValue.dontStartYet();
		dropped.start();
		// The held start is dropped, so the startNow that follows has nothing to run.
		DerivedValue.cancelStart();
		DerivedValue.startNow();
		DerivedValue.cancelStart();
		assertEquals(0, dropped.seen.size());
	}
}
