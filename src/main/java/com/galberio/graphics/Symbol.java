package com.galberio.graphics;

import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicTransientBoolean;
import com.galberio.dynamic.DynamicValue;
import com.galberio.dynamic.GetProperty;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A figure in a diagram. Its visibility is a derived value of {@link #evaluateVisible()}, so it
 * follows the model; its position is dynamic, so whatever reads it follows it too.
 */
public abstract class Symbol implements DynamicParent {

	/** Text measures used until a view has measured the symbol. */
	static final FontSize ESTIMATE = new FontSize() {
		public int getStringWidth(String s) {
			return s == null ? 0 : 7 * s.length();
		}

		public int getStringWidth(StringInfo info) {
			return getStringWidth(info.getString());
		}

		public int getFontHeight() {
			return 15;
		}
	};

	private static final Color FILL = new Color(255, 255, 240);

	private static final Color SELECTED_FILL = new Color(255, 255, 200);

	private static final Color SELECTED_LINE = new Color(0, 0, 200);

	private static final Color SELECTED_TEXT_BG = new Color(200, 215, 255);

	private final DynamicParentImpl values = new DynamicParentImpl();

	private final DynamicObject<Diagram> diagram = new DynamicObject<Diagram>(this, "diagram");

	private final DynamicTransientBoolean visible = new DynamicTransientBoolean(this, "visible", true);

	private transient boolean started;

	private transient boolean selected;

	/** The view that measured this symbol last, null if none. */
	transient FontSize view;

	/** Keeps {@link #visible} in step with {@link #evaluateVisible()}. */
	private class UpdateVisible extends DerivedValue {
		UpdateVisible() {
			super(Symbol.this, "updateVisible");
		}

		@Override
		protected void evaluate() {
			boolean b = evaluateVisible();
			if (b != visible.getStatic()) {
				visible.set(b);
				repaint();
			}
		}
	}

	/** Moves the symbol by the movement of a position. */
	private class Follow extends DerivedValue {
		private final GetProperty<Point> pos;

		private Point last;

		Follow(GetProperty<Point> pos) {
			super(Symbol.this, "attachedTo");
			this.pos = pos;
		}

		@Override
		protected void evaluate() {
			Point p = pos.get();
			if (p != null && last != null)
				move(p.x - last.x, p.y - last.y);
			last = p;
		}
	}

	/** The centre of this symbol as a dynamic property. */
	public class Center implements GetProperty<Point> {
		public Point get() {
			return new Point(getCenterX(), getCenterY());
		}
	}

	/** The middle of the left edge of a symbol as a dynamic property. */
	public static class LeftEdge implements GetProperty<Point> {
		private final Symbol symbol;

		public LeftEdge(Symbol symbol) {
			this.symbol = symbol;
		}

		public Point get() {
			return new Point(symbol.getX(), symbol.getCenterY());
		}
	}

	// ------------------------------------------------------------ DynamicParent

	public DynamicParent getDynamicParent() {
		return diagram.getStatic();
	}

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
		values.dispose();
	}

	// ------------------------------------------------------------ Life cycle

	/** Starts the dynamic behaviour; subclasses start theirs after calling this. */
	public void start() {
		started = true;
		new UpdateVisible().start();
	}

	public boolean isStarted() {
		return started;
	}

	/** Stops every derived value of the symbol. start() starts it again. */
	public void stop() {
		started = false;
		ArrayList<DerivedValue> derived = new ArrayList<DerivedValue>();
		for (Iterator<DynamicValue> i = iterateValues(); i.hasNext();) {
			DynamicValue v = i.next();
			if (v instanceof DerivedValue)
				derived.add((DerivedValue) v);
		}
		for (DerivedValue v : derived)
			v.stop();
	}

	/** @return the diagram showing the symbol, or null. */
	public Diagram getDiagram() {
		return diagram.get();
	}

	Diagram getDiagramStatic() {
		return diagram.getStatic();
	}

	void setDiagram(Diagram d) {
		diagram.set(d);
	}

	public boolean isVisible() {
		return visible.get();
	}

	/** @return whether the model still has what the symbol shows. */
	protected boolean evaluateVisible() {
		return true;
	}

	// ------------------------------------------------------------ Drawing

	public abstract void draw(DiagramView painter);

	/** Measures the symbol in the view before it is drawn. */
	protected void initView(FontSize view) {
		this.view = view;
	}

	FontSize fontSize() {
		return view != null ? view : ESTIMATE;
	}

	/** Asks the diagram to paint again. */
	public void repaint() {
		Diagram d = diagram.getStatic();
		if (d != null)
			d.repaint();
	}

	/** Marks the diagram changed and paints again. */
	public void makeDirty() {
		Diagram d = diagram.getStatic();
		if (d != null) {
			d.setDirty(true);
			d.repaint();
		}
	}

	public Color fillColor(boolean sel) {
		return sel ? SELECTED_FILL : FILL;
	}

	public Color lineColor(boolean sel) {
		return sel ? SELECTED_LINE : Color.black;
	}

	public Color textColor(boolean sel) {
		return Color.black;
	}

	/** @return the background of a text, null for transparent. */
	public Color textBgColor(boolean sel) {
		return sel ? SELECTED_TEXT_BG : null;
	}

	public Color getFillColor(boolean sel) {
		return fillColor(sel);
	}

	public Color getLineColor(boolean sel) {
		return lineColor(sel);
	}

	/** @return an error message for the symbol, or null. */
	public String getError() {
		return null;
	}

	// ------------------------------------------------------------ Geometry

	public abstract int getX();

	public abstract int getY();

	public abstract int getW();

	public abstract int getH();

	public abstract void setLocation(int x, int y);

	public void setLocation(Point p) {
		setLocation(p.x, p.y);
	}

	public void setY(int y) {
		setLocation(getX(), y);
	}

	/** @return a copy of the position. */
	public Point getLocation() {
		return new Point(getX(), getY());
	}

	public int getCenterX() {
		return getX() + getW() / 2;
	}

	public int getCenterY() {
		return getY() + getH() / 2;
	}

	public Rectangle getBounds() {
		return new Rectangle(getX(), getY(), getW(), getH());
	}

	public boolean isAt(int px, int py) {
		return getBounds().contains(px, py);
	}

	/** Moves the symbol by dx, dy. */
	public void move(int dx, int dy) {
		setLocation(getX() + dx, getY() + dy);
	}

	/** @return the position of the symbol as a dynamic property. */
	public GetProperty<Point> location() {
		return new GetProperty<Point>() {
			public Point get() {
				return getLocation();
			}
		};
	}

	/** From now on the symbol moves along with pos. */
	public void attachTo(GetProperty<Point> pos) {
		new Follow(pos).start();
	}

	// ------------------------------------------------------------ Selection

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		selected = b;
	}
}
