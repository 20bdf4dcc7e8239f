/*
 * Callback contract for being told that a link symbol was added.
 */
package com.galberio.objects;

public interface DesignLinkListener {

	public void addLink(LinkSymbol link);

}
