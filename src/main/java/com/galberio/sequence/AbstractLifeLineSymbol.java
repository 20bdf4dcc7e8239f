package com.galberio.sequence;

import com.galberio.core.Classifier;
import com.galberio.core.DesignColors;
import com.galberio.core.Stereotype;
import com.galberio.data.NameException;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicString;
import com.galberio.graphics.DiagramView;
import com.galberio.graphics.Justification;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.TypeHandler;

import java.awt.Color;
import java.awt.Point;

/**
 * Common functionality for {@link ActorLifeLineSymbol} and the other life-line symbols.
 * <P>
 * All life-lines has a stereotype, a name and the class.
 */
public abstract class AbstractLifeLineSymbol extends RectSymbol {

	/**
	 * Minimum y for the bottom of the line, used when the diagram is missing or shorter.
	 */
	private static final int DEFAULT_LENGTH = 100; 

	/** Index to the stereotype line. */
	protected static final int STEREOTYPE_LINE = 0;
	/** Index to the name line. */
	protected static final int NAME_LINE = 1;
	/** Index to the classifier line. */
	protected static final int CLASS_LINE = 2;

	/** The name of the object (it its variable name if used as an object). */
	private DynamicString name = new DynamicString(this, "name");

	/**
	 * Constructor for live-line with no name.
	 */
	public AbstractLifeLineSymbol() {
		this("");
	}
	/**
	 * Constructor to se the name of the life-line.
	 * @param objectName the name the objects exists under.
	 */
	public AbstractLifeLineSymbol(String objectName) {
		name.set(objectName);

		// Create a element for the stereotype, moved up from the class name,
		setCompartments(1);
		setText(0, STEREOTYPE_LINE, "");
		setJustification(0, STEREOTYPE_LINE, Justification.CENTER);
		
		setText(0, NAME_LINE, "");
		setProperty(0, NAME_LINE, "underline", true);
		setJustification(0, NAME_LINE, Justification.CENTER);
	}

	/** {@inheritDoc} */
	@Override
	public void start() {
		super.start();
		// Created after super.start(); its constructor evaluates once at once, filling the
		// stereotype, name and class lines.
		new NameText();
	}

	/**
	 * @return the name of the object.
	 */
	public String getName() {
		return name.get();
	}

	/**
	 * @param type the type of message.
	 * @return <code>true</code> if a message of the type can be drawn to this life-line.
	 */
	public abstract boolean canDrawMessageTo(MessageType type);

	/** {@inheritDoc} */
	@Override
	public void draw(DiagramView painter) {
		// The line goes first so the box is painted over its upper end.
		drawLine(painter);
		super.draw(painter);
	}

	/**
	 * Draws the line the messages are drawn on.
	 * @param painter the painter to paint the line.
	 */
	private void drawLine(DiagramView painter) {
		Color lineColor = getLineColor(isSelected());
		int x = getCenterX();
		int y = getY();
		int y2 = getLineBottom();
		drawLineImpl(painter, lineColor, x, y, y2);
	}

