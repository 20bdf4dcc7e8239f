package com.galberio.graphics;

import com.galberio.data.ChangeNameCommand;
import com.galberio.data.NameException;
import com.galberio.data.NameProperty;
import com.galberio.data.UndoManager;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicInt;
import com.galberio.dynamic.GetSetProperty;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A box of numbered compartments, each a list of text lines. Separator lines are drawn between
 * the visible compartments. One line can be selected and typed into.
 */
public class RectSymbol extends Symbol {

	/** Space between the border and the text. */
	private static final int MARGIN = 4;

	/** Space above and below the lines of a compartment. */
	private static final int PAD = 2;

	/** Height of a visible compartment without lines. */
	private static final int EMPTY_HEIGHT = 8;

	private static class Compartment {
		final ArrayList<StringInfo> lines = new ArrayList<StringInfo>();

		boolean visible = true;
	}

	private DynamicInt x = new DynamicInt(this, "x");

	private DynamicInt y = new DynamicInt(this, "y");

	private DynamicInt width = new DynamicInt(this, "width");

	private DynamicInt height = new DynamicInt(this, "height");

	private ArrayList<Compartment> compartments = new ArrayList<Compartment>();

	private transient ArrayList<DerivedText> derivedTexts = new ArrayList<DerivedText>();

	private transient int selectedCompartment = -1;

	private transient int selectedLine = -1;

	/** Height of a text line as last measured. */
	private transient int lineHeight;

	/** False when the size must be measured again. */
	private transient boolean measured;

	public RectSymbol() {
	}

	// ------------------------------------------------------------ Geometry

	@Override
	public int getX() {
		return x.get();
	}

	@Override
	public int getY() {
		return y.get();
	}

	@Override
	public int getW() {
		measure(fontSize());
		return width.get();
	}

	@Override
	public int getH() {
		measure(fontSize());
		return height.get();
	}

	@Override
	public void setLocation(int nx, int ny) {
		if (x.getStatic() != nx)
			x.set(nx);
		if (y.getStatic() != ny)
			y.set(ny);
	}

	@Override
	protected void initView(FontSize view) {
		super.initView(view);
		measured = false;
	}

	/** Minimum width of the box. */
	protected int getMinWidth() {
		return 40;
	}

	/** Sizes the box to its visible lines. */
	private void measure(FontSize fs) {
		if (measured)
			return;
		measured = true;
		lineHeight = fs.getFontHeight() + 4;
		int w = getMinWidth();
		int h = 0;
		for (Compartment c : compartments) {
			if (!c.visible)
				continue;
			h += compartmentHeight(c);
			for (StringInfo info : c.lines)
				w = Math.max(w, fs.getStringWidth(info) + 2 * MARGIN + 2);
		}
		if (width.getStatic() != w)
			width.set(w);
		if (height.getStatic() != h)
			height.set(h);
	}

	private int compartmentHeight(Compartment c) {
		return Math.max(c.lines.size() * lineHeight + 2 * PAD, EMPTY_HEIGHT);
	}

	/** Text, lines or compartments changed: measure again and paint. */
	private void changed() {
		measured = false;
		repaint();
	}

	/** @return the top of a compartment, or of the box bottom if compNo is past the last. */
	private int compartmentTop(int compNo) {
		measure(fontSize());
		int top = getY();
		for (int i = 0; i < compNo && i < compartments.size(); i++) {
			if (compartments.get(i).visible)
				top += compartmentHeight(compartments.get(i));
		}
		return top;
	}

	/** @return the rectangle of a text line in diagram coordinates. */
	private Rectangle lineBounds(int compNo, int lineNo) {
		int top = compartmentTop(compNo) + PAD + lineNo * lineHeight;
		return new Rectangle(getX() + MARGIN, top, getW() - 2 * MARGIN, lineHeight);
	}

	/**
	 * Returns the absolute position of a line: the middle of its right end. A negative line gives
	 * the top right of the compartment.
	 */
	public Point getLinePos(int compNo, int lineNo) {
		if (lineNo < 0 || !compartments.get(compNo).visible)
			return new Point(getX() + getW(), compartmentTop(compNo));
		Rectangle r = lineBounds(compNo, lineNo);
		return new Point(getX() + getW(), r.y + r.height / 2);
	}

	/**
	 * @return {compartment, line} under the point; the line equals the compartment size below
	 *         its last line. Null if the point is in no visible compartment.
	 */
	int[] findLine(int px, int py) {
		if (!getBounds().contains(px, py))
			return null;
		int top = getY();
		for (int c = 0; c < compartments.size(); c++) {
			Compartment comp = compartments.get(c);
			if (!comp.visible)
				continue;
			int h = compartmentHeight(comp);
			if (py < top + h) {
				int line = Math.max(0, (py - top - PAD) / lineHeight);
				return new int[] { c, Math.min(line, comp.lines.size()) };
			}
			top += h;
		}
		return null;
	}

