/*
 * Menu action that asks the diagram's view for a file name and saves the diagram as a PNG image;
 * evaluate offers it in the popup menu only when no symbol is selected.
 */
package com.galberio.actions;

import com.galberio.graphics.Diagram;

import java.io.File;
import java.io.IOException;

public class SaveImageAsAction extends MyAction {
	public SaveImageAsAction() {
		super("Save Image As...");
		setMenuAction(true);
	}
	public void evaluate() {
		setEnabled(true);
		setPopupAction(context.getSelectedSymbol()==null);
	}
	public void doAction() throws IOException {
		Diagram diagram = context.getDiagram();
		String fileName = diagram.getView().showSaveAsDialog(
				"Save Image As",
				new String[]{"PNG Files (*.png)","All Files (*.*)"},
				new String[]{"*.png","*.*"});
		if(fileName==null) return;
		// Only the final name component is checked, so dots in folder names don't count: "chart"
		// becomes "chart.png", while "chart.jpg" is rejected with "jpg" in the message.
		if(new File(fileName).getName().indexOf('.')<0)
			fileName += ".png";
		String format = null;
		if(fileName.endsWith(".png")) {
			format = "PNG";
		} else {
			int ix = fileName.lastIndexOf('.');
			throw new IllegalArgumentException("Unsupported format: "+fileName.substring(ix+1)+". Only png is supported.");
		}
		diagram.saveDiagramAs(new File(fileName),format);
	}

}
