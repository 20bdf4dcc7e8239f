/*
 * A user option whose default value is the (default) placeholder, with null as its third argument.
 */
package com.galberio.config;

import com.galberio.commons.ui.properties.UserOption;

public class SourceDirUserOption extends UserOption
{
    public static final String SRC_DIR_DEFAULT = "(default)";

    public SourceDirUserOption(String key, String name)
    {
        super(key, name, null, SRC_DIR_DEFAULT);
    }
}
