/*
 * Generates the accessor methods of a Hibernate-persisted field: a getter, and `add` and `remove`
 * methods for collections. Each build method fills a GenerateMethod with a name, a return type, a
 * parameter, access and modifiers. It then attaches a template body whose text is read from
 * properties loaded once for HibernateCodeGenerator's class. The inner body classes supply the
 * placeholder values ("var", "Var", "param", "Collection") in buildVariables. The `add` template
 * key and the concrete collection class both come from the field's Hibernate collection tag, with
 * defaults when no tag or property matches.
 */
package com.galberio.codegen.hibernate;

import com.galberio.codegen.ASTBuilder;
import com.galberio.codegen.GenerateMethod;
import com.galberio.codegen.GenerateParameter;
import com.galberio.codegen.GenerateTemplateBody;
import com.galberio.codegen.JavaBeanVariableGeneratorOld;
import com.galberio.core.MemberData;
import com.galberio.core.Tag;
import com.galberio.core.VariableData;
import com.galberio.dynamic_util.FileUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/** Manage the generation of the accessor methods for a hibernate persistent field.
 */
public class HibernateVariableGenerator extends JavaBeanVariableGeneratorOld {
	private static final Logger log = Logger.getLogger(HibernateVariableGenerator.class);
	/**
	 * Loaded once when the class loads and shared by every instance; all template texts and the
	 * per-tag ".add" and ".class" lookups read from it.
	 */
	private static Properties properties = FileUtil.loadProperties(HibernateCodeGenerator.class);
	
	/**
	 * The superclass builds the plain getter first. Only multi-valued fields get their body
	 * replaced, so single-valued fields keep the inherited body. The method returns true in both
	 * cases.
	 */
	@Override
	public boolean buildGet(VariableData var, GenerateMethod data){
		// get accessor.
		super.buildGet(var, data);

		// collections get their body from the 'assoc.multiple.get' template.
		if( !var.isSingle()){
			String templateText = properties.getProperty("assoc.multiple.get");
			data.setBody(new GenerateHibernateGetBodyCode(data, var, templateText));
		}
		return true;
	}
	/**
	 * Template body for the collection getter; the collection class is resolved in buildVariables,
	 * not when the body is constructed.
	 */
	protected class GenerateHibernateGetBodyCode extends GenerateTemplateBody {
		private final VariableData var;

		public GenerateHibernateGetBodyCode(GenerateMethod generateMethod,VariableData var, final String template) {
			super(generateMethod,template);
			this.var = var;
		}

		@Override
		public Map<String, String> buildVariables(){
			String varName = var.getName();
			String paramName = varName;
			// Example: with no collection tag and no factory, "Collection" is "java.util.HashSet",
			// or "java.util.HashSet<X>" when Java 5 output is on, where X is localName of the
			// member type.
			Map<String,String> variables = new HashMap<String,String>();
			variables.put("var",varName);
			variables.put("Collection",getCollectionClass(var));
			return variables;
		}
	}

/* Special handling for mutators on collections.
 * The add code may be specific to the collection type.
 */
	@Override
	public void buildAdd(VariableData var, GenerateMethod data){
		// Builds the whole add method here instead of calling the superclass. The name is
		// accessorName("add", toSingular(fieldName)) and the return type is void. The single
		// parameter is typed by shortTypeName and named like the field. The variable's reflection
		// access and modifier flags are converted to JDT flags.
		String varName = var.getName();
		String paramName = varName;
		String methodName = accessorName("add",toSingular(varName));
		data.setName(methodName);
		data.setType("void");
		String paramType = shortTypeName(var);
		data.setParameters( new GenerateParameter(paramType,paramName));
		data.setAccess(ASTBuilder.reflectToJDTModifiers(var.getAccess()));
		data.setModifiers(ASTBuilder.reflectToJDTModifiers(var.getModifiers()));

		// The resolved key depends on the collection tag, so each collection kind can have its own
		// add template.
		String addCodeKey = getAddKey(var);
		String templateText = properties.getProperty(addCodeKey);
		data.setBody(new GenerateHibernateAddBodyCode(data, var, templateText));		
	}
	
