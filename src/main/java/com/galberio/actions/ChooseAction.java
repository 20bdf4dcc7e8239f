/*
 * Combines several actions into one popup action that shows whichever choice is enabled. evaluate
 * and propertyChanged walk the choices in the order added, take the first enabled one as current
 * and copy its text. doAction then runs that choice.
 */
package com.galberio.actions;

import java.util.ArrayList;

public class ChooseAction extends MyAction {

  private ArrayList<MyAction> choices = new ArrayList<MyAction>();
  private MyAction current = null;
  private String text;

  public ChooseAction(String text) {
    super(text);
    this.text = text;
    setPopupAction(true);
  }

  public void addChoice(MyAction choice) {
    choices.add(choice);
  }

  /**
   * Unlike evaluate, choices after the first enabled one are not notified, because the loop
   * returns as soon as one is enabled.
   */
  @Override
  public void propertyChanged(Object bean, Object value) {
    for (MyAction choice : choices) {
      choice.propertyChanged(bean, value);
      if (choice.isEnabled()) {
        current = choice;
        setEnabled(true);
        setText(choice.getText());
        return;
      }
    }
    setEnabled(false);
    setText(text);
  }

  @Override
  public void evaluate() {
    for (MyAction choice : choices) {
      choice.evaluate();
    }
    for (MyAction choice : choices) {
      if (choice.isEnabled()) {
        current = choice;
        setEnabled(true);
        setText(choice.getText());
        return;
      }
    }
    current = null;
    setEnabled(false);
    setText(text);
  }

  @Override
  public void doAction() throws Exception {
    current.doAction();
  }

}
