/*
 * Generates the server-side implementation class of a GWT service as a bean, using
 * JavaBeanVariableGeneratorOld for its variables; GWTServiceFactory attaches the two client
 * interface generators to it.
 */
package com.galberio.codegen.gwt;

import com.galberio.codegen.AbstractBeanCodeGenerator;
import com.galberio.codegen.JavaBeanVariableGeneratorOld;
import com.galberio.codegen.VariableGenerator;
import com.galberio.core.ClassifierData;

public class GWTServiceCodeGenerator extends AbstractBeanCodeGenerator {

    public GWTServiceCodeGenerator(GWTServiceFactory factory, ClassifierData c) throws Exception {
        super(factory, c);
    }

    @Override
    protected VariableGenerator getVariableGenerator() {
        return new JavaBeanVariableGeneratorOld();
    }

}
