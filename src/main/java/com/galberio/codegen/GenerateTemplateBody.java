/*
 * Builds a method body by filling a text template with variables supplied by the subclass and
 * parsing the resulting source back into a Block. evaluate must run before generateBody, because
 * the map it stores is what Template.generate fills in. generateBody then sets the parsed block as
 * the body and clears the dirty flag.
 */
package com.galberio.codegen;

import com.galberio.dynamic_util.Template;

import java.util.Map;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public abstract class GenerateTemplateBody extends GenerateBody {
    protected final String template;

    private Map<String, String> variables;

    public GenerateTemplateBody(GenerateMethod generateMethod, String template) {
        super(generateMethod);
        this.template = template;
    }

    protected void evaluate() {
        this.variables = buildVariables();
        makeDirty();
    }

    public abstract Map<String, String> buildVariables();

    @Override
    public void generateBody(MethodDeclaration method) {
        Template generator = new Template(template);
        String bodyCode = generator.generate(variables);
        Block body = generateMethod.builder.reverseEngineerStatements(bodyCode);
        method.setBody(body);
        clearDirty();
    }
}
