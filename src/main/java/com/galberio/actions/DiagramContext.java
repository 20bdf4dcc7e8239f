package com.galberio.actions;

import com.galberio.core.AbstractDiagramData;
import com.galberio.graphics.Symbol;

/**
 * To get the info from a diagram.
 */
public interface DiagramContext {

  /**
   * Get the current diagram if any.
   * 
   * @return null if there is no diagram active or no display open
   */
  public AbstractDiagramData getDiagram();

  /**
   * Gets the selected data.
   * 
   * @return null if no data is selected.
   */
  public Object getSelectedData();

  /**
   * Gets the selected symbol.
   * 
   * @return null if no symbol is selected.
   */
  public Symbol getSelectedSymbol();

  /**
   * Checks that the context is ready to be used.
   * 
   * @return true if the context is ready
   */
  public boolean isReady();
}
