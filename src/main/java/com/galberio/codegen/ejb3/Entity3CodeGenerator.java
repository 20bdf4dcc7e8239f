/*
 * Generates JPA-annotated bean classes for one classifier. Every class gets @Entity unless it
 * carries an @Embeddable or @MappedSuperclass tag. @NamedQuery, @NamedNativeQuery and
 * @AttributeOverrides tags become wrapping annotations that hold arrays. String parameter values
 * are turned into enum constants, arrays or nested annotations, and relationship annotations come
 * from multiplicities and relation types. Names are qualified with javax.persistence. only when
 * the PersistentFactory asks for full class names. Collection types come from @collection tag
 * parameters, otherwise from the factory's set-or-list choice. After generation, DTO output is
 * produced or its generator disposed, depending on the factory.
 */
package com.galberio.codegen.ejb3;

import com.galberio.codegen.ASTBuilder;
import com.galberio.codegen.ASTUtil;
import com.galberio.codegen.AbstractBeanCodeGenerator;
import com.galberio.codegen.Generated;
import com.galberio.codegen.VariableGenerator;
import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.codegen.hibernate.PersistentVariableGenerator;
import com.galberio.core.ClassStereotype;
import com.galberio.core.ClassifierData;
import com.galberio.core.MemberData;
import com.galberio.core.OperationData;
import com.galberio.core.Tag;
import com.galberio.core.TagParameter;
import com.galberio.core.TagUtils;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.VariableStereotype;
import com.galberio.types.JavaTypes;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.StringLiteral;

/** Generates a class using EJB3 persistent (JPA). */
public class Entity3CodeGenerator extends AbstractBeanCodeGenerator {

   private static final Logger log = Logger.getLogger(Entity3CodeGenerator.class);

   /**
    * Used both to qualify annotation names and, regardless of the full-names setting, to prefix
    * enum constants such as GenerationType and CascadeType.
    */
   private static final String PACK = "javax.persistence.";

   private static final String OPTIONAL = "optional";

   private static final String MAPPED_BY = "mappedBy";

   /** Tag for collections. */
   public static final String COLLECTION_TAG = "@collection";

   /** The interface type. */
   public static final String COLLECTION_TYPE_PARAM = "type";

   /** The implementation class. */
   public static final String COLLECTION_CLASS_PARAM = "class";

   /**
    * Compared against tag names with the leading "@" already stripped.
    */
   public static final String ENTITY_TAG = "Entity";

   public static final String EMBEDDABLE_TAG = "Embeddable";

   public static final String MAPPED_SUPERCLASS_TAG = "MappedSuperclass";

   public static final String TABLE_TAG = "Table";

   public static final String COLUMN_TAG = "Column";



   /**
    * Requiring a PersistentFactory here is what keeps the later casts of factory to
    * PersistentFactory valid.
    */
   public Entity3CodeGenerator(PersistentFactory factory, ClassifierData c) throws Exception {
      super(factory, c);
   }



   @Override
   protected VariableGenerator getVariableGenerator() {
      return getGroovyVariableGenerator(PersistentVariableGenerator.class);
   }



   @Override
   protected String getAnnotationPrefix() {
      PersistentFactory pFactory = (PersistentFactory) factory;
      boolean generateFullClassNames = pFactory.isGenerateFullClassNames();
      if (generateFullClassNames) {
         return PACK;
      } else {
         return "";
      }
   }



   /**
    * With full class names on, "Entity" becomes "javax.persistence.Entity"; otherwise it stays
    * "Entity".
    */
   private String javaxPersistence(String className) {
      PersistentFactory pFactory = (PersistentFactory) factory;
      boolean generateFullClassNames = pFactory.isGenerateFullClassNames();
      if (generateFullClassNames) {
         return PACK + className;
      } else {
         return className;
      }
   }