	/**
	 * The add template sees four placeholders: "var" is the field name, "Var" is accessorName with
	 * an empty prefix, "param" is the parameter name, and "Collection" is the class from
	 * getCollectionClass.
	 */
	private class GenerateHibernateAddBodyCode extends GenerateTemplateBody {
		private final VariableData var;

		public GenerateHibernateAddBodyCode(GenerateMethod generateMethod,VariableData var, final String template) {
			super(generateMethod,template);
			this.var = var;
		}
		@Override
		public Map<String, String> buildVariables() {
			String varName = var.getName();
			String paramName = varName;
			String methodName = ASTBuilder.accessorName("add",varName);
			Map<String,String> variables = new HashMap<String,String>();
			variables.put("var",varName);
			variables.put("Var",ASTBuilder.accessorName("",varName));
			variables.put("param", paramName);
			variables.put("Collection",getCollectionClass(var));
			return variables;
		}
	}
	@Override
	public void buildRemove(VariableData var, GenerateMethod data){
		// Mirrors buildAdd for the method signature, but always uses the "assoc.multiple.remove"
		// template whatever the collection tag.
		String varName = var.getName();
		String paramName = varName;
		String paramType = shortTypeName(var);
		String methodName = accessorName("remove",toSingular(varName));
		data.setName(methodName);
		data.setType("void");
		data.setParameters( new GenerateParameter(paramType,paramName));
		data.setAccess(ASTBuilder.reflectToJDTModifiers(var.getAccess()));
		data.setModifiers(ASTBuilder.reflectToJDTModifiers(var.getModifiers()));
		
		String templateText = properties.getProperty("assoc.multiple.remove");
		data.setBody(new GenerateHibernateRemoveBodyCode(data, var, templateText));		
	}
	/**
	 * The remove template receives only "Var" and "param"; it gets no "var" or "Collection"
	 * placeholder.
	 */
	protected class GenerateHibernateRemoveBodyCode extends GenerateTemplateBody {
		private final VariableData var;

		public GenerateHibernateRemoveBodyCode(GenerateMethod generateMethod,VariableData var, final String template) {
			super(generateMethod,template);
			this.var = var;
		}

		@Override
		public Map<String, String> buildVariables(){
			String varName = var.getName();
			String paramName = varName;
			Map<String,String> variables = new HashMap<String,String>();
			variables.put("Var",ASTBuilder.accessorName("",varName));
			variables.put("param", paramName);
			return variables;
		}
	}	
	
	/** Find any special add code for the specific collection type.
	 * @param var
	 * @return property key of the add template
	 */
	private String getAddKey(VariableData var){
		// The property named tagName + ".add" holds the name of another property, not template
		// text. For example, a set tag with set.add=K makes buildAdd read its template from
		// property K. A missing tag or property falls back to "assoc.multiple.add".
		String addKey = null;
		Tag tag = HibernateXmlVariableBuilder.findCollectionTag(var);
		if( tag != null){
			addKey = properties.getProperty(tag.getName()+".add");
		}
		if( addKey == null){
			addKey = "assoc.multiple.add";
		}
		return addKey;
	}
	/**
	 * The class is resolved in three steps. First comes a tag-specific ".class" property. Without
	 * one, the factory decides: HashSet when there is no factory or it keeps collections as sets,
	 * otherwise ArrayList. A type parameter is appended last.
	 */
	private String getCollectionClass(MemberData member){
		// find collection tag
		String collectionClass = null;
		Tag tag = HibernateXmlVariableBuilder.findCollectionTag(member);
		if( tag != null){
			collectionClass = properties.getProperty(tag.getName()+".class");
			if(log.isDebugEnabled()){
				log.debug("getCollectionClass(member="+member+"): tag="+tag+", collectionClass="+collectionClass);
			}
		}
		if( collectionClass == null){
			// The null test comes first, so the cast to PersistentFactory runs only when a factory
			// exists.
			if( getFactory() == null || ((PersistentFactory)getFactory()).isCollectionsAsSet()){
				collectionClass = "java.util.HashSet";
			} else {
				collectionClass = "java.util.ArrayList";
			}
		}
		if( generator.generateJava5()){
			// add type parameter
			String typeParam = generator.localName(member.getType());
			collectionClass += "<"+typeParam+">";
		}
		return collectionClass;
	}
}
