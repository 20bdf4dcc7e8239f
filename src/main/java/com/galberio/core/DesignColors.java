package com.galberio.core;

import com.galberio.graphics.DesignedElement;

import java.awt.Color;

public class DesignColors {
	private static DesignColors theInstance = new DesignColors();
	public static DesignColors getInstance() { return theInstance; }
	private DesignColors() { }

	/** Returns the Fill color for an element. */ 
	public Color fillColor(DesignedElement element, boolean selected, boolean showErrors) {
		// Checks run in priority order and the first match wins: missing element, then errors,
		// then executing, then designed code, then imported.
		if (element==null || !element.exists()) 
			return sketchFill(selected);
		if (showErrors && !element.isOk())
			return errorFill(selected);
		if (element instanceof Value && ((Value)element).isExecuting())
			return executingFill(selected);
		if (element.isDesignedCode())
			return designedFill(selected);
		// If asking whether the element is imported throws, the element gets the error fill and
		// the exception goes no further.
		try {
			if (element.isImported())
				return readOnlyFill(selected);
		}
		catch (Exception e) {
			return errorFill(selected);
		}
		return sketchFill(selected); 
	}

	/** Returns the fill color for uninitialised code. */
	public Color sketchFill(boolean selected) { return color(SKETCH_COLOR,selected); }

	/**
	 * A selected element is shown in a darker shade of the same color. Error colors have their own
	 * selected shade instead.
	 */
	private static Color color(Color color, boolean selected) {
		return selected ? color.darker() : color;
	}

	/** Returns the fill color for initialised code. */
	public Color designedFill(boolean selected) { return color(DESIGNED_COLOR,selected); }

	/** Returns the fill color for running code. */
	public Color executingFill(boolean selected) { return color(EXECUTING_COLOR,selected); }

	/** Returns the fill color for precompiled code. */
	public Color readOnlyFill(boolean selected) { return color(READ_ONLY_COLOR,selected); }

	/** Returns the fill color for elements containing errors. */
	public Color errorFill(boolean selected) { return selected ? ERROR_COLOR_SEL : ERROR_COLOR; }

	/**
	 * These fields are public and not final, so assigning one changes what every later call
	 * returns.
	 */
	public static Color SKETCH_COLOR = Color.white; 
	public static Color DESIGNED_COLOR = new Color(0xFF, 0xFF, 0xC0);
	public static Color EXECUTING_COLOR = new Color(0xC0, 0xFF, 0xC0);
	public static Color ERROR_COLOR = new Color(0xFF, 0x80, 0x80);
	public static Color ERROR_COLOR_SEL = new Color(0xDF, 0x60, 0x60);
	public static Color READ_ONLY_COLOR = new Color(0xE0, 0xE0, 0xE0);
	public static Color TEXT_COLOR = Color.black;

}
