/*
 * Configures GWT service code generation for a classifier. Each call to createGeneratorImpl builds
 * an implementation generator and attaches a synchronous and an asynchronous interface generator
 * to it, both placed in the client package. A single user option selects GWT 1.4 or 1.5 and
 * defaults to 1.5. isAnnotationsSupported turns that choice into the Java 5 switch read by the
 * synchronous interface generator.
 */
package com.galberio.codegen.gwt;

import com.galberio.build.ClassBuilder;
import com.galberio.build.GWTServiceClassBuilder;
import com.galberio.codegen.AbstractCodeGenerator;
import com.galberio.codegen.AbstractFactory;
import com.galberio.codegen.CodeGeneratorOptions;
import com.galberio.commons.ui.properties.ChoiceUserOption;
import com.galberio.core.ClassifierData;

public class GWTServiceFactory extends AbstractFactory {

    static final String INTERFACE = "Interface";

    static final String INTERFACE_ASYNC = "InterfaceAsync";

    static final String VERSION = "version";

    static final String GWT_1_4 = "1.4";

    static final String GWT_1_5 = "1.5";

    static final String[] SUPPORTED_VERSIONS = new String[] { GWT_1_4, GWT_1_5 };

    @Override
    public AbstractCodeGenerator createGeneratorImpl(ClassifierData c) throws Exception {
        GWTServiceCodeGenerator codeGenerator = new GWTServiceCodeGenerator(this, c);
        GWTServiceAsyncInterfaceCodeGenerator generateAsyncInterface = new GWTServiceAsyncInterfaceCodeGenerator(this, c);
        generateAsyncInterface.setPackageName(getClientPackageName());
        codeGenerator.setCodeGenerator(INTERFACE_ASYNC, generateAsyncInterface);

        GWTServiceInterfaceCodeGenerator generateInterface = new GWTServiceInterfaceCodeGenerator(this, c);
        generateInterface.setPackageName(getClientPackageName());
        codeGenerator.setCodeGenerator(INTERFACE, generateInterface);
        return codeGenerator;
    }

    @Override
    public String getNameSuffix() {
        // Only the implementation class takes this suffix; the two interface generators override
        // getNameSuffix with their own values.
        return "Impl";
    }

    @Override
    protected ClassBuilder createClassBuilder() {
        return createGroovyBuilder(GWTServiceClassBuilder.class);
    }

    public String getServerPackageName() {
        return getPackageName("server");
    }

    public String getClientPackageName() {
        return getPackageName("client");
    }

    @Override
    public CodeGeneratorOptions getOptionTypes() {
        CodeGeneratorOptions options = new CodeGeneratorOptions();
        options.addOption(new ChoiceUserOption(VERSION, "GWT version", SUPPORTED_VERSIONS, GWT_1_5));
        return options;
    }

    public boolean isAnnotationsSupported() {
        String version = getOption(VERSION);
        // Any value other than "1.4", including null, counts as supporting annotations.
        return !GWT_1_4.equals(version);
    }

    public void setVersion(String version) {
        setOption(VERSION, version);
    }

}
