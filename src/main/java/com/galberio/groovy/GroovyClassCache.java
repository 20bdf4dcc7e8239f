package com.galberio.groovy;

import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.Project;

import groovy.lang.GroovyClassLoader;

/**
 * Caches the class parsed from the project file "<SimpleName>.groovy", or uses the default class
 * when the project has no such file.
 */
public class GroovyClassCache<T> {
    
    private final Project project;
    private final Class<T> defaultClass;
    private final GroovyClassLoader loader;
    private Class<T> groovyClass;
    private String oldFileContent = null;

    public GroovyClassCache(Project project, Class<T> defaultClass) {
        this.project = project;
        this.defaultClass = defaultClass;
        this.loader = new GroovyClassLoader(defaultClass.getClassLoader());
    }

    /**
     * Creates a new instance of the cached Groovy-class,
     * which is parsed again from the project when the script changed,
     * or of the default class if the project has no script.
     */
    public synchronized T createObject() throws Exception {
        String fileName = defaultClass.getSimpleName()+".groovy";
        String content = project.getTextFileContent(fileName);
        if (content != null) {
            // Parses again only when the text differs from the last parsed text.
            if (groovyClass == null || !content.equals(oldFileContent)) {
                ProgressHandler.setSubTask("Initializing Groovy script");
                groovyClass = loader.parseClass(content);
                oldFileContent = content;
            }
        } else if (groovyClass == null || oldFileContent != null) {
            groovyClass = defaultClass;
            oldFileContent = null;
        }
        // Every call gives a new instance; only the class is cached.
        return groovyClass.newInstance();
    }
}
