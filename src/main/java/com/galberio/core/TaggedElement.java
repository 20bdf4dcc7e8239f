package com.galberio.core;

/**
 * An element that can carry tags.
 */
public interface TaggedElement {
    /**
     * Tag lookups search this array in order.
     */
    public Tag[] getTags();

	public String getName();
	
	public void addTag(Tag tag);

	public void removeTag(Tag tag);
}
