package com.galberio.core;

import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.data.NameConflictException;
import com.galberio.data.NameException;
import com.galberio.data.NameProperty;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicInt;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.GetSetProperty;
import com.galberio.dynamic_util.Validator;
import com.galberio.types.JavaTypes;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.Flags;

/**
 * Base class for members in a classifier, field or operation.
 * Almost everything stored in dynamic properties.
 */
public abstract class MemberData extends DataCollection implements MemberInfo, DesignedJavaElement, NameProperty {

  protected static abstract class MemberDataConverter<T extends MemberData> extends GeneralXStreamConverter<T> {
    
    /** If true clean up before writing. */
    private boolean cleanUp = true;

    protected MemberDataConverter(Class<T> clazz, boolean cleanUp) {
      super(clazz);
      this.cleanUp = cleanUp;
    }

    /**
     * Write out content, cleaning up first if requested.
     */
    protected void marshal(T org, XStreamWriter out) {
      // Clean-up runs before the superclass writes, so the written content reflects the cleaned
      // children.
      if (cleanUp) {
        org.cleanUp();
      }
      super.marshal(org, out);
      // Tags and generatedName are written after the superclass content. unmarshal must read them
      // back in the same order.
      out.write(((MemberData) org).tags);
      out.writeString("generatedName", ((MemberData) org).generatedName);
    }

    /**
     * Read back.
     * <ol>
     * <li>set the superior of all loaded tags.
     * </ol>
     */
    protected void unmarshal(T dup, XStreamReader in) {
      super.unmarshal(dup, in);
      ((MemberData) dup).tags.unmarshal(dup, in);
      // Loaded tags do not know their owner until their superior is set here.
      for (Tag tag : ((MemberData) dup).tags.getStatic()) {
        tag.setSuperior(dup);
      }
      ((MemberData) dup).generatedName = in.readString("generatedName", null);
    }

  }

  private static Logger log = Logger.getLogger(MemberData.class);

  /** Name of the feature. */
  private DynamicString name;

  /** Type of feature. */
  private DynamicTypeRef type;

  /** Multiplicity of feature. */
  private DynamicString multiplicity;

  /** Type modifiers. */
  private DynamicInt modifiers;

  /** private, protected, public, default. */
  private DynamicInt access;

  /** How many array dimensions. */
  private DynamicInt arrays;

  /** Tags for documentation comments. */
  private DynamicList<Tag> tags;

  /** Optional stereotype of the operation. */
  private DynamicStereotype<Stereotype> stereotype;

  private String declaredTypePackage = null; 
  
  private String declaredTypeClass = null; 

  /** If not null then use this name in generated code. */
  private String generatedName;
  
  public MemberData() {
    super();
    name = new DynamicString(this, "name");
    type = new DynamicTypeRef(this, "type");
    multiplicity = new DynamicString(this, "multiplicity");
    modifiers = new DynamicInt(this, "modifiers");
    access = new DynamicInt(this, "access");
    arrays = new DynamicInt(this, "arrayCount");
    tags = new DynamicList<Tag>(this, TAGS);
    stereotype = new DynamicStereotype<Stereotype>(this, "stereotype");
  }

  /**
   * Create a MemberData.
   * @param type If not null then set the type.
   * @param arrayCount If not zero then make an array of the type.
   * @param name A name for the field.
   */
  protected MemberData(TypeRef type, int arrayCount, String name) {
	  this();
	  this.name.set(name);
	  arrays.set(arrayCount);
	  // This constructor makes the member public (access 1). The string-based constructors leave
	  // access and multiplicity as they are.
	  access.set(1);
	  if (type != null) {
	    if (arrayCount > 0)
	      multiplicity.set("*");
	    else {
	      // A collection type is stored as java.lang.Object with multiplicity "*".
	      if (type.isCollectionType()) { 
	        multiplicity.set("*");
	        type = new TypeName("java.lang.Object");
	        assert type != null :
            "classifier " + "java.lang.Object";
	      } else {
	        multiplicity.set(MemberData.multiplicityOf(type));
	      }
	    }
	  }
	  else
	    multiplicity.set("1");
	  // A null type stays null, with multiplicity "1".
	  this.type.set(type);
  }

  /**
   * Create a MemberData without arrays.
   * @param typeName Name of the type.
   * @param name A name for the field.
   */
  protected MemberData(String typeName, String name) {
    this(typeName, 0, name);
  }

