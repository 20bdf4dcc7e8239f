package com.galberio.graphics;

import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicBoolean;
import com.galberio.dynamic.DynamicInt;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.DynamicValue;
import com.galberio.dynamic.GetProperty;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A line through points between two ends. An end can be attached to a symbol, whose border then
 * cuts the line and whose moves the end follows, or to a dynamic position. Each end carries up to
 * two text lines (0 above, 1 below the line) and an end symbol; a middle text sits over the
 * longest segment.
 * <p>
 * End symbols: 0 none, 1 hollow triangle, 2 filled triangle, 3 hollow diamond, 4 open arrow, 5
 * filled diamond.
 */
public class LineSymbol extends Symbol {

	/** Distance in pixels within which a press hits the line or a point. */
	private static final int HIT = 4;

	/** Length of an end symbol along the line. */
	private static final int HEAD = 10;

	private final ArrayList<RelativePos> points = new ArrayList<RelativePos>();

	@SuppressWarnings("unchecked")
	private final DynamicObject<Symbol>[] ends = new DynamicObject[] { new DynamicObject<Symbol>(this, "end0"),
			new DynamicObject<Symbol>(this, "end1") };

	private final DerivedLinePos[] followers = new DerivedLinePos[2];

	/** Registers readers of the points and notifies them when a point moves. */
	private final DynamicValue pointValues = new DynamicValue(this, "points");

	private final DynamicBoolean dashed = new DynamicBoolean(this, "dashed");

	private final DynamicInt[] endSymbols = { new DynamicInt(this, "symbol0"), new DynamicInt(this, "symbol1") };

	/** The LineStyle name, null for the diagram's choice. */
	private final DynamicString style = new DynamicString(this, "style");

	private StringInfo middle;

	private StringInfo[][] endTexts = new StringInfo[2][2];

	private transient int selectedPoint = -1;

	private transient int selectedEnd = -1;

	/** For unmarshalling. */
	public LineSymbol() {
	}

	public LineSymbol(int x1, int y1, int x2, int y2) {
		addPoint(new RelativePos(x1, y1));
		addPoint(new RelativePos(x2, y2));
	}

	/** A line between the centres of two symbols; to may be null. */
	public LineSymbol(Object from, Object to) {
		this(from, ((Symbol) from).getCenterX(), ((Symbol) from).getCenterY(), to);
	}

	/** A line from a point on a symbol to the centre of another; to may be null. */
	public LineSymbol(Object from, int fromX, int fromY, Object to) {
		Symbol toSymbol = (Symbol) to;
		addPoint(new RelativePos(fromX, fromY));
		if (toSymbol != null)
			addPoint(new RelativePos(toSymbol.getCenterX(), toSymbol.getCenterY()));
		else
			addPoint(new RelativePos(fromX, fromY));
		setEnd(0, (Symbol) from);
		setEnd(1, toSymbol);
	}

	private void addPoint(RelativePos p) {
		p.line = this;
		points.add(p);
	}

	void pointsRead() {
		pointValues.registerDerivedValue();
	}

	void pointsChanged() {
		pointValues.updateDerivedValues();
		repaint();
	}

	@Override
	public void start() {
		super.start();
		for (DerivedLinePos f : followers) {
			if (f != null)
				f.start();
		}
	}

	/** A line is hidden while an attached symbol is hidden or out of the diagram. */
	@Override
	protected boolean evaluateVisible() {
		for (int i = 0; i < 2; i++) {
			Symbol s = getEnd(i);
			if (s != null && (!s.isVisible() || s.getDiagram() == null))
				return false;
		}
		return true;
	}

	// ------------------------------------------------------------ Ends

	/** @return the symbol end endNo is attached to, or null. */
	public Symbol getEnd(int endNo) {
		return ends[endNo].get();
	}

	public Symbol getFrom() {
		return getEnd(0);
	}

	public Symbol getTo() {
		return getEnd(1);
	}

	/** Attaches an end to a symbol (null detaches it); the end point moves along with it. */
	public void setEnd(int endNo, Symbol s) {
		ends[endNo].set(s);
		follow(endNo, s != null ? new DerivedLinePos(endNo, s.location(), false) : null);
	}

