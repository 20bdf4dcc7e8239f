package com.galberio.codegen;

import com.galberio.core.LocalVariable;
import com.galberio.core.TypeRef;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

/**
 * Create an ejb by making lookup using JNDI. Works for both local & remote.
 */

public class GenerateCreateEJB extends GenerateBlock {
    /**
     * Search for home interfaces in a package called interfaces.
     */
    private static final String INTERFACE_PACKAGE = "interfaces";
    private static final String CONTEXT_CLASS = "javax.naming.InitialContext";
    private static final String HOME_POSTFIX = "Home";
    private static final String LOOKUP_NAME = "EJB_NAME";

    protected final TypeRef type;
    protected final String variableName;
    protected final LocalVariable[] argumentValues;

    private String viewType;

    /**
     * Instantiate a object and assign it to a variable
     * 
     * @param viewType Type of creation, either Local or Remote
     * @param type Class to create
     * @param argumentValues Arguments passed to create
     * @param variableName Where to save instance
     */
    public GenerateCreateEJB(String viewType, TypeRef type, LocalVariable[] argumentValues, String variableName) {
        this.viewType = viewType;
        this.type = type;
        this.argumentValues = argumentValues;
        this.variableName = variableName;

        // Later steps use this generator itself as the receiver. Its getValue yields the variable
        // name "context".
        GenerateCreateObject context = new GenerateCreateObject(CONTEXT_CLASS);
        context.declareLocalVariable(CONTEXT_CLASS, "context");
        add(context);

        /*
         * X xxx = null;
         * try {
         * XHome home = (XHome)context.lookup(XHome.EJB_NAME);
         * xxx = home.create(...);
         * } finally {
         * context.close();
         * }
         */
        String beanType = interfaceType(type, "");
        add(new GenerateJavaFromText(beanType + " " + variableName + " = null;"));
        GenerateTry try1 = new GenerateTry();
        add(try1);

        // For "shop.Order" with viewType "Local", this gives "shop.interfaces.OrderLocalHome".
        String homeType = interfaceType(type, HOME_POSTFIX);
        // Reads the home interface's static EJB_NAME, which is then passed as the lookup argument.
        GenerateGetField jndiName = new GenerateGetField(homeType, LOOKUP_NAME);
        try1.add(jndiName);

        GenerateCall home = new GenerateCall(context, "lookup");
        home.declareLocalVariable(homeType, "home");
        // lookup's result is cast to the home type declared for the "home" variable.
        home.setTypeCast(true);
        home.addArgument(jndiName);
        try1.add(home);

        GenerateCall close = new GenerateCall(context, "close");
        // close is placed in finally, so the context is closed even when the lookup throws.
        try1.addFinally(close);

        // create is called on the "home" variable inside the try, where "home" is in scope, and
        // its result is assigned to the bean variable declared before the try.
        GenerateCall create = new GenerateCall(home, "create");
        create.setVariable(variableName);
        create.setArguments(argumentValues);
        try1.add(create);
    }

    /**
     * Return the bean variable
     */
    @Override
    public Expression getValue(AST ast) {
        // Names the variable declared before the try and set by the create step; it refers to a
        // real variable only once generated.
        return ast.newSimpleName(variableName);
    }

    /**
     * From a class find an interface in a package called "interfaces/", which has the interface view type as a postfix and home as
     * another postfix.
     * 
     * @param designedType class or interface to start from
     * @param postfix of class
     * @return fullname of interface
     */
    protected String interfaceType(TypeRef designedType, String postfix) {
        String fullName = designedType.getFullName();
        String shortName = designedType.getName();
        // Only the package prefix with its trailing dot is kept; a class in the default package
        // gives "".
        int len = fullName.length() - shortName.length();
        String packName = fullName.substring(0, len);
        return packName + INTERFACE_PACKAGE + "." + designedType.getName() + viewType + postfix;
    }

}
