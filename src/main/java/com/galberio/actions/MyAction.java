package com.galberio.actions;

import com.galberio.commons.ui.dialogs.ErrorDialogHandler;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.dynamic_util.Validator;
import com.galberio.util.NamedObjects;
import com.galberio.util.Util;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Wraps an eclipse action object.
 * It is possible to set menu and/or popup menu and/or toolbar invocation.
 * Icon is only used for toolbar action.
 */
public abstract class MyAction extends Action implements ActionOrMenu {
	/** Cached image for the action */
	private ImageDescriptor image = null;
	/** Name of the action (for debug) */
	private String name;
	/** Context for the action. Set by <code>setContext(DiagramContext)</code>*/
	protected DiagramContext context;
	
	/**
	 * Find the current active page
	 * @return the active page of the active workbench window
	 */
	public static IWorkbenchPage getActivePage() {
		// A workbench window must be active; a null window is not handled here.
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		return window.getActivePage();
	}
	/**
	 * @param text is displayed, 'F' has accelerator: '&File'
	 */
	protected MyAction(String text) {
		// Only the first '&' is removed from the name; e.g. "&Open..." gives the name "Open" while
		// "&Open..." stays the displayed text.
		int ix = text.indexOf('&');
		if(ix>=0) {
			// Remove accelerator
			name = text.substring(0,ix);
			if(ix<text.length()-1)
				name += text.substring(ix+1);
			assert name.length()==text.length()-1;
		} else {
			name = text;
		}
		if(name.endsWith("..."))
			name = name.substring(0,name.length()-3);
		setText(text);
		// All instances of one subclass share this id.
		setId(this.getClass().getName());
	}
	/**
	 * @param text is displayed in the menu, 'F' has accelerator: '&File'
	 * @param imageFile is a file containing the image of the action. It is located in the action class package.
	 * @param toolTipText appears as a tool tip for the action.
	 */
	public MyAction(String text, String imageFile, String toolTipText) {
		this(text);
		initButton(imageFile, toolTipText);
	}
	/** Update action. Just set the context, which is used for all updates.
	 * @param ctx
	 */
	public void setContext(DiagramContext ctx) {
		this.context = ctx;
	}
	public String toString() {
		return Util.className(this);
	}

	public void initButton(String imageFile,String toolTipText) {
		Validator.checkNotNull(imageFile, "image file");
		Validator.checkNotNull(toolTipText, "toolTipText");
		setToolTipText(toolTipText);
		// The file is looked up relative to the runtime class, so a subclass in another package
		// needs the image in its own package.
		image = ImageDescriptor.createFromFile(this.getClass(), imageFile);
		setImageDescriptor(image);
	}
	public MyAction setMenuAction(boolean b) {
		this.menuAction = b;
		return this;
	}
	public boolean isMenuAction() {
		return menuAction;
	}
	private boolean menuAction=false;
	/**
	 * @return true if this action is in a toolbar
	 */
	public boolean isToolbarAction() {
		// Only actions set up with initButton have an image, so only they are toolbar actions.
		if(image!=null) return true;
		return false;
	}
	public MyAction setPopupAction(boolean b) {
		popupAction = b;
		return this;
	}
	public boolean isPopupAction() {
		return popupAction;
	}
	private boolean popupAction=false;
	
	public void propertyChanged(Object property,Object data) {
	}
	public void update() {
	}
	/** Set the enabled field and the text field after the context has been set.
	 * This can also be used for setting context specific fields.
	 * If this action is acting on a menu item then setText() must be
	 * called with the text for that menu item.
	 */
	public void evaluate() {
		
	}
	/** Base the action on the selected symbol or diagram, 
	 * if no symbol is selected.
	 */
	public void evaluateSelectedSymbol() {
		// Relies on setContext having been called; the assert is checked only when assertions are
		// enabled. Subclasses get the diagram when nothing is selected.
		assert context!=null: "context is not initialized";
		Object symbol = context.getSelectedSymbol();
		if(symbol==null)
			symbol = context.getDiagram();
		setSelectedSymbol(symbol);
	}
	/** Base action on the selected data, 
	 * if no data is selected base action on the diagram.
	 */
	public void evaluateSelectedData() {
		assert context!=null: "context is not initialized";
		Object data = context.getSelectedData();
		if(data==null) {
			data = context.getDiagram();
		}
		setSelectedData(data);
	}
	/**
	 * Update action. The method should be overridden. The default does nothing.
	 * @param selection the selected symbol, or the diagram
	 */
	public void setSelectedSymbol(Object selection) {
	}
	/**
	 * Update action. The method should be overridden. The default does nothing.
	 * @param data the selected data, or the diagram
	 */
	public void setSelectedData(Object data) {
	}
	public void runWithEvent(Event event) {
		// The widget is kept only while the action runs, and it is cleared in finally even when
		// the action throws.
		currentWidget = event.widget;
		try {
			super.runWithEvent(event);
		} finally {
			currentWidget = null;
		}
	}
	/** Widget that called runWithEvent() or null */
	private Widget currentWidget=null;
	public Widget getCurrentWidget() {
		return currentWidget;
	}
	
	/**
	 * Called from popup menu?
	 * @param menuManager the menu that may contain the action
	 * @return true if the action was called from the menuManager
	 */
	protected boolean isCalledFromPopupMenu(MenuManager menuManager) {
		// A run from a toolbar, or without a menu item widget, gives false. The item must belong
		// to exactly this manager's menu.
		if(getCurrentWidget() instanceof MenuItem) {
			MenuItem currentMenuItem = (MenuItem) getCurrentWidget();
			Menu currentMenu = currentMenuItem.getParent();
			Menu menu = menuManager.getMenu();
			if(currentMenu == menu) {
				return true;
			}
		}
		return false;
	}
	
	public void run() {
		// Exceptions are logged and shown to the user, not passed on to the caller.
		try {
			doAction();
		} catch(Exception e) {
			CorePlugin.error(getName(), e);
			errorHandler().showError(getName(),e.getClass().getSimpleName(),e);
		}
	}
	public static ErrorHandler errorHandler() {
		return NamedObjects.getInstance().create(ErrorHandler.class, ErrorDialogHandler.class);
	}
	public abstract void doAction() throws Exception;
	public String getName() {
		return name;
	}
	/**
	 * Adds this action to the menu if it is a menu action.
	 * @param menuBuilder
	 */
	public final void addToMenu(MenuBuilder menuBuilder) {
		// Both paths go through addMenu, so a text starting with a submenu name plus a space lands
		// in that submenu.
		if(isMenuAction()) 
			menuBuilder.addMenu(this);
	}
	public final void addToPopupMenu(MenuBuilder menuBuilder) {
		if(this.isPopupAction()) {
			menuBuilder.addMenu(this);
		}
	}
}