   @Override
   protected void buildTypeAnnotationList(ASTBuilder.AnnotationList annotations) {
      // A class is an entity by default. A single @Embeddable or @MappedSuperclass tag anywhere in
      // the list clears the flag.
      boolean entity = true;
      for (Tag tag : cl.getTags()) {
         // Tags without "@" are skipped, so getPersistenceTag never returns null inside this loop.
         if (tag.getName().startsWith("@")) {
            String tagName = getPersistenceTag(tag);
            if (tagName.equals(EMBEDDABLE_TAG) || tagName.equals(MAPPED_SUPERCLASS_TAG)) {
               entity = false;
            }
         }
      }
      if (entity) {
         annotations.addAnnotation(javaxPersistence(ENTITY_TAG));
      }
      // @Entity is added before the superclass adds the annotations it builds from tags.
      super.buildTypeAnnotationList(annotations);
   }



   @Override
   protected ASTBuilder.AnnotationData buildTypeAnnotationData(ASTBuilder.AnnotationList annotations, String prefix,
      String annotationName, TagParameter[] par) {
      String containIn;
      // Both query kinds must sit inside their plural container annotation. Every other name goes
      // to the attribute-override handler or to the superclass.
      if ("@NamedQuery".equals(annotationName)) {
         containIn = "NamedQueries";
      } else if ("@NamedNativeQuery".equals(annotationName)) {
         containIn = "NamedNativeQueries";
      } else {
         containIn = null;
      }
      if (containIn != null) {
         return buildNamedQuery(annotations, prefix, annotationName, par, containIn);
      } else if ("@AttributeOverrides".equals(annotationName)) {
         return buildAttributeOverrides(annotations, prefix, annotationName, par);
      } else {
         return super.buildTypeAnnotationData(annotations, prefix, annotationName, par);
      }
   }



   private ASTBuilder.AnnotationData buildNamedQuery(ASTBuilder.AnnotationList annotations, String prefix, String annotationName, TagParameter[] par, String containIn) {
      // Strips the leading "@": "@NamedQuery" becomes "NamedQuery", and the container becomes
      // prefix + "NamedQueries".
      annotationName = annotationName.substring(1);

      // Each call creates one container whose array holds exactly one named query built from this
      // tag's parameters.
      ASTBuilder.AnnotationData data = annotations.addAnnotation(prefix + containIn);
      ArrayInitializer array = data.addArray(ast);

      NormalAnnotation namedQuery = ast.newNormalAnnotation();
      namedQuery.setTypeName(name(prefix + annotationName));
      array.expressions().add(namedQuery);

      // Each tag parameter becomes a name=value member. The value is converted using the stripped
      // annotation name, so it normally falls through to the superclass conversion.
      for (TagParameter param : par) {
         String paramName = param.getName();
         Expression paramValue = buildAnnotationParameter(ast, annotationName, paramName,
            param.getValue());

         MemberValuePair valuePair = ast.newMemberValuePair();
         valuePair.setName(simpleName(paramName));
         valuePair.setValue(paramValue);
         namedQuery.values().add(valuePair);
      }
      return data;
   }



   private ASTBuilder.AnnotationData buildAttributeOverrides(ASTBuilder.AnnotationList annotations, String prefix,
      String annotationName, TagParameter[] params) {
      ASTBuilder.AnnotationData data = annotations.addAnnotation(prefix + "AttributeOverrides");
      ArrayInitializer array = data.addArray(ast);

      // Each parameter name is the overridden attribute and its value the column:
      // street=ADDR_STREET gives @AttributeOverride(name="street",
      // column=@Column(name="ADDR_STREET")).
      for (TagParameter parameter : params) {
         String paramName = parameter.getName();
         String paramValue = parameter.getValue();

         NormalAnnotation attributeOverride = buildNormalAnnotation(javaxPersistence("AttributeOverride"));
         addMemberValuePair(attributeOverride, "name", paramName);
         NormalAnnotation columnValue = buildNormalAnnotation(javaxPersistence(COLUMN_TAG));
         addMemberValuePair(columnValue, "name", paramValue);
         addMemberValuePair(attributeOverride, "column", columnValue);

         array.expressions().add(attributeOverride);
      }

      return data;
   }



