package com.galberio.actions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

/**
 * Build a menu from a sequence of actions, menus and separators.
 * A sub menu can be added as a menu or as a sequence of actions with texts
 * containing the submenu name as a prefix. An empty sub menu is only shown
 * if <code>showDisabled==true</code>.
 */
public class MenuBuilder {
	/**
	 * Actions, separators and submenu managers in the order they were added; build() walks this
	 * list in that order.
	 */
	private ArrayList<Object> menuElements = new ArrayList<Object>();
	/**
	 * One handler per submenu name. When a handler is first created, its MenuManager is added to
	 * menuElements.
	 */
	private HashMap<String,SubMenuHandler> subMenuHandlers = new HashMap<String, SubMenuHandler>();
	/** 
	 * List of names that should be submenus
	 */
	private ArrayList<String> subMenuNames = new ArrayList<String>();

	/**
	 * "New" and "Add Tag" get their submenus now, so they come first in the menu. "Show" becomes a
	 * submenu only when its first action or contributor arrives, and it takes that place in the
	 * order.
	 */
	public MenuBuilder() {
		addSubMenu("New");
		addSubMenu("Add Tag");
		addSubMenuName("Show");
	}
	
	/** Build the menu to be displayed
	 * @param menuManager
	 * @param showDisabled true to show disabled menu items
	 */
	public void build(IMenuManager menuManager,boolean showDisabled) {
		for(Object m:menuElements) {
			if(m instanceof IAction) {
				IAction action = (IAction)m;
				if(!showDisabled && !action.isEnabled()) continue;
				menuManager.add(action);
			} else if(m instanceof IContributionItem) {
				IContributionItem item = (IContributionItem) m;
				boolean hideSubMenu = false;
				// A submenu whose handler has no actions and no contributors counts as disabled.
				// It is left out unless showDisabled is true.
				if(m instanceof MenuManager) {
					String text = ((MenuManager)m).getMenuText();
					SubMenuHandler handler = subMenuHandlers.get(text);
					if(handler!=null && handler.isEmpty())
						hideSubMenu=true;
				}
				if(!showDisabled && (!item.isEnabled()||hideSubMenu)) continue;
				menuManager.add(item);
			} else if(m instanceof SubMenuHandler) {
				SubMenuHandler subMenu = (SubMenuHandler) m;
				if(!subMenu.isEmpty()) {
					subMenu.build(menuManager);
				}
			}
		}
	}

	private void addMenuElement(IAction a) {
		menuElements.add(a);
	}
	private void addMenuElement(IContributionItem a) {
		menuElements.add(a);
	}
	private void addMenuElement(MenuManager a) {
		menuElements.add(a);
	}
	/**
	 * Add a specified sub menu.
	 * Either this method or addSubMenuName must be called for each submenu name
	 * @param subMenuName Add an actions with text subMenuName + " " 
	 * to the submenu with that name. This name will be removed from the text.
	 */
	public void addSubMenu(String subMenuName) {
		addSubMenuName(subMenuName);
		getSubMenuHandler(subMenuName);
	}

	/** Request that the sub menu with the specified name be shown as a submenu 
	 * @param subMenuName
	 */
	public void addSubMenuName(String subMenuName) {
		subMenuNames.add(subMenuName);
	}

	/**
	 * Add the action as a menu or submenu item.
	 * @param action
	 */
	public void addMenu(IAction action) {
		// Disabled object actions are dropped when they are added, so showDisabled cannot bring
		// them back.
		if(action instanceof ObjectAction) {
			ObjectAction objectAction = (ObjectAction) action;
			if(!objectAction.isEnabled()) return;
		}
		String text = action.getText();
		// The first matching name in registration order wins; e.g. "New Class" goes to the "New"
		// submenu as "Class". A text that is just "New" has no trailing space and stays in the
		// main menu.
		for(String subMenuName:subMenuNames) {
			if(text.startsWith(subMenuName+" ")) {
				addActionToSubMenu(subMenuName,action,text.substring((subMenuName+" ").length()));
				return;
			}
		}
		addMenuElement(action);
	}

	private void addActionToSubMenu(String subMenuName,IAction action,String newText) {
		SubMenuHandler subMenuHandler = getSubMenuHandler(subMenuName);
		IAction renamedAction = renameProxy(action, newText);
		subMenuHandler.addAction(renamedAction);	
	}

	/**
	 * Creating a handler also adds its MenuManager to the menu elements, so a submenu appears
	 * where it was first requested.
	 */
	private SubMenuHandler getSubMenuHandler(String subMenuName) {
		SubMenuHandler subMenuHandler = subMenuHandlers.get(subMenuName);
		if(subMenuHandler==null) {
			subMenuHandler = new SubMenuHandler(subMenuName);
			subMenuHandlers.put(subMenuName,subMenuHandler);
			addSubMenuImpl(subMenuName,subMenuHandler);
		}
		return subMenuHandler;
	}

