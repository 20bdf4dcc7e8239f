package com.galberio.graphics;

import com.galberio.actions.ActionMethod;
import com.galberio.data.DataView;
import com.galberio.data.NameException;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicBoolean;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.DynamicValue;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Symbols in z-order (the last is on top), painted through a view, with the mouse handling that
 * selects, types into, drags and draws them.
 */
public abstract class Diagram implements DynamicParent {

	/** Space kept around symbols placed by the diagram and around the drawing. */
	private static final int GAP = 20;

	private static final Color HIGHLITE = new Color(0, 160, 0);

	protected Logger log = Logger.getLogger(getClass());

	private final DynamicParentImpl values = new DynamicParentImpl();

	private final DynamicString name = new DynamicString(this, "name");

	private final DynamicBoolean rectangularLines = new DynamicBoolean(this, "rectangularLines");

	private final DynamicList<Symbol> symbols = new DynamicList<Symbol>(this, "symbols");

	private transient DiagramView view;

	private transient ShowStatus showStatus;

	private transient boolean dirty;

	private transient boolean started;

	private transient Symbol selection;

	private transient Dragger dragger;

	/** The symbol pressed on while the button is down and no drag has started. */
	private transient Symbol pressed;

	private transient int pressX;

	private transient int pressY;

	/** The symbol the mouse is over and its temporary copy. */
	private transient Symbol hovered;

	private transient Symbol hoverSymbol;

	private transient int repaintHold;

	private transient boolean repaintWanted;

	private transient Dimension lastSize;

	public Diagram(String name) {
		this.name.set(name);
	}

	// ------------------------------------------------------------ DynamicParent and data

	public void addValue(DynamicValue value) {
		values.addValue(value);
	}

	public void removeValue(DynamicValue value) {
		values.removeValue(value);
	}

	public Iterator<DynamicValue> iterateValues() {
		return values.iterateValues();
	}

	public void dispose() {
		stopAllSymbols();
		values.dispose();
	}

	public String getName() {
		return name.get();
	}

	public String getNameStatic() {
		return name.getStatic();
	}

	public void setName(String newName) throws NameException {
		name.set(newName);
		setDirty(true);
	}

	public void setDirty(boolean b) {
		dirty = b;
	}

	public boolean isDirty() {
		return dirty;
	}

	/** @return whether the diagram can take commands. */
	public boolean isReady() {
		return true;
	}

	/** @return a text describing the diagram, or null. */
	public String getToolTipText() {
		return null;
	}

	// ------------------------------------------------------------ Life cycle

	/** Starts the symbols not started yet. */
	public void start() {
		started = true;
		for (Symbol s : new ArrayList<Symbol>(symbols.getStatic())) {
			if (!s.isStarted())
				s.start();
		}
	}

	public void stop() {
		stopAllSymbols();
	}

	public void stopAllSymbols() {
		started = false;
		for (Symbol s : new ArrayList<Symbol>(symbols.getStatic()))
			s.stop();
	}

	/** Removes every symbol. */
	public void clear() {
		stopAllSymbols();
		for (Symbol s : new ArrayList<Symbol>(symbols.getStatic()))
			remove(s);
	}

	// ------------------------------------------------------------ Symbols

	/** @return all symbols in z-order, hidden ones too. */
	public List<Symbol> getSymbols() {
		return new ArrayList<Symbol>(symbols);
	}

	public Iterator<Symbol> iterateAllSymbols() {
		return getSymbols().iterator();
	}

	public Iterator<Symbol> iterateVisibleSymbols() {
		ArrayList<Symbol> list = new ArrayList<Symbol>();
		for (Symbol s : symbols) {
			if (s.isVisible())
				list.add(s);
		}
		return list.iterator();
	}

	/** @return the place of the symbol in the z-order, -1 if not here. */
	int indexOf(Symbol s) {
		return symbols.getStatic().indexOf(s);
	}