	/** Moves an end point, keeping its attachment. */
	public void setEnd(int endNo, int x, int y) {
		endPoint(endNo).moveTo(x, y);
	}

	/**
	 * The end follows a dynamic position: its x is kept at the position's x, and its y moves as
	 * far as the position's y does.
	 */
	public void attachEndTo(int endNo, GetProperty<Point> pos) {
		follow(endNo, new DerivedLinePos(endNo, pos, true));
		followers[endNo].start();
	}

	private void follow(int endNo, DerivedLinePos f) {
		if (followers[endNo] != null)
			followers[endNo].dispose();
		followers[endNo] = f;
		if (f != null && isStarted())
			f.start();
	}

	/** @return what moves end endNo and the points added to it. */
	public DerivedLinePos getDerivedLinePos(int endNo) {
		return followers[endNo];
	}

	private RelativePos endPoint(int endNo) {
		return endNo == 0 ? points.get(0) : lastPoint();
	}

	/** Moves an end, and the points added to it, by the movement of a position. */
	public class DerivedLinePos extends DerivedValue {
		private final int endNo;

		private final GetProperty<Point> pos;

		/** Keep the end's x at the position's x. */
		private final boolean snap;

		private final ArrayList<RelativePos> added = new ArrayList<RelativePos>();

		private Point last;

		DerivedLinePos(int endNo, GetProperty<Point> pos, boolean snap) {
			super(LineSymbol.this, "linePos" + endNo);
			this.endNo = endNo;
			this.pos = pos;
			this.snap = snap;
		}

		@Override
		protected void evaluate() {
			Point p = pos.get();
			if (p == null) {
				last = null;
				return;
			}
			RelativePos end = endPoint(endNo);
			int dx = snap ? p.x - end.getX() : (last != null ? p.x - last.x : 0);
			int dy = last != null ? p.y - last.y : 0;
			last = p;
			end.move(dx, dy);
			for (RelativePos q : added)
				q.move(dx, dy);
		}

		/** The point moves along with the end from now on. */
		public void addPoint(RelativePos p) {
			added.add(p);
		}

		public void removePoint(RelativePos p) {
			added.remove(p);
		}
	}

	// ------------------------------------------------------------ Points

	public int getNumPoints() {
		pointsRead();
		return points.size();
	}

	public RelativePos point(int i) {
		return points.get(i);
	}

	public RelativePos getRelativePos(int i) {
		return points.get(i);
	}

	public RelativePos lastPoint() {
		return points.get(points.size() - 1);
	}

	public Point getPoint(int i) {
		return new Point(getPointX(i), getPointY(i));
	}

	public int getPointX(int i) {
		return points.get(i).getX();
	}

	public int getPointY(int i) {
		return points.get(i).getY();
	}

	public void setPoint(int i, int x, int y) {
		points.get(i).moveTo(x, y);
	}

	public RelativePos insertPoint(int index, int x, int y) {
		RelativePos p = new RelativePos(x, y);
		p.line = this;
		points.add(index, p);
		pointsChanged();
		return p;
	}

	public RelativePos removePoint(int index) {
		RelativePos p = points.remove(index);
		p.line = null;
		if (selectedPoint >= index)
			selectedPoint = -1;
		pointsChanged();
		return p;
	}

	/** Adds a bend point on the segment at the position, @return its index or -1. */
	int insertPointAt(int px, int py) {
		for (int i = 0; i + 1 < points.size(); i++) {
			if (isAtLine(getPoint(i), getPoint(i + 1), px, py))
				return points.indexOf(insertPoint(i + 1, px, py));
		}
		return -1;
	}

	/** Moves the points not held by an attached symbol. */
	@Override
	public void move(int dx, int dy) {
		for (int i = 0; i < points.size(); i++) {
			if (!(i == 0 && ends[0].getStatic() != null) && !(i == points.size() - 1 && ends[1].getStatic() != null))
				points.get(i).move(dx, dy);
		}
	}

	/** Moves the free end, the last point, to the position. */
	public void moveTo(int x, int y) {
		lastPoint().moveTo(x, y);
	}

	// ------------------------------------------------------------ Geometry

	@Override
	public int getX() {
		return points.isEmpty() ? 0 : getPointX(0);
	}

	@Override
	public int getY() {
		return points.isEmpty() ? 0 : getPointY(0);
	}

