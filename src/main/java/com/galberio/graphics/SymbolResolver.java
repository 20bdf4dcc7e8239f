package com.galberio.graphics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Joins references between symbols after loading. A reference is written as the place of the
 * symbol among the saved symbols of its diagram; a diagram being read collects the references and resolves them against
 * its symbols once they are all read.
 * <p>
 * A copy of a single symbol has no diagram around it: with start(true) its references are joined
 * in cleanUp to the symbols written during the session, so the copy refers to the originals.
 */
public class SymbolResolver {

	/** Receives the symbol a reference stands for. */
	public interface Ref {
		void resolve(Symbol s);
	}

	private static class Pending {
		final int index;

		final Ref ref;

		Pending(int index, Ref ref) {
			this.index = index;
			this.ref = ref;
		}
	}

	/** The pending references of the diagrams being read, innermost last. */
	private static final LinkedList<List<Pending>> diagrams = new LinkedList<List<Pending>>();

	/** References read outside any diagram. */
	private static final List<Pending> orphans = new ArrayList<Pending>();

	/** The symbols written during the session, by the number written for them. */
	private static final Map<Integer, Symbol> written = new HashMap<Integer, Symbol>();

	private static boolean session;

	private static boolean resolveToOriginals;

	private SymbolResolver() {
	}

	/**
	 * Starts a load or copy session.
	 * 
	 * @param toOriginals join references outside the copied object to the symbols written
	 */
	public static void start(boolean toOriginals) {
		cleanUp();
		session = true;
		resolveToOriginals = toOriginals;
	}

	/** Ends the session; joins the references left over if asked to in start. */
	public static void cleanUp() {
		if (resolveToOriginals)
			resolve(orphans, null);
		diagrams.clear();
		orphans.clear();
		written.clear();
		session = false;
		resolveToOriginals = false;
	}

	/** @return the number to write for a reference to s, -1 if s is not saved with a diagram. */
	static int write(Symbol s) {
		Diagram d = s != null ? s.getDiagramStatic() : null;
		int index = d != null ? d.savedSymbols().indexOf(s) : -1;
		if (session && index >= 0)
			written.put(index, s);
		return index;
	}

	/** Registers a reference read from XML, to be joined when its diagram is read. */
	static void readLater(int index, Ref ref) {
		Pending p = new Pending(index, ref);
		if (diagrams.isEmpty())
			orphans.add(p);
		else
			diagrams.getLast().add(p);
	}

	static void startDiagram() {
		diagrams.add(new ArrayList<Pending>());
	}

	/** Joins the references read inside the diagram to its symbols. */
	static void endDiagram(List<Symbol> symbols) {
		resolve(diagrams.removeLast(), symbols);
	}

	private static void resolve(List<Pending> pending, List<Symbol> symbols) {
		for (Pending p : pending) {
			Symbol s = symbols != null ? (p.index < symbols.size() ? symbols.get(p.index) : null) : written.get(p.index);
			p.ref.resolve(s);
		}
	}
}
