package com.galberio.sequence;

import com.galberio.core.AbstractDiagramData;
import com.galberio.core.Classifier;
import com.galberio.core.Operation;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.DrawLine;
import com.galberio.graphics.LineStyle;
import com.galberio.graphics.Symbol;
import com.galberio.ui.SelectData;
import com.galberio.ui.SelectDesignedData;
import com.galberio.util.NamedObjects;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.util.Iterator;
import java.util.List;

/**
 * A sequence diagram with life lines and messages between them.
 * Messages can be of the types message, create, destroy and returns,
 * and can be connected to an operation of the target's class.
 */

public class SequenceDiagram extends AbstractDiagramData {
    
    public static class XStreamConverter extends AbstractDiagramDataConverter<SequenceDiagram> {
        public XStreamConverter() {
            super(SequenceDiagram.class);
        }
        protected void writeObject(Object obj, XStreamWriter out) {
            // Actor life lines are tested first so they are written under their own name even if
            // they also match a later instanceof test.
            if (obj instanceof ActorLifeLineSymbol) {
                out.writeObject("actorLifeLineSymbol", obj);
            } else if (obj instanceof LifeLineSymbol) {
                out.writeObject(LifeLineSymbol.XStreamConverter.NAME, obj);
            } else if (obj instanceof SequenceMessageSymbol) {
                out.writeObject("sequenceMessage", obj);
            } else {
                super.writeObject(obj, out);
            }
        }
        protected Object readObject(Object current, XStreamReader in) {
            // Names are tried in the same order as when writing. The first non-null result wins,
            // and unknown elements go to the superclass.
            Object obj = in.readObject(current, "actorLifeLineSymbol", ActorLifeLineSymbol.class);
            if (obj == null) obj = in.readObject(current, LifeLineSymbol.XStreamConverter.NAME, LifeLineSymbol.class);
            if (obj == null) obj = in.readObject(current, "sequenceMessage", SequenceMessageSymbol.class);
            if (obj == null) obj = super.readObject(current, in);
            return obj;
        }
    }
    
    /** The y-coordinate for lifelines. */
    public static final int LIFELINE_Y = 15;

    /** The bottom of all message lines. */
    private Bottom bottom = new Bottom();

    /** Construct an empty diagram. */
    public SequenceDiagram() {
    }
    
    /** Construct an empty diagram with the given name. */
    public SequenceDiagram(String inpName) {
        super(inpName);
    }

    /** Start dynamic behavior. */
    public void start() {
        bottom.start();
        super.start();
    }
    
    /** Stop dynamic behavior. */
    public void stop() {
        bottom.stop();
        super.stop();
    }

    /** Rectangular lines are not used in sequence diagrams. */
    public boolean setRectangularLinesIsEnabled() {
        // Returning false keeps the rectangular-lines action disabled here.
        return false;
    }

    /** Place a symbol at the proper 'y' coordinate.  */
    public void place(Symbol symbol) {
        super.place(symbol);
        if (symbol instanceof ActorLifeLineSymbol) {
            // Actor life lines sit at y 31 and other life lines at LIFELINE_Y (15), whatever
            // position the superclass chose.
            symbol.setY(31);
        } else if (symbol instanceof LifeLineSymbol) {
            symbol.setY(LIFELINE_Y);
        }
    }

    // ------------------------------------------------------------------
    
    /** Start dragging a life line or a message. */
    protected void startDragging(Symbol sym, int x, int y) {
        // Only life lines and messages can be dragged; other symbols are ignored here.
        if (sym instanceof AbstractLifeLineSymbol) {
            new DragLifeLine(this, sym, x, y);
        } else if (sym instanceof SequenceMessageSymbol) {
            new DragMessage(this, sym, x, y);
        }
    }
    
    // ------------------------------------------------------------------

    /** Keeps track of the last Y coordinate for messages on this sequence diagram. */
    private class Bottom extends DerivedValue {
        private int bottom;

        /** Create derived value. */
        public Bottom() {
            super(SequenceDiagram.this, "bottom");
        }
        
        /** This derived value is not transient. */
        public boolean isTransient() {
            // Saved with the diagram, unlike the create and destroy lookup of a life line.
            return false;
        }

        /** Recalculate derived value. */
        protected void evaluate() {
            int length = 0;
            Iterator<Symbol> i = SequenceDiagram.this.iterateVisibleSymbols();
            while (i.hasNext()) {
                Symbol sym = i.next();
                if (sym instanceof SequenceMessageSymbol) {
                    SequenceMessageSymbol message = (SequenceMessageSymbol) sym;
                    int y = message.getPointY(message.getNumPoints()-1);
                    if (y > length) length = y;
                }
            }
            // Dependents are notified only on a real change, so an unchanged bottom triggers no
            // further updates.
            if (length != bottom) {
                bottom = length;
                updateDerivedValues();
            }
        }

        /** Get the current value of this dependent variable. */
        public int get() {
            registerDerivedValue();
            return bottom;
        }
    }
    
    /**
     * Getter for derived values.
     * @return the Y coordinate and the bottom line of the sequence diagram.
     */
    public int getBottom() {
        return bottom.get();
    }
    
    /** Remove the symbol, if it's a life line, then also remove all attached messages. */
    public void remove(Symbol symbol) {
        // If a lifeline symbol is removed,
        // then also remove dependant SequenceMessageSymbol.
        if (symbol instanceof LifeLineSymbol) {
            // Attached messages are removed first so none is left referring to a removed life
            // line. This applies only to LifeLineSymbol instances.
            LifeLineSymbol lifeLine = (LifeLineSymbol) symbol;
            List<SequenceMessageSymbol> messages = lifeLine.getMessages();
            removeAll(messages);
        }
        super.remove(symbol);
    }

