package com.galberio.core;

/**
 * Helper methods for accessing tags and tag parameters.
 */
public class TagUtils {
    private TagUtils() {
    }

    /**
     * Find tag with specified name.
     */
    public static Tag findTag(TaggedElement data, String tagName) {
        // The first tag with a matching name wins, so later duplicates are never returned. A null
        // tagName throws NullPointerException.
        for (Tag tag : data.getTags()) {
            if (tagName.equals(tag.getName())) return tag;
        }
        return null;
    }

    /**
     * Find first tag that matches the tagNamePrefix plus one of the tagNames.
     */
    public static Tag findTag(TaggedElement data, String tagNamePrefix, String[] tagNames) {
        // The order of tagNames sets priority: prefix "db." with names {"a","b"} tries "db.a"
        // before "db.b".
        for (String name : tagNames) {
            String tagName = tagNamePrefix + name;
            Tag tag = findTag(data, tagName);
            if (tag != null) return tag;
        }
        return null;
    }

    /**
     * Find tag parameter of a specific tag with specified name. Return null if
     * either the tag or the parameter is missing.
     */
    public static TagParameter findTagParameter(TaggedElement data, String tagName, String paramName) {
        Tag tag = findTag(data, tagName);
        return findTagParameter(tag, paramName);
    }

    /**
     * Find tag parameter of a tag with specified name. Return null if the tag
     * or the parameter is missing.
     */
    public static TagParameter findTagParameter(Tag tag, String paramName) {
        // A null tag gives null, so a missing tag and a missing parameter look the same to
        // callers.
        if (tag == null) return null;
        for (TagParameter param : tag.getParameters()) {
            if (paramName.equals(param.getName())) return param;
        }
        return null;
    }

    /**
     * Converts the tags on data into text. The following example shows one tag
     * with two parameters and one tag without parameters:
     * 
     * <pre>
     *   Datatype(Database=MySQL,derived) persistent
     * </pre>
     */
    public static String tags2text(TaggedElement data) {
        // Null data is rejected here, before any tags are read.
        if (data == null) throw new IllegalArgumentException("data is null");

        StringBuffer buf = new StringBuffer();
        for (Tag tag : data.getTags()) {
            // Tags are separated by single spaces, with no leading space.
            if (buf.length() > 0) buf.append(" ");
            buf.append(tag.getName());

            TagParameter[] parameters = tag.getParameters();
            // A tag without parameters gets no parentheses at all.
            if (parameters.length > 0) {
                buf.append("(");
                for (int j = 0; j < parameters.length; j++) {
                    TagParameter param = parameters[j];
                    if (j > 0) buf.append(",");
                    buf.append(param.getName());

                    String paramValue = param.getValue();
                    // A null or empty value prints the bare name, like "derived" in the example,
                    // so the two cases cannot be told apart.
                    if (paramValue != null && paramValue.length() > 0) {
                        buf.append("=").append(paramValue);
                    }
                }
                buf.append(")");
            }
        }

        return buf.toString();
    }

}
