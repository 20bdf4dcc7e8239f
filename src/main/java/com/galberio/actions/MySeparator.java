/*
 * Menu entry that adds the same named separator through MenuBuilder.addSeparator to both the main
 * menu and the popup menu; getName and getText return the name followed by " separator".
 */
package com.galberio.actions;

/**
 * One separator in a menu
 * @see MenuBuilder#addSeparator(String)
 *
 */
public class MySeparator implements ActionOrMenu {
	private String name;
	public MySeparator(String name) {
		this.name = name;
	}
	public void propertyChanged(Object property, Object data) {
	}
	public String getName() {
		return name+" separator";
	}
	public String getText() {
		return getName();
	}
	public boolean isEnabled() {
		return false;
	}
	public void addToMenu(MenuBuilder menuBuilder) {
		menuBuilder.addSeparator(name);
	}
	public void addToPopupMenu(MenuBuilder menuBuilder) {
		menuBuilder.addSeparator(name);
	}
	public void evaluate() {
		
	}
}