	/**
	 * @return the symbols that are saved: the visible ones. A hidden symbol shows something the
	 *         model no longer has, which could not be found again when loading.
	 */
	List<Symbol> savedSymbols() {
		ArrayList<Symbol> list = new ArrayList<Symbol>();
		for (Symbol s : symbols.getStatic()) {
			if (s.isVisible())
				list.add(s);
		}
		return list;
	}

	public boolean contains(Symbol s) {
		return symbols.contains(s);
	}

	public boolean isShowing(Symbol s) {
		return contains(s);
	}

	/** Adds a symbol on top and starts it. Adding a symbol that is there does nothing. */
	public void add(Symbol s) {
		if (indexOf(s) >= 0)
			return;
		symbols.add(s);
		attach(s);
	}

	/** Adds or moves a symbol just behind another. */
	public void addBehind(Symbol s, Symbol reference) {
		symbols.remove(s);
		symbols.add(Math.max(0, indexOf(reference)), s);
		attach(s);
	}

	private void attach(Symbol s) {
		s.setDiagram(this);
		if (!started)
			start();
		else if (!s.isStarted())
			s.start();
		setDirty(true);
		repaint();
	}

	/** Puts a symbol back in view. */
	public void show(Symbol s) {
		add(s);
		repaint();
	}

	/** Places a new symbol where there is room, then adds it. */
	public void draw(Symbol s) {
		place(s);
		add(s);
	}

	/** Takes the symbol off the diagram; a symbol being typed into gets its text first. */
	public void remove(Symbol s) {
		if (indexOf(s) < 0)
			return;
		if (view != null)
			view.handleRemove(s);
		if (selection == s)
			select(null);
		if (hovered == s)
			setHover(null);
		symbols.remove(s);
		s.setDiagram(null);
		setDirty(true);
		repaint();
	}

	public void removeAll(Collection<? extends Symbol> list) {
		for (Symbol s : new ArrayList<Symbol>(list))
			remove(s);
	}

	/** Puts the replacement where the old symbol is, at its place in the z-order. */
	public void replace(Symbol old, Symbol replacement) {
		int index = indexOf(old);
		boolean wasSelected = selection == old;
		replacement.setLocation(old.getX(), old.getY());
		remove(old);
		symbols.add(index, replacement);
		attach(replacement);
		if (wasSelected)
			select(replacement);
	}

	/** @return the symbols showing the data, by identity. */
	public List<Symbol> findDataSymbols(Object data) {
		List<Symbol> list = new ArrayList<Symbol>();
		for (Symbol s : getSymbols()) {
			if (s instanceof DataView) {
				for (Object o : ((DataView) s).getData()) {
					if (o == data) {
						list.add(s);
						break;
					}
				}
			}
		}
		return list;
	}

	/**
	 * @return the symbols showing the data, and the symbols depending on them: lines attached to
	 *         them and symbols referring to them.
	 */
	public Collection<Symbol> findSymbolsThatNeedData(Object data) {
		Set<Symbol> found = new LinkedHashSet<Symbol>(findDataSymbols(data));
		boolean grown = true;
		while (grown) {
			grown = false;
			for (Symbol s : getSymbols()) {
				if (!found.contains(s) && dependsOn(s, found)) {
					found.add(s);
					grown = true;
				}
			}
		}
		return found;
	}

	private static boolean dependsOn(Symbol s, Set<Symbol> symbols) {
		if (s instanceof LineSymbol) {
			LineSymbol line = (LineSymbol) s;
			if (symbols.contains(line.getEnd(0)) || symbols.contains(line.getEnd(1)))
				return true;
		}
		for (Iterator<DynamicValue> i = s.iterateValues(); i.hasNext();) {
			DynamicValue v = i.next();
			if (v instanceof DynamicSymbolRef && symbols.contains(((DynamicSymbolRef<?>) v).getStatic()))
				return true;
		}
		return false;
	}

