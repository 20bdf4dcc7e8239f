package com.galberio.core.statements.ui;

import com.galberio.core.statements.Message;
import com.galberio.graphics.DiagramView;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.Symbol;
import com.galberio.objects.ObjectSymbol;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class MessageSymbol extends RectSymbol {

	private LineSymbol link;
	private RectSymbol obj;
	private String id;
	public MessageSymbol() {
		arrow = new LineSymbol(0, 0, 0 ,0);
		arrow.setSymbol(1, 4);
	}

	/**
	 * Message symbol.
	 * 
	 * @param sender of message.
	 * @param receiver of message.
	 * @param message to show.
	 * @param sendTo link to draw the message above.
	 */
	public MessageSymbol(ObjectSymbol sender, ObjectSymbol receiver, Message message, LineSymbol sendTo) {
		super();
		setCompartments(1);
		link = sendTo;
		// End 1 of sendTo is the receiving object and must be a RectSymbol, or the cast fails.
		obj = (RectSymbol)link.getEnd(1);
		arrow = new LineSymbol(0, 0, 0 ,0);
		arrow.setSymbol(1, 4);
		setText(0, 0, message.getMessageName());
		id = sender.getObjectName()+"->"+receiver.getObjectName()+"."+message.getMessageName();
	}

	/**
	 * Field initializers run before the constructor body, so the constructor's arrow wins.
	 */
	private LineSymbol arrow = null;
	private static final int DIST = 12;
	private static final int LENGTH = 10;

	public String toString() {
		return "MessageSymbol "+id;
	}

	/**
	 * Falls back to the object when the link is missing or not in a diagram.
	 */
	public Symbol getConnectedTo() {
		if(link == null || link.getDiagram()==null) {
			return obj;
		} else {
			return link;
		}
	}

	void setConnectedToLine(LineSymbol sendTo) {
		this.link = sendTo;
	}

	LineSymbol getConnectedToLine() {
		return link;
	}

	void setConnectedToRect(RectSymbol sendTo) {
		this.obj = sendTo;
	}

	RectSymbol getConnectedToRect() {
		return this.obj;
	}

	public Color lineColor(boolean sel) {
		return null;
	}

	public Color fillColor(boolean sel) {
		return null;
	}

	public Color textBgColor(boolean sel) {
		return null;
	}

	public void draw(DiagramView painter) {
		if(link == null || link.getDiagram() == null) {
			if(obj != null) {
				// Placed 4 px below the object.
				setLocation(obj.getX(), obj.getY()+obj.getH()+4);
			}
		} else {
			calculatePos();
			// The label sits at the arrow's start point.
			setLocation(new Point(arrow.getPointX(0), arrow.getPointY(0)));
			// If connected to link.
			arrow.draw(painter);
		}
		super.draw(painter);
	}

	/**
	 * Calculate normal to link for text display and arrow.
	 */
	private void calculatePos() {
		if(arrow != null && link != null) {
			int x0 = link.getPointX(0);
			int y0 = link.getPointY(0);
			int x1 = link.getPointX(1);
			int y1 = link.getPointY(1);
			Point2D.Float p = new Point2D.Float((x1+x0)/2, (y1+y0)/2);
			// distance to end points
			double r = p.distance(x0, y0);

			// Vector along the line, scaled to DIST
			Point2D.Float p2 = new Point2D.Float((float)((p.x-x0)*(DIST/r)), (float)((p.y-y0)*(DIST/r)));
			// Rotate it into the line normal
			AffineTransform angle = new AffineTransform();
			angle.setToRotation(1.57);
			angle.transform(p2, p2);
			arrow.setPoint(0, (int)(p.x-(p.x-x0)*(LENGTH/r)+p2.x), (int)(p.y-(p.y-y0)*(LENGTH/r)+p2.y));
			arrow.setPoint(1, (int)(p.x+(p.x-x0)*(LENGTH/r)+p2.x), (int)(p.y+(p.y-y0)*(LENGTH/r)+p2.y));
		}
	}
}
