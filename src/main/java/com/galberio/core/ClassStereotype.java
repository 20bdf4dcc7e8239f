package com.galberio.core;

import com.galberio.codegen.AbstractFactory;
import com.galberio.codegen.JavaBeanFactory;
import com.galberio.codegen.UnitTestFactory;
import com.galberio.codegen.gwt.GWTServiceFactory;
import com.galberio.codegen.hibernate.DAOFactory;
import com.galberio.codegen.hibernate.PersistenceHelperFactory;
import com.galberio.codegen.hibernate.PersistentTestFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassStereotype extends Stereotype {

    //~ Static fields

    private static final List<ClassStereotype> predefined = new ArrayList<ClassStereotype>();

    // Stereotypes are looked up by name, so each predefined stereotype needs a distinct name.
    public static final ClassStereotype JAVA_BEAN = createPredefined("Java Bean", JavaBeanFactory.class);
    /**
     * The predefined list is declared above these constants. Static fields initialize in textual
     * order, so moving it below them would make createPredefined fail with NullPointerException.
     */
    public static final ClassStereotype UNIT_TEST = createPredefined("Unit Test", UnitTestFactory.class);
    /**
     * JAVA_BEAN must be initialized before this line, or the super type would be null. The same
     * holds for UNIT_TEST and PERSISTENT_TEST.
     */
    public static final ClassStereotype PERSISTENT = addPredefined(new PersistentClassStereotype()).setSuperType(JAVA_BEAN);
    public static final ClassStereotype PERSISTENT_TEST = createPredefined("Persistent Test", PersistentTestFactory.class).setSuperType(UNIT_TEST);
    public static final ClassStereotype DAO = createPredefined("DAO", DAOFactory.class);
    public static final ClassStereotype GWT_SERVICE = createPredefined("GWT Service", GWTServiceFactory.class);
    public static final ClassStereotype PERSISTENCE_HELPER = createPredefined("Persistence Helper", PersistenceHelperFactory.class);
    /**
     * Disabled stereotypes are not in the predefined list, so get(name) returns null for them and
     * they are never listed.
     */
    public static final ClassStereotype TABLE = createDisabled("Table", null);
    public static final ClassStereotype DBUNIT_TEST = createDisabled("DbUnit Test", UnitTestFactory.class);
    public static final ClassStereotype EJB_TEST = createDisabled("EJB Test", UnitTestFactory.class);
    /**
     * A sketch has no code factory.
     */
    public static final ClassStereotype MODEL = createSketch("Model");


    private static ClassStereotype createPredefined(String name, Class codeFactoryClass) {
        ClassStereotype stereotype = new ClassStereotype(name, codeFactoryClass);
        predefined.add(stereotype);
        return stereotype;
    }

    private static ClassStereotype addPredefined(ClassStereotype stereotype) {
        predefined.add(stereotype);
        return stereotype;
    }


    private static ClassStereotype createSketch(String name) {
        ClassStereotype stereotype = new ClassStereotype(name, null).setSketch(true);
        predefined.add(stereotype);
        return stereotype;
    }

    /**
     * Create a stereotype without adding it to the list of predefined stereotypes.
     * It is a possible value for the stereotype, but it is not offered for creation.
     */
    private static ClassStereotype createDisabled(String name, Class codeFactoryClass) {
        return new ClassStereotype(name, codeFactoryClass);
    }


    public static List<ClassStereotype> getClassStereotypes() {
        // Returns a copy, so callers cannot change the registry.
        return new ArrayList<ClassStereotype>(predefined);
    }

    /**
     * Exact name match over predefined stereotypes only. Unknown names and null give null.
     */
    public static ClassStereotype get(String value) {
        for (ClassStereotype s : predefined) {
            if (s.getName().equals(value)) { return s; }
        }
        return null;
    }


    //~ Instance fields

    private final Class<? extends AbstractFactory<?>> codeFactoryClass;
    private ClassStereotype superType;
    private boolean sketch = false;



    //~ Constructors

    private static final long serialVersionUID = -1428814064660004497L;

    public ClassStereotype(String name, Class<? extends AbstractFactory<?>> codeFactoryClass) {
        super(name);
        this.codeFactoryClass = codeFactoryClass;
    }

    //~ Methods

    private ClassStereotype setSuperType(ClassStereotype superType) {
        this.superType = superType;
        return this;
    }

    private ClassStereotype setSketch(boolean b) {
        sketch = b;
        return this;
    }

    @SuppressWarnings("unchecked")
    public AbstractFactory<?> createCodeFactory() {
        // Stereotypes without a factory class produce no factory.
        if (codeFactoryClass == null) { return null; }
        try {
            // The factory class needs an accessible no-arg constructor. Any failure is wrapped in
            // a RuntimeException.
            return codeFactoryClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Could not instantiate " + codeFactoryClass.getName(), e);
        }
    }

    public ClassStereotype getSuperType() {
        return superType;
    }

    /**
     * @return True if all inherited members are added to the class when it is created.
     */
    public boolean setMembersAtCreation() {
        return this.equals(TABLE);
    }

    /**
     * @return True if classes of this type can be used as classes (not imported).
     */
    public boolean isJavaClass() {
        return !this.equals(TABLE);
    }

    /**
     * @return True if classes of this type are JavaBeans.
     */
    public boolean isJavaBean() {
        // PERSISTENT is listed explicitly. The super type is not consulted here.
        if (this.equals(JAVA_BEAN) || this.equals(PERSISTENT)) { return true; }
        return false;
    }

    /**
     * @return True if classes of this type are sketches that will not be generated.
     */
    public boolean isSketch() {
        return sketch;
    }




    //~ Methods

    /**
     * @return True if classes of this type are test classes.
     */
    public boolean isTestClass() {
        if (this.equals(UNIT_TEST) || this.equals(DBUNIT_TEST)
                || this.equals(PERSISTENT_TEST) || this.equals(EJB_TEST)) { return true; }
        return false;
    }

    /**
     * Check if a TypeRef is of this stereotype.
     *
     * @param type The TypeRef that is checked.
     * @return True if type is a stereotype of this Stereotype.
     */
    public boolean isInstance(TypeRef type) {
        if (type instanceof Classifier) {
            Stereotype itsStereotype = ((Classifier)type).getStereotype();
            // A classifier with no stereotype gives false. Non-Classifier types always give false.
            return (this.equals(itsStereotype));
        }
        return false;
    }


}
