/*
 * A named menu entry whose items are supplied lazily: addToMenu and addToPopupMenu register this
 * object as a listener through MenuBuilder.addSubMenu, so menuAboutToShow, implemented by
 * subclasses, fills the submenu each time it opens. The flags menuAction, popupAction and visible
 * decide which registration happens.
 */
package com.galberio.actions;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;

/**
 * Menu with actions that are contributed when the sub menu is about to be shown.
 */
public abstract class MenuForSubmenus implements IMenuListener,ActionOrMenu {
	/**
	 * Serves as both display text and submenu key; MenuBuilder merges listeners registered with
	 * the same text into one submenu.
	 */
	private String text;
	private boolean menuAction=false;
	private boolean popupAction=false;
	private boolean visible =true;
	private boolean enabled=true;
	
	public MenuForSubmenus(String text) {
		this.text = text;
	}
	
	/**
	 * Does nothing because the entries come from menuAboutToShow, not from running this item.
	 */
	public void doAction() {
	}
	public void propertyChanged(Object property, Object value) {
	}
	public String getName() {
		return text;
	}
	public String getText() {
		return text;
	}
	protected void setMenuAction(boolean b) {
		this.menuAction = b;
	}
	protected void setPopupAction(boolean b) {
		this.popupAction = b;
	}
	public void setEnabled(boolean b) {
		this.enabled = b;
	}
	public boolean isEnabled() {
		return enabled;
	}

	public boolean isMenuAction() {
		return menuAction;
	}
	public final void addToPopupMenu(MenuBuilder menuBuilder) {
		// Popup registration needs both the popup flag and visibility, while addToMenu checks only
		// menuAction.
		if(popupAction && isVisible())
			menuBuilder.addSubMenu(text,this);
	}
	public void setVisible(boolean b) {
		visible = b;
	}
	public boolean isVisible() {
		return visible;
	}
	public abstract void menuAboutToShow(IMenuManager manager);
	public void evaluate() {
		
	}
	public final void addToMenu(MenuBuilder menuBuilder) {
		if(menuAction)
			menuBuilder.addSubMenu(text,this);
	}
}