	// ------------------------------------------------------------ Compartments and lines

	/** Sets the number of compartments. */
	public void setCompartments(int n) {
		while (compartments.size() < n)
			compartments.add(new Compartment());
		while (compartments.size() > n)
			compartments.remove(compartments.size() - 1);
		changed();
	}

	public int getCompartmentSize(int compNo) {
		return compartments.get(compNo).lines.size();
	}

	/**
	 * Sets the text of a line. A line number equal to the number of lines appends a line; a null
	 * text removes the line, and later lines move up. Removing a line that is not there does
	 * nothing.
	 */
	public void setText(int compNo, int lineNo, String text) {
		ArrayList<StringInfo> lines = compartments.get(compNo).lines;
		if (text == null) {
			if (lineNo < lines.size())
				removeLine(compNo, lines.get(lineNo));
			return;
		}
		if (lineNo < lines.size()) {
			StringInfo info = lines.get(lineNo);
			if (text.equals(info.getString()))
				return;
			info.setString(text);
		} else {
			lines.add(lineNo, new StringInfo(text));
		}
		changed();
	}

	public String getText(int compNo, int lineNo) {
		return compartments.get(compNo).lines.get(lineNo).getString();
	}

	private StringInfo line(int compNo, int lineNo) {
		return compartments.get(compNo).lines.get(lineNo);
	}

	/** Removes a line by identity and keeps the selected line on the same text. */
	private void removeLine(int compNo, StringInfo info) {
		int lineNo = compartments.get(compNo).lines.indexOf(info);
		if (lineNo < 0)
			return;
		compartments.get(compNo).lines.remove(lineNo);
		if (selectedCompartment == compNo) {
			if (selectedLine == lineNo) {
				selectedCompartment = -1;
				selectedLine = -1;
			} else if (selectedLine > lineNo) {
				selectedLine--;
			}
		}
		changed();
	}

	/** Sets a boolean property ("bold", "italic", "underline"); false removes it. */
	public void setProperty(int compNo, int lineNo, String name, boolean value) {
		line(compNo, lineNo).setProperty(name, value ? Boolean.TRUE : null);
		changed();
	}

	/** Sets a colour property ("background-color", "text-color"); null removes it. */
	public void setPropertyColor(int compNo, int lineNo, String name, Color c) {
		line(compNo, lineNo).setProperty(name, c);
		repaint();
	}

	public Color getPropertyColor(int compNo, int lineNo, String name) {
		return line(compNo, lineNo).getPropertyColor(name);
	}

	public void setJustification(int compNo, int lineNo, Justification j) {
		line(compNo, lineNo).setJustification(j);
		repaint();
	}

	/** Removes all lines of a compartment. */
	public void clearCompartment(int compNo) {
		Compartment c = compartments.get(compNo);
		while (!c.lines.isEmpty()) {
			DerivedText t = derivedText(compNo, c.lines.size() - 1);
			if (t != null)
				removeDerivedText(t);
			else
				removeLine(compNo, c.lines.get(c.lines.size() - 1));
		}
	}

	/** Shows or hides a compartment. */
	public void showCompartment(int compNo, boolean visible) {
		setCompartmentVisible(compNo, visible);
	}

	public void setCompartmentVisible(int compNo, boolean visible) {
		compartments.get(compNo).visible = visible;
		changed();
	}

	public boolean visibleCompartment(int compNo) {
		return compartments.get(compNo).visible;
	}

	// ------------------------------------------------------------ Derived texts

	/** Adds a line at the end of a compartment whose text follows t, and starts t. */
	public void addDerivedText(int compNo, DerivedText t) {
		t.compNo = compNo;
		compartments.get(compNo).lines.add(t.info);
		derivedTexts.add(t);
		t.start();
		changed();
	}

	/** Removes the line of t and disposes t. */
	public void removeDerivedText(DerivedText t) {
		t.dispose();
		derivedTexts.remove(t);
		removeLine(t.compNo, t.info);
	}

	/** @return the derived text shown on the line, or null. */
	public DerivedText derivedText(int compNo, int lineNo) {
		StringInfo info = line(compNo, lineNo);
		for (DerivedText t : derivedTexts) {
			if (t.info == info)
				return t;
		}
		return null;
	}

	// ------------------------------------------------------------ Selection

	/** Selects the symbol and one of its lines. */
	public void select(int compNo, int lineNo) {
		Diagram d = getDiagramStatic();
		if (d != null && d.getSelection() != this)
			d.select(this);
		super.setSelected(true);
		selectedCompartment = compNo;
		selectedLine = lineNo;
		repaint();
	}