	@Override
	public int getW() {
		return getBounds().width;
	}

	@Override
	public int getH() {
		return getBounds().height;
	}

	@Override
	public int getCenterX() {
		Rectangle r = getBounds();
		return r.x + r.width / 2;
	}

	@Override
	public int getCenterY() {
		Rectangle r = getBounds();
		return r.y + r.height / 2;
	}

	@Override
	public void setLocation(int x, int y) {
		move(x - getX(), y - getY());
	}

	/** The box around the points. */
	@Override
	public Rectangle getBounds() {
		Rectangle r = null;
		for (int i = 0; i < points.size(); i++) {
			Point p = getPoint(i);
			if (r == null)
				r = new Rectangle(p);
			else
				r.add(p);
		}
		return r != null ? r : new Rectangle();
	}

	/** @return true if the point is within a few pixels of the segment p1-p2. */
	public static boolean isAtLine(Point p1, Point p2, int px, int py) {
		return java.awt.geom.Line2D.ptSegDist(p1.x, p1.y, p2.x, p2.y, px, py) <= HIT;
	}

	@Override
	public boolean isAt(int px, int py) {
		ArrayList<Point> pts = drawnPoints();
		for (int i = 0; i + 1 < pts.size(); i++) {
			if (isAtLine(pts.get(i), pts.get(i + 1), px, py))
				return true;
		}
		return textAt(px, py) != null;
	}

	private boolean isRectangular() {
		String s = style.get();
		if (s != null)
			return LineStyle.valueOf(s) == LineStyle.RECTANGULAR;
		Diagram d = getDiagramStatic();
		return d != null && d.isRectangularLines();
	}

	/** The points as drawn: with corners for rectangular lines and cut by attached symbols. */
	private ArrayList<Point> drawnPoints() {
		ArrayList<Point> pts = new ArrayList<Point>();
		for (int i = 0; i < points.size(); i++) {
			Point p = getPoint(i);
			if (i > 0 && isRectangular()) {
				Point prev = pts.get(pts.size() - 1);
				if (prev.x != p.x && prev.y != p.y)
					pts.add(new Point(p.x, prev.y));
			}
			pts.add(p);
		}
		if (pts.size() >= 2) {
			clipEnd(pts, getEnd(0), 0, 1);
			clipEnd(pts, getEnd(1), pts.size() - 1, pts.size() - 2);
		}
		return pts;
	}

	/**
	 * Moves an end inside its symbol to where the line leaves the symbol's border. An end that a
	 * symbol left outside when it shrank is first taken to the symbol's nearest point.
	 */
	private static void clipEnd(ArrayList<Point> pts, Symbol s, int end, int next) {
		if (s == null)
			return;
		Rectangle r = s.getBounds();
		Point in = pts.get(end);
		in = new Point(Math.max(r.x, Math.min(in.x, r.x + r.width - 1)), Math.max(r.y, Math.min(in.y, r.y + r.height - 1)));
		pts.set(end, in);
		Point out = pts.get(next);
		if (!r.contains(in) || r.contains(out))
			return;
		double dx = out.x - in.x;
		double dy = out.y - in.y;
		double t = 1;
		if (dx != 0)
			t = Math.min(t, ((dx > 0 ? r.x + r.width : r.x) - in.x) / dx);
		if (dy != 0)
			t = Math.min(t, ((dy > 0 ? r.y + r.height : r.y) - in.y) / dy);
		pts.set(end, new Point((int) Math.round(in.x + t * dx), (int) Math.round(in.y + t * dy)));
	}

	/** @return {x1,y1,x2,y2} of the longest segment, where the middle text goes. */
	protected int[] findLongestSegment() {
		ArrayList<Point> pts = drawnPoints();
		int[] best = { 0, 0, 0, 0 };
		double max = -1;
		for (int i = 0; i + 1 < pts.size(); i++) {
			Point a = pts.get(i);
			Point b = pts.get(i + 1);
			if (a.distance(b) > max) {
				max = a.distance(b);
				best = new int[] { a.x, a.y, b.x, b.y };
			}
		}
		return best;
	}

	private int lineHeight() {
		return fontSize().getFontHeight() + 4;
	}

