/*
 * Action that applies the layout given at construction to the context's diagram and repaints it;
 * evaluate offers it in the popup menu only while the diagram has no selection.
 */
package com.galberio.actions;

import com.galberio.graphics.Diagram;
import com.galberio.graphics.DiagramLayout;
import com.galberio.graphics.Symbol;

/**
 * Apply a layout to the diagram
 */
public class SetLayoutAction extends MyAction {
	private DiagramLayout layout;

	public SetLayoutAction(String text,DiagramLayout layout) {
		super(text);
		this.layout = layout;
	}
	public void evaluate() {
		Diagram diagram = context.getDiagram();
		Symbol selection = diagram.getSelection();
		setPopupAction(selection==null);
		setEnabled(true);
	}
	public void doAction() throws Exception {
		Diagram diagram = context.getDiagram();
		layout.apply(diagram);
		diagram.repaint();
	}

}
