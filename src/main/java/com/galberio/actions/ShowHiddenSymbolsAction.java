/*
 * Offers a popup action on the current diagram that lets the user make hidden symbols visible
 * again. evaluate() runs first: it withdraws the action while a symbol is selected, and otherwise
 * fills hiddenSymbols with invisible symbols that the subclass can name. doAction() relies on the
 * list from the latest evaluate(), shows the names in a multi-select dialog, then shows each
 * chosen symbol and repaints.
 */
package com.galberio.actions;

import com.galberio.graphics.Diagram;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.swt.SwtSelectDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class ShowHiddenSymbolsAction extends MyAction {

  private List<Symbol> hiddenSymbols = new ArrayList<Symbol>();

  public ShowHiddenSymbolsAction() {
    super("Show Hidden Symbols");
    setPopupAction(true);
  }

  /**
   * Returning null leaves a hidden symbol out of the list; a non-null result is also the label
   * shown in the dialog.
   */
  abstract public String getSymbolName(Symbol symbol);

  @Override
  public void evaluate() {
    hiddenSymbols.clear();
    Diagram diagram = context.getDiagram();
    Symbol selection = diagram.getSelection();
    if (selection != null) {
      // A symbol is selected, the action is not offered:
      setPopupAction(false);
      return;
    }
    // Nothing selected, the action might be needed:
    setPopupAction(true);
    // Make a list of symbols that are hidden:
    for (Symbol symbol : diagram.getSymbols()) {
      if (!symbol.isVisible()) {
        String name = getSymbolName(symbol);
        if (name != null) {
          hiddenSymbols.add(symbol);
        }
      }
    }

    // Enabled only when at least one named hidden symbol was found.
    setEnabled(hiddenSymbols.size() > 0);
  }

  @Override
  public void doAction() {
    Diagram diagram = context.getDiagram();
    // Create some names of the hidden symbols:
    String[] symbolNames = new String[hiddenSymbols.size()];
    int i = 0;
    for (Symbol sym : hiddenSymbols) {
      // Filled by index, so each name sits at the same position as its symbol in hiddenSymbols,
      // which the dialog is given alongside it.
      symbolNames[i] = getSymbolName(sym);
      i++;
    }
    Object[] symbolsToShow = SwtSelectDialog.selectMultiple(null, "Show Hidden Symbols", "Select the symbols to show",
        hiddenSymbols, symbolNames);

    // A null result leaves the diagram unchanged and skips the repaint.
    if (symbolsToShow == null) {
      return;
    }
    for (Object obj : symbolsToShow) {
      Symbol symbol = (Symbol) obj;
      diagram.show(symbol);
    }
    diagram.repaint();
  }

}
