package com.galberio.core.statements.ui;

import com.galberio.graphics.DiagramView;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.Symbol;
import com.galberio.objects.ObjectSymbol;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A MessageSymbol is used to indicate that an OperationStatement, that is, a
 * method call exists in the code from one ObjectSymbol to another. While the
 * connecting line is in a diagram, the message is drawn beside that line with
 * an arrow. Otherwise it is drawn below the object at the end of the line.
 */
public class MessageSymbol2 extends com.galberio.graphics.RectSymbol {
    private LineSymbol link;
    private RectSymbol obj;
    private String id;
    private LineSymbol arrow = null;
    
    private static final int DIST = 12;
    private static final int LENGTH = 20;

    public MessageSymbol2() {
    }

    /**
     * Create a new MessageSymbol for the message sent from sender to receiver
     * along the given line.
     */
    public MessageSymbol2(ObjectSymbol sender, ObjectSymbol receiver, String messageName, LineSymbol sendTo) {
    	super();
    	this.setCompartments(1);
    	this.link = sendTo;
    	// The receiver rectangle is taken from end 1 of the line, so sendTo must not be null and
    	// that end must be a RectSymbol, or this throws.
    	this.obj = (RectSymbol)link.getEnd(1);
    	
    	// The arrow starts at zero length and is only placed by calculatePos during draw, each
    	// time the line is shown.
    	arrow = new LineSymbol(0, 0, 0, 0);
    	arrow.setSymbol(1, 4);
    	
    	setText(0, 0, messageName);
    	id = sender.getObjectName() + "->" + receiver.getObjectName() + "." + messageName;
    }

    public String toString() {
        return "MessageSymbol " + id;
    }
    
    /**
     * The line counts as the attachment only while it is in a diagram. Otherwise the receiver
     * rectangle is returned.
     */
    public Symbol getConnectedTo() {
    	if(link!= null && link.getDiagram() != null)
    		return link;
    	return obj;
    }
    
    void setConnectedToLine(LineSymbol sendTo) {
    	this.link = sendTo;
    }
    LineSymbol getConnectedToLine() {
    	return this.link;
    }
    
    void setConnectedToRect(RectSymbol sendTo) {
    	this.obj = sendTo;
    }
    RectSymbol getConnectedToRect() {
    	return this.obj;
    }



    /** Transparent */
    public Color lineColor(boolean sel) { return null; }

    /** Transparent */
    public Color fillColor(boolean sel) { return null; }

    /** Transparent */
    public Color textBgColor(boolean sel) { return null; }
    
    public void draw(DiagramView painter)
    {
    	// Attach to the connected symbol (line or object)
    	//
    	if(link!=null && link.getDiagram()!=null) {
    		// Line connected, fix position near the line and the arrow line
    		calculatePos();
    		// The text is anchored at the arrow's start point, so calculatePos must run before
    		// this.
    		setLocation(new Point(arrow.getPointX(0), arrow.getPointY(0)));

    		arrow.draw(painter);
    	} else
    	if(obj!=null) {
    		// Without a visible line, the text sits 4 pixels below the receiver's box.
    		setLocation(obj.getX(), obj.getY()+obj.getH()+4);
    	}
    	
    	super.draw(painter);
    }
    
	/** Places the arrow parallel to the link, offset sideways from its middle. */
	private void calculatePos() {
		if(arrow==null || link == null)
			return;
			int x0 = link.getPointX(0);
			int y0 = link.getPointY(0);
			int x1 = link.getPointX(1);
			int y1 = link.getPointY(1);

			// Midpoint with integer division. Example: ends (0,0) and (40,0) give p=(20,0) and
			// r=20.
			Point2D.Float p = new Point2D.Float((x1+x0)/2, (y1+y0)/2);
			double r = p.distance(x0, y0);
			// A vector DIST long along the line. In the example it is (12,0).
			Point2D.Float p2 = new Point2D.Float((float)((p.x-x0)*(DIST/r)), (float)((p.y-y0)*(DIST/r)));
			AffineTransform angle = new AffineTransform();
			// 1.57 radians is about a quarter turn, so the offset ends up across the line. In the
			// example it becomes about (0,12).
			angle.setToRotation(1.57);
			angle.transform(p2, p2);
			// The arrow runs LENGTH to each side of the midpoint, shifted by the offset. In the
			// example it goes from (0,12) to (40,12). If both ends coincide, r is 0, the values
			// become NaN and the casts give 0.
			arrow.setPoint(0, (int)(p.x-(p.x-x0)*(LENGTH/r)+p2.x), (int)(p.y-(p.y-y0)*(LENGTH/r)+p2.y));
			arrow.setPoint(1, (int)(p.x+(p.x-x0)*(LENGTH/r)+p2.x), (int)(p.y+(p.y-y0)*(LENGTH/r)+p2.y));
		}
}