	/** Called when the user clicks a line; subclasses decide which line gets selected. */
	public void selectLine(int compNo, int lineNo) {
		select(compNo, lineNo);
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
		selectedCompartment = -1;
		selectedLine = -1;
	}

	public boolean isSelected(int compNo, int lineNo) {
		return isSelected() && selectedCompartment == compNo && selectedLine == lineNo;
	}

	/** @return the selected compartment, -1 if none. */
	public int getSelectedCompartment() {
		return selectedCompartment;
	}

	/** @return the selected line, -1 if none. */
	public int getSelectedLine() {
		return selectedLine;
	}

	// ------------------------------------------------------------ Typing

	/**
	 * @return the handler for typing into a clicked line, or null if the line can't be typed.
	 *         Typable derived texts are typed into by default.
	 */
	public TypeHandler typeLine(int compNo, int lineNo, int x) {
		DerivedText t = derivedText(compNo, lineNo);
		return t != null ? t.type() : null;
	}

	/** @return the handler for typing the name, or null. */
	public TypeHandler typeName() {
		return null;
	}

	/** @return the handler for typing a new line at the end of the compartment, or null. */
	public TypeHandler typeNewLine(int compNo) {
		return null;
	}

	// ------------------------------------------------------------ Drawing

	@Override
	public void draw(DiagramView painter) {
		view = painter;
		measure(painter);
		int x0 = getX();
		int y0 = getY();
		int w = getW();
		int h = getH();
		boolean sel = isSelected();
		painter.fillRect(x0, y0, w, h, getFillColor(sel));
		drawBorder(painter, x0, y0, w, h, sel);
		int top = y0;
		boolean first = true;
		for (int c = 0; c < compartments.size(); c++) {
			Compartment comp = compartments.get(c);
			if (!comp.visible)
				continue;
			if (!first && drawCompartmentSeparator(c))
				painter.drawLine(x0, top, x0 + w, top, getLineColor(sel));
			first = false;
			for (int l = 0; l < comp.lines.size(); l++) {
				StringInfo info = comp.lines.get(l);
				Rectangle r = lineBounds(c, l);
				boolean lineSel = isSelected(c, l);
				Color bg = info.getPropertyColor("background-color");
				if (lineSel || bg == null)
					bg = textBgColor(lineSel);
				if (bg != null)
					painter.fillRect(x0 + 1, r.y, w - 1, r.height, bg);
				painter.drawString(info, r, MARGIN, textColor(lineSel));
			}
			top += compartmentHeight(comp);
		}
	}

	/** @return false to leave out the separator above a compartment. */
	protected boolean drawCompartmentSeparator(int beforeCompartment) {
		return true;
	}

	protected void drawBorder(DiagramView p, int x0, int y0, int w, int h, boolean highlite) {
		p.drawRect(x0, y0, w, h, getLineColor(highlite));
	}

	// ------------------------------------------------------------ Typing handlers

	/** Types into one line of a rectangle symbol. Subclasses store the text in setTextImpl. */
	public static abstract class TypeLine implements TypeHandler {
		private final RectSymbol symbol;

		private final int compNo;

		private final int lineNo;

		public TypeLine(RectSymbol symbol, int compNo, int lineNo) {
			this.symbol = symbol;
			this.compNo = compNo;
			this.lineNo = lineNo;
		}

		public abstract String getText();

		/** Stores the text, then marks the diagram changed. */
		public final void setText(String s) throws NameException {
			setTextImpl(s);
			symbol.makeDirty();
		}

		/** Stores the typed text. */
		public abstract void setTextImpl(String s) throws NameException;

		/** Sets a line of the symbol, for handlers that add the line they type into. */
		protected void setText(int comp, int line, String text) {
			symbol.setText(comp, line, text);
		}

		public int getLine() {
			return lineNo;
		}

		public Rectangle getBounds(FontSize painter) {
			symbol.view = painter;
			return symbol.lineBounds(compNo, lineNo);
		}

		public void typeFinished() {
		}

		/** The next line of the compartment, or a new line after the last. */
		public TypeHandler typeNextLine() {
			if (lineNo + 1 < symbol.getCompartmentSize(compNo))
				return symbol.typeLine(compNo, lineNo + 1, 0);
			return symbol.typeNewLine(compNo);
		}

		public Symbol getSymbol() {
			return symbol;
		}

		public Color getBgColor() {
			return symbol.textBgColor(true);
		}
	}

	/** Types the name of a NameProperty, undoable if asked. */
	public static class TypeName extends TypeLine {
		private final NameProperty named;