	/** @return the topmost visible symbol at the point other than except, or null. */
	public Symbol findSymbolAtExcept(int x, int y, Symbol except) {
		List<Symbol> list = getSymbols();
		for (int i = list.size() - 1; i >= 0; i--) {
			Symbol s = list.get(i);
			if (s != except && s.isVisible() && s.isAt(x, y))
				return s;
		}
		return null;
	}

	/** Draws a model object; the base diagram draws nothing and returns null. */
	public Symbol drawObject(Object object) {
		return null;
	}

	// ------------------------------------------------------------ Placing

	/** Chooses a free location for a symbol that is not added yet. */
	public void place(Symbol s) {
		int width = Math.max(theSize().width, s.getW() + 2 * GAP);
		for (int y = GAP;; y += GAP) {
			for (int x = GAP; x + s.getW() <= width; x += GAP) {
				if (isFree(x, y, s)) {
					s.setLocation(x, y);
					return;
				}
			}
		}
	}

	/** Places a symbol next to bounds: (1,0) to the right, (0,1) below, further on if taken. */
	public void placeBeside(Symbol s, Rectangle bounds, int dx, int dy) {
		int x = dx > 0 ? bounds.x + bounds.width + GAP : bounds.x;
		int y = dy > 0 ? bounds.y + bounds.height + GAP : bounds.y;
		while (!isFree(x, y, s)) {
			x += dx * GAP;
			y += dy * GAP;
		}
		s.setLocation(x, y);
	}

	private boolean isFree(int x, int y, Symbol s) {
		Rectangle r = new Rectangle(x - GAP / 2, y - GAP / 2, s.getW() + GAP, s.getH() + GAP);
		for (Iterator<Symbol> i = iterateVisibleSymbols(); i.hasNext();) {
			Symbol other = i.next();
			if (other != s && !(other instanceof LineSymbol) && other.getBounds().intersects(r))
				return false;
		}
		return true;
	}

	// ------------------------------------------------------------ Selection

	/** Selects a symbol; null clears the selection. */
	public void select(Symbol s) {
		if (s == selection)
			return;
		Symbol old = selection;
		selection = s;
		if (old != null)
			old.setSelected(false);
		if (s != null) {
			s.setSelected(true);
			String error = s.getError();
			if (error != null)
				setErrorStatus(error);
		}
		repaint();
	}

	/** Selects a symbol and one of its lines. */
	public void setSelection(Symbol s, int compNo, int lineNo) {
		select(s);
		if (s instanceof RectSymbol)
			((RectSymbol) s).select(compNo, lineNo);
	}

	/** @return the selected symbol, or null. */
	public Symbol getSelection() {
		return selection;
	}

	// ------------------------------------------------------------ Mouse

	public void mouseDown(int x, int y, int button) {
		pressed = null;
		if (hoverSymbol != null)
			setHover(null);
		if (dragger != null) {
			dragger.mouseDown(x, y);
			return;
		}
		Symbol sym = findSymbolAtExcept(x, y, null);
		if (sym == null) {
			select(null);
			return;
		}
		if (button == 1 && sym == selection && startTypingAt(sym, x, y))
			return;
		select(sym);
		if (sym instanceof RectSymbol) {
			RectSymbol rect = (RectSymbol) sym;
			int[] line = rect.findLine(x, y);
			if (line != null && line[1] < rect.getCompartmentSize(line[0]))
				rect.selectLine(line[0], line[1]);
		} else if (sym instanceof LineSymbol) {
			((LineSymbol) sym).selectAt(x, y);
		}
		if (button == 1) {
			pressed = sym;
			pressX = x;
			pressY = y;
		}
		repaint();
	}

	/** A press on the selected line of the selected symbol types into it. */
	private boolean startTypingAt(Symbol sym, int x, int y) {
		TypeHandler t = null;
		if (sym instanceof RectSymbol) {
			RectSymbol rect = (RectSymbol) sym;
			int[] line = rect.findLine(x, y);
			if (line == null)
				return false;
			if (line[1] >= rect.getCompartmentSize(line[0]))
				t = rect.typeNewLine(line[0]);
			else if (rect.isSelected(line[0], line[1]))
				t = rect.typeLine(line[0], line[1], x);
		} else if (sym instanceof LineSymbol) {
			t = ((LineSymbol) sym).typeAt(x, y);
		}
		if (t == null)
			return false;
		startTyping(t);
		return true;
	}

