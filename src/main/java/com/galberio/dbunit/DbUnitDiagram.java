/*
 * Defines an object diagram for DbUnit rows that also carries a table package supplied at
 * construction. Hovering a row symbol yields a fresh copy showing only the set attributes, and the
 * diagram's file is resolved through its own package by name.
 */
package com.galberio.dbunit;

import com.galberio.core.DesignedPackage;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.graphics.Symbol;
import com.galberio.objects.ObjectDiagram;

import org.eclipse.core.resources.IFile;

public class DbUnitDiagram extends ObjectDiagram {
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private DesignedPackage tablePackage;

	public DbUnitDiagram() {
		super();
	}

	public DbUnitDiagram(String inpName, DesignedPackage tablePackage) {
		super(inpName);
		this.tablePackage = tablePackage;
	}

	/**
	 * Looks the file up in getPackage() under the diagram name, not in tablePackage.
	 */
	public IFile getFile() {
		String fileName = getName();
		DesignedPackage pack = getPackage();

		IFile file = pack.getFile(fileName);

		return file;
	}

	public DesignedPackage getTablePackage() {
		return tablePackage;
	}

	@Override
	protected Symbol hover(Symbol symbol) {
		if (symbol instanceof RowSymbol) {
			// Create a separate hover version of the row symbol
			// that only shows the attributes that are set.
			RowSymbol rowSymbol = (RowSymbol) symbol;
			log.debug("Hover over " + rowSymbol);
			// With no object ref there is nothing to copy, so no hover symbol is produced.
			if (rowSymbol.getObjectRef() == null) {
				log.warn("ObjectSymbol has no object ref: " + rowSymbol);
				return null;
			}
			RowSymbol hover = new RowSymbol(rowSymbol.getObjectRef(), ValueSymbol.Visibility.ONLY_SET);
			// The copy takes the original's location so it overlays the hovered row.
			hover.setLocation(rowSymbol.getLocation());
			return hover;
		}
		return super.hover(symbol);
	}
}