		private final boolean canUndo;

		public TypeName(RectSymbol symbol, int compNo, int lineNo, NameProperty named, boolean canUndo) {
			super(symbol, compNo, lineNo);
			this.named = named;
			this.canUndo = canUndo;
		}

		@Override
		public String getText() {
			return named.getName();
		}

		@Override
		public void setTextImpl(String s) throws NameException {
			if (s.equals(named.getName()))
				return;
			if (canUndo)
				UndoManager.getInstance().doCommand(new ChangeNameCommand(named, s));
			else
				named.setName(s);
		}
	}

	/**
	 * A line whose text is derived from the model. Typing stores the text back; typing an empty
	 * text into a deleteable line stores null.
	 */
	public static abstract class DerivedText extends DerivedValue {
		private final RectSymbol symbol;

		private final StringInfo info = new StringInfo("");

		private int compNo;

		private boolean typable;

		private boolean deleteable;

		protected DerivedText(RectSymbol symbol, String name) {
			super(symbol, name);
			this.symbol = symbol;
		}

		/** @return the text to show. */
		protected abstract String getString();

		/** @return the model data of the line. */
		public abstract Object getData();

		/** @return the text to start typing with. */
		abstract String typedValue();

		/** Stores a typed text. */
		abstract void storeValue(String s) throws NameException;

		@Override
		protected void evaluate() {
			String s = getString();
			if (s == null)
				s = "";
			if (!s.equals(info.getString())) {
				info.setString(s);
				symbol.changed();
			}
		}

		public void setTypable(boolean b) {
			typable = b;
		}

		public void setDeleteable(boolean b) {
			deleteable = b;
		}

		/** @return a handler typing into this line, or null if it is not typable. */
		public TypeHandler type() {
			if (!typable)
				return null;
			int lineNo = symbol.compartments.get(compNo).lines.indexOf(info);
			return new TypeLine(symbol, compNo, lineNo) {
				@Override
				public String getText() {
					String s = typedValue();
					return s != null ? s : "";
				}

				@Override
				public void setTextImpl(String s) throws NameException {
					storeValue(deleteable && s.length() == 0 ? null : s);
				}
			};
		}
	}

	/** Shows and types the name of a NameProperty. */
	public static class NamePropertyText extends DerivedText {
		private final NameProperty data;

		public NamePropertyText(RectSymbol symbol, String name, NameProperty data) {
			super(symbol, name);
			this.data = data;
		}

		@Override
		protected String getString() {
			return data.getName();
		}

		@Override
		public Object getData() {
			return data;
		}

		@Override
		String typedValue() {
			return data.getName();
		}

		@Override
		void storeValue(String s) throws NameException {
			data.setName(s);
		}
	}

	/** Shows and types a string property. */
	public static class StringPropertyText extends DerivedText {
		private final GetSetProperty<String> property;

		public StringPropertyText(RectSymbol symbol, String name, GetSetProperty<String> property) {
			super(symbol, name);
			this.property = property;
		}

		@Override
		protected String getString() {
			return property.get();
		}

		@Override
		public Object getData() {
			return property;
		}

		@Override
		String typedValue() {
			return property.get();
		}

		@Override
		void storeValue(String s) {
			property.set(s);
		}
	}

	// ------------------------------------------------------------ XStream

	/**
	 * Writes the general part (position and size), then each compartment with its lines.
	 */
	public static abstract class RectSymbolConverter<T extends RectSymbol> extends GeneralXStreamConverter<T> {
		public RectSymbolConverter(Class<T> clazz) {
			super(clazz);
		}

		@Override
		protected void marshal(T t, XStreamWriter out) {
			super.marshal(t, out);
			RectSymbol org = t;
			for (Compartment c : org.compartments) {
				out.startNode("compartment");
				if (!c.visible)
					out.addAttribute("visible", "false");
				for (StringInfo info : c.lines)
					out.writeObject("text", info);
				out.endNode();
			}
		}

		@Override
		protected void unmarshal(T t, XStreamReader in) {
			super.unmarshal(t, in);
			RectSymbol dup = t;
			dup.compartments.clear();
			while (in.moveDownOptional("compartment")) {
				Compartment c = new Compartment();
				c.visible = !"false".equals(in.getAttribute("visible"));
				StringInfo info;
				while ((info = in.readObject(dup, "text", StringInfo.class)) != null)
					c.lines.add(info);
				in.endElement();
				dup.compartments.add(c);
			}
			dup.measured = false;
		}
	}

	/** Converter for plain rectangles. */
	public static class XStreamConverter extends RectSymbolConverter<RectSymbol> {
		public XStreamConverter() {
			super(RectSymbol.class);
		}
	}
}