   private String getPersistenceTag(Tag tag) {
      String tagName = tag.getName();
      if (tagName.startsWith("@")) {
         return tagName.substring(1);
      }
      return null;
   }



   @Override
   protected Expression buildAnnotationParameter(AST ast, String tagName, String parameterName,
      Object value) {
      if (log.isDebugEnabled()) {
         log.debug("buildAnnotationParameter(" + tagName + ": " + parameterName + "=" + value + ")");
      }

      // Stripping the package lets the comparisons below work whether or not full names are
      // generated: "javax.persistence.Table" is handled as "Table".
      if (tagName.startsWith(PACK)) {
         tagName = tagName.substring(PACK.length());
      }

      Expression expression = null;

      if (tagName.equals(TABLE_TAG) && "uniqueConstraints".equals(parameterName)) {
         expression = buildUniqueConstraints(ast, value);

      } else if (tagName.equals("GeneratedValue")) {
         // Only a String strategy is converted. Any other value leaves expression null, so the
         // superclass handles it.
         if ("strategy".equals(parameterName) && value instanceof String) {
            expression = prefixValue((String) value, PACK + "GenerationType.");
         }

      } else if (tagName.equals("Enumerated")) {
         expression = prefixValue((String) value, PACK + "EnumType.");

      } else if (tagName.equals("ManyToOne") || tagName.equals("ManyToMany")
         || tagName.equals("OneToMany") || tagName.equals("OneToOne") || tagName.equals("Basic")) {
         // cascade may list several types, so it can become an array; fetch is always a single
         // constant.
         if ("cascade".equals(parameterName) && value instanceof String) {
            expression = buildExpressionOrArray((String) value, PACK + "CascadeType.");
         } else if ("fetch".equals(parameterName) && value instanceof String) {
            expression = prefixValue((String) value, PACK + "FetchType.");
         }

      }

      // JoinTable matches none of the branches above, so keeping this as a separate if does not
      // change which branch wins.
      if (tagName.equals("JoinTable")
         && (parameterName.startsWith("joinColumns") || parameterName.startsWith("inverseJoinColumns"))) {
         expression = buildJoinColumns(ast, parameterName, value);

      } else if (tagName.equals("JoinTable") && "uniqueConstraints".equals(parameterName)) {
         expression = buildUniqueConstraints(ast, value);
      }

      // Anything not handled above, including unlisted tags and parameters, uses the generic
      // conversion.
      if (expression == null) {
         expression = super.buildAnnotationParameter(ast, tagName, parameterName, value);
      }
      return expression;

   }



   private Expression buildUniqueConstraints(AST ast, Object value) {
      ArrayInitializer uniqueConstraints = ast.newArrayInitializer();

      NormalAnnotation uniqueConstraint = ast.newNormalAnnotation();
      uniqueConstraint.setTypeName(ASTUtil.buildName(ast, javaxPersistence("UniqueConstraint")));

      MemberValuePair mvp = ast.newMemberValuePair();
      mvp.setName(ast.newSimpleName("columnNames"));
      ArrayInitializer columnNames = ast.newArrayInitializer();
      mvp.setValue(columnNames);
      uniqueConstraint.values().add(mvp);

      for (String unique : ((String) value).split(",")) {
         unique = unique.trim();
         StringLiteral column = ast.newStringLiteral();
         column.setLiteralValue(unique);
         columnNames.expressions().add(column);
      }
      uniqueConstraints.expressions().add(uniqueConstraint);
      return uniqueConstraints;
   }



