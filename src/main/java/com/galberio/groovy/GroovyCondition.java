package com.galberio.groovy;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.Map;

/**
 * Evaluates boolean Groovy-expressions.
 *
 */
public class GroovyCondition {

	private String groovyExpression;
	
	public GroovyCondition(String groovyExpression) {
		this.groovyExpression = groovyExpression;
	}
	
	/**
	 * Evaluates a Groovy-expression
	 * and returns the result as boolean.
	 * @return the result, or false for "false" or NULL (nil)
	 */
    public boolean evaluate(Map<String, Object> parameters) {
    	// A new shell for each call; the parameter map becomes the script's variables.
    	Binding binding = new Binding(parameters);
		GroovyShell shell = new GroovyShell(binding);
		Object result = shell.evaluate(groovyExpression);
		// Any result whose string form is not exactly "true" counts as false, including null,
		// which becomes "null".
		return "true".equals(String.valueOf(result));
    }
}
