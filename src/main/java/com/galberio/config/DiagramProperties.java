/*
 * Holds diagram options with the single entry link-with-java-editor, which defaults to false;
 * getLinkToEditorPreference converts it back to a boolean.
 */
package com.galberio.config;

import com.galberio.commons.ui.properties.AbstractConfigurableElement;
import com.galberio.dynamic.DynamicParent;

import java.util.HashMap;
import java.util.Map;

public class DiagramProperties extends AbstractConfigurableElement 
{
	public DiagramProperties( DynamicParent parent ) {
		super( parent );
		Map<String, String> options = new HashMap<String, String>();
		options.put( "link-with-java-editor", Boolean.FALSE.toString());
		setOptions( options );
	}

	@Override
	public String toString() {
		return "DiagramProperties";
	}

	public boolean getLinkToEditorPreference() {
	   String s = get("link-with-java-editor");
	   // parseBoolean ignores case and gives false for null or any other text, e.g. TRUE gives
	   // true and yes gives false.
	   return Boolean.parseBoolean(s);
	}	
}
