/*
 * Connects a Diagram to an SWT Canvas. Mouse events go to the diagram, and the diagram draws
 * itself back through this view's DiagramView drawing calls, which all use the GC held in the
 * graphics field. paintControl is double buffered: it renders into an off-screen image sized from
 * the diagram and then copies that image to the control. paint and paintDiagram briefly swap
 * graphics so the same drawing goes to a caller's GC or to a new image, which saveImageAs writes
 * as PNG. In-place text editing uses an inner Text field that commits on Enter, arrow down or
 * focus loss. AWT colours and styled fonts are cached as SWT resources and freed when the widget
 * is disposed.
 */
package com.galberio.graphics.swt;

import com.galberio.actions.ErrorHandler;
import com.galberio.actions.MyAction;
import com.galberio.commons.ui.dialogs.ErrorDialogHandler;
import com.galberio.commons.ui.dialogs.PluginUtil;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.DiagramView;
import com.galberio.graphics.Justification;
import com.galberio.graphics.StringInfo;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.TypeHandler;
import com.galberio.ui.InputText;
import com.galberio.ui.InputTextDialog;
import com.galberio.util.NamedObjects;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Event handling for the diagram SWT Canvas. */
public class SwtDiagramCanvas extends Canvas implements DiagramView, PaintListener, DisposeListener, MouseListener,
		MouseMoveListener {

	/**
	 * Dash pattern for setLineDash: 6 pixels drawn, then 6 skipped.
	 */
	private final static int[] DASHED = { 6, 6 };

	private static Logger log = Logger.getLogger(SwtDiagramCanvas.class);

	/**
	 * Smallest width in pixels for the in-place text field; TypeField.init applies it before
	 * widening the field to fit the text.
	 */
	private final static int MIN_FIELD_WIDTH = 40;

	/** The adaptee interface to control */
	private Diagram theDiagram;

	/**
	 * The GC used by every drawing and text-measuring call. During a paint it targets the buffer
	 * image, and after the copy it targets the control. paint and paintDiagram point it at the
	 * caller's GC or the export image for their duration.
	 */
	private transient volatile GC graphics = null;

	/**
	 * One SWT colour per AWT colour, created lazily by getSwtColor; these are OS resources and
	 * widgetDisposed disposes them.
	 */
	protected transient Map<Color, org.eclipse.swt.graphics.Color> colorTable = new HashMap<Color, org.eclipse.swt.graphics.Color>();

	/**
	 * Static, so every canvas shares it; it holds the bold or italic fonts made by setFontStyle,
	 * keyed by a FontData that includes the style.
	 */
	private static transient Map<FontData, Font> fonts;

	/**
	 * Non-null exactly while an in-place edit is active, which is what isTyping tests.
	 */
	private transient TypeField typeField = null;

	/**
	 * Off-screen image the diagram is painted into; null means createBuffer makes a new one at the
	 * next paint, using the diagram's current size.
	 */
	private transient Image buffer = null;

	/**
	 * The buffer image being painted right now, so that updateSize does not dispose it mid-paint;
	 * paintDoubleBuffered disposes it afterwards if the buffer was replaced meanwhile.
	 */
	private transient Image paintingImage = null;

	/**
	 * On first use, creates a canvas inside a new scrolling pane and registers it as the diagram's
	 * view, sized to the diagram so the scroll bars span the whole drawing. Later calls return the
	 * registered canvas, and a view of any other type gives null.
	 */
	public static SwtDiagramCanvas getSwtView(Diagram diagram, Composite parent) {
		if (diagram.getView() == null) {
			ScrolledComposite scrollPane = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
			SwtDiagramCanvas p = new SwtDiagramCanvas(scrollPane, diagram);
			scrollPane.setContent(p);
			Dimension size = diagram.theSize();
			p.setSize(size.width, size.height);
			diagram.setView(p);
			return p;
		} else if (diagram.getView() instanceof SwtDiagramCanvas) {
			return (SwtDiagramCanvas) diagram.getView();
		} else {
			return null;
		}
	}

	/** Construct from an adaptee. */
	public SwtDiagramCanvas(Composite parent, Diagram diagram) {
		// With NO_BACKGROUND, SWT does not clear the area before painting; each paint fills the
		// whole area with the background colour itself.
		super(parent, SWT.NO_BACKGROUND);
		if (diagram == null)
			throw new NullPointerException("diagram");
		// This is the colour paintDoubleBuffered and paint fill with before the symbols are drawn.
		setBackground(getSwtColor(java.awt.Color.white));
		theDiagram = diagram;
		// The canvas is its own mouse, move, paint and dispose listener; widgetDisposed removes
		// all four.
		addMouseListener(this);
		addMouseMoveListener(this);
		addPaintListener(this);
		addDisposeListener(this);
	}

	/** Update the size of the drawing. */
	public void updateSize() {
		// The old buffer is disposed unless it is the image being painted right now;
		// paintDoubleBuffered disposes that one itself after the copy.
		if ((buffer != null) && (buffer != paintingImage)) {
			buffer.dispose();
		}
		buffer = null; // force re-creation of buffer at next redraw to match new size
		// getWidth and getHeight report the diagram's size, so this resizes the control to the
		// drawing.
		setSize(getWidth(), getHeight());
	}

	public final void mouseDown(MouseEvent e) {
		// theDiagram is null after disposal, so late events are dropped.
		if (theDiagram != null) {
			try {
				boolean buttonOne = (e.button == 1) && (e.stateMask & SWT.CTRL) == 0;
				theDiagram.mouseDown(e.x, e.y, buttonOne ? 1 : e.button);
			} catch (RuntimeException ex) {
				// Runtime errors from the diagram's click handling are reported through
				// CorePlugin.error and do not propagate into the SWT event loop.
				CorePlugin.error("Error", ex);
			}
		}
	}

	public final void mouseUp(MouseEvent e) {
		if (theDiagram != null) {
			theDiagram.mouseUp(e.x, e.y);
		}
	}

	/**
	 * Double clicks are ignored; the diagram still receives each single mouseDown.
	 */
	public final void mouseDoubleClick(MouseEvent e) {
	}

	public final void mouseMove(MouseEvent e) {
		if (theDiagram != null) {
			theDiagram.mouseMove(e.x, e.y);
		}
	}

	public void widgetDisposed(DisposeEvent event) {
		// Cleared first so mouse events arriving during disposal are ignored. The diagram lets
		// go of this canvas, so it can get a new one when it is opened again.
		if (theDiagram.getView() == this)
			theDiagram.setView(null);
		theDiagram = null;

		// All four listeners registered in the constructor are detached.
		removeMouseListener(this);
		removeMouseMoveListener(this);
		removePaintListener(this);
		removeDisposeListener(this);

		// Releases the control GC that paintDoubleBuffered leaves in graphics after its copy.
		if (graphics != null) {
			disposeGC("widgetDisposed", graphics);
			graphics = null;
		}

		// After this, getSwtColor can no longer be used on this canvas.
		if (colorTable != null) {
			for (final org.eclipse.swt.graphics.Color c : colorTable.values()) {
				c.dispose();
			}
			colorTable = null;
		}

		// fonts is static, so this disposes the styled fonts that every canvas shares; the next
		// setFontStyle call starts a new map.
		if (fonts != null) {
			for (final org.eclipse.swt.graphics.Font f : fonts.values()) {
				f.dispose();
			}
			fonts = null;
		}

		// The in-place Text widget is disposed directly, without passing its text to the type
		// handler.
		if (typeField != null) {
			if (typeField.theField != null) {
				typeField.theField.dispose();
				typeField.theField = null;
				typeField = null;
			}
		}

		if (buffer != null) {
			buffer.dispose();
			buffer = null;
		}

	}

	/** TODO: Abstract to Java2D */
	public void drawRect(int x, int y, int w, int h, java.awt.Color color) {
		// Only valid while graphics is set, as during a paint; a null colour draws nothing.
		assert graphics != null;
		if (color != null) {
			graphics.setForeground(getSwtColor(color));
			graphics.drawRectangle(x, y, w, h);
		}
	}

	/** TODO: Abstract to Java2D */
	public void fillRect(int x, int y, int w, int h, java.awt.Color fill) {
		// Fills use the GC's background colour, while outlines use its foreground.
		assert graphics != null;
		if (fill != null) {
			graphics.setBackground(getSwtColor(fill));
			graphics.fillRectangle(x, y, w, h);
		}
	}

	/** TODO: Abstract to Java2D */
	public void drawOval(int x, int y, int w, int h, java.awt.Color color) {
		assert graphics != null;
		if (color != null) {
			graphics.setForeground(getSwtColor(color));
			graphics.drawOval(x, y, w, h);
		}
	}

	/** TODO: Abstract to Java2D */
	public void fillOval(int x, int y, int w, int h, java.awt.Color fill) {
		assert graphics != null;
		if (fill != null) {
			graphics.setBackground(getSwtColor(fill));
			graphics.fillOval(x, y, w, h);
		}
	}

	/** TODO: Abstract to Java2D */
	public void drawPolygon(int[] xpoints, int[] ypoints, java.awt.Color color) {
		assert graphics != null;
		assert xpoints.length == ypoints.length;
		if (color != null) {
			// SWT takes polygon points as one flat x,y array rather than two parallel arrays.
			final int[] points = buildPolygonPoints(xpoints, ypoints);

			graphics.setForeground(getSwtColor(color));
			graphics.drawPolygon(points);
		}
	}

	/** TODO: Abstract to Java2D */
	public void fillPolygon(int[] xpoints, int[] ypoints, java.awt.Color fill) {
		assert graphics != null;
		assert xpoints.length == ypoints.length;
		if (fill != null) {
			final int[] points = buildPolygonPoints(xpoints, ypoints);

			graphics.setBackground(getSwtColor(fill));
			graphics.fillPolygon(points);
		}
	}

	/** TODO: Abstract to Java2D */
	public void drawPolyline(int[] xpoints, int[] ypoints, java.awt.Color color) {
		assert graphics != null;
		assert xpoints.length == ypoints.length;
		if (color != null) {
			final int[] points = buildPolygonPoints(xpoints, ypoints);

			graphics.setForeground(getSwtColor(color));
			graphics.drawPolyline(points);
		}
	}

	/**
	 * Interleaves the two arrays: x = {1, 5} and y = {2, 6} give {1, 2, 5, 6}. Empty arrays give
	 * an empty result.
	 */
	private int[] buildPolygonPoints(int[] xpoints, int[] ypoints) {
		assert xpoints.length == ypoints.length;
		final int[] points = new int[xpoints.length * 2];
		int pointNo = 0;
		for (int i = 0; i < xpoints.length; i++) {
			points[pointNo] = xpoints[i];
			pointNo++;
			points[pointNo] = ypoints[i];
			pointNo++;
		}
		return points;
	}

	public void drawLine(int x1, int y1, int x2, int y2, java.awt.Color color) {
		// Solid line at the GC's current width.
		drawLine(x1, y1, x2, y2, color, false, 0);
	}

	/** TODO: Abstract to Java2D */
	public void drawLine(int x1, int y1, int x2, int y2, java.awt.Color color, boolean dashed, int thickness) {
		assert graphics != null;
		// Unlike the shape methods, a null colour still draws the line, using the GC's current
		// foreground.
		if (color != null) {
			graphics.setForeground(getSwtColor(color));
		}
		int orgStyle = 0;
		int orgWidth = 0;
		// A thickness of 0 or less keeps the GC's current width. The original line style and
		// width are put back after drawing.
		if (dashed || (thickness > 0)) {
			orgStyle = graphics.getLineStyle();
			orgWidth = graphics.getLineWidth();
			graphics.setLineStyle(SWT.LINE_CUSTOM);
			if (dashed) {
				// The dash array only takes effect because the style was just set to LINE_CUSTOM.
				graphics.setLineDash(DASHED);
			}
			if (thickness > 0) {
				graphics.setLineWidth(thickness);
			}
		}
		graphics.drawLine(x1, y1, x2, y2);

		if (dashed || (thickness > 0)) {
			graphics.setLineStyle(orgStyle);
			graphics.setLineWidth(orgWidth);
		}
	}

	/** TODO: Abstract to Java2D */
	public void drawString(String string, int x, int y, java.awt.Color color) {
		assert graphics != null;
		if (color != null) {
			graphics.setForeground(getSwtColor(color));
		}
		// The final true draws the text with a transparent background, so no box is painted behind
		// it.
		graphics.drawString(string, x, y, true);
	}

	/**
	 * Draws one styled line of text in rect. The text top sits 3 pixels below rect.y, and the
	 * rect's bottom edge is where the underline goes. Example: rect (10, 20, 100, 15) gives y =
	 * 35, text drawn at y 23, underline at y 35.
	 */
	public void drawString(StringInfo info, Rectangle rect, int leftMarigin, java.awt.Color color) {
		int x = rect.x;
		int y = rect.y + rect.height;
		final int lineHeight = rect.height;
		final int lineWidth = rect.width;
		final java.awt.Color bgColor = info.getPropertyColor("background-color");
		final java.awt.Color textColor = info.getPropertyColor("text-color");
		// The choice depends on whether the text-color property is present, not on whether it
		// resolved to a colour.
		if (info.getPropertyValue("text-color") != null) {
			graphics.setForeground(getSwtColor(textColor));
		} else {
			graphics.setForeground(getSwtColor(color));
		}
		final int stringWidth = getStringWidth(info);
		// Two pixels of padding beyond the measured width, used for justification and the
		// underline length.
		final int textWidth = stringWidth + 2;
		final Justification justification = info.getJustification();
		if (justification != null) {
			// The justification span starts leftMarigin pixels left of the rect, and the result is
			// clamped so the text never starts left of rect.x.
			x = justification.justify(x - leftMarigin, x + lineWidth, textWidth);
			if (x < rect.x) {
				x = rect.x;
			}
		}
		// Set bold and/or italic style
		final boolean bold = info.getPropertyBoolean("bold");
		final boolean italic = info.getPropertyBoolean("italic");
		// Null means no style was applied and the font needs no restoring.
		final Font orgFont = setFontStyle(bold, italic);

		if (bgColor != null) {
			graphics.setBackground(getSwtColor(bgColor));
		}
		// The text is transparent only when no background colour is set; otherwise the GC
		// background fills behind it.
		graphics.drawString(info.getString(), x, y - lineHeight + 3, (bgColor == null));

		if (orgFont != null) {
			graphics.setFont(orgFont);
		}

		final int underLineDist = 0;
		// The underline runs from x - 1 to x + stringWidth, one pixel wider than the text. A null
		// textColor leaves the foreground chosen above in place.
		if (info.getPropertyValue("underline") != null) {
			if ((info.getString() != null) && (info.getString().length() > 0))
				drawLine(x - 1, y + underLineDist, x + textWidth - 2, y + underLineDist, textColor, false, 0);
		}
	}

	/** Will repaint the diagram */
	public void repaint() {
		if (log.isDebugEnabled()) {
			log.debug("repaint");
		}
		// Repaint requests are queued with asyncExec, so the redraw runs later on the UI thread.
		getDisplay().asyncExec(new Repainter());
	}

	private class Repainter implements Runnable {

		@Override
		public void run() {
			if (log.isDebugEnabled()) {
				log.debug("Repainter: repaint");
			}
			// The canvas may have been disposed between queuing the request and running it.
			if (!isDisposed()) {
				redraw();
			}
		}
	}

	public void paintControl(PaintEvent e) {
		final long startTime = System.currentTimeMillis();

		// Disposes the control GC left over from the previous paint before a new one is made.
		if (graphics != null) {
			disposeGC("paintControl", graphics);
			graphics = null;
		}

		paintDoubleBuffered();

		if (log.isDebugEnabled()) {
			log.debug("paintControl took " + (System.currentTimeMillis() - startTime) + " milliseconds");
		}
	}

	private void createBuffer() {
		// create buffer if not existing
		if (buffer == null) {
			// Sized from the diagram, not from the widget's client area.
			buffer = new Image(getDisplay(), getWidth(), getHeight());
		}
	}

	/**
	 * Synchronized with paint and paintDiagram, since all three swap the shared graphics field.
	 */
	private synchronized void paintDoubleBuffered() {
		// Paint diagram in buffer
		createBuffer();
		// Kept here: a symbol sized while painting makes updateSize reset the buffer.
		final Image image = buffer;
		paintingImage = image;
		graphics = createGC("paintDoubleBuffered", image); // $codepro.audit.disable closeWhereCreated
		graphics.setBackground(getBackground());
		graphics.fillRectangle(0, 0, getWidth(), getHeight());
		// The diagram calls back into this view's drawing methods, which all draw into the buffer
		// through graphics.
		theDiagram.paintSymbols(this);
		// The image GC must be disposed before the image is drawn onto the control.
		disposeGC("paintDoubleBuffered", graphics);

		// This control GC stays in graphics after painting, so text measuring keeps working
		// between paints; the next paint or disposal releases it.
		graphics = createGC("paintDoubleBuffered", this); // $codepro.audit.disable closeWhereCreated
		graphics.drawImage(image, 0, 0);
		paintingImage = null;
		// The buffer differs from image only when updateSize ran while the symbols were painting.
		if (buffer != image) {
			image.dispose();
		}
	}

	/** Paint the diagram to specified GC. */
	public synchronized void paint(GC gc) {
		// The caller owns gc; it is not disposed here, and the previous graphics is restored
		// afterwards.
		assert gc != null : "gc is nulL";
		assert !gc.isDisposed() : "gc is disposed";

		final GC orgGraphics = graphics;
		graphics = gc;
		graphics.setBackground(getBackground());
		graphics.fillRectangle(0, 0, getWidth(), getHeight());
		theDiagram.paintSymbols(this);
		graphics = orgGraphics;
	}

	/** Initialize graphics after window has been created and painted. */
	public void initGraphics() {
		paintDoubleBuffered();
	}

	/**
	 * Renders at the diagram-bounds size into a new image, which the caller must dispose.
	 */
	public synchronized Image paintDiagram() {
		final GC orgGraphics = graphics;
		// Cleared first so that, if getting the bounds or creating the image throws, the finally
		// block does not dispose the GC held before the call.
		graphics = null;
		try {
			final java.awt.Rectangle bounds = theDiagram.getDiagramBounds();
			final Image img = new Image(null, bounds.width, bounds.height);
			graphics = createGC("paintDiagram", img);
			theDiagram.paintSymbols(this);
			return img;
		} finally {
			if (graphics != null) {
				disposeGC("paintDiagram", graphics);
			}
			graphics = orgGraphics;
		}
	}

	private static class ImageTuple {
		org.eclipse.swt.graphics.Image image;

		org.eclipse.swt.graphics.ImageData imageData;
	}

	/** Save diagram to image of the spesified type. */
	@Override
	public void saveImageAs(File file, String format) throws IOException {
		// Checked first, so an unsupported format throws before anything is rendered.
		final int formatType = formatToType(format);
		final org.eclipse.swt.graphics.Image img = this.paintDiagram();
		final ImageData[] imgData = new ImageData[1];
		imgData[0] = img.getImageData();

		final ImageLoader imgLoader = new ImageLoader();
		imgLoader.data = imgData;
		final OutputStream strm;
		try {
			strm = new BufferedOutputStream(new FileOutputStream(file));
		} catch (IOException e) {
			// If the file cannot be opened, the rendered image is still released before the
			// exception propagates.
			img.dispose();
			throw e;
		}
		try {
			imgLoader.save(strm, formatType);
		} catch (RuntimeException e) {
			// A failed save removes the partial file. Errors from closing or deleting are ignored
			// so the original exception is the one thrown.
			try {
				strm.close();
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception ignored) {
			}
			throw e;
		} finally {
			strm.close();
			img.dispose();
		}
	}

	/** Return the SWT format type for the awt format. */
	public static int formatToType(String format) {
		// Only the exact, case-sensitive string "PNG" is accepted.
		if (format.equals("PNG")) {
			return SWT.IMAGE_PNG;
		} else {
			throw new IllegalArgumentException(format + " is not supported, only png.");
		}
	}

	/** Edit the text of the type handler using an intersticial text field. */
	public void startTyping(TypeHandler t) {
		if (t == null)
			throw new NullPointerException("Type handler");
		// A single TypeField is reused across edits; init points it at the new handler and
		// refocuses it.
		if (typeField == null) {
			typeField = new TypeField();
		}
		typeField.init(t);
		repaint();

		assert typeField != null : "typeField";
		assert typeField != null : "this.typeField";
		assert isTyping() : "not isTyping()";
	}

	/** Returns true if a typeField is active. */
	private boolean isTyping() {
		if (typeField != null)
			return true;
		return false;
	}

	/** End typing and pass the typed text to the type handler. */
	public void endTyping(boolean typeNextLine) {
		if (!isTyping())
			return;

		// The handler and text are read before typeField is cleared, since every access below goes
		// through these locals.
		final TypeHandler t = typeField.typable;
		final String text = typeField.getText();
		// Cleared before the dispose, whose focus loss would otherwise commit the text again.
		final TypeField field = typeField;
		typeField = null;
		field.dispose();

		theDiagram.waitRepaint();
		// setText runs between waitRepaint and continueRepaint, and the finally block makes
		// continueRepaint and typeFinished run even when setText fails.
		try {
			t.setText(text);
		} catch (Exception err) {
			CorePlugin.error("Type", err);
			// The failure is logged and shown to the user, and typing still ends.
			showErrorDialog("Set name", err.getMessage());
		} finally {
			theDiagram.continueRepaint();
			if (t != null) {
				t.typeFinished();
			}
		}

		// Type on next ?
		if (typeNextLine) {
			// Moving to the next line skips the repaint below; startTyping repaints when there is
			// a next handler.
			final TypeHandler next = t.typeNextLine();
			if (next != null) {
				startTyping(next);
			}
			return;
		}
		repaint();

		assert !isTyping() : "still isTyping()";
	}

	/** Hide the type field. */
	public void cancelTyping() {
		if (typeField == null) {
			return;
		}
		// Cleared before the dispose, so its focus loss does not commit the text.
		final TypeField field = typeField;
		typeField = null;
		field.dispose();
		repaint();

		assert !isTyping() : "still isTyping()";
	}

	public void handleRemove(Symbol sym) {
		// Editing ends with a commit when the symbol being edited is removed.
		if ((typeField != null) && (typeField.typable.getSymbol() == sym)) {
			endTyping(false);
		}
	}

	@Override
	public TypeHandler getTypeHandler() {
		return (typeField != null) ? typeField.typable : null;
	}

	public String getTypeFieldText() {
		return (typeField != null) ? typeField.getText() : null;
	}

	public void setTypeFieldText(String text) {
		if (typeField != null) {
			typeField.setText(text);
		}
	}

	/** Convert a java.awt.Rectangle to an org.eclipse.swt.graphics.Rectangle */
	public static org.eclipse.swt.graphics.Rectangle awtRectToSwt(java.awt.Rectangle rect) {
		return new org.eclipse.swt.graphics.Rectangle(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Single-line Text child of the canvas, laid over the item being edited; it listens to its own
	 * keys and focus.
	 */
	private class TypeField implements KeyListener, FocusListener {
		private Text theField;

		private TypeHandler typable;

		public TypeField() {
			theField = new Text(SwtDiagramCanvas.this, SWT.SINGLE);
			theField.addKeyListener(this);
			theField.addFocusListener(this);
		}

		/**
		 * Each step is guarded separately, so a failing setVisible still lets dispose run;
		 * failures are logged by exception class only.
		 */
		public void dispose() {
			if (theField != null) {
				try {
					theField.setVisible(false);
				} catch (final RuntimeException e) {
					log.warn("Could not setVisible(false): " + e.getClass().getName());
				}
				try {
					theField.dispose();
				} catch (final RuntimeException e) {
					log.warn("Could not dispose(): " + e.getClass().getName());
				}
				theField = null;
			}
		}

		/**
		 * Text measuring goes through graphics, so a paint must already have set it.
		 */
		public void init(TypeHandler t) {
			typable = t;
			// Initialize the edit field
			String text = t.getText();
			theField.setText(text);
			final org.eclipse.swt.graphics.Rectangle bounds = awtRectToSwt(t.getBounds(SwtDiagramCanvas.this));
			// Example: handler bounds 25 wide give 40 from MIN_FIELD_WIDTH. If the text plus "MMM"
			// measures 70, the width becomes 70. The field is also moved 2 pixels left.
			if (bounds.width < MIN_FIELD_WIDTH) {
				bounds.width = MIN_FIELD_WIDTH;
			}
			bounds.x -= 2;
			final int w = getStringWidth(text + "MMM");
			if (bounds.width < w) {
				bounds.width = w;
			}
			theField.setBounds(bounds);
			theField.setBackground(getSwtColor(t.getBgColor()));
			theField.setFont(getFont());
			theField.setVisible(true);
			theField.selectAll();
			// The field takes focus so that losing it later commits the edit.
			theField.forceFocus();
		}

		public String getText() {
			return theField.getText();
		}

		public void setText(String s) {
			theField.setText(s);
		}

		public void setVisible(boolean b) {
			theField.setVisible(b);
		}

		public boolean isVisible() {
			return theField.isVisible();
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Enter commits, arrow down commits and moves to the next line, and any other key may
			// widen the field.
			if (e.character == '\r') {
				endTyping(false);
			} else if (e.keyCode == SWT.ARROW_DOWN) {
				endTyping(true);
			} else {
				try {
					final String s = theField.getText();
					// Three Ms of slack keep room ahead of the typed text; the field only grows,
					// never shrinks.
					final int w = getStringWidth(s + "MMM");
					final Point size = theField.getSize();
					if (size.x < w) {
						size.x = w;
						theField.setSize(size);
					}
				} catch (final RuntimeException err) {
					log.warn("Failed to resize field", err);
				}
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			endTyping(false);
		}

		@Override
		public void focusGained(FocusEvent e) {
		}

	}

	/**
	 * Returns a java.awt.Dimension size (of the canvas) for use in awt code
	 */
	private java.awt.Dimension theSize() {
		// Width and height come from the diagram, not from the widget bounds.
		return theDiagram.theSize();
	}

	public int getWidth() {
		return theSize().width;
	}

	public int getHeight() {
		return theSize().height;
	}

	/** Returns the height of the current font. */
	@Override
	public int getFontHeight() {
		// Measured in the current font of graphics, which must be set.
		return graphics.getFontMetrics().getHeight();
	}

	/** Returns the width of the string in the current font. */
	@Override
	public int getStringWidth(String s) {
		if (s == null)
			return 0;
		return graphics.stringExtent(s).x;
	}

	/** Returns the width of the string in the current font. */
	@Override
	public int getStringWidth(StringInfo info) {
		// Bold and italic are applied while measuring and then undone, so widths match what
		// drawString(StringInfo, ...) draws.
		if (info == null)
			throw new NullPointerException("info");
		final boolean bold = info.getPropertyBoolean("bold");
		final boolean italic = info.getPropertyBoolean("italic");
		final Font orgFont = setFontStyle(bold, italic);
		final String string = info.getString();
		if (string == null) {
			if (orgFont != null) {
				graphics.setFont(orgFont);
			}
			return 0;
		}

		int w = graphics.stringExtent(string).x;

		if (orgFont != null) {
			graphics.setFont(orgFont);
		}

		return w;
	}

	/** Show an input dialog. Return null, if canceled. */
	public String showInputDialog(String title, String text, String initialValue) {
		// No validator is passed; getValue gives null when the dialog is cancelled.
		final InputDialog dialog = new InputDialog(getShell(), title, text, initialValue, null);
		dialog.open();
		return dialog.getValue();
	}

	/** Show error dialog */
	public void showErrorDialog(String title, String message) {
		showErrorDialog(getShell(), title, message);
	}

	public void showErrorDialog(String title, String message, Throwable err) {
		MyAction.errorHandler().showError(title, message, err);
	}

	/** Show an error dialog for this shell. */
	public static void showErrorDialog(Shell shell, String title, String message) {
		// The status carries no exception; the message appears both as the dialog text and in the
		// status.
		final IStatus status = PluginUtil.createErrorStatus(CorePlugin.getPluginId(), message, null); // $codepro.audit.disable logExceptions
		ErrorDialog.openError(shell, title, message, status, IStatus.ERROR);
	}

	/**
	 * Returns the selected object. Return null, if canceled.
	 * 
	 * @param objects
	 *            list of object to select from
	 */
	public Object showSelectDialog(String title, String message, Object[] objects, String[] objectNames) {
		return SwtSelectDialog.select(getShell(), title, message, objects, objectNames);
	}

	/**
	 * Returns the selected object. Return null, if canceled.
	 * 
	 * @param objects
	 *            list of object to select from
	 */
	public Object showSelectDialog(String title, String message, List objects, String[] objectNames) {
		return SwtSelectDialog.select(getShell(), title, message, objects, objectNames);
	}

	/**
	 * Returns the selected index. Return -1, if canceled.
	 * 
	 * @param strings
	 *            strings to select from
	 */
	public int showSelectDialog(String title, String message, String[] strings) {
		return SwtSelectDialog.select(getShell(), title, message, strings);
	}

	/** Show a text dialog. Return null, if canceled. */
	public String showTextDialog(String title, String text) {
		return SwtTextDialog.input(getShell(), title, text);
	}

	/**
	 * Opens a save dialog with the specified extension.
	 * 
	 * @param filterNames
	 *            ; like "JPEG files"
	 * @param filterExtensions
	 *            ; like "*.jpg"
	 * @return the full path of the selected file, or null if no file was selected
	 */
	public String showSaveAsDialog(String title, String filterNames, String filterExtensions) {
		return showSaveAsDialog(title, new String[] { filterNames }, new String[] { filterExtensions });
	}

	/**
	 * Opens a save dialog with the specified extension.
	 */
	public String showSaveAsDialog(String title, String[] filterNames, String[] filterExtensions) {
		// The path is built from the filter path and file name, not from what open returns. An
		// empty file name counts as cancelled and gives null.
		final FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setText(title);
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterExtensions);
		dialog.open();
		final String filePath = dialog.getFilterPath();
		final String fileName = dialog.getFileName();
		if (fileName.length() == 0) {
			return null;
		}
		return filePath + File.separator + fileName;
	}

	/**
	 * Return an SWT Color for the AWT color.
	 * 
	 * @return a Color, or null, if col is null
	 */
	public org.eclipse.swt.graphics.Color getSwtColor(java.awt.Color col) {
		// Alpha is dropped; only red, green and blue go into the SWT colour.
		if (col == null)
			return null;
		org.eclipse.swt.graphics.Color color = colorTable.get(col);
		if (color == null) {
			color = new org.eclipse.swt.graphics.Color(Display.getCurrent(), new RGB(col.getRed(), col.getGreen(),
					col.getBlue()));
			colorTable.put(col, color);
		}
		return color;
	}

	/** Set the current font to specified style. Return the original font */
	public Font setFontStyle(boolean bold, boolean italic) {
		// When neither style is set, nothing changes and null is returned. Otherwise the caller
		// must restore the returned font. The style replaces the base style completely: bold alone
		// on an italic base font gives bold without italic.
		if (!bold && !italic) {
			return null;
		}
		final Font originalFont = graphics.getFont();
		FontData fd = originalFont.getFontData()[0];
		fd.setStyle((bold ? SWT.BOLD : 0) | (italic ? SWT.ITALIC : 0));
		if (fonts == null) {
			fonts = new HashMap<FontData, Font>();
		}
		// Cached by style-bearing FontData, so each variant is created once and shared by every
		// canvas.
		Font f = fonts.get(fd);
		if (f == null) {
			f = new Font(getDisplay(), fd);
			fonts.put(fd, f);
		}
		graphics.setFont(f);
		return originalFont;
	}

	private GC createGC(String reason, Control control) { // $codepro.audit.disable loggerNames
		// Every GC made here ends up in graphics and is released by disposeGC or widgetDisposed.
		return new GC(control);
	}

	private GC createGC(String reason, Image image) { // $codepro.audit.disable loggerNames
		return new GC(image);
	}

	private void disposeGC(String reason, GC gc) {
		graphics.dispose();
	}

	@Override
	public InputText getInputText() {
		// Resolved through the NamedObjects registry, with InputTextDialog passed alongside the
		// InputText interface.
		return NamedObjects.getInstance().create(InputText.class, InputTextDialog.class);
	}

	public ErrorHandler getErrorHandler() {
		return NamedObjects.getInstance().create(ErrorHandler.class, ErrorDialogHandler.class);
	}
}
