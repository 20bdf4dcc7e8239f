/*
 * A sequence-diagram message is drawn as a line between two life lines. start() attaches its ends
 * to the life lines' center x through SourcePos and TargetPos, and starts two derived values that
 * keep the text and the linked operation in step. setTarget turns the line into a four-point loop
 * when source and target are the same life line, and back into a straight two-point line
 * otherwise. The shown text comes from the message string or from an optional operation of the
 * target's classifier, which action methods let the user pick, clear or build. The converter adds
 * the message type to the stored line data.
 */
package com.galberio.sequence;

import com.galberio.actions.ActionMethod;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignColors;
import com.galberio.core.DynamicOperationRef;
import com.galberio.core.Operation;
import com.galberio.core.OperationData;
import com.galberio.data.DataView;
import com.galberio.data.NameException;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.GetProperty;
import com.galberio.graphics.DynamicSymbolRef;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.RelativePos;
import com.galberio.graphics.TypeHandler;
import com.galberio.ui.SelectData;
import com.galberio.ui.SelectDesignedData;
import com.galberio.util.NamedObjects;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Color;
import java.awt.Point;

public class SequenceMessageSymbol extends LineSymbol
		implements DataView {

	/**
	 * Gives the source end's x as the source life line's center, with y given as 0, or null while
	 * no source is set.
	 */
	private class SourcePos implements GetProperty<Point> {
		public Point get() {
			AbstractLifeLineSymbol lifeLine= source.get();
			if (lifeLine == null)
				return null;
			return new Point(lifeLine.getCenterX(), 0);
		}
	}
	private class TargetPos implements GetProperty<Point> {
		public Point get() {
			AbstractLifeLineSymbol lifeLine= target.get();
			if (lifeLine == null)
				return null;
			int edgeX= lifeLine.getCenterX();
			// A create arrow stops at the side of the target box that faces the source. For
			// example, a target centered at 300 with width 80 and a source centered at 100 gives
			// 300 - 40 = 260.
			if (messageType == MessageType.create) {
				// If creating the life line, let the arrow head just touch the life line
				AbstractLifeLineSymbol sourceLifeLine= source.get();
				if (sourceLifeLine != null) {
					if (edgeX < sourceLifeLine.getCenterX())
						edgeX+= lifeLine.getW()/2;
					else
						edgeX-= lifeLine.getW()/2;
				}
			}
			return new Point(edgeX, 0);
		}
	}

	public static class XStreamConverter extends LineSymbolConverter<SequenceMessageSymbol> {
		public static final String NAME= "sequenceMessage";
		public XStreamConverter() {
			super(SequenceMessageSymbol.class);
		}
		@Override
		protected void marshal(SequenceMessageSymbol symbol, XStreamWriter out) {
			super.marshal(symbol, out);
			out.writeString("type", symbol.messageType.name());
		}
		@Override
		protected void unmarshal(SequenceMessageSymbol symbol, XStreamReader in) {
			super.unmarshal(symbol, in);
			// A missing type attribute reads as a plain message; valueOf throws
			// IllegalArgumentException for a name that is not a MessageType constant.
			String type= in.readString("type", MessageType.message.name());
			symbol.messageType= MessageType.valueOf(type);
		}
	}

	private DynamicSymbolRef<AbstractLifeLineSymbol> source= new DynamicSymbolRef<>(this, "source");
	private DynamicSymbolRef<AbstractLifeLineSymbol> target= new DynamicSymbolRef<>(this, "target");
	private DynamicString message= new DynamicString(this, "message");
	private DynamicOperationRef operation= new DynamicOperationRef(this, "operation");
	/**
	 * Has no initializer, so the no-argument constructor leaves it null until unmarshal or another
	 * path sets it.
	 */
	private MessageType messageType;
	/**
	 * Links a call with its return message in both directions, together with caller below.
	 */
	private DynamicSymbolRef<SequenceMessageSymbol> returnMessage= new DynamicSymbolRef<>(this, "returnMessage");
	private DynamicSymbolRef<SequenceMessageSymbol> caller= new DynamicSymbolRef<>(this, "caller");

	public SequenceMessageSymbol() {
	}

	public SequenceMessageSymbol(MessageType messageType, AbstractLifeLineSymbol source, AbstractLifeLineSymbol target, String messageName) {
		// Starts as a zero-length line at the source's center and top; start() later attaches the
		// ends to the life lines.
		super(source.getCenterX(), source.getY(), source.getCenterX(), source.getY());
		this.messageType= messageType;
		this.source.set(source);
		this.target.set(target);
		message.set(messageName);

		// Return messages are drawn dashed to set them apart from calls.
		if (messageType == MessageType.returns)
			setDashed(true);
	}

	@Override
	public void start() {
		super.start();
		setSymbol(1, 4);
		new UpdateText().start();
		attachEndTo(0, new SourcePos());
		attachEndTo(1, new TargetPos());
		// A line loaded as a self-message loop already has its middle points, so they are
		// registered with the first end's derived position the same way drawMessageToSelf does.
		if (getNumPoints() > 2) {
			getDerivedLinePos(0).addPoint(getRelativePos(1));
			getDerivedLinePos(0).addPoint(getRelativePos(2));
		}
		new WatchOperation().start();
	}

	@Override
	public String toString() {
		return "SequenceMessageSymbol";
	}

	public void move(int dx, int dy) {
		for (int i= 0; i < getNumPoints(); i++)
			point(i).move(dx, dy);
	}

	public void moveTo(int x, int y) {
		// The start keeps its x and only takes the new y. For getX() 100 and y 50, a loop gets
		// points (100,50), (140,50), (140,70) and the end (x,70).
		point(0).moveTo(getX(), y);
		if (getNumPoints() > 2) {
			point(1).moveTo(getX() + 40, y);
			point(2).moveTo(getX() + 40, y + 20);
			lastPoint().moveTo(x, y + 20);
		}
		else {
			lastPoint().moveTo(x, y);
		}
	}

	public void setSource(AbstractLifeLineSymbol symbol) {
		source.set(symbol);
	}
	public AbstractLifeLineSymbol getSource() {
		return source.get();
	}

	public void setTarget(AbstractLifeLineSymbol symbol) {
		target.set(symbol);

		if (source.get() == target.get())
			drawMessageToSelf();
		else
			dontDrawMessageToSelf();

		if (symbol != null) {
			int edgeX= symbol.getCenterX();
			if (messageType == MessageType.create) {
				// If creating the life line, let the arrow head just touch the life line
				AbstractLifeLineSymbol sourceLifeLine= source.get();
				if (sourceLifeLine != null) {
					// Applies the same half-width offset as TargetPos right away to the last
					// point, keeping that point's y.
					int w= symbol.getW();
					w/= 2;
					if (edgeX < sourceLifeLine.getCenterX())
						edgeX+= w;
					else
						edgeX-= w;
					RelativePos p= lastPoint();
					p.moveTo(edgeX, p.getY());
				}
			}
		}
	}

	public AbstractLifeLineSymbol getTarget() {
		return target.get();
	}

	public void setReturnMessage(SequenceMessageSymbol m) {
		returnMessage.set(m);
	}
	public SequenceMessageSymbol getReturnMessage() {
		return returnMessage.get();
	}

	public void setCaller(SequenceMessageSymbol m) {
		caller.set(m);
	}

	public SequenceMessageSymbol getCaller() {
		return caller.get();
	}

	/**
	 * Change the line to a polygonal line so the message is shown graphically.
	 */
	void drawMessageToSelf() {
		// Acts only on a straight line, so repeated calls add no extra points. The loop goes 40
		// right and 20 down from the start, and the end drops 20 to match.
		if (getNumPoints() == 2) {
			RelativePos point1= insertPoint(1, getX() + 40, getY());
			RelativePos point2= insertPoint(2, getX() + 40, getY() + 20);
			lastPoint().move(0, 20);
			getDerivedLinePos(0).addPoint(point1);
			getDerivedLinePos(0).addPoint(point2);
		}
	}

	void dontDrawMessageToSelf() {
		if (getNumPoints() > 2) {
			// Removes index 2 before index 1 so the second index still points at the right point,
			// then undoes the 20-pixel drop of drawMessageToSelf.
			RelativePos point1= removePoint(2);
			RelativePos point2= removePoint(1);
			lastPoint().move(0, -20);
			getDerivedLinePos(0).removePoint(point1);
			getDerivedLinePos(0).removePoint(point2);
		}
	}

	public void selectPoint(int no) {
		// Do nothing, one can not move points directly. They are moved by moving the life lines.
	}

	/**
	 * Use the first line segment as the longest line segment.
	 */
	protected int[] findLongestSegment() {
		// The label sits on the segment from the start to point 1, which for a loop is its
		// outgoing horizontal part.
		Point pos1= getPoint(0);
		Point pos2= getPoint(1);
		return new int[] { pos1.x, pos1.y, pos2.x, pos2.y };
	}

	public void setMessage(String s) {
		message.set(s);
	}

	public MessageType getType() {
		return messageType;
	}

	public Operation getOperation() {
		return operation.get();
	}

	public Object[] getData() {
		return new Object[] { getOperation() };
	}

	public Object getSelectedData() {
		return null;
	}

	private Classifier getTargetClassifier() {
		AbstractLifeLineSymbol targetSymbol= target.get();
		return targetSymbol != null ? targetSymbol.getClassifier() : null;
	}

	@ActionMethod
	public void setOperation(Operation op) {
		// A null argument means the user chooses from the target classifier's methods. This needs
		// a target classifier, which setOperationIsEnabled checks. Cancelling the dialog leaves
		// the operation unchanged.
		if (op == null) {
			Classifier cl= getTargetClassifier();
			op= (getInputDialog().selectData(
					"Call Method",
					"Select operation",
					cl.getAllMethods()));
			if (op == null)
				return;
		}
		if (op == null && operation.getStatic() != null) {
		}
		operation.set(op);
	}

	private SelectData getInputDialog() {
		return NamedObjects.getInstance().create(SelectData.class, SelectDesignedData.class);
	}

	public boolean setOperationIsEnabled() {
		if (getTargetClassifier() != null)
			return true;
		return false;
	}

	@ActionMethod
	public void setNoOperation() {
		// Copies the operation's name into the message before unlinking it, so the text keeps
		// showing that name.
		if (operation.getStatic() != null)
			setMessage(operation.getStatic().getName());
		operation.set(null);
	}

	public boolean setNoOperationIsEnabled() {
		if (operation.get() != null)
			return true;
		return false;
	}

	@ActionMethod
	public void createOperation() {
		// The cast needs a ClassifierData target; createOperationIsEnabled allows this only for
		// such a target that has no operation yet.
		ClassifierData cl= (ClassifierData) getTargetClassifier();
		OperationData op= new BuildOperationFromMessage(cl, message.get()).build();
		operation.set(op);
	}

	public boolean createOperationIsEnabled() {
		if (getTargetClassifier() instanceof ClassifierData
				&& operation.get() == null)
			return true;
		return false;
	}

	public TypeHandler typeMessage() {
		// Return messages get a handler that only stores the typed text; calls also update their
		// operation.
		if (messageType == MessageType.returns)
			return new TypeReturnValue();
		return new TypeMessage();
	}

	public TypeHandler typeMiddle() {
		return typeMessage();
	}

	private class TypeMessage extends TypeMiddle {
		private TypeMessage() {
			super(SequenceMessageSymbol.this);
		}
		public String getText() {
			return message.get();
		}
		public void setText(String s) throws NameException {
			// Rebuilds a linked operation from the typed text before storing the text, so the
			// operation and the label change together.
			OperationData op= (OperationData)operation.get();
			if (op != null)
				new BuildOperationFromMessage(op, s).build();
			setMessage(s);
		}
		public TypeHandler typeNextLine() {
			// Don't allow typing the next line.
			return null;
		}
	}

	private class TypeReturnValue extends TypeMiddle {
		private TypeReturnValue() {
			super(SequenceMessageSymbol.this);
		}
		public String getText() {
			return SequenceMessageSymbol.this.getText();
		}
		public void setText(String s) throws NameException {
			setMessage(s);
		}
		public TypeHandler typeNextLine() {
			// Don't allow typing the next line.
			return null;
		}
	}

	/**
	 * Update text on message when the operation's name is changed.
	 */
	private class UpdateText extends DerivedValue {
		public UpdateText() {
			super(SequenceMessageSymbol.this, "updateText");
		}
		protected void evaluate() {
			Operation op= operation.get();
			String text;
			// The operation's name replaces the message name but keeps any argument part. For
			// example, operation "save" with message "store(a, b)" shows "save(a, b)".
			if (op != null) {
				text= op.getName();
				String msg= message.get();
				int ix= msg.indexOf('(');
				if (ix >= 0)
					text= text + msg.substring(ix);
			}
			else {
				text= message.get();
			}
			setText(text);
		}
	}

	private class WatchOperation extends DerivedValue {
		public WatchOperation() {
			super(SequenceMessageSymbol.this, "watchOperation");
		}
		protected void evaluate() {
			Operation op= operation.get();
			Classifier cl= getTargetClassifier();
			// When the target's classifier no longer matches the operation's, including a removed
			// target, the shown text is kept as the message and the link is dropped.
			if (op != null && cl != op.getClassifier()) {
				setMessage(getMiddleText());
				operation.set(null);
			}
		}
	}

	@Override
	public Color textBgColor(boolean sel) {
		Operation op= operation.get();
		// A linked operation colors the label background with that operation's design color.
		if (op != null)
			return DesignColors.getInstance().fillColor(op, sel, false);
		return super.textBgColor(sel);
	}

	@Override
	protected boolean evaluateVisible() {
		AbstractLifeLineSymbol sourceSymbol= source.get();
		// Hidden when either attached life line is hidden; an end with no life line does not hide
		// the message.
		if (sourceSymbol != null && !sourceSymbol.isVisible())
			return false;
		AbstractLifeLineSymbol targetSymbol= target.get();
		if (targetSymbol != null && !targetSymbol.isVisible())
			return false;
		return true;
	}
}
