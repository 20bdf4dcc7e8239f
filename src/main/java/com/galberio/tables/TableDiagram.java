/*
 * Diagram data for tables. A classifier is drawn as a class symbol and removed along with every
 * symbol that needs its data. At most one drag symbol is tracked at a time.
 */
package com.galberio.tables;

import com.galberio.classes.ClassSymbol;
import com.galberio.core.AbstractDiagramData;
import com.galberio.core.Classifier;
import com.galberio.graphics.DragSymbol;
import com.galberio.graphics.Symbol;

import java.util.Collection;

public class TableDiagram extends AbstractDiagramData
{
	/**
	 * Marked transient, so the active drag is not serialized with the diagram.
	 */
	private transient DragSymbol dragger;

	public TableDiagram(String inpName)
	{
		super(inpName);
	}

	public TableDiagram()
	{
	}

	@Override
	public String toString()
	{
		return "TableDiagram " + getDistinguishedName();
	}

	public ClassSymbol drawTable(Classifier cl)
	{
		ClassSymbol symbol = new ClassSymbol(cl);
		draw(symbol);
		repaint();
		return symbol;
	}

	public void removeTable(Classifier cl)
	{
		Collection<Symbol> symbols = findSymbolsThatNeedData(cl);
		removeAll(symbols);
	}

	public void drag(DragSymbol drag)
	{
		// Ends the previous drag before replacing it, so passing null just ends and clears the
		// current one.
		if(dragger != null)
		{
			dragger.endDragging();
		}
		dragger = drag;
	}

}
