/*
 * Shows a JFace dialog with a message label above a scrolling list of display strings and maps the
 * chosen list positions back to caller objects. The static helpers build the dialog and open it,
 * then on OK turn the indices captured in okPressed into entries of a parallel array or list;
 * cancel yields null or -1. During create, createDialogArea first fills the list with blank
 * placeholder rows to size the window, and the create override then swaps in the real strings.
 * selectionMode must be set before open, because it is read when the list widget is built.
 */
package com.galberio.graphics.swt;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that displays a title message and allows the user to pick one of the
 * items from a list box.
 */
public class SwtSelectDialog extends Dialog {

    /**
     * Width in space characters and the maximum number of blank placeholder rows used by initSize
     * to size the list before the real strings replace them.
     */
    private static final int COLUMNS = 40;
    private static final int ROWS = 10;

    /**
     * Opens a select dialog which is created with the given parameters. Only the
     * strings are used to display.
     */
    public static Object select(Shell shell, String title, String message, Object[] objects,
            String[] strings)
    {
        // objects and strings are matched by position, so an index chosen from strings is used
        // directly as an index into objects.
        SwtSelectDialog dialog = new SwtSelectDialog(shell, title, message, strings);
        if (dialog.open() != Dialog.OK) { return null; }
        int index = dialog.getSingleSelection();
        // A negative index means OK was pressed while no entry was selected.
        if (index < 0) { return null; }
        return objects[index];
    }

    /**
     * Opens a select dialog which is created with the given parameters. Only the
     * strings are used to display.
     */
    public static Object select(Shell shell, String title, String message,
            java.util.List objects, String[] names)
    {
        SwtSelectDialog dialog = new SwtSelectDialog(shell, title, message, names);
        if (dialog.open() != Dialog.OK) { return null; }
        int index = dialog.getSingleSelection();
        if (index < 0) { return null; }
        return objects.get(index);
    }

    /**
     * Opens a select dialog which is created with the given parameters. Only the
     * strings are used to display.
     */
    public static Object[] selectMultiple(Shell shell, String title, String message,
            java.util.List objects, String[] names)
    {
        SwtSelectDialog dialog = new SwtSelectDialog(shell, title, message, names);
        // Has to be set before open, since createDialogArea combines it into the List style when
        // the widget is created.
        dialog.selectionMode = SWT.MULTI;
        if (dialog.open() != Dialog.OK) { return null; }
        if (dialog.selections == null) { return new Object[0]; }
        // The result follows the order of the captured indices, e.g. selections {0, 2} gives
        // {objects.get(0), objects.get(2)}.
        Object[] ret = new Object[dialog.selections.length];
        for (int i = 0; i < dialog.selections.length; i++) {
            ret[i] = objects.get(dialog.selections[i]);
        }
        return ret;
    }

    /**
     * Returns the chosen index into names itself: -1 on cancel or when nothing is selected.
     */
    public static int select(Shell shell, String title, String message, String[] names) {
        SwtSelectDialog dialog = new SwtSelectDialog(shell, title, message, names);
        if (dialog.open() != Dialog.OK) { return -1; }
        return dialog.getSingleSelection();
    }

    private String title;
    private String[] strings;
    private String message;
    private List list;
    /**
     * SWT style bit, SINGLE by default or MULTI, that decides how many entries the list lets the
     * user pick.
     */
    private int selectionMode = SWT.SINGLE;
    /**
     * Indices copied from the list when OK is pressed; stays null until then.
     */
    private int[] selections = null;

    /**
     * Initializes this dialog
     */
    private SwtSelectDialog(Shell parentShell, String title, String message, String[] names) {
        super(parentShell);
        // JFace 3.3 has no isResizable() hook, so the style is set here.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.title = title;
        this.message = message;
        this.strings = names;
    }

    /**
     * Asks for a resizable shell through the JFace hook, alongside the RESIZE bit the constructor
     * adds to the shell style.
     */
    protected boolean isResizable() {
        return true;
    }

    @Override
    public void create() {
        super.create();
        // initContents must run after super.create, because the list only exists once create has
        // called createDialogArea.
        initContents();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite)super.createDialogArea(parent);
        dialogArea.setLayout(new GridLayout());
        Label label = new Label(dialogArea, SWT.NONE);
        label.setText(message);
        list = new List(dialogArea, selectionMode | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        list.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The placeholder rows make the initial layout size the dialog for up to ROWS lines of
        // COLUMNS characters.
        initSize();
        return dialogArea;
    }

    private void initSize() {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < COLUMNS; i++) {
            line.append(" ");
        }
        String s = line.toString();
        // For example, 3 strings give 3 rows of 40 spaces, while 25 strings give 10 rows and the
        // rest scroll.
        int rows = Math.min(ROWS, strings.length);
        String[] tmp = new String[rows];
        for (int i = 0; i < rows; i++) {
            tmp[i] = s;
        }
        list.setItems(tmp);
    }

    private void initContents() {
        list.setItems(strings);
        if (strings.length >= 0) {
            // Preselects the first entry, so pressing OK at once returns index 0.
            list.setSelection(0);
            selections = null;
        }
    }

    private int getSingleSelection() {
        // Only the first index counts; in SINGLE mode the list holds at most one.
        if (selections.length > 0) { return selections[0]; }
        return -1;
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed closes the dialog and disposes the list widget.
        selections = list.getSelectionIndices();
        super.okPressed();
    }

}
