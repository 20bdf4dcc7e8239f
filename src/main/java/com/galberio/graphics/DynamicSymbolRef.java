package com.galberio.graphics;

import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamValue;
import com.galberio.xstream.XStreamWriter;

/** A dynamic reference to a symbol of the same diagram, saved as a symbol reference. */
public class DynamicSymbolRef<T extends Symbol> extends DynamicObject<T> implements XStreamValue {

	public DynamicSymbolRef(DynamicParent parent, String name) {
		super(parent, name);
	}

	/** Writes nothing for no symbol or a symbol outside a diagram. */
	public void marshal(XStreamWriter out) {
		int ref = SymbolResolver.write(getStatic());
		if (ref >= 0)
			out.writeRef(getName(), "symbol", String.valueOf(ref));
	}

	public void unmarshal(XStreamReader in) {
		SymbolResolver.readLater(Integer.parseInt(in.getAttribute("symbol")), new SymbolResolver.Ref() {
			@SuppressWarnings("unchecked")
			public void resolve(Symbol s) {
				set((T) s);
			}
		});
	}
}
