/*
 * Keeps project settings as string options: the configuration directory, the root package and two
 * flags for creating the Hibernate and Log4J property files. The flags default to true. The
 * configuration directory defaults to the placeholder (default), which getConfRoot reports as
 * null. The root package starts without a value.
 */
package com.galberio.config;

import com.galberio.commons.ui.properties.AbstractConfigurableElement;
import com.galberio.dynamic.DynamicParent;

import java.util.HashMap;
import java.util.Map;

public class ProjectProperties extends AbstractConfigurableElement
{
   public static final String CONF_DIR = "conf-dir";
    public static final String ROOT_PACKAGE = "root-package";
    public static final String CREATE_HIBERNATE_PROPERTIES = "create-hibernate-properties";
    public static final String CREATE_LOG4J_CONFIG = "create-log4j-properties";
    public static final String ROOT_PACKAGE_DEFAULT = "com.xyz.myproject";

    public ProjectProperties(DynamicParent parent)
    {
        super(parent);
        Map<String, String> options = new HashMap<String, String>();
        options.put(CONF_DIR, "(default)");
        options.put(CREATE_HIBERNATE_PROPERTIES, "true");
        options.put(CREATE_LOG4J_CONFIG, "true");
        // Starts as null, so getRootPackage returns null until a value is set.
        options.put(ROOT_PACKAGE, null);
        setOptions(options);
    }

    public String getRootPackage()
    {
        String value = get(ROOT_PACKAGE);
        return value;
    }

    public String getConfRoot()
    {
        String value = get(CONF_DIR);
        // The placeholder becomes null, so callers can tell an unset directory from a real path.
        if ("(default)".equals(value)) {
           return null;
        }
        return value;
    }

    public boolean createHibernateProperties()
    {
       return getBoolean(CREATE_HIBERNATE_PROPERTIES);
    }

    public boolean createLog4JProperties()
    {
       return getBoolean(CREATE_LOG4J_CONFIG);
    }

    @Override
    public String toString()
    {
        return "ProjectProperties";
    }
}
