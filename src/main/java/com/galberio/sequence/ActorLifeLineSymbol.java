package com.galberio.sequence;

import com.galberio.graphics.DiagramView;

import java.awt.Color;

/**
 * A life-line for an actor.
 */
public class ActorLifeLineSymbol extends AbstractLifeLineSymbol {

	/**
	 * Create an actor life-line.
	 */
	public ActorLifeLineSymbol() {
	}

	/**
	 * Constructor to supply a name for the actor.
	 * @param actorName the name of the actor.
	 */
	public ActorLifeLineSymbol(String actorName) {
		super(actorName);
	}

	/**{@inheritDoc}**/
	public void selectLine(int compNo, int lineNo) {
		// Any line clicked in compartment 0 selects the name line, the only editable one.
		if (compNo == 0) {
			select(compNo, NAME_LINE);
		}
	}

	/**{@inheritDoc}**/
	@Override
	public boolean canDrawMessageTo(MessageType type) {
		// Actors accept only plain messages; every other message type is refused.
		if (type == MessageType.message) {
			return true;
		}
		return false;
	}

	/**{@inheritDoc}**/
	@Override
	public void draw(DiagramView painter) {
		// Draw border box
		super.draw(painter);

		int x = getCenterX();
		// The stick man starts 12 above the box top.
		int top = getY() - 12;
		Color lineColor = getLineColor(isSelected());
		drawStickMan(painter, x, top, lineColor);
	}
	private void drawStickMan(DiagramView painter, int x, int top, Color lineColor) {
		// Draw stick man at the top.
		int headRadius = 4;
		// Figure is 31 high: head 8, body down to 21, legs 10 more to 31, arms at 12.
		int height = headRadius * 2 + 23;
		int armsY = top + headRadius * 2 + 4;
		int armLength = 10;
		int legLength = 10;
		painter.drawOval(x - headRadius, top, headRadius * 2, headRadius * 2, lineColor);
		painter.drawLine(x, top + headRadius * 2 , x, top + height - legLength, lineColor);
		painter.drawLine(x - armLength, armsY, x + armLength, armsY, lineColor);
		painter.drawLine(x, top + height - legLength, x - legLength, top + height, lineColor);
		painter.drawLine(x, top + height - legLength, x + legLength, top + height, lineColor);
	}

	/**
	 * Empty on purpose: the actor is shown as the stick man and text, without a box border.
	 */
	@Override
	protected void drawBorder(DiagramView painter, int xx, int yy, int ww, int hh, boolean highlite) {
		// Dummy so the border is not painted.
	}

	/** Converter class for ActorLifeLineSymbol objects. */
	public static class XStreamConverter extends AbstractLifeLineSymbolConverter<ActorLifeLineSymbol> {
		/** The name of the xml representation of this class. */
		public static final String NAME = "actorLifeLineSymbol";
		/** Constructor for XStreamConverter that needs to be passed to the super class. */
		public XStreamConverter() {
			super(ActorLifeLineSymbol.class);
		}
	}
}