	private Rectangle middleBounds() {
		int[] seg = findLongestSegment();
		int w = middle != null ? fontSize().getStringWidth(middle) + 2 : 20;
		int lh = lineHeight();
		return new Rectangle((seg[0] + seg[2]) / 2 - w / 2, (seg[1] + seg[3]) / 2 - lh - 2, w, lh);
	}

	/** Text line 0 goes above the end, line 1 below it, on the side the line leaves to. */
	private Rectangle endTextBounds(int endNo, int lineNo) {
		ArrayList<Point> pts = drawnPoints();
		Point tip = pts.get(endNo == 0 ? 0 : pts.size() - 1);
		Point next = pts.get(endNo == 0 ? 1 : pts.size() - 2);
		double len = Math.max(1, tip.distance(next));
		int bx = tip.x + (int) Math.round(8 * (next.x - tip.x) / len);
		int by = tip.y + (int) Math.round(8 * (next.y - tip.y) / len);
		StringInfo info = endTexts[endNo][lineNo];
		int w = info != null ? fontSize().getStringWidth(info) + 2 : 20;
		int lh = lineHeight();
		int x = next.x >= tip.x ? bx + 4 : bx - 4 - w;
		int y = lineNo == 0 ? by - lh - 2 : by + 2;
		return new Rectangle(x, y, w, lh);
	}

	/** @return the texts of an end and the end point. */
	public Rectangle getEndBounds(int endNo) {
		ArrayList<Point> pts = drawnPoints();
		Rectangle r = new Rectangle(pts.get(endNo == 0 ? 0 : pts.size() - 1));
		for (int l = 0; l < 2; l++) {
			if (endTexts[endNo][l] != null)
				r.add(endTextBounds(endNo, l));
		}
		return r;
	}

	/** @return {end, line} of the text at the point, {-1, -1} for the middle text, or null. */
	private int[] textAt(int px, int py) {
		if (points.size() < 2)
			return null;
		for (int e = 0; e < 2; e++) {
			for (int l = 0; l < 2; l++) {
				if (endTexts[e][l] != null && endTextBounds(e, l).contains(px, py))
					return new int[] { e, l };
			}
		}
		if (middle != null && middleBounds().contains(px, py))
			return new int[] { -1, -1 };
		return null;
	}

	// ------------------------------------------------------------ Texts and looks

	public void setDashed(boolean b) {
		if (dashed.getStatic() != b)
			dashed.set(b);
		repaint();
	}

	/** Sets the end symbol drawn at an end, see the class comment. */
	public void setSymbol(int endNo, int symbolType) {
		if (endSymbols[endNo].getStatic() != symbolType)
			endSymbols[endNo].set(symbolType);
		repaint();
	}

	public void setStyle(LineStyle lineStyle) {
		style.set(lineStyle != null ? lineStyle.name() : null);
		repaint();
	}

	/** Sets the middle text, null for none. */
	public void setText(String text) {
		middle = text != null ? new StringInfo(text) : null;
		repaint();
	}

	public String getMiddleText() {
		return middle != null ? middle.getString() : null;
	}

	public String getText() {
		return getMiddleText();
	}

	/** Sets a text of an end, null for none. */
	public void setText(int endNo, int lineNo, String text) {
		if (text == null)
			endTexts[endNo][lineNo] = null;
		else if (endTexts[endNo][lineNo] == null)
			endTexts[endNo][lineNo] = new StringInfo(text);
		else
			endTexts[endNo][lineNo].setString(text);
		repaint();
	}

	/** Sets a boolean property of an end text that is there. */
	public void setProperty(int endNo, int lineNo, String name, boolean value) {
		if (endTexts[endNo][lineNo] != null)
			endTexts[endNo][lineNo].setProperty(name, value ? Boolean.TRUE : null);
		repaint();
	}

	// ------------------------------------------------------------ Selection

	/** @return the selected point, -1 if none. */
	public int getSelectedPoint() {
		return selectedPoint;
	}

	/** @return the end whose text is selected, -1 if none. */
	public int getSelectedEnd() {
		return selectedEnd;
	}

	/** Selects a point so it can be dragged or removed. */
	public void selectPoint(int no) {
		selectedPoint = no;
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
		selectedPoint = -1;
		selectedEnd = -1;
	}

