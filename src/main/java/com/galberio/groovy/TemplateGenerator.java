package com.galberio.groovy;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.util.Map;

/**
 * Renders a Groovy text template ("${expression}", "<% code %>" and "<%= expression %>") with a
 * binding whose keys are the variable names of the template.
 */
public class TemplateGenerator implements ITemplateGenerator {

	private Template template;

	/**
	 * Compiles the template. A syntax error throws IllegalArgumentException with the compiler
	 * message.
	 */
	public void setTemplate(String text) {
		try {
			// Loaded through this class's loader, so templates can use the model classes.
			template = new SimpleTemplateEngine(getClass().getClassLoader()).createTemplate(text);
		} catch (Exception e) {
			throw new IllegalArgumentException("Template error: " + e.getMessage(), e);
		}
	}

	public String generate(Map<?, ?> binding) {
		return template.make(binding).toString();
	}
}
