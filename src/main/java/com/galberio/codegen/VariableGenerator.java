package com.galberio.codegen;

import com.galberio.core.MemberData;
import com.galberio.core.Project;
import com.galberio.core.VariableData;
import com.galberio.grammar.Grammar;

/**
 * Base class for generating code for Variables.
 */
public abstract class VariableGenerator {

   /**
    * Must be set through setCodeGenerator before any delegating method is called, or those calls
    * throw NullPointerException.
    */
   private AbstractBeanCodeGenerator generator;



   /** Constructor. */
   public VariableGenerator() {}



   public AbstractFactory<?> getFactory() {
      return generator.getFactory();
   }



   /**
    * Link back to the code generator.
    * @param generator The code generator, never null.
    */
   public void setCodeGenerator(AbstractBeanCodeGenerator generator) {
      this.generator = generator;
   }



   public Grammar getGrammar() {
      // Returns null when the class has no project. toPlural and toSingular then return the name
      // unchanged.
      Project p = generator.cl.getProject();
      if (p == null) {
         return null;
      } else {
         Grammar g = p.getCodeGenerationProperties().getGrammar();
         return g;
      }
   }



   /**
    * Without a grammar, "item" stays "item".
    */
   protected String toPlural(String name) {
      Grammar grammar = getGrammar();
      if (grammar != null) {
         return grammar.toPlural(name);
      } else {
         return name;
      }
   }



   protected String toSingular(String name) {
      Grammar grammar = getGrammar();
      if (grammar != null) {
         return grammar.toSingular(name);
      } else {
         return name;
      }
   }



   /**
    * Create a field with an initial value.
    * @param var The variable that is backing this field, never null.
    * @param field The field, never null.
    * @return True if handled, false to use default.
    */
   public abstract boolean buildField(VariableData var, GenerateField field);



   /**
    * Build the get method.
    * @param var The Variable to backup the field, never null.
    * @param method Method data, never null.
    * @return True if the method should be handled, false otherwise.
    */
   public abstract boolean buildGet(VariableData var, GenerateMethod method);



   /**
    * Build the set method.
    * @param var The Variable to backup the field, never null.
    * @param method Method data, never null.
    * @return True if the method should be handled, false otherwise.
    */
   public abstract boolean buildSet(VariableData var, GenerateMethod method);



   /**
    * Build the add method (association add).
    * @param var The Variable to backup the field, never null.
    * @param method Method data, never null.
    */
   public abstract void buildAdd(VariableData var, GenerateMethod method);



   /**
    * Build the remove method (association remove).
    * @param var The Variable to backup the field, never null.
    * @param method Method data, never null.
    */
   public abstract void buildRemove(VariableData var, GenerateMethod method);



   /**
    * Standard getter naming conventions: get[Name].
    * @param prefix Prefix to use for the accessor, never null.
    * @param name The name to use in the accessor name.
    * @return The prefixed and/or capitalized name, never null.
    */
   public String accessorName(String prefix, String name) {
      // Only the first character is upper-cased; the rest is kept as it is, so ("get", "uRL")
      // gives "getURL". An empty name throws StringIndexOutOfBoundsException.
      return prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
   }



   /**
    * Same capitalisation as accessorName but with no prefix; empty text throws.
    */
   static String toUpper(String text) {
      return Character.toUpperCase(text.charAt(0)) + text.substring(1);
   }



   /**
    * Return the standard getter.
    * @param attrName Attribute name
    * @param type Type of the return values
    * @return Capped name
    */
   public String getterName(String type, String attrName) {
      // The comparison is case-sensitive, so only the primitive "boolean" gets "is". The wrapper
      // "Boolean" gets "get". Example: ("boolean", "active") gives "isActive".
      String prefix = type.equals("boolean") ? "is" : "get";
      return accessorName(prefix, attrName);
   }



   /**
    * Standardized way of finding the type of a Variable/Association.
    * @param data The member data, never null.
    * @return The type as String.
    */
   public String typeName(MemberData data) {
      return generator.typeName(data);
   }



   /**
    * Compress type names if possible.
    * @param member Member to find type name for, never null.
    * @return Type name.
    */
   public String shortTypeName(MemberData member) {
      return generator.shortTypeName(member);
   }



   /**
    * Display a variable including the collection type.
    * @param member The association, never null.
    * @return Declaration as String.
    */
   public String getMemberTypeDecl(MemberData member) {
      return generator.getMemberType(member, false);
   }



   /**
    * Display a variable including the collection type.
    * @param member The association, never null.
    * @return Declaration as String.
    */
   public String getMemberTypeImpl(MemberData member) {
      return generator.getMemberType(member, true);
   }



   /**
    * Write the &lt;...> part of collections for Java 5.
    * @param variable The variable to get the generics for, never null.
    * @return "&lt;...>" for java5 if the Variable is a collection, "" otherwise.
    */
   public String genericTypeArguments(VariableData variable) {
      // Gives an empty string when Java 5 generation is off, when the variable is not a
      // collection, or when it is a map. Maps never get type arguments here.
      if (!generator.generateJava5()) {
         return "";
      } else if (!generator.typeIsCollection(variable) || generator.typeIsMap(variable)) {
         return "";
      } else {
         // For a collection whose element type's local name is Order, this gives "<Order>".
         return "<" + generator.localName(variable.getType()) + ">";
      }
   }



   /**
    * Build the initial value of a variable.
    * @param variable Class variable to build value for, never null.
    * @param data The field to build the value for.
    * @return The expression, can be null (no init).
    */
   public GenerateValue buildInitialValue(VariableData variable, GenerateField data) {
      return generator.buildInitialValue(variable, data);
   }



   /**
    * Decide if we should generate property support for this Variable.
    * @param var The variable to investigate, never null.
    * @return True if the property support should be generated.
    */
   public boolean generatePropertySupport(VariableData var) {
      // Property support needs both the option and isProperty to be true.
      if (!generator.getOptionBoolean("generate-property-support") || !generator.isProperty(var)) {
         return false;
      } else {
         return true;
      }
   }

}
