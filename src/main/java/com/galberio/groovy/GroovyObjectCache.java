package com.galberio.groovy;

import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.Project;

import groovy.lang.GroovyClassLoader;

/**
 * Handles a Groovy object by creating it
 * only once and only after changing script files.
 * 
 *
 */
public class GroovyObjectCache<T> {
    
    private final Project project;
    private final Class<T> defaultClass;
    private final GroovyClassLoader loader;
    private String oldFileContent = null;
    /**
     * The instance itself is reused, so callers share its state until the script text changes.
     */
    private T groovyObject;

    public GroovyObjectCache(Project project, Class<T> defaultClass) {
        this.project = project;
        this.defaultClass = defaultClass;
        this.loader = new GroovyClassLoader(defaultClass.getClassLoader());
    }

    /**
     * Returns the cached Groovy-object
     * or creates a new one with default values or from the project.
     */
    public synchronized T getObject() throws Exception {
        String fileName = defaultClass.getSimpleName()+".groovy";
        String content = project.getTextFileContent(fileName);
        if (content != null) {
            if (groovyObject == null || !content.equals(oldFileContent)) {
                ProgressHandler.setSubTask("Initializing Groovy script");
                // The class and the instance are both replaced when the script text differs from
                // the last one.
                Class<T> groovyClass = loader.parseClass(content);
                oldFileContent = content;
                groovyObject = groovyClass.newInstance();
            }
        } else if (groovyObject == null || oldFileContent != null) {
            groovyObject = defaultClass.newInstance();
            oldFileContent = null;
        }
        return groovyObject;
    }
}
