package com.galberio.graphics;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * A point of a line. Attached ends carry the points that follow their attachment, which moves
 * them by the attachment's movement, so each point keeps its place relative to what it follows.
 */
public class RelativePos {

	private int x;

	private int y;

	/** The line the point belongs to, told of every move; null while unmarshalling. */
	transient LineSymbol line;

	public RelativePos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		if (line != null)
			line.pointsRead();
		return x;
	}

	public int getY() {
		if (line != null)
			line.pointsRead();
		return y;
	}

	public void move(int dx, int dy) {
		moveTo(x + dx, y + dy);
	}

	public void moveTo(int nx, int ny) {
		if (nx == x && ny == y)
			return;
		x = nx;
		y = ny;
		if (line != null)
			line.pointsChanged();
	}

	@Override
	public String toString() {
		return x + "," + y;
	}

	/** Writes a point as "x,y". */
	public static class XStreamConverter extends AbstractSingleValueConverter {

		public boolean canConvert(Class type) {
			return type == RelativePos.class;
		}

		@Override
		public Object fromString(String str) {
			int ix = str.indexOf(',');
			return new RelativePos(Integer.parseInt(str.substring(0, ix).trim()), Integer.parseInt(str.substring(ix + 1).trim()));
		}
	}
}
