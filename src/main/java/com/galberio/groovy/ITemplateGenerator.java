/*
 * Takes a template once through setTemplate, then renders it against a binding map on each
 * generate call.
 */
package com.galberio.groovy;

import java.util.Map;

public interface ITemplateGenerator {

    void setTemplate(String template);
    
    String generate(Map<?, ?> binding);

}
