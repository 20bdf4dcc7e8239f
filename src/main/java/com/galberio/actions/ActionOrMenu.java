package com.galberio.actions;

/**
 * Represents a row either for a menu or toolbar definition.
 */
public interface ActionOrMenu {
  /**
   * ChooseAction forwards this to each choice and adopts the first enabled one.
   */
  public void propertyChanged(Object bean, Object value);
  public String getName();
  public String getText();
  public boolean isEnabled();
  public void addToMenu(MenuBuilder builder);
  public void addToPopupMenu(MenuBuilder builder);
  public void evaluate();
}