	/**
	 * The listener fills the submenu each time it is shown, after any actions routed to it by
	 * prefix.
	 */
	public void addSubMenu(String text,IMenuListener subMenuListener) {
		SubMenuHandler subMenuHandler = getSubMenuHandler(text);
		subMenuHandler.addContributor(subMenuListener);
	}

	private MenuManager addSubMenuImpl(String subMenuText,IMenuListener subMenuListener) {
		MenuManager subMenu = new MenuManager(subMenuText);
		// The placeholder gives the submenu an item until it is shown. setRemoveAllWhenShown
		// clears it before the handler adds the real items.
		subMenu.add(new PlaceHolderAction());
		// Replace with the real actions/submenus when the manager is about to be displayed
		subMenu.setRemoveAllWhenShown(true);
		subMenu.setVisible(true);
		addMenuElement(subMenu);
		// The handler is the listener, so the submenu contents are built only when it is about to
		// be shown.
		subMenu.addMenuListener(subMenuListener);
		return subMenu;
	}

	public void addSeparator(String name) {
		addMenuElement(new Separator(name));
	}

	/**
	 * Create a proxy for the action where the getText method has been intercepted
	 * to return the new text. All other calls are delegated to the action.
	 */
	IAction renameProxy(final IAction action, final String newText) {
		// Only the no-argument getText is replaced; equals, hashCode and toString also pass
		// through to the wrapped action.
		InvocationHandler invocationHandler = new InvocationHandler() {
			public Object invoke(Object target, Method method, Object[] params) throws Throwable {
				if("getText".equals(method.getName()) && (params==null||params.length==0)) {
					return newText;
				}
				return method.invoke(action,params);
			}
		};
		// The proxy implements only IAction, so instanceof checks against the action's concrete
		// class fail on it.
		IAction mock = (IAction) Proxy.newProxyInstance(
				action.getClass().getClassLoader(),
				new Class[] { IAction.class },
				invocationHandler
		);
		return mock;	
	}
	
	/**
	 * A sub menu that is not created until it is shown, at which time its contributors are asked.
	 */
	private static class SubMenuHandler implements IMenuListener {
		private String text;
		private ArrayList<IAction> subMenus = new ArrayList<IAction>();
		private ArrayList<IMenuListener> contributors = new ArrayList<IMenuListener>();

		public SubMenuHandler(String text) {
			this.text = text;
		}

		/**
		 * Empty means nothing to show: no routed actions and no contributors.
		 */
		public boolean isEmpty() {
			if(subMenus.isEmpty() && contributors.isEmpty())
				return true;
			return false;
		}

		public void build(IMenuManager menuManager) {
			if(!subMenus.isEmpty())
				subMenus.add(new SubMenuAction(text,this));

		}
		
		public void addAction(IAction action) {
			subMenus.add(action);
		}

		public void addContributor(IMenuListener contributor) {
			contributors.add(contributor);
		}

		/**
		 * Add all submenus and contributors
		 */
		public void menuAboutToShow(IMenuManager manager) {
			// Routed actions come first, then contributor items, each in the order added.
			for(Object obj:subMenus) {
				if(obj instanceof SubMenuAction) {
					SubMenuAction subMenuAction = (SubMenuAction) obj;
					MenuManager subMenu = new MenuManager(subMenuAction.text);
					subMenu.setRemoveAllWhenShown(true);
					subMenu.setVisible(true);
					manager.add(subMenu);
					subMenu.addMenuListener(subMenuAction.subMenuListener);
				} else if(obj instanceof IAction) {
					IAction action = (IAction) obj;
					manager.add(action);
				} else throw new IllegalStateException("Not a menu item: "+obj);
			}
			for(IMenuListener c:contributors) {
				c.menuAboutToShow(manager);
			}
		}
	}
	
	/** An action that must be updated
	 */
	private static class PlaceHolderAction extends Action {
		public PlaceHolderAction() {
			setText("<placeholder>");
			setEnabled(true);
		}
		public void run() {
			// Should not run
		}
	}
	/** An action that is a menu and can be disabled
	 */
	private static class SubMenuAction extends Action {
		private String text;
		private IMenuListener subMenuListener;
		public SubMenuAction(String text,IMenuListener listener) {
			this.text = text;
			this.subMenuListener = listener;
			setText(text);
			setEnabled(true);
		}
		public void run() {
			
		}
	}
}
