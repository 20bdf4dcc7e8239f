/*
 * Configures DAO code generation for a project, with options for the source directory, for
 * emitting a separate interface per DAO, and for Spring templates. createGeneratorImpl builds a
 * SimpleCodeGenerator and, when interfaces are on, attaches an InterfaceCodeGenerator under the
 * INTERFACE key; getNameSuffix then adds "Impl" to the class name. createNewCodeGenerator compares
 * an existing generator with the current option, so toggling interface generation causes the
 * generator to be rebuilt. Option values are stored as strings and read back through
 * getOptionBoolean.
 */
package com.galberio.codegen.hibernate;

import com.galberio.build.ClassBuilder;
import com.galberio.build.DAOClassBuilder;
import com.galberio.codegen.AbstractCodeGenerator;
import com.galberio.codegen.AbstractFactory;
import com.galberio.codegen.CodeGeneratorOptions;
import com.galberio.codegen.InterfaceCodeGenerator;
import com.galberio.codegen.SimpleCodeGenerator;
import com.galberio.commons.ui.properties.BooleanUserOption;
import com.galberio.config.SourceDirUserOption;
import com.galberio.core.ClassStereotype;
import com.galberio.core.ClassifierData;
import com.galberio.core.Project;
import com.galberio.core.VariableData;

import org.apache.log4j.Logger;

public class DAOFactory extends AbstractFactory {

    private static Logger log = Logger.getLogger(DAOFactory.class);

    public static final String USE_SPRING_TEMPLATES = "use-spring-templates"; //$NON-NLS-1$

    public static final String GENERATE_INTERFACES = "generate-interfaces"; //$NON-NLS-1$

    static final String INTERFACE = "Interface"; //$NON-NLS-1$

    public static DAOFactory getInstance(Project project) {
        // Throws ClassCastException if the project's DAO code factory is of another type.
        return (DAOFactory) project.getCodeFactory(ClassStereotype.DAO);
    }

    public static void createDependencyToPersistentClass(ClassifierData dao, ClassifierData persistent) {
        VariableData.createDependency(dao, persistent, "1", "DAO_TARGET", "0..1", "DAO_CLASS", "dao"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
    }

    public boolean isUseSpringTemplates() {
        return getOptionBoolean(USE_SPRING_TEMPLATES);
    }

    void setUseSpringTemplates(boolean b) {
        // The value is stored as the string "true" or "false"; isUseSpringTemplates reads it back
        // through getOptionBoolean.
        setOption(USE_SPRING_TEMPLATES, "" + b); //$NON-NLS-1$
    }

    public boolean isGenerateInterfaces() {
        return getOptionBoolean(GENERATE_INTERFACES);
    }

    void setGenerateInterfaces(boolean b) {
        setOption(GENERATE_INTERFACES, "" + b); //$NON-NLS-1$
    }

    @Override
    public CodeGeneratorOptions getOptionTypes() {
        CodeGeneratorOptions options = new CodeGeneratorOptions();
        options.addOption(new SourceDirUserOption("src-dir", "Source directory"));
        // Both boolean options default to false, so interface generation and Spring templates
        // start off.
        options.addOption(new BooleanUserOption(GENERATE_INTERFACES, "Generate interfaces", false));
        options.addOption(new BooleanUserOption(USE_SPRING_TEMPLATES, "Use Spring templates in DAO's", false));
        return options;
    }

    @Override
    protected boolean createNewCodeGenerator(ClassifierData c, AbstractCodeGenerator oldGenerator) {
        if (oldGenerator instanceof SimpleCodeGenerator) {
            SimpleCodeGenerator oldSimpleGenerator = (SimpleCodeGenerator) oldGenerator;
            // An existing generator counts as generating interfaces exactly when an INTERFACE
            // sub-generator was registered on it, as createGeneratorImpl does only with the option
            // on.
            final boolean hasGeneratedInterface = oldSimpleGenerator.getCodeGenerator(INTERFACE) != null;
            final boolean generateInterfaces = isGenerateInterfaces();
            if (log.isDebugEnabled()) {
                log.debug("createNewCodeGenerator(" + c.getNameStatic() + "): " + "generateInterfaces: " + hasGeneratedInterface + " -> " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + generateInterfaces);//$NON-NLS-1$
            }
            // A mismatch forces a new generator, for example an old generator without an interface
            // while the option is now true; otherwise the base class decides. Generators that are
            // not SimpleCodeGenerator always go to the base class.
            if (hasGeneratedInterface != generateInterfaces) {
                return true;
            }
        }
        return super.createNewCodeGenerator(c, oldGenerator);
    }

    @Override
    public AbstractCodeGenerator createGeneratorImpl(ClassifierData c) throws Exception {
        final boolean generateInterfaces = isGenerateInterfaces();
        if (log.isDebugEnabled()) {
            log.debug("createGeneratorImpl(" + c + "): generateInterfaces=" + generateInterfaces); //$NON-NLS-1$ //$NON-NLS-2$
        }
        SimpleCodeGenerator codeGenerator = new SimpleCodeGenerator(this, c);
        if (generateInterfaces) {
            InterfaceCodeGenerator generateInterface = new InterfaceCodeGenerator(this, c);
            generateInterface.setGenerateExtends(false);
            codeGenerator.setCodeGenerator(INTERFACE, generateInterface);
        }
        return codeGenerator;
    }

    @Override
    public String getNameSuffix() {
        // The class gets "Impl" only when an interface is generated alongside it; otherwise null
        // is returned.
        if (isGenerateInterfaces()) {
            return "Impl"; //$NON-NLS-1$
        } else {
            return null;
        }
    }

    @Override
    protected ClassBuilder createClassBuilder() {
        return createGroovyBuilder(DAOClassBuilder.class);
    }

}
