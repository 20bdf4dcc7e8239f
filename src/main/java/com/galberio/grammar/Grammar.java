package com.galberio.grammar;

/**
 * Number forms of nouns, used to name generated variables and accessors.
 */
public interface Grammar
{

	/** @return the plural form of a singular noun, e.g. "item" gives "items". */
	String toPlural(String noun);

	/** @return the singular form of a plural noun, e.g. "items" gives "item". */
	String toSingular(String noun);

}
