package com.galberio.graphics;

import com.galberio.actions.ErrorHandler;
import com.galberio.ui.InputText;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.List;

/** The view a diagram paints on and asks the user through. A null color draws nothing. */
public interface DiagramView extends FontSize {

	void drawRect(int x, int y, int w, int h, Color color);

	void fillRect(int x, int y, int w, int h, Color fill);

	void drawOval(int x, int y, int w, int h, Color color);

	void fillOval(int x, int y, int w, int h, Color fill);

	void drawPolygon(int[] xpoints, int[] ypoints, Color color);

	void fillPolygon(int[] xpoints, int[] ypoints, Color fill);

	void drawPolyline(int[] xpoints, int[] ypoints, Color color);

	void drawLine(int x1, int y1, int x2, int y2, Color color);

	void drawLine(int x1, int y1, int x2, int y2, Color color, boolean dashed, int thickness);

	void drawString(String string, int x, int y, Color color);

	/** Draws one text line in rect, justified between leftMargin left of rect and its right edge. */
	void drawString(StringInfo info, Rectangle rect, int leftMargin, Color color);

	/** Repaints later; callable from any thread. */
	void repaint();

	void updateSize();

	void initGraphics();

	int getWidth();

	int getHeight();

	void startTyping(TypeHandler t);

	void endTyping(boolean typeNextLine);

	void cancelTyping();

	/** Called before the symbol leaves the diagram. */
	void handleRemove(Symbol sym);

	TypeHandler getTypeHandler();

	String getTypeFieldText();

	void setTypeFieldText(String text);

	void saveImageAs(File file, String format) throws IOException;

	String showInputDialog(String title, String text, String initialValue);

	void showErrorDialog(String title, String message);

	void showErrorDialog(String title, String message, Throwable err);

	Object showSelectDialog(String title, String message, Object[] objects, String[] objectNames);

	Object showSelectDialog(String title, String message, List objects, String[] objectNames);

	int showSelectDialog(String title, String message, String[] strings);

	String showTextDialog(String title, String text);

	String showSaveAsDialog(String title, String filterNames, String filterExtensions);

	String showSaveAsDialog(String title, String[] filterNames, String[] filterExtensions);

	InputText getInputText();

	ErrorHandler getErrorHandler();
}