	public void mouseMove(int x, int y) {
		if (dragger != null) {
			dragger.mouseMove(x, y);
		} else if (pressed != null) {
			if (Math.abs(x - pressX) > 2 || Math.abs(y - pressY) > 2) {
				Symbol sym = pressed;
				pressed = null;
				setHover(null);
				startDragging(sym, pressX, pressY);
				if (dragger != null)
					dragger.mouseMove(x, y);
			}
		} else {
			Symbol sym = findSymbolAtExcept(x, y, hoverSymbol);
			if (sym != hovered)
				setHover(sym);
		}
	}

	public void mouseUp(int x, int y) {
		pressed = null;
		if (dragger != null)
			dragger.mouseUp(x, y);
	}

	private void setHover(Symbol sym) {
		if (hoverSymbol != null)
			hoverSymbol.stop();
		hovered = sym;
		hoverSymbol = sym != null ? hover(sym) : null;
		if (hoverSymbol != null && !hoverSymbol.isStarted())
			hoverSymbol.start();
		repaint();
	}

	/** @return a temporary symbol drawn over the one the mouse is over, or null. */
	protected Symbol hover(Symbol sym) {
		return null;
	}

	/**
	 * Starts dragging a pressed symbol. Controllers among the data of the symbols may take the
	 * drag; a line drags its selected point or a new bend point; other symbols move.
	 */
	protected void startDragging(Symbol sym, int x, int y) {
		for (Symbol s : getSymbols()) {
			if (s instanceof DataView) {
				for (Object o : ((DataView) s).getData()) {
					if (o instanceof DragSymbolController && ((DragSymbolController) o).handleDragSymbol(sym) != null)
						return;
				}
			}
		}
		if (sym instanceof LineSymbol) {
			LineSymbol line = (LineSymbol) sym;
			int pointNo = line.getSelectedPoint();
			if (pointNo < 0)
				pointNo = line.insertPointAt(x, y);
			if (pointNo >= 0)
				new DragPoint(this, line, pointNo);
		} else {
			new DragSymbol(this, sym, x, y, 1);
		}
	}

	/** Lets a line drawing take the mouse; drawing the same line again does nothing. */
	public void drawLine(DrawLine drawLine) {
		startDrag(drawLine);
	}

	void startDrag(Dragger d) {
		dragger = d;
	}

	void endDrag(Dragger d) {
		if (dragger == d)
			dragger = null;
		repaint();
	}

	// ------------------------------------------------------------ Typing and status

	public void startTyping(TypeHandler t) {
		if (view != null)
			view.startTyping(t);
	}

	public void cancelTyping() {
		if (view != null)
			view.cancelTyping();
	}

	public TypeHandler getTypeHandler() {
		return view != null ? view.getTypeHandler() : null;
	}

	public String getTypeFieldText() {
		return view != null ? view.getTypeFieldText() : null;
	}

	/** Shows a message in the status line; null or "" clears it. */
	public void setStatus(String msg) {
		if (showStatus != null)
			showStatus.setStatus(msg != null ? msg : "");
		else if (msg != null && msg.length() > 0)
			log.info(msg);
	}

	public void setErrorStatus(String msg) {
		if (showStatus != null)
			showStatus.setErrorStatus(msg);
		else
			log.warn(msg);
	}

	public void setShowStatus(ShowStatus s) {
		showStatus = s;
	}

	// ------------------------------------------------------------ View and painting

	public DiagramView getView() {
		return view;
	}

	/** Sets the view; symbols measure again in the new one. */
	public void setView(DiagramView v) {
		view = v;
		for (Symbol s : symbols.getStatic())
			s.view = null;
	}

