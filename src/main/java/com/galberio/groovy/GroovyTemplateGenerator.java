package com.galberio.groovy;

import com.galberio.commons.ui.progress.ProgressHandler;

import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Passes a template to its ITemplateGenerator only when the text changes, so repeated calls with
 * the same text skip that setup.
 */
public class GroovyTemplateGenerator {
	
    private static final Logger log = Logger.getLogger(GroovyTemplateGenerator.class);

    private String currentTemplate;
    private ITemplateGenerator templateGenerator = new TemplateGenerator();

	public GroovyTemplateGenerator(String templateFileName) throws Exception {
    }
	
	/**
	 * Input some text (the text of a template file)
	 * and a map of objects (without type extension)
	 * to get back the represented text.<br>
	 */
	public String generate(String template, Map<?,?> binding) {
    	// A null template throws NullPointerException here.
    	if (!template.equals(currentTemplate)) {
            IProgressMonitor monitor = ProgressHandler.getCurrent();
            // Progress is reported only when a monitor is current.
            if (monitor != null) monitor.subTask("Initializing Groovy template");
            templateGenerator.setTemplate(template);
            currentTemplate = template;
    	}
        String generated;
		generated = templateGenerator.generate(binding);
		return generated;
	}
}