	/** Selects the bend point or end text pressed on. */
	void selectAt(int px, int py) {
		selectedPoint = -1;
		selectedEnd = -1;
		for (int i = 1; i + 1 < points.size(); i++) {
			if (getPoint(i).distance(px, py) <= HIT) {
				selectPoint(i);
				repaint();
				return;
			}
		}
		int[] t = textAt(px, py);
		if (t != null)
			selectedEnd = t[0];
		repaint();
	}

	/** @return the handler for a press on the middle text or on a selected end text, or null. */
	TypeHandler typeAt(int px, int py) {
		int[] t = textAt(px, py);
		if (t == null)
			return null;
		if (t[0] < 0)
			return typeMiddle();
		return t[0] == selectedEnd ? typeEnd(t[0], t[1]) : null;
	}

	/** @return the handler for typing the middle text, or null. */
	public TypeHandler typeMiddle() {
		return null;
	}

	/** @return the handler for typing an end text, or null. */
	public TypeHandler typeEnd(int endNo, int lineNo) {
		return null;
	}

	// ------------------------------------------------------------ Drawing

	/** Keeps the view for measuring the texts. */
	@Override
	public void initView(FontSize view) {
		super.initView(view);
	}

	@Override
	public void draw(DiagramView painter) {
		view = painter;
		if (points.size() < 2)
			return;
		boolean sel = isSelected();
		Color color = getLineColor(sel);
		ArrayList<Point> pts = drawnPoints();
		for (int i = 0; i + 1 < pts.size(); i++) {
			Point a = pts.get(i);
			Point b = pts.get(i + 1);
			painter.drawLine(a.x, a.y, b.x, b.y, color, dashed.getStatic(), 0);
		}
		drawEndSymbol(painter, endSymbols[0].getStatic(), pts.get(0), pts.get(1), color);
		drawEndSymbol(painter, endSymbols[1].getStatic(), pts.get(pts.size() - 1), pts.get(pts.size() - 2), color);
		for (int e = 0; e < 2; e++) {
			for (int l = 0; l < 2; l++) {
				if (endTexts[e][l] != null)
					drawText(painter, endTexts[e][l], endTextBounds(e, l), sel && selectedEnd == e);
			}
		}
		if (middle != null)
			drawText(painter, middle, middleBounds(), false);
		if (sel) {
			for (int i = 0; i < points.size(); i++) {
				Point p = getPoint(i);
				if (i == selectedPoint)
					painter.fillRect(p.x - 2, p.y - 2, 5, 5, color);
				else
					painter.drawRect(p.x - 2, p.y - 2, 4, 4, color);
			}
		}
	}

	private void drawText(DiagramView painter, StringInfo info, Rectangle r, boolean sel) {
		Color bg = textBgColor(sel);
		if (bg != null)
			painter.fillRect(r.x, r.y, r.width, r.height, bg);
		painter.drawString(info, r, 0, textColor(sel));
	}

	private void drawEndSymbol(DiagramView painter, int type, Point tip, Point from, Color color) {
		double len = tip.distance(from);
		if (type == 0 || len == 0)
			return;
		double ux = (tip.x - from.x) / len;
		double uy = (tip.y - from.y) / len;
		int bx = (int) Math.round(tip.x - HEAD * ux);
		int by = (int) Math.round(tip.y - HEAD * uy);
		int wx = (int) Math.round(-uy * HEAD / 2);
		int wy = (int) Math.round(ux * HEAD / 2);
		if (type == 4) {
			painter.drawLine(tip.x, tip.y, bx + wx, by + wy, color);
			painter.drawLine(tip.x, tip.y, bx - wx, by - wy, color);
			return;
		}
		int[] xs;
		int[] ys;
		if (type <= 2) {
			xs = new int[] { tip.x, bx + wx, bx - wx };
			ys = new int[] { tip.y, by + wy, by - wy };
		} else {
			int backX = (int) Math.round(tip.x - 2 * HEAD * ux);
			int backY = (int) Math.round(tip.y - 2 * HEAD * uy);
			xs = new int[] { tip.x, bx + wx, backX, bx - wx };
			ys = new int[] { tip.y, by + wy, backY, by - wy };
		}
		painter.fillPolygon(xs, ys, (type == 2 || type == 5) ? color : Color.white);
		painter.drawPolygon(xs, ys, color);
	}

