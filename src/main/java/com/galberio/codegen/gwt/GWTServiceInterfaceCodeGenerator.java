/*
 * Generates the synchronous GWT service interface with no name suffix and declares it with
 * RemoteService as its interface. Whether Java 5 output is used follows the GWT version option of
 * the owning GWTServiceFactory. Without Java 5, multiple-valued operations get a doc tag naming
 * their type code.
 */
package com.galberio.codegen.gwt;

import com.galberio.codegen.AbstractFactory;
import com.galberio.codegen.GenerateMethod;
import com.galberio.codegen.GenerateType;
import com.galberio.codegen.InterfaceCodeGenerator;
import com.galberio.core.ClassifierData;
import com.galberio.core.OperationData;
import com.galberio.core.Tag;

public class GWTServiceInterfaceCodeGenerator extends InterfaceCodeGenerator {

    public GWTServiceInterfaceCodeGenerator(AbstractFactory<?> factory, ClassifierData cl) {
        super(factory, cl);
        setGenerateExtends(false);
    }

    @Override
    protected String getNameSuffix() {
        return null;
    }

    @Override
    protected void buildType(GenerateType data) {
        super.buildType(data);
        String[] interfaces = { "com.google.gwt.user.client.rpc.RemoteService" };
        data.setInterfaces(interfaces);
    }

    @Override
    public boolean generateJava5() {
        // The factory must be a GWTServiceFactory; any other factory makes this cast throw
        // ClassCastException.
        GWTServiceFactory gwtServiceFactory = (GWTServiceFactory) factory;
        return gwtServiceFactory.isAnnotationsSupported();
    }

    @Override
    protected void buildMethodAnnotations(OperationData oper, GenerateMethod data) {
        Tag[] tags;
        if (oper.isMultiple() && !generateJava5()) {
            Tag tag = new Tag(" @gwt.typeArgs <" + oper.getTypeCode() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
            assert !tag.isAnnotation();
            tags = new Tag[] { tag };
        } else {
            // Annotation-capable versions and single-valued operations get an empty tag array,
            // which is still set on the method.
            tags = new Tag[0];
        }
        data.setTags(tags);
    }
}
