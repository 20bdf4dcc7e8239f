/*
 * Shows a JFace dialog with a multi-line, scrolling text field preset to a given text, and returns
 * the edited text on OK or null on cancel. input drives it: create builds the field in
 * createDialogArea and fills it with a blank block that sizes the window, then the create override
 * replaces that block with the current text. okPressed copies the field back into text before the
 * widget goes away.
 */
package com.galberio.graphics.swt;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SwtTextDialog extends Dialog {

    /**
     * The sizing block is one line of 80 spaces followed by 10 line breaks, so the window starts
     * at about 80 columns by 11 lines.
     */
    private static final int COLUMNS = 80;
    private static final int ROWS = 10;

    public static String input(Shell parent, String title, String current) {
        SwtTextDialog dialog = new SwtTextDialog(parent, title, current);
        // text holds the edited content only after OK; on cancel the caller gets null.
        if (dialog.open() == Dialog.OK) { return dialog.text; }
        return null;
    }

    private String title;
    private String text;
    private Text field;

    protected SwtTextDialog(Shell parent, String title, String textContent) {
        super(parent);
        this.title = title;
        this.text = textContent;
    }
    
    /**
     * Returns the initial text until okPressed overwrites it with the field's content.
     */
    public String getText() {
        return text;
    }

    /*
     * @see org.eclipse.jface.window.Window#create()
     */
    public void create() {
        super.create();
        initContents();
    }

    /*
     * @see org.eclipse.jface.window.Window#configureShell(Shell)
     */
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    /*
     * @see Dialog#createDialogArea(Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite)super.createDialogArea(parent);
        // FillLayout lets the text field take up the whole dialog area.
        dialogArea.setLayout(new FillLayout());
        field =
                new Text(dialogArea, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        initSize();
        return dialogArea;
    }

    private void initSize() {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < COLUMNS; i++) {
            line.append(" ");
        }
        StringBuffer buf = new StringBuffer(line.toString());
        for (int i = 0; i < ROWS; i++) {
            buf.append("\n");
        }
        field.setText(buf.toString());
    }

    private void initContents() {
        // Replaces the sizing block; this runs from create, after the field exists.
        field.setText(text);
    }

    /*
     * @see Dialog#okPressed()
     */
    protected void okPressed() {
        // Copied before super.okPressed closes the dialog and disposes the field.
        text = field.getText();
        super.okPressed();
    }

}
