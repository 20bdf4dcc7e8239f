/*
 * Offers either hiding the selected symbol of the current diagram or removing the selected point
 * of a line symbol. evaluate records the selection and the selected point. doAction acts on what
 * evaluate recorded, so evaluate must run first. Subclasses decide through canHide which symbols
 * may be hidden.
 */
package com.galberio.actions;

import com.galberio.graphics.Diagram;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.Symbol;

public abstract class HideSymbolAction extends MyAction {
  public static final String NAME = "Hide Symbol";
  private Symbol selectedSymbol = null;
  /**
   * -1 means no point is selected; 0 or above is a point index on the selected line.
   */
  private int selectedPoint = -1;

  public HideSymbolAction() {
    super(NAME);
  }

  /**
   * Checks if the current symbol can be hidden.
   * 
   * @param data to check if it can be hidden.
   * @return true if the current symbol can be hidden from current diagram.
   */
  abstract public boolean canHide(Symbol data);

  @Override
  public void evaluate() {
    Diagram diagram = context.getDiagram();
    selectedSymbol = (diagram != null) ? diagram.getSelection() : null;
    // A line with a selected point takes priority: the action is enabled to remove that point
    // whatever canHide returns.
    if (selectedSymbol instanceof LineSymbol) {
      LineSymbol line = (LineSymbol) selectedSymbol;
      selectedPoint = line.getSelectedPoint();
      if (selectedPoint >= 0) {
        setPopupAction(true);
        setEnabled(true);
        setText("Remove Point");
        return;
      }
    }
    setText("Remove Symbol");
    // canHide receives null when there is no diagram or nothing is selected.
    if (canHide(selectedSymbol)) {
      setEnabled(true);
      setPopupAction(true);
    } else {
      setEnabled(false);
      setPopupAction(false);
    }
  }

  @Override
  public void doAction() {
    Diagram diagram = context.getDiagram();
    if ((selectedSymbol instanceof LineSymbol) && (selectedPoint >= 0)) {
      LineSymbol line = (LineSymbol) selectedSymbol;
      line.removePoint(selectedPoint);
      selectedPoint = -1;
    } else {
      diagram.remove(selectedSymbol);
      selectedSymbol = null;
    }
    diagram.repaint();
  }
}
