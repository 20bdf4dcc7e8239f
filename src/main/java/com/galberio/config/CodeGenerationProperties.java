/*
 * Keeps code generation settings as string options with defaults of source level 5.0,
 * equals/hashCode generation on and no grammar. Typed getters and setters convert between these
 * strings and booleans or objects. A grammar name is resolved through a fixed map to a Grammar
 * instance.
 */
package com.galberio.config;

import com.galberio.commons.ui.properties.AbstractConfigurableElement;
import com.galberio.dynamic.DynamicParent;
import com.galberio.grammar.EnglishNouns;
import com.galberio.grammar.Grammar;

import java.util.HashMap;
import java.util.Map;

public class CodeGenerationProperties extends AbstractConfigurableElement 
{

	public final static String SOURCE_LEVEL_OPTION = "source-compatibility";
	public final static String SOURCE_1_4 = "1.4";
	public final static String SOURCE_5_0 = "5.0";
	/**
	 * The allowed choices for SOURCE_LEVEL_OPTION, in display order.
	 */
	public final static String[] SOURCE_LEVEL_VALUES = new String[] { SOURCE_1_4,  SOURCE_5_0 };
	
   public final static String GENERATE_EQUALS = "generate-equals-and-hashcode";

   public final static String GRAMMAR = "grammar";
   public final static String GRAMMAR_NONE = "None";
   public final static String GRAMMAR_ENGLISH = "English";
   public final static String[] GRAMMAR_VALUES = new String[] { GRAMMAR_NONE, GRAMMAR_ENGLISH };
   
   private HashMap<String, Grammar> grammars = new HashMap<String, Grammar>();
   
	public CodeGenerationProperties( DynamicParent parent ) {
		super( parent );
		Map<String, String> options = new HashMap<String, String>();
		options.put( SOURCE_LEVEL_OPTION, SOURCE_5_0 );
		options.put( GENERATE_EQUALS, "true");
		options.put( GRAMMAR, GRAMMAR_NONE );
		setOptions( options );
		
		// None maps to null, so getGrammar returns null when no grammar is chosen; an unknown name
		// also yields null.
		grammars.put(GRAMMAR_NONE,null);
		grammars.put(GRAMMAR_ENGLISH, new EnglishNouns());
	}


	public void setSourceLevel(String sourceLevel) {
		put(SOURCE_LEVEL_OPTION, sourceLevel);
	}
   
	public boolean isSourceLevel_5_0() {
		String sourceLevel = get(SOURCE_LEVEL_OPTION);
		// Only the exact text 5.0 counts; 1.4, an unset value or any other string gives false.
		return SOURCE_5_0.equals(sourceLevel);
	}

	
   public boolean isGenerateEquals() 
   {
		// Only the exact text true enables it; TRUE or null gives false.
		return "true".equals(get(GENERATE_EQUALS));
	}
	   
	public void setGenerateEquals(boolean b) 
	{
	    // Stored as text, e.g. false becomes "false", which isGenerateEquals reads back.
	    put(GENERATE_EQUALS,""+b);
	}


	public Grammar getGrammar() {
		String grammarName = get(GRAMMAR);
		return grammars.get(grammarName);
	}
	
	public void setGrammar(String grammarName) {
	   put(GRAMMAR, grammarName);
	}
	
	@Override
	public String toString() {
		return "CodeGenerationProperties";
	}
}