	// ------------------------------------------------------------ Typing handlers

	/** Types the middle text. The enclosing line is the one typed into. */
	public abstract class TypeMiddle implements TypeHandler {
		public TypeMiddle() {
		}

		/** @param line the enclosing line */
		public TypeMiddle(LineSymbol line) {
		}

		public void typeFinished() {
			makeDirty();
		}

		public TypeHandler typeNextLine() {
			return null;
		}

		public Symbol getSymbol() {
			return LineSymbol.this;
		}

		public Rectangle getBounds(FontSize painter) {
			view = painter;
			return middleBounds();
		}

		public Color getBgColor() {
			return textBgColor(true);
		}
	}

	/** Types a text of an end. */
	public abstract class TypeEnd implements TypeHandler {
		private final int endNo;

		private final int lineNo;

		public TypeEnd(int endNo, int lineNo) {
			this.endNo = endNo;
			this.lineNo = lineNo;
		}

		public void typeFinished() {
			makeDirty();
		}

		/** The next text of the same end. */
		public TypeHandler typeNextLine() {
			return lineNo == 0 ? typeEnd(endNo, 1) : null;
		}

		public Symbol getSymbol() {
			return LineSymbol.this;
		}

		public Rectangle getBounds(FontSize painter) {
			view = painter;
			return endTextBounds(endNo, lineNo);
		}

		public Color getBgColor() {
			return textBgColor(true);
		}
	}

	/** The position of an end text (its centre) as a dynamic property. */
	public static class EndTextPos implements GetProperty<Point> {
		private final LineSymbol line;

		private final int endNo;

		private final int lineNo;

		public EndTextPos(LineSymbol line, int endNo, int lineNo) {
			this.line = line;
			this.endNo = endNo;
			this.lineNo = lineNo;
		}

		public Point get() {
			Rectangle r = line.endTextBounds(endNo, lineNo);
			return new Point(r.x + r.width / 2, r.y + r.height / 2);
		}
	}

	// ------------------------------------------------------------ XStream

	/**
	 * Writes the general part (dashed, end symbols, style), then the points, the attached end
	 * symbols as references, the middle text and the end texts.
	 */
	public static abstract class LineSymbolConverter<T extends LineSymbol> extends GeneralXStreamConverter<T> {
		public LineSymbolConverter(Class<T> clazz) {
			super(clazz);
		}

		@Override
		protected void marshal(T t, XStreamWriter out) {
			super.marshal(t, out);
			LineSymbol org = t;
			for (RelativePos p : org.points)
				out.writeObject("point", p);
			for (int e = 0; e < 2; e++) {
				int ref = SymbolResolver.write(org.ends[e].getStatic());
				if (ref >= 0)
					out.writeRef("end" + e, "symbol", String.valueOf(ref));
			}
			out.writeObject("text", org.middle);
			for (int e = 0; e < 2; e++) {
				for (int l = 0; l < 2; l++)
					out.writeObject("end" + e + "-" + l, org.endTexts[e][l]);
			}
		}

		@Override
		protected void unmarshal(T t, XStreamReader in) {
			super.unmarshal(t, in);
			final LineSymbol dup = t;
			RelativePos p;
			while ((p = in.readObject(dup, "point", RelativePos.class)) != null)
				dup.addPoint(p);
			for (int e = 0; e < 2; e++) {
				if (in.moveDownOptional("end" + e)) {
					final int endNo = e;
					SymbolResolver.readLater(Integer.parseInt(in.getAttribute("symbol")), new SymbolResolver.Ref() {
						public void resolve(Symbol s) {
							dup.setEnd(endNo, s);
						}
					});
					in.endElement();
				}
			}
			dup.middle = in.readObject(dup, "text", StringInfo.class);
			for (int e = 0; e < 2; e++) {
				for (int l = 0; l < 2; l++)
					dup.endTexts[e][l] = in.readObject(dup, "end" + e + "-" + l, StringInfo.class);
			}
		}
	}

	/** Converter for plain lines. */
	public static class XStreamConverter extends LineSymbolConverter<LineSymbol> {
		public XStreamConverter() {
			super(LineSymbol.class);
		}
	}
}