	/**
	 * Override the method to draw something over the line.
	 * @param painter the painter to paint the line.
	 * @param lineColor the color to draw with.
	 * @param x the x position.
	 * @param y the top position.
	 * @param y2 the bottom position.
	 */
	protected void drawLineImpl(DiagramView painter, Color lineColor, int x, int y, int y2) {
		painter.drawLine(x, y, x, y2, lineColor);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAt(int px, int py) {
		// A hit counts on the box or on the vertical line from its top to the line bottom.
		if (super.isAt(px, py)) {
			return true;
		}
		int x = getCenterX();
		int y = getY();
		int y2 = getLineBottom();
		Point pos1 = new Point(x, y);
		Point pos2 = new Point(x, y2);
		if (LineSymbol.isAtLine(pos1, pos2, px, py)) {
			return true;
		}
		return false;
	}

	
	/** @return the y position of the bottom of the line, */
	protected int getLineBottom() {
		int bottom = 0;
		// Requires the diagram, when present, to be a SequenceDiagram.
		SequenceDiagram diagram = (SequenceDiagram)getDiagram();
		if (diagram != null) {
			bottom = diagram.getBottom();
		}
		// Bottom is at least DEFAULT_LENGTH plus a 20 margin: no diagram gives 120, a diagram
		// bottom of 300 gives 320.
		if (bottom < DEFAULT_LENGTH) {
			bottom = DEFAULT_LENGTH;
		}
		return bottom + 20;
	}

	/**
	 * @param atX
	 * @return the X location of where to connect.
	 */
	protected int getConnectX(float atX) {
		// Always the center x, whatever atX is; subclasses may override.
		return getCenterX();
	}

	/**
	 * @param atY
	 * @return the Y location of where to connect.
	 */
	protected int getConnectY(float atY) {
		// Always the top y, whatever atY is.
		return getY();
	}

	/** Displays the name, class and stereotype. */
	private class NameText extends DerivedValue {

		/**
		 * Suppresses makeDirty during the first evaluation in the constructor; the finally clears
		 * it even if start throws.
		 */
		private boolean initializing = true;

		/** Creates a NameText derived value calculator. */
		public NameText() {
			super(AbstractLifeLineSymbol.this, "nameText");
			try {
				start();
			} finally {
				initializing = false;
			}
		}

		protected void evaluate() {
			String nameText = name.get();
			String stereotypeText = "";

			// If no class simply do nothing.
			String className = null;
			if (AbstractLifeLineSymbol.this instanceof LifeLineSymbol) {
				className = "";
			}
			Classifier cl = AbstractLifeLineSymbol.this.getClassifier();
			if (cl != null && cl.exists()) {
				// E.g. a class named Order shows as ": Order".
				className = ": " + cl.getName();
				Stereotype stereotype = cl.getStereotype();
				if (stereotype != null) {
					stereotypeText = stereotype.getStereotypeText();
				}
			}
			AbstractLifeLineSymbol.this.setText(0, STEREOTYPE_LINE, stereotypeText);
			AbstractLifeLineSymbol.this.setText(0, NAME_LINE, nameText);
			AbstractLifeLineSymbol.this.setText(0, CLASS_LINE, className);
			if (!initializing) {
				AbstractLifeLineSymbol.this.makeDirty();
			}
		}
	}

	/**
	 * @return the classifier of the life-line.
	 */
	public Classifier getClassifier() {
		// Base symbols have no classifier, so they get no class text and the fill color
		// DesignColors gives for null.
		return null;
	}
	/**{@inheritDoc}**/
	public Color fillColor(boolean sel) {
		Classifier cl = getClassifier();
		return DesignColors.getInstance().fillColor(cl, sel, false);
	}	

	// INPUT

	/**{@inheritDoc}**/
	public TypeHandler typeName() {
		return new EditName();
	}

	/**{@inheritDoc}**/
	public TypeHandler typeLine(int compNo, int lineNo, int x) {
		// Only the name line, compartment 0 line 1, is editable by typing.
		if (compNo == 0 && lineNo == 1) {
			return new EditName();
		}
		return null;
	}

	/** Handles changes to the name of the object or variable. */
	private class EditName extends TypeLine {
		public EditName() {
			super(AbstractLifeLineSymbol.this, 0, 1);
			// Opening the editor also selects this symbol in the diagram.
			AbstractLifeLineSymbol.this.getDiagram().select(AbstractLifeLineSymbol.this);
		}
		/**{@inheritDoc}**/
		public String getText() {
			return AbstractLifeLineSymbol.this.name.get();
		}
		/**{@inheritDoc}**/
		public void setTextImpl(String s) throws NameException {
			AbstractLifeLineSymbol.this.name.set(s);
		}
	}
	
	/**{@inheritDoc}**/
	@Override
	protected boolean evaluateVisible() {
		// Life-lines are always visible.
		return true;
	}
	
	/**
	 * Base class for conversions of AbstractLifeLineSymbol, not used directly.
	 * 
	 * @param <T>
	 *            The type of the symbol defined by the extending subclasses.
	 */
	protected static class AbstractLifeLineSymbolConverter<T extends AbstractLifeLineSymbol>
	extends RectSymbolConverter<T> {

		/**
		 * Constructor that needs to be passed to the super class.
		 * @param cl the Class of the type.
		 */
		public AbstractLifeLineSymbolConverter(Class<T> cl) {
			super(cl);
		}
	}
}
