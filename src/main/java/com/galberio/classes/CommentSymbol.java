/*
 * Draws a rectangular note with a folded top-right corner, plus a dashed line to an optional
 * connected symbol. The line is created lazily by whichever of initView or start runs first, so
 * draw relies on one of them having run. On start with a connected symbol, the note is tied to the
 * point attachCommentTo returns. The line's first end follows attachLineTo and its second end
 * follows the note's left edge. Subclasses override those two anchors. Visibility follows the
 * connected symbol; without one, evaluateVisible returns true.
 */
package com.galberio.classes;

import com.galberio.dynamic.GetProperty;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.DiagramView;
import com.galberio.graphics.DynamicSymbolRef;
import com.galberio.graphics.FontSize;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.Symbol;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Color;
import java.awt.Point;

import org.apache.log4j.Logger;

/**
 * A comment symbol, which shows a comment attached to a specific symbol.
 */
public class CommentSymbol extends RectSymbol
{
   /**
    * The converter is abstract because it supports the sub-class instances.
    */
   static protected abstract class CommentSymbolConverter<T extends CommentSymbol> extends RectSymbolConverter<T>
   {
      public CommentSymbolConverter(Class<T> clazz)
      {
         super(clazz);
      }

      /**
       * Serialization adds nothing of its own: both directions delegate to RectSymbolConverter.
       */
      @Override
      protected void marshal(T org, XStreamWriter out)
      {
         super.marshal(org, out);
      }

      @Override
      protected void unmarshal(T dup, XStreamReader in)
      {
         super.unmarshal(dup, in);
      }
   }

   private static final Logger log = Logger.getLogger(CommentSymbol.class);

   /** Size of the 'bent corner' */
   private static final int BEND_CORNER = 6;

   /** The symbol that the comment is connected to (may be null) */
   private DynamicSymbolRef<Symbol> connectedTo = new DynamicSymbolRef<Symbol>(this, "connectedTo");
   private LineSymbol line;

   /**
    * Starts with one compartment holding one empty line, so text (0,0) exists for toString and
    * setText(String).
    */
   public CommentSymbol()
   {
      setCompartments(1);
      setText(0, 0, "");
   }

   public CommentSymbol(Symbol connectTo)
   {
      this();
      // A null target is rejected by Validator before it reaches the dynamic reference.
      Validator.checkNotNull(connectTo, "connectTo");
      connectedTo.set(connectTo);
   }

   private void createLine()
   {
      // Runs only once. The line first spans from the origin to the note's center and is dashed;
      // start later moves its ends to the real anchors.
      if (line == null)
      {
         line = new LineSymbol(0, 0, getCenterX(), getCenterY());
         line.setDashed(true);
      }
   }

   @Override
   protected void initView(FontSize view)
   {
      super.initView(view);
      createLine();
      line.initView(view);
   }

   @Override
   public void start()
   {
      super.start();
      createLine();
      if (!line.isStarted())
         line.start();

      // The note is attached only when the reference holds a symbol, because attachCommentTo
      // dereferences it without a null check.
      if ((connectedTo != null) && (connectedTo.getStatic() != null))
      {
         GetProperty<Point> attachCommentTo = attachCommentTo();
         attachTo(attachCommentTo);
      }

      if (getConnectedTo() != null)
      {
         // End 1 follows this note's left edge and end 0 the anchor on the target. End 0 is moved
         // to the anchor's current point before it is attached, so the line starts there from the
         // first drawing.
         line.attachEndTo(1, new Symbol.LeftEdge(this));
         GetProperty<Point> attachLineTo = attachLineTo();
         Point pos = attachLineTo.get();
         line.setEnd(0, pos.x, pos.y);
         line.attachEndTo(0, attachLineTo);
      }
   }

   @Override
   protected boolean evaluateVisible()
   {
      Symbol conn = getConnectedTo();
      if (conn != null)
      {
         // A connected note is visible only while its target is visible and still belongs to a
         // diagram; once the target leaves its diagram, the note hides too.
         boolean visi = conn.isVisible() && (conn.getDiagram() != null);
         if (log.isDebugEnabled())
            log.debug("evaluateVisible: conn.visible=" + visi);
         return visi;
      }
      else
      {
         if (log.isDebugEnabled())
            log.debug("evaluateVisible: true");
         return true;
      }
   }

   /**
    * Anchor for the note itself: the connected symbol's location. A symbol must be connected.
    */
   protected GetProperty<Point> attachCommentTo()
   {
      Symbol conn = connectedTo.get();
      return conn.location();
   }

   /**
    * Anchor for the line's far end: the connected symbol's center. A symbol must be connected.
    */
   protected GetProperty<Point> attachLineTo()
   {
      Symbol conn = connectedTo.get();
      return conn.new Center();
   }
   
   /** @return the connected symbol or null */
   public Symbol getConnectedTo()
   {
      return connectedTo.get();
   }

   public LineSymbol getLine()
   {
      return line;
   }

   @Override
   public String toString()
   {
      return "CommentSymbol[" + getText(0, 0) + "]";
   }

   /** Set text for this comment - like {@link #setText(int, int, String)} without subtext. */
   public void setText(String text)
   {
      setText(0, 0, text);
   }

   @Override
   public void draw(DiagramView painter)
   {
      // The line is drawn first so the note paints over the part under it, and the fold is drawn
      // last, on top of the rectangle.
      line.draw(painter);
      super.draw(painter);
      drawBentCorner(painter);
   }

   /**
    * Example with a note at x=10, y=20, w=100: bendX is 104 and bendY is 26. The fill colour
    * covers the 5x5 inside of the fold and overdraws the border's outer corner edges. The border
    * colour then draws the fold's inner vertical edge, its bottom edge and the diagonal from
    * (104,20) to (110,26). With no fill colour, the outer edges stay visible.
    */
   protected void drawBentCorner(DiagramView painter)
   {
      int leftX = getX();
      int rightX = leftX + getW();
      int bendX = rightX - BEND_CORNER;
      int topY = getY();
      int bendY = topY + BEND_CORNER;
      Color border = getLineColor(isSelected());
      Color fill = getFillColor(false);
      if (fill != null)
      {
         painter.fillRect(bendX + 1, topY + 1, BEND_CORNER - 1, BEND_CORNER - 1, fill);
         painter.drawLine(bendX, topY, rightX, topY, fill);
         painter.drawLine(rightX, topY, rightX, bendY, fill);
      }

      painter.drawLine(bendX, topY, bendX, bendY, border);
      painter.drawLine(bendX, bendY, rightX, bendY, border);
      painter.drawLine(bendX, topY, rightX, bendY, border);
   }

   public static class XStreamConverter extends CommentSymbolConverter<CommentSymbol>
   {
      public static final String NAME = "comment";

      public XStreamConverter()
      {
         super(CommentSymbol.class);
      }
   }

}