	/** @return the area the symbols use, from 0,0 with a margin. */
	public Rectangle getDiagramBounds() {
		Rectangle r = new Rectangle();
		for (Iterator<Symbol> i = iterateVisibleSymbols(); i.hasNext();)
			r.add(i.next().getBounds());
		return new Rectangle(0, 0, r.x + r.width + GAP, r.y + r.height + GAP);
	}

	/** @return the size of the drawing area, at least 600 x 400. */
	public Dimension theSize() {
		Rectangle r = getDiagramBounds();
		return new Dimension(Math.max(r.width, 600), Math.max(r.height, 400));
	}

	/** Paints the visible symbols, then the hover copy and the target of a line being drawn. */
	public void paintSymbols(DiagramView v) {
		for (Iterator<Symbol> i = iterateVisibleSymbols(); i.hasNext();) {
			Symbol s = i.next();
			s.initView(v);
			s.draw(v);
		}
		if (hoverSymbol != null) {
			hoverSymbol.initView(v);
			hoverSymbol.draw(v);
		}
		if (dragger instanceof DrawLine && ((DrawLine) dragger).getHighlited() != null) {
			Rectangle r = ((DrawLine) dragger).getHighlited().getBounds();
			v.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4, HIGHLITE);
		}
	}

	/**
	 * Paints later; held while waitRepaint is in force. The size is measured paused, so a derived
	 * value that repaints does not come to depend on the size of every symbol.
	 */
	public void repaint() {
		if (view == null)
			return;
		if (repaintHold > 0) {
			repaintWanted = true;
			return;
		}
		DerivedValue.evaluatePause();
		Dimension size;
		try {
			size = theSize();
		} finally {
			DerivedValue.evaluateContinue();
		}
		if (!size.equals(lastSize)) {
			lastSize = size;
			view.updateSize();
		}
		view.repaint();
	}

	public void waitRepaint() {
		repaintHold++;
	}

	public void continueRepaint() {
		repaintHold--;
		if (repaintHold == 0 && repaintWanted) {
			repaintWanted = false;
			repaint();
		}
	}

	/** Has the view write the drawing to an image file, e.g. "PNG". */
	public void saveDiagramAs(File f, String format) throws IOException {
		view.saveImageAs(f, format);
	}

	@ActionMethod
	public void setRectangularLines(boolean b) {
		rectangularLines.set(b);
		repaint();
	}

	public boolean isRectangularLines() {
		return rectangularLines.get();
	}

	// ------------------------------------------------------------ XStream

	/** Starts a loaded diagram once the held derived values are let go. */
	private static class StartLoaded extends DerivedValue {
		private final Diagram diagram;

		StartLoaded(Diagram diagram) {
			super(diagram, "startLoaded");
			this.diagram = diagram;
		}

		@Override
		protected void evaluate() {
			stop();
			if (!diagram.started)
				diagram.start();
		}
	}

	/**
	 * Writes the general part (name, flags) and then the visible symbols through writeObject. Reading
	 * joins the symbol references once all symbols are read; the diagram starts with the other
	 * held derived values.
	 */
	public static abstract class DiagramConverter<T extends Diagram> extends GeneralXStreamConverter<T> {
		private static final String SYMBOLS = "symbols";

		public DiagramConverter(Class<T> clazz) {
			super(clazz);
		}

		@Override
		protected void marshal(T org, XStreamWriter out) {
			super.marshal(org, out);
			out.writeObject(SYMBOLS, ((Diagram) org).savedSymbols());
		}

		@Override
		protected void unmarshal(T t, XStreamReader in) {
			SymbolResolver.startDiagram();
			super.unmarshal(t, in);
			Diagram dup = t;
			List<?> list = in.readObject(dup, SYMBOLS, ArrayList.class);
			if (list != null) {
				for (Object o : list) {
					Symbol s = (Symbol) o;
					dup.symbols.getStatic().add(s);
					s.setDiagram(dup);
				}
			}
			SymbolResolver.endDiagram(dup.symbols.getStatic());
			new StartLoaded(dup).start();
		}
	}
}