  /**
   * Create a MemberData.
   * @param typeName Name of the type.
   * @param arrayCount If not zero then make an array of the type.
   * @param name A name for the field.
   */
  protected MemberData(String typeName, int arrayCount, String name) {
    // This constructor builds its own properties instead of calling this(). A new property added
    // to the no-argument constructor must be added here too.
    super();
    Validator.checkNotNull(typeName, "type name");
    this.name = new DynamicString(this, "name");
    type = new DynamicTypeRef(this, "type");
    multiplicity = new DynamicString(this, "multiplicity");
    modifiers = new DynamicInt(this, "modifiers");
    access = new DynamicInt(this, "access");
    arrays = new DynamicInt(this, "arrayCount");
    tags = new DynamicList<Tag>(this, TAGS);
    stereotype = new DynamicStereotype<Stereotype>(this, "stereotype");
    this.type.set(new TypeName(typeName));
    this.name.set(name);
    arrays.set(arrayCount);
  }

  @Override
  public String toString() {
    // A member with a superior prints as "Owner.name".
    DataCollection sup = getSuperior();
    if (sup != null)
      return sup.getNameStatic() + "." + getNameStatic();
    return getNameStatic();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galberio.core.DesignedJavaElement#isDesignedCode()
   */
  public boolean isDesignedCode() {
    ClassifierData cl = getClassifier();
    if (cl != null) {
      if (cl.isDesignedCode()) {
        return true;
      }
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galberio.core.DesignedJavaElement#isImported()
   */
  public boolean isImported() {
    ClassifierData cl = getClassifier();
    if (cl != null) {
      if (cl.isImported()) {
        return true;
      }
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galberio.core.MemberInfo#isOk()
   */
  public boolean isOk() {
    return getErrors().isEmpty();
  }

  /** Fetch list of errors for this member. */
  public List<String> getErrors() {
    return errors.getErrors();
  }
  
  /** @see com.galberio.core.MemberInfo#getErrors() */
  protected transient ErrorList errors = new ErrorList(this) {
    @Override
    protected void evaluate() {
      evaluateErrors();
    }
  };

  /**
   * Evaluate errors, any type cannot be found or name is not a legal Java identifier.
   */
  protected void evaluateErrors() {
    // The list is cleared first so repeated evaluations do not pile up old messages.
    errors.clear();
    TypeRef memberType = type.get();
    if (memberType != null && !memberType.exists())
      errors.add("Type does not exist: " + memberType.getFullName());
    errors.addIfNotNull(JavaTypes.checkLegalJavaIdentifier(getName()));
  }

  /**
   * Store the type directly.
   * @param t A new type.
   */
  protected void storeType(TypeRef t) {
    type.set(t);
    // Storing a type directly drops any array dimensions and derives the multiplicity from the
    // type alone.
    arrays.set(0);
    multiplicity.set(multiplicityOf(t));
  }
  
  /**
   * Remember the declared type name if any.
   * Delay the lookup until later.
   */
  protected void storeDeclaredType(String inpPackage, String inpClass) {
    declaredTypePackage = inpPackage;
    declaredTypeClass = inpClass;
  }

  /** Fetch the name of the declared type, if any. */
  public String getDeclaredTypeName() {
    // A declared collection type is only reported for multiple members. Single members always
    // return null here.
    if (isMultiple() && declaredTypeClass != null) {
      // The package and class are stored together, so the package is expected to be non-null
      // whenever the class is. An empty package gives just the class name.
      String declaredName = declaredTypePackage.length()>0?declaredTypePackage+"."+declaredTypeClass:declaredTypeClass;
      return declaredName;
    } 
    return null;
  }

  public TypeRef getDeclaredType() {
    if (declaredTypeClass == null)
      return null;
    // The lookup order is the project first. When the package is empty it then tries a nested
    // class of the owning classifier, for example "a.B$Item" for owner "a.B", and then a plain
    // lookup in the classifier scope.
    TypeRef t = getProject().findClassifier(declaredTypePackage, declaredTypeClass);
    ClassifierData cl = getClassifier();
    // An empty package is taken to mean an unqualified name. That path needs a non-null
    // classifier.
    if (declaredTypePackage.length() == 0) {
      if (t == null) {
        t = cl.findClassifier(cl.getFullName()+"$" + declaredTypeClass);
      }
      if (t == null)
        t = cl.findClassifier(declaredTypeClass);
    }
    assert t != null : "No type " + declaredTypePackage + "." + declaredTypeClass;
    return t;
  }
  
  /** Return the name of the data. */
  public String getName() {
    return name.get();
  }

  public String getNameStatic() {
    return name.getStatic();
  }

  /** Update name of the member. */
  public void setName(String newName) throws NameConflictException {
    // Setting the same name again does nothing. A null newName throws NullPointerException here.
    if (newName.equals(name.getStatic()))
      return;
    storeName(newName);
  }
  
  /** Return the name used by generated code generation. */
  public String getGeneratedName() {
    return generatedName;
  }

  /** Set a name used by generated code generation.
   * If null then no name calculated.*/
  public void setGeneratedName(String name) {
    generatedName = name;
  }

  /**
   * Return the class where this member belongs, via the dynamic parent if nested in another member.
   */
  public ClassifierData getClassifier() {
    // A member nested in another member takes the classifier of its outermost member. Otherwise
    // the superior is taken to be the classifier.
    DataCollection parent = getDynamicParent();
    if (parent instanceof MemberData) {
      return ((MemberData) parent).getClassifier();
    }
    return (ClassifierData) getSuperior();
  }

  public Project getProject() {
    ClassifierData cl = getClassifier();
    return cl != null ? cl.getProject() : null;
  }

  /** Return the type of this operation.*/
  public TypeRef getType() {
    return type.get();
  }

  protected boolean typeExists() {
    return type.exists();
  }

  /** Return the name of the type of this field. */
  public String getTypeName() {
    return type.getTypeName();
  }

  /** Return the fully qualified name of the type. */
  public String getTypeFullName() {
    return type.getTypeFullName();
  }
  

  /** Type name that was declared or type name. */
  public String getTypeCode() {
    if (isMultiple() && declaredTypeClass != null) {
      return JavaTypes.fullName(declaredTypePackage, declaredTypeClass);
    }
    return getType().getFullName();
  }
  
  /** Complete string for the type of the member. 
   * This is used directly by code generation. */
  public String getTypeAndArrayCode() {
    if (isMultiple() && declaredTypeClass != null) {
      return JavaTypes.fullName(declaredTypePackage, declaredTypeClass);
    }
    String typeCode = getType().getFullName();
    if (arrays.get() == 0)
      return typeCode;
    return typeCode + getArrayCode();
  }
  
  /** Get the array dimensions. */
  public String getArrayCode() {
    int count = arrays.get();
    if (count == 0)
      return "";
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < count; i++)
      buf.append("[]");
    return buf.toString();
  }

  /** Combine raw type and arrays. */
  public String getTypeAndArray() {
    return getTypeName() + getArrayCode();
  }

  /**
   * Set multiplicity of member.
   */
  public void setMultiplicity(String s) {
    storeMultiplicity(s);
  }

  /** Set multiplicity, don't add any extra binding. Null is ignored. */
  protected void storeMultiplicity(String inpMult) {
    if (inpMult == null)
      return;
    multiplicity.set(inpMult);
  }
  
  /** Return the number of array dimensions of the field. */
  public int getArrayCount() {
    return arrays.get();
  }

  /** Return multiplicity in string form. */
  public String getMultiplicity() {
    return multiplicity.get();
  }

  /** Return true if the member is single value, multiplicity is one. */
  public boolean isSingle() {
    return isSingle(getMultiplicity());
  }

  /** Return true if the string is for simple multiplicity. */
  static public boolean isSingle(String mult) {
    // Only "1" and "0..1" count as single. A null multiplicity is not single.
    if (!"1".equals(mult) &&!"0..1".equals(mult))
      return false;
    return true;
  }

  /** Return true if this member is a collection of objects. */
  public boolean isMultiple() {
    // Multiplicity "0" belongs to void members, which are neither single nor multiple. "*" and
    // "1..*" count as multiple.
    if (!isSingle() && !multiplicity.get().equals("0"))
      return true;
    return false;
  }

  /**
   * A void type gives "0", a simple type gives "1" because it can never be null, and any other
   * type gives "0..1".
   */
  public static String multiplicityOf(String typeName) {
    if (JavaTypes.isVoid(typeName))
      return "0";
    else if (JavaTypes.isSimple(typeName))
      return "1";
    else
      return "0..1";
  }

  public static String multiplicityOf(TypeRef type) {
    if (type.isVoidType())
      return "0";
    else if (type.isSimpleType())
      return "1";
    else
      return "0..1";
  }
  
  /**
   * Update the type of the member. Replace the current type information.
   * 
   * @param inpType Type as text.
   * @param t Type as classifier, can be null if type is not found yet.
   */
  private void storeType(String inpType, TypeRef t) throws NameException {
    if (inpType == null && t == null)
      throw new IllegalArgumentException("inpType and t are null.");
    // The text is only used when no resolved type is given.
    type.set(t != null?t:new TypeName(inpType));
    assert getTypeName() != null : "getTypeName()"; // Name can be with arrays
  }

  /**
   * Check if member is a simple type. This check is done against the current type information.
   */
  public boolean isSimpleType() {
    TypeRef c = getType();
    assert c != null : getClass().getName() + " " + (getSuperior()!=null?getSuperior().getNameStatic()+".":"")+getNameStatic()+" type=null";
    return c.isSimpleType();
  }
  
  /**
   * Check if member is a UML attribute type. This check is done against the current type information.
   */
  public boolean isAttributeType() {
    TypeRef c = getType();
    return c.isAttributeType();
  }


  /**
   * UI interface for the name type and modifiers field.
   */
  public GetSetProperty<String> nameTypeAndModifiers() {
    return new GetSetProperty<String>() {
      public String get() {
        return MemberData.this.get();
      }
      public void set(String s) throws IllegalArgumentException {
        MemberData.this.set(s);
      }
    };
  }
  
  /**
   * Set the complete definition of the member. Extract info from the string and set name, type, modifiers, access...
   * 
   * @param s A name of the member, can also include all modifiers.
   * @throws NameException If the type cannot be found.
   */
  public void set(String s) throws NameException {

    // All the stores in extract happen while derived value evaluation is paused. The finally block
    // resumes evaluation even when parsing throws.
    DerivedValue.evaluatePause();
    try {
      extract(s);
    } finally {
      DerivedValue.evaluateContinue();
    }
  }

  /**
   * Get the Java signature of the member; for a field this is the name.
   */
  public String getSignature() {
    return getName();
  }

  /**
   * Fetch member name including type modifiers, and access and type.
   */
  public String get() {
    // Empty access or modifier strings leave extra spaces in the result.
    return getAccessString() + " " + getModifiersString() + " " + getTypeAndArrayCode() + " " + getName();
  }

  /**
   * Extract access, modifiers, name, type and initial value from a string and store them.
   * @throws NameException 
   */
  protected void extract(String s) throws NameException {
    Extract in = new Extract(s);
    // Access and modifiers are always replaced and fall back to 0 when the string has none. A
    // missing name or type keeps its previous value, because storeName and storeTypeAndArray
    // ignore null.
    access.set(in.newAccess);
    modifiers.set(in.newModifiers);
    
    storeName(in.name);
    storeTypeAndArray(in.type);
    // This class rejects any initial value. Subclasses may accept one by overriding
    // storeInitialValue.
    storeInitialValue(in.initialValue); 
  }

  /** Store initial value.
  * Can be overridden by a derived class.
  * @param s An initial value.
   */
  protected void storeInitialValue(String s) {
    if (s != null)
      throw new IllegalArgumentException("Cannot have initial value.");
  }

  
  /**
   * UI interface for the name and modifiers field, the type cannot be set.
   */
  public GetSetProperty<String> nameAndModifiers() {
    return new GetSetProperty<String>() {
      public String get() {
        return getAccessString()+" "+getModifiersString()+" "+getName();
      }
      public void set(String s) throws IllegalArgumentException {
        Extract in = new Extract(s);
        // Any type word in the string is rejected, because this property cannot change the type.
        if (in.type != null)
          throw new IllegalArgumentException("Cannot set type: '"+s+"'");
        access.set (in.newAccess);
        modifiers.set (in.newModifiers);
        storeName(in.name);
      }
    };
  }

  /**
   * Extract a string into parts for name, type, modifiers and access.<br>
   * Form:<br>
   * (access | modifier)* type? name ("=" value)?<br>
   * Extra value for default value in declaration.
   */
  protected static class Extract {
    String name = null;
    String type = null;
    int newModifiers = 0;
    int newAccess = 0;
    String initialValue = null; // Optional, like: "5" or "'Xyz'"
    public Extract(String s) {
      boolean findValue = false;
      // Delimiters come back as tokens, so "+count" yields "+" and then "count", and a "=" splits
      // off the initial value even without spaces around it.
      final StringTokenizer tokenizer = new StringTokenizer(s, " +-#=", true);
      while ( tokenizer.hasMoreTokens() ) {
        String word = tokenizer.nextToken();
        int acc = stringToAccess(word);
        int mod = stringToModifier(word);
        if (word.equals(" "))
          continue;
        else if (acc != 0 && !findValue) {
          if (newAccess != 0)
            throw new IllegalArgumentException("Two access modifiers in '" + s + "'");
          newAccess = acc;
        }
        else if (mod != 0 && !findValue) {
          if ((newModifiers & mod) != 0)
            throw new IllegalArgumentException("Modifier '" + modifierToString(mod) + "' already set.");
          newModifiers |= mod;
        }
        else if (word.equals("=")) {
          // A second "=" is rejected whether or not a value followed the first one.
          if (findValue || initialValue != null)
            throw new IllegalArgumentException("Several '=' in '" + s + "'");
          findValue = true;
        }
        else if (findValue) {
          // A leading sign is kept with the value that follows it.
          initialValue = initialValue == null ? word : initialValue + word;
          findValue = word.equals("+") || word.equals("-");
        }
        else if (name == null){
          name = word;
        }
        else {
          // A second plain word means the first one was the type. For example, "public int count =
          // 5" gives access 1, type "int", name "count" and initial value "5". A third plain word
          // is rejected.
          if (type != null)
            throw new IllegalArgumentException("Extra words in '" + s + "'");
          type = name;
          name = word;
        }
      }
    }
  }

  /**
   * Type name, multiplicity and array count parsed from a type string.
   */
  static protected class MemberTypeInfo {
    public String typeName;
    /** Multiplicity. */
    public String mult;
    public int arrayCount;
    public MemberTypeInfo(String inpTypeAndArray, boolean arrays) {
      int arrayPos = inpTypeAndArray.indexOf('[');
      if (arrayPos >= 0) {
        if (! arrays )
          throw new IllegalArgumentException("Cannot have array: '"+inpTypeAndArray+"'");
        typeName = inpTypeAndArray.substring(0,arrayPos);
        // Count array dimensions, text inside brackets is a multiplicity
        mult = null;
        arrayCount = 0;
        int arrayClose;
        // Each bracket group counts as one dimension. Only non-empty brackets set the
        // multiplicity, and the last non-empty one wins. For example, "int[][]" gives 2
        // dimensions.
        while (arrayPos < inpTypeAndArray.length()) {
          arrayCount++;
          arrayPos++;
          arrayClose = inpTypeAndArray.indexOf(']', arrayPos);
          if ( arrayClose < 0 )
            throw new IllegalArgumentException("Missing ']' in '"+inpTypeAndArray+"'");
          if (arrayClose > arrayPos)
            mult = inpTypeAndArray.substring(arrayPos, arrayClose);
          arrayPos = arrayClose + 1;
        }
        // "int[0..1]" becomes multiplicity "1" with no array dimension.
        if ("0..1".equals(mult) && JavaTypes.isSimple(typeName)) {
          // Simple types cannot be null
          mult = "1";
        } 
        // "Order[*]" ends up as a collection with multiplicity "*" and no array dimension. "X[]"
        // and "X[2][3]" stay arrays with multiplicity "*".
        if (arrayCount == 1 && ("1".equals(mult) || "0..1".equals(mult) || "*".equals(mult))) {
          // One dimension with a multiplicity, not an array
          arrayCount = 0;
        } else {
          // Real array
          mult = "*";
        }
      } else { 
        typeName = inpTypeAndArray; 
        arrayCount = 0;
        mult = MemberData.multiplicityOf(inpTypeAndArray);

      }
    }
    public TypeRef getType(Classifier scope) {
      // The scope must not be null. A name that is not found still yields a TypeName.
      TypeRef cl = scope.findClassifier(typeName);
      if (cl == null)
        cl = new TypeName(typeName);
      return cl;
    }
  }
  
  /**
   * Extract a full type with arrays, set type, arrayCount and multiplicity.
   * @param inpTypeAndArray X or X[3]
   */
  protected void storeTypeAndArray(String inpTypeAndArray) {
    if (inpTypeAndArray == null)
      return;
    MemberTypeInfo typeAndArray = new MemberTypeInfo(inpTypeAndArray, true);
    storeTypeAndArray(typeAndArray);
  }

  /**
   * Set type and array from parsed string.
   * @param typeAndArray Parsed string.
   */
  protected void storeTypeAndArray(MemberTypeInfo typeAndArray) {
    arrays.set(typeAndArray.arrayCount);
    storeMultiplicity(typeAndArray.mult);
    // The type is resolved in the owning classifier's scope. An unresolved name is kept as a
    // TypeName.
    type.set(typeAndArray.getType(getClassifier()));
  }

  /** Set the number of array dimensions. */
  public void setArrayDimensions(int arrayCount) {
    arrays.set(arrayCount);
  }

  /**
   * @param s Name of the data, ignored if null or empty.
   */
  protected void storeName(String s) {
    // A null or empty name keeps the current name.
    if (s == null || s.length() == 0)
      return;
    name.set(s);
  }

  /**
   * Update type of the member.
   * @param aType the type to set
   */
  public void setType(TypeRef aType) {
    if (aType == null)
      return;
    // An equal type is not stored again.
    if (TypeName.isSame(type.getStatic(),aType))
      return;
    this.type.set(aType);
  }

  /**
   * Update stereotype of field.
   */
  public void setStereotype(Stereotype s) {
    stereotype.set(s);
  }

  /** Fetch the stereotype. */
  public Stereotype getStereotype() {
    return stereotype.get();
  }

  /**
   * Update access definition of Member.
   * 
   * @param a Access (public, package, protected, private).
   */
  public void setAccess(int a) {
    access.set(a);
  }

  /**
   * Fetch access definition of Member.
   *
   */
  public int getAccess() {
    return access.get();
  }

  /**
   * Fetch access definition of Member as a string, 0 is "", public is "public".
   * This is what must be in the source code.
   *
   */
  public String getAccessString() {
    // Members whose superior is not a classifier get no access keyword in source.
    if (getSuperior() != null &&! (getSuperior() instanceof ClassifierData) )
      return "";
    return accessToString(access.get());
  }

  /**
   * Fetch access definition of Member as a UML symbol, null for table classes.
   */
  public final String getUMLAccessString() {
    ClassifierData cl = getClassifier();
    Stereotype classStereotype = cl!=null?cl.getStereotype():null;
    // Members of table classes show no UML access symbol.
    if (ClassStereotype.TABLE.equals(classStereotype)) {
      return null;
    }
    // The access codes are 0 for package, 1 for public, 2 for private and 4 for protected. These
    // are the JVM access flag values.
    switch (access.get()) {
      case 0:
        return "";
      case 1:
        return "+";
      case 2:
        return "-";
      case 4:
        return "#";
      default:
        // Any other access value, such as 3, throws.
        throw new RuntimeException("Illegal access " + access.get());
    }
  }
  
  /**
   * Convert access int to string.
   * 
   * @param a Access.
   * @return result.
   */
  public static String accessToString(int a) {
    switch (a) {
      case 0:
        return "";
      case 1:
        return "public";
      case 2:
        return "private";
      case 4:
        return "protected";
      default:
        throw new RuntimeException("Illegal access " + a);
    }
  }
  
  /**
   * Convert access string to an int.
   * 
   * @param access Access as a string, public, private, protected or +, -, #.
   * @return result.
   */
  public static int stringToAccess(String access) {
    if (access.equals("public") || access.equals("+"))
      return 1;
    else if (access.equals("private") || access.equals("-"))
      return 2;
    else if (access.equals("protected") || access.equals("#"))
      return 4;
    else
      return 0;
  }

  /**
   * Update all member specific modifiers at once. Used when parsing a string.
   */
  protected void storeModifiers(int mod) {
    modifiers.set(mod);
  }

  /** Update all member specific modifiers at once. */
  public void setModifiers(int mod) {
    // The property is only set when the bits actually change.
    if (modifiers.getStatic() != mod)
      modifiers.set(mod);
  }

  /** Change one modifier to be set, keep the others. */
  public void addModifiers(int mod) {
    // For example, modifiers 8 (static) plus 16 give 24 (static final).
    setModifiers(modifiers.getStatic() | mod);
  }

  /** Change one modifier to be removed, keep the others. */
  public void clearModifier(int mod) {
    // For example, 24 & ~8 gives 16, so only final is left.
    setModifiers(modifiers.getStatic() & ~mod);
  }

  /** Set or clear one modifier. */
  public void setModifier(int mod, boolean value) {
    if (value)
      addModifiers(mod);
    else
      clearModifier(mod);
  }

  /**
   * Return all member type modifiers.
   *
   */
  public int getModifiers() {
    return modifiers.get();
  }

  /** Return the specified modifier bits. */
  public int getModifier(int mod) {
    return modifiers.get() & mod;
  }

  /** Return the specified modifier bits. */
  private int getModifierStatic(int mod) {
    return modifiers.getStatic() & mod;
  }
  
  /** Return true if the modifier is on. */
  static public boolean isModifierSet(int modifierBits, int mod) {
    if ((modifierBits & mod) != 0)
      return true;
    return false;
  }

  /** Return true if the field is final. */
  public boolean isFinal() {
    if (getModifier(16) != 0)
      return true;
    return false;
  }

  /** Return true if the field is static. */
  public boolean isStatic() {
    if (getModifier(8) != 0)
      return true;
    return false;
  }

  /** Return true if the object is abstract. */
  public boolean isAbstract() {
    if (getModifier(1024) != 0)
      return true;
    return false;
  }

  /** Set if the member is static or not. */
  public void setStatic(boolean inp) {
    setModifier(8, inp);
  }

  /** Set if the member is final or not. */
  public void setFinal(boolean inp) {
    setModifier(16, inp);
  }

  /** Set if the member is abstract or not. */
  public void setAbstract(boolean inp) {
    setModifier(1024, inp);
  }

  /** Return joined string with all modifiers, in order declared. */
  public String getModifiersString() {
    StringBuffer s = new StringBuffer();
    // Output follows the order of allModifiers, and each word is followed by a space. For example,
    // modifiers 24 give "static final ".
    for (int i = 0; i < allModifiers.length; i++)
      if (getModifier(allModifiers[i]) != 0)
        s.append(MemberData.modifierToString(allModifiers[i])).append(' ');
    return s.toString();
  }

  /**
   * Set all modifier flags included access, from compacted flags.
   * @param flags Flags including access.
   */
  protected void setJdtFlags(int flags) {
    // Public is tested first. Flags with no access bit give package access 0.
    if (Flags.isPublic(flags))
      setAccess(1);
    else if (Flags.isPrivate(flags))
      setAccess(2);
    else if (Flags.isProtected(flags))
      setAccess(4);
    else
      setAccess(0);
    // The modifier bits are the java.lang.reflect.Modifier values: static 8, final 16,
    // synchronized 32, volatile 64, transient 128, native 256, abstract 1024.
    int m = 0;
    if (Flags.isStatic(flags))
      m |= 8;
    if (Flags.isFinal(flags))
      m |= 0x10;
    if (Flags.isAbstract(flags))
      m |= 0x400;
    if (Flags.isNative(flags))
      m |= 0x100;
    if (Flags.isSynchronized(flags))
      m |= 0x20;
    if (Flags.isTransient(flags))
      m |= 0x80;
    if (Flags.isVolatile(flags))
      m |= 0x40;
    setModifiers(m);
  }

  /**
   * Return all modifier flags including access, compacted flags.
   * @return flags Flags including access.
   */
  int getJdtFlags() {
    int flags = 0;
    int accessValue = access.getStatic();
    // Access 0 adds no access flag.
    if (accessValue == 1) 
      flags |= Flags.AccPublic;
    else if (accessValue == 4)
      flags |= Flags.AccProtected;
    if (accessValue == 2)
      flags |= Flags.AccPrivate;
    if (getModifierStatic(8)!= 0)
      flags|= Flags.AccStatic;
    if (getModifierStatic(16)!= 0)
      flags|= Flags.AccFinal;
    if (getModifierStatic(1024)!= 0)
      flags|= Flags.AccAbstract;
    if (getModifierStatic(256)!= 0)
      flags|= Flags.AccNative;
    if (getModifierStatic(32)!= 0)
      flags|= Flags.AccSynchronized;
    if (getModifierStatic(128)!= 0)
      flags|= Flags.AccTransient;
    if (getModifierStatic(64)!= 0)
      flags|= Flags.AccVolatile;
    return flags;
  }
  
  /** All the modifier bits, for 'for' loop: static, final, abstract, native, synchronized, transient, volatile. */
  private static final int[] allModifiers = { 8, 16, 1024, 256,
      32, 128, 64, };

  /**
   * Convert modifier bit to text representation.
   * 
   * @param mod Bit to set.
   * @return Modifier name as text.
   */
  public static String modifierToString(int mod) {
    if (mod == 8)
      return "static";
    else if (mod == 16)
      return "final";
    else if (mod == 1024) 
      return "abstract";
    else if (mod == 256) 
      return "native";
    else if (mod == 32) 
      return "synchronized";
    else if (mod == 128) 
      return "transient";
    else if (mod == 64) 
      return "volatile";
    else
      return null;
  }

  /**
   * Convert text representation of modifier to integer bit.
   * 
   * @param modifier Modifier name, unknown return 0.
   * @return Bit to set.
   */
  public static int stringToModifier(String modifier) {
    if (modifier.equals("static"))
      return 8;
    else if (modifier.equals("final"))
      return 16;
    else if (modifier.equals("abstract")) 
      return 1024;
    else if (modifier.equals("native")) 
      return 256;
    else if (modifier.equals("synchronized")) 
      return 32;
    else if (modifier.equals("transient")) 
      return 128;
    else if (modifier.equals("volatile")) 
      return 64;
    else
      return 0;
  }

  /* (non-Javadoc)
   * @see com.galberio.data.DataCollection#add(com.galberio.data.Data)
   */
  public void add(Data d) throws NameConflictException {
    // Tags are the only children a member accepts. Anything else throws.
    if (d instanceof Tag)
      addTag((Tag)d);
    else
      throw new IllegalArgumentException("Cannot add "+d.getClass().getName());
  }

  /* (non-Javadoc)
   * @see com.galberio.data.DataCollection#remove(com.galberio.data.Data)
   */
  public void remove(Data d) {
    if (d instanceof Tag)
      removeTag((Tag)d);
    else
      throw new IllegalArgumentException("Cannot remove "+d.getClass().getName());
  }

  private static final String TAGS = "tags";
  
  // Methods for child Tag:s

  public void addTag(Tag tag) {
    addSafe(tags, tag);
  }

  public void removeTag(Tag tag) {
    remove(tags, tag);
  }

  /**
   * Find the tag with the specified name. 
   * @see TagUtils
   * @return The tag or null if none found.
   */
  public Tag findTag(String tagName) {
    return TagUtils.findTag(this, tagName);
  } 

  /**
   * An existing tag with this name is returned instead of adding a duplicate.
   */
  public Tag createTag(String tagName) {
    Tag tag = findTag(tagName);
    if (tag == null) {
      tag = new Tag(tagName);
      addTag(tag);
    }
    return tag;
  }

  
  private static final String COMMENTS="comments";
  
  /**
   * Update a javadoc comment. Remove comments set to null.
   * @see TagUtils
   *
   */
  public void setJavadoc(String javadoc) {
    // Null removes only the first non-annotation tag, and stops right after the removal.
    if (javadoc == null) {
      for (Tag tag : tags.getStatic()) {
        if ( ! tag.isAnnotation() ) {
          tags.remove(tag);
          break;
        }
      }
      return;
    }
    for (Tag tag : tags.getStatic()) {
      if ( ! tag.isAnnotation() ) {
        // The javadoc text is kept as the name of the first non-annotation tag. Annotation tags
        // are never touched.
        tag.setName(javadoc);
        return;
      }
    }
    Tag tag = new Tag(javadoc);
    addTag(tag);
  }
  
  /**
   * Get the tags for this member.
   */
  public Tag[] getTags() {
    // The caller gets a new array, so changing it does not change the tag list.
    return tags.toArray(new Tag[tags.size()]);
  }

  /** Clean-up children before writing. */
  protected void cleanUp() {
  }

}