   private Expression buildJoinColumns(AST ast, String parameterName, Object value) {
      ArrayInitializer joinColumns = ast.newArrayInitializer();

      NormalAnnotation joinColumn = ast.newNormalAnnotation();
      joinColumn.setTypeName(ASTUtil.buildName(ast, javaxPersistence("JoinColumn")));

      if (parameterName.indexOf('.') >= 0) {
         parameterName = parameterName.split("\\.")[1];
      }
      MemberValuePair joinColumnParam = ast.newMemberValuePair();
      joinColumnParam.setName(ast.newSimpleName(parameterName));
      joinColumn.values().add(joinColumnParam);

      StringLiteral string = ast.newStringLiteral();
      string.setLiteralValue(((String) value).trim());
      joinColumnParam.setValue(string);

      joinColumns.expressions().add(joinColumn);
      return joinColumns;
   }



   @Override
   protected boolean generateEqualsAndHashCode() {
      return false;
   }



   @Override
   protected boolean isAnnotateGetters() {
      // Reads the setting from the project's PERSISTENT code factory, not from this generator's
      // factory field.
      PersistentFactory factory = (PersistentFactory) cl.getProject().getCodeFactory(ClassStereotype.PERSISTENT);
      return factory.isAnnotateGetters();
   }



   @Override
   protected void buildVariableAnnotations(MemberData var, Tag[] tags, ASTBuilder.AnnotationList annotations) {
      // JPA annotations apply only to variables, and are added before those the superclass builds
      // from tags.
      if (var instanceof VariableData) {
         buildVariableAnnotationsJPA((VariableData) var, annotations);
      }
      super.buildVariableAnnotations(var, tags, annotations);
   }



   @Override
   protected String typeName(MemberData member) {
      String typeName = member.getTypeName();
      // Special date types are declared as java.util.Date here and in getMemberType, to match the
      // @Temporal annotation added in buildVariableAnnotationsJPA.
      if (JavaTypes.isSpecialDateType(typeName)) {
         return "java.util.Date";
      }
      return super.typeName(member);
   }



   @Override
   protected String getMemberType(MemberData member, boolean impl) {
      String typeName = member.getTypeName();
      if (JavaTypes.isSpecialDateType(typeName)) {
         return "java.util.Date";
      }
      return super.getMemberType(member, impl);
   }



