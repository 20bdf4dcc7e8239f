/*
 * Builds the JDOM element that maps one model variable in a Hibernate mapping file.
 * generateElement chooses among a property element, a single-valued relation and a collection
 * relation. The relation kind comes from the variable's @hibernate.* tags, defaulting to
 * many-to-one or list. The inherited XmlBuilder helpers copy the chosen tag's attributes and
 * nested elements. The static tag finders are also used by HibernateVariableGenerator to pick
 * collection templates and classes.
 */
package com.galberio.codegen.hibernate;

import com.galberio.codegen.XmlBuilder;
import com.galberio.core.Tag;
import com.galberio.core.TagUtils;
import com.galberio.core.TaggedElement;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.types.HibernateTypes;

import org.jdom.Element;

public class HibernateXmlVariableBuilder extends XmlBuilder {
/* Generate XML Elements for Hibernate mapping.
 * Attributes become a "property" element (@hibernate.property),
 * single-valued relations use @hibernate.many-to-one or @hibernate.one-to-one,
 * collections use @hibernate.list, bag, set, idbag or map.
 */
	static final String PREFIX = "@hibernate.";
	static final String PROPERTY = "property";
	/**
	 * Tag suffixes tried in this order for single-valued relations; a later match overrides an
	 * earlier one.
	 */
	static final String SINGLE_TYPES[] = { 
		"many-to-one", //single valued
		"one-to-one"
	};
	/**
	 * Tag suffixes for collection relations; findCollectionTag also searches these.
	 */
	static final String COLLECTION_TYPES[] = {
		"list", // collection types
		"bag",
		"set",
		"idbag",
		"map"
	};
	static final String MAP_TYPES[] = {
		"map"
	};
	/**
	 * Child element names that, if already present after tag copying, stop buildOneToMany from
	 * adding its own element.
	 */
	private static final String COLLECTION_ELEMENT_TYPES[] = {
		"element",
		"one-to-many",
		"many-to-many",
		"composite-element"
	};
	static final String DEFAULT_COLLECTION_TYPE = "list";
	static final String DEFAULT_SINGLE_TYPE = "many-to-one";


	/**
	 * These fields are fixed at construction, so each builder serves exactly one variable.
	 */
	private VariableData var;
	private String varName;
	private String varType;

	public HibernateXmlVariableBuilder(final VariableData var) {
		super();
		this.var = var;
		this.varName = var.getName();
		// The full name is used, so generated "class" attributes are fully qualified.
		this.varType = var.getType().getFullName();
	}
	
	/**
	 * The attribute check runs first, so an attribute-typed variable becomes a property even if it
	 * is also single-valued.
	 */
	public Element generateElement(){
		// do we generate a property attribute?
		if( var.isAttributeType()){
			return buildProperty();
		} 
		// do we have a single-valued store?
		if( var.isSingle()){
			return buildSingleRelation();
		} 
		return buildMultipleRelation();
	}
	private Element buildProperty(){
		// check tags and mark as hibernate attribute.
		Tag propertyTag = TagUtils.findTag(var,PREFIX+PROPERTY);
		Element property = new Element(PROPERTY);
		property.setAttribute("name",varName);
		// The "type" attribute is written only when HibernateTypes maps the Java type; otherwise
		// it is omitted.
		String hibernateType = HibernateTypes.getInstance().javaType2hibernateType(varType);
		if( hibernateType != null){
			property.setAttribute("type",hibernateType);
		}
		String notNull = notNull(var);
		if( notNull != null){
			property.setAttribute("not-null",notNull);
		}
		// propertyTag is null when the variable has no @hibernate.property tag; it is passed to
		// the helpers unchanged.
		buildAttributes( property, propertyTag, "");
		buildElements( property, propertyTag);
		return property;
	}
	
	// handle single value
	private Element buildSingleRelation(){
		Element element = buildRelation(SINGLE_TYPES, DEFAULT_SINGLE_TYPE);
		element.setAttribute("class",varType);
		return element;
	}
	
	private Element buildMultipleRelation(){
		// is one of the multi-valued types
		Element relation = buildRelation(COLLECTION_TYPES,DEFAULT_COLLECTION_TYPE);
		VariableData inverse = var.getInverse();
		// inverse="true" is set only when an inverse exists and that end is primary.
		if( inverse != null && inverse.isPrimary()){
			relation.setAttribute("inverse", "true");
		}
		// generate a "one-to-many" unless a collection element is already present.
		buildOneToMany(relation);
		
		return relation;
	}
	/**
	 * Must run after buildRelation, because it inspects the children that buildElements copied
	 * from the tag.
	 */
	private void buildOneToMany(Element relation){
		for(String elementType : COLLECTION_ELEMENT_TYPES){
			Element element = relation.getChild(elementType);
			if( element != null){
				if(log.isDebugEnabled()){
					log.debug("Found "+elementType+". Don't generate one-to-many.");
				}
				return;
			}
		}
		Element oneToMany = new Element("one-to-many");
		oneToMany.setAttribute("class",varType);
		relation.addContent(oneToMany);
	}

	public static Tag findCollectionTag(final TaggedElement data){
		return TagUtils.findTag(data, PREFIX, COLLECTION_TYPES);
	}
	public static Tag findMapTag(final TaggedElement data){
		return TagUtils.findTag(data, PREFIX, MAP_TYPES);
	}

	private Element buildRelation(String[] typeList, String defaultType){
		// is one of the types
		Tag relationTag = null;
		String relationType = defaultType;
		for( String type : typeList){
			String tagName = PREFIX + type;
			Tag tag = TagUtils.findTag(var, tagName);
			if( tag != null){
				relationType = type;
				relationTag = tag;
			}
		}
		Element element = new Element(relationType);
		element.setAttribute("name",varName);
		String notNull = notNull(var);
		if( notNull != null){
			element.setAttribute("not-null",notNull);
		}
		buildAttributes( element, relationTag, "");
		buildElements( element, relationTag);
		return element;
	}

	/**
	 * Multiplicity "1" gives "true" and "0..1" gives "false". Anything else, such as "*" or null,
	 * returns null, and callers then omit not-null.
	 */
	private String notNull(Variable var){
		String multiplicity = var.getMultiplicity(); 
		if( "1".equals(multiplicity)) return "true";
		if( "0..1".equals(multiplicity)) return "false";
		return null;
	}
}