    // ------------------------------------------------------------------
    
    /** Create new message in the diagram. */
    public void drawMessage(MessageType type) {
        DrawMessage drawMessage = new DrawMessage(type);
        drawLine(drawMessage);
    }

    /** Setup and Listener for creating a new message in the sequence diagram. */
    class DrawMessage extends DrawLine {
        // To create this.
        private MessageType type;
        /** Create a message of this type. */
        DrawMessage(MessageType type) {
            super(SequenceDiagram.this);
            this.type = type;
            // Messages are drawn without break points.
            setAddBreakPoints(false);
            SequenceDiagram.this.setStatus("Select the first life line");
        }
        /** Clear the status and handle the mouse press. */
        public void mouseDown(int x, int y) {
            SequenceDiagram.this.setStatus(null);
            super.mouseDown(x, y);
        }
        /** We can only draw from life line symbols. */
        protected boolean canDrawLineFrom(Symbol sym, int x, int y) {
            // A message can only start on a life line.
            if (sym instanceof AbstractLifeLineSymbol) {
                return true;
            } else {
                return false;
            }
        }
        /**
         * Called when <i>lineFrom</i> succeeds.
         * A new message is created.
         */
        protected void lineFrom(Symbol sym, int x, int y) {
            AbstractLifeLineSymbol source = (AbstractLifeLineSymbol) sym;
            setFrom(source);
            // The target stays null until lineTo. The message is added at once so it is drawn and
            // selected while the pointer moves.
            SequenceMessageSymbol message = new SequenceMessageSymbol(type, source, null, "");
            setLine(message);
            SequenceDiagram.this.setStatus("Select superclass");
            SequenceDiagram.this.add(message);
            message.setStyle(LineStyle.STRAIGHT);
            SequenceDiagram.this.select(message);
            startAt(message, x, y);
            SequenceDiagram.this.repaint();
        }
        /** We can only draw to LifeLine objects. */
        protected boolean canDrawLineTo(Symbol sym, int x, int y) {
            if (sym instanceof AbstractLifeLineSymbol) {
                AbstractLifeLineSymbol lifeLine = (AbstractLifeLineSymbol) sym;
                // The target decides, which limits each life line to one create and one destroy
                // message.
                return lifeLine.canDrawMessageTo(type);
            } else {
                return false;
            }
        }
        /**
         * When the pointer is on the originating life line,
         * the message is drawn as a message to itself.
         */
         protected boolean highliteTo(Symbol sym, int x, int y) {
             boolean ret = super.highliteTo(sym, x, y);
             if (ret) {
                 SequenceMessageSymbol message = (SequenceMessageSymbol) getLine();
                 if (message != null) {
                     // Hovering over the source life line turns the message into a message to
                     // self. Moving away turns it back.
                     if (sym == getFrom())  {
                         message.drawMessageToSelf();
                     } else {
                         message.dontDrawMessageToSelf();
                     }
                 }
             }
             return ret;
         }
        /**
         * Called when <i>lineTo</i> succeeds.
         */
        protected void lineTo(Symbol clickedOn, int x, int y) {
            // A null symbol throws here instead of being treated as a miss.
            Validator.checkNotNull(clickedOn, "symbol");
            if (clickedOn instanceof AbstractLifeLineSymbol) {
                AbstractLifeLineSymbol target = (AbstractLifeLineSymbol) clickedOn;
                setTo(clickedOn);
                SequenceMessageSymbol symbol = (SequenceMessageSymbol) getLine();
                symbol.setTarget(target);
                finished = true;
                // Set operation
                Classifier cl = target.getClassifier();
                if (cl != null) {
                    SelectData input = NamedObjects.getInstance().create(SelectData.class, SelectDesignedData.class);
                    SelectData c = NamedObjects.getInstance().create(SelectData.class, SelectDesignedData.class);
                    Operation op = null; 
                    Operation[] operations = cl.getAllMethods();
                    // Operations are offered only when the target's class has methods. If none is
                    // chosen, the message gets default text by type.
                    if ( operations.length > 0 ) {
                        op = c.selectData("Call Method", "Select operation", operations);
                    }
                    if (op != null) {
                        symbol.setOperation(op);
                    } else if (type == MessageType.message) {
                        // A plain message gets "message" and then opens for typing. Create gets
                        // "create" and destroy gets "delete". A returns message gets no text.
                        symbol.setMessage("message");
                        SequenceDiagram.this.startTyping(symbol.typeMessage());
                    } else if (type == MessageType.create) {
                        symbol.setMessage("create");
                    } else if (type == MessageType.destroy) {
                        symbol.setMessage("delete");
                    }
                } else if (type == MessageType.message) {
                    symbol.setMessage("message");
                    SequenceDiagram.this.startTyping(symbol.typeMessage());
                } else if (type == MessageType.create) {
                    symbol.setMessage("create");
                } else if (type == MessageType.destroy) {
                    symbol.setMessage("delete");
                }
            } else {
                // Releasing on anything but a life line discards the message being drawn and
                // clears the selection.
                SequenceDiagram.this.setStatus(null);
                SequenceDiagram.this.remove(getLine());
                SequenceDiagram.this.select(null);
                finished = true;
            }
        }
        /** Clear the status when the message is finished. */
        public void mouseUp(int x, int y) {
            super.mouseUp(x, y);
            // The status is cleared only once the message has been completed or discarded.
            if (finished) {
                SequenceDiagram.this.setStatus(null);
            }
        }
    }
}