   private void buildVariableAnnotationsJPA(VariableData var,
      ASTBuilder.AnnotationList annotations) {
      String typeName = var.getTypeName();
      // Variables with the ID stereotype get neither a temporal nor a relationship annotation
      // here.
      if (!VariableStereotype.ID.equals(var.getStereotype())) {
         if (JavaTypes.isSpecialDateType(typeName)) {
            ASTBuilder.AnnotationData annotation = annotations.addAnnotation(javaxPersistence("Temporal"));
            // The variable's type name is used unchanged as the constant name after TemporalType.
            annotation.addParameter(PACK + "TemporalType." + typeName);
         } else if (var.getType().isDesignedCode()) {
            String annotationName;
            HashMap<String, Object> params = new HashMap<String, Object>();

            VariableData inverse = var.getInverse();
            String inverseMult = var.getInverseMultiplicity();
            // Composite gives Embedded. A single-valued variable gives ManyToOne when the inverse
            // multiplicity is null or "*", otherwise OneToOne; a multi-valued one gives ManyToMany
            // or OneToMany by the same test. For example, a single variable whose inverse
            // multiplicity is "1" gets OneToOne.
            if (var.getRelationType() == Variable.RelationType.Composite) {
               annotationName = "Embedded";
            } else if (var.isSingle()) {
               if (inverseMult == null || "*".equals(inverseMult)) {
                  annotationName = "ManyToOne";
               } else {
                  annotationName = "OneToOne";
               }
               // Only an exact multiplicity of "1" marks the reference as optional=false; "0..1"
               // leaves the default.
               if ("1".equals(var.getMultiplicity())) {
                  params.put(OPTIONAL, false);
               }
            } else {
               if (inverseMult == null || "*".equals(inverseMult)) {
                  annotationName = "ManyToMany";
               } else {
                  annotationName = "OneToMany";
               }
            }
            // Aggregates cascade everything and load eagerly, whichever annotation was chosen
            // above.
            if (var.getRelationType() == Variable.RelationType.Aggregate) {
               params.put("cascade", "ALL");
               params.put("fetch", "EAGER");
            }
            // mappedBy goes only on the non-primary side of a bidirectional relation, naming the
            // inverse variable.
            if (inverse != null && !var.isPrimary()) {
               params.put(MAPPED_BY, inverse.getName());
            }

            ASTBuilder.AnnotationData data = annotations.addAnnotation(javaxPersistence(annotationName));
            // HashMap iteration order is unspecified, so the order of annotation members in the
            // output is not fixed.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
               data.addParameter(entry.getKey(), entry.getValue());
            }
         }
      }
   }



   @Override
   protected String getCollectionType(MemberData member) {
      if (member instanceof VariableData) {
         // An explicit @collection type parameter wins for variables.
         String type = getCollectionTag(member, COLLECTION_TYPE_PARAM);
         if (type != null) {
            return type;
         }
      }
      // A query-backed operation always yields List, ahead of the factory's Set preference.
      if (member instanceof OperationData && ((OperationData) member).getQuery() != null) {
         // Query has to be List
         return "java.util.List";
      }
      if (((PersistentFactory)factory).isCollectionsAsSet()) {
         return "java.util.Set";
      }
      return "java.util.List";
   }



   @Override
   protected String getCollectionImpl(MemberData member) {
      // Lookup order is the explicit class parameter, then the TYPE_IMPL mapping of the type
      // parameter, then the type itself, and finally HashSet or ArrayList following the factory
      // setting.
      if (member instanceof VariableData) {
         String implClass = getCollectionTag(member, COLLECTION_CLASS_PARAM);
         if (implClass != null) {
            return implClass;
         }
         String type = getCollectionTag(member, COLLECTION_TYPE_PARAM);
         if (type != null) {
            String impl = TYPE_IMPL.get(type);
            if (impl != null) {
               return impl;
            }
            return type;
         }
      }

      if (((PersistentFactory)factory).isCollectionsAsSet()) {
         return "java.util.HashSet";
      }

      return "java.util.ArrayList";

   }



   private String getCollectionTag(MemberData member, String param) {
      TagParameter tag = TagUtils.findTagParameter(member, COLLECTION_TAG, param);
      if (tag != null) {
         String collection = tag.getValue();
         // Short names are expanded, so "Set" becomes "java.util.Set"; any other value is returned
         // as written.
         if ("Set".equals(collection) || "List".equals(collection) || "Map".equals(collection)) {
            collection = "java.util." + collection;
         }
         return collection;
      }
      return null;
   }



   @Override
   protected void build() {
      super.build();

      if (factory != null) {
         PersistentFactory pFactory = (PersistentFactory)factory;
         pFactory.isGenerateDTO();
         pFactory.getDTOPackageName();
      }
   }



   @Override
   public Generated generate(Generated oldGenerated, boolean saveAll) throws Exception {
      // After the base generation, DTO generation runs with the factory's package and
      // many-associations flag; if there is no factory or DTOs are off, the DTO generator is
      // disposed.
      Generated generated = super.generate(oldGenerated, saveAll);
      PersistentFactory pFactory = (PersistentFactory)factory;
      if (pFactory == null || !pFactory.isGenerateDTO()) {
         disposeDTOGenerator();
      } else {
         String dtoPackage = pFactory.getDTOPackageName();
         boolean generateManyAssociations = pFactory.isGenerateDTOManyAssociations();
         generateDTO(generated, saveAll, dtoPackage, generateManyAssociations);
      }
      return generated;
   }
}
