/*
 * Models a named tag that owns an ordered list of TagParameter entries, with text renderings and
 * an XStream converter for persistence. Parameters are changed by name through setParameter, or
 * added through createParameter and the Data add method, which accepts only TagParameter. A tag
 * built with one parameter treats that parameter as part of its identity, and toString shows it.
 */
package com.galberio.core;

import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.data.NameException;
import com.galberio.data.NameProperty;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic_util.StringUtil;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * A named tag with a list of parameters.
 */

public class Tag extends DataCollection implements NameProperty {
	/**
	 * Stores the parameters as a "parameters" node. Each child element is named after a parameter
	 * and holds its value.
	 */
	public static class XStreamConverter extends GeneralXStreamConverter<Tag> {
		public XStreamConverter() {
			super(Tag.class);
		}

		/**
		 * The node is written only when parameters exist. Parameters with a null or empty name are
		 * skipped, so they do not survive a round trip.
		 */
		@Override
		protected void marshal(Tag org, XStreamWriter out) {
			super.marshal(org, out);
			List<TagParameter> paramList = org.parameters.getStatic();
			if (!paramList.isEmpty()) {
				out.startNode(PARAMETERS);
				for (TagParameter param: org.parameters.getStatic()) {
					String paramName = param.getNameStatic();
					String paramValue = param.getValue();
					if (paramName != null && paramName.length() > 0)
						out.writeString(paramName,paramValue);
				}
				out.endNode();
			}
		}

		/**
		 * The parameters node is optional. Elements are read until nextElement returns null, and
		 * empty names are skipped. The list is then put on the tag, and each parameter gets the
		 * tag as its superior.
		 */
		@Override
		protected void unmarshal(Tag dup, XStreamReader in) {
			super.unmarshal(dup, in);
			if (in.moveDownOptional(PARAMETERS)) {
				ArrayList<TagParameter> paramList = new ArrayList<TagParameter>();
				while(true) {
					String tag = in.nextElement();
					if (tag==null) break;
					String value = in.getValue();
					if (tag.length() > 0) {
						TagParameter param = new TagParameter(tag,value);
						paramList.add(param);
					}
					in.endElement();
				}
				dup.parameters.set(paramList);
				for (TagParameter param: dup.parameters.getStatic()) {
					param.setSuperior(dup);
				}
				in.endElement();
			}			
		}		
	}

	private static final String PARAMETERS = "parameters";
	public static final String FIELD = "field";
	public static final String GETTER = "get";
	public static final String SETTER = "set";
	public static final String OPERATION = "operation";
	
	/**
	 * Each tag's full text is followed by a line break; an empty array gives "".
	 */
	static public String tagsToString(Tag[] tags) {
		if (tags.length == 0)
			return "";
		StringBuffer buf = new StringBuffer();
		for (Tag tag : tags) {
			buf.append(tag.getFullText()).append(StringUtil.NEWLINE);
		}
		return buf.toString();
	}

	private DynamicString name = new DynamicString(this, "name");
	private DynamicList<TagParameter> parameters = new DynamicList<TagParameter>(this, "parameters");

	/**
	 * Set only by the three-argument constructor. When true, getIdParameter returns the first
	 * parameter.
	 */
	private boolean firstParamaterIsPartOfId = false;
	
	public Tag() {
	}

	public Tag(String name) {
		this.name.set(name);
	}

	public Tag(String name,String paramName,String paramValue) {
		this(name);
		parameters.add(new TagParameter(paramName,paramValue));
		firstParamaterIsPartOfId = true;
	}
	
	/**
	 * new Tag("field", "name", "x") gives "Tag field[name=x]".
	 */
	@Override
	public String toString() {
		TagParameter param = getIdParameter(); 
		return "Tag "+name.getStatic() + 
		  (param != null ? "["+param.toString()+"]" : "");
	}

	/**
	 * Gives e.g. "Tag get[a=1,b=2]". Values are shown raw, including "(not set)".
	 */
	public String toText() {
		StringBuffer buf = 
			new StringBuffer("Tag ").append(name.getStatic())
			.append("[");
		String separator = "";
		for (TagParameter param: parameters.getStatic()) {
			buf.append(separator);
			buf.append(param.getNameStatic()).append("=").append(param.getValue());
			separator = ",";
		}
		buf.append("]");		
		return buf.toString();
	}

	public boolean isAnnotation() {
		String s = getName();
		if (s != null && s.startsWith("@"))
			return true;
		return false;
	}

	public String getName() {
		return name.get();
	}

	// Do not call this method directly
	@Override
	public String getNameStatic() {
		return name.getStatic();
	}

	public String getId() {
		return getName();
	}

	/**
	 * Set the name.
	 */
	public void setName(String s) {
		name.set(s);
	}

	/**
	 * @return the tag name without parameters.
	 */
	public String getText() {
		return getName();
	}

	/**
	 * Returns the Tag with parameters.
	 */
	public String getFullText() {
		// An unset parameter appears as its bare name: a tag get with a=1 and b unset gives
		// "get(a=1,b)", and one without parameters gives "get()".
		StringBuffer buf = new StringBuffer(getName());
		buf.append("(");
		String separator = "";
		for(TagParameter p: parameters) {
			buf.append(separator).append(p.getFullText());
			separator = ",";
		}
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Returns the first parameter if it is part of the Tag's identity.
	 */
	public TagParameter getIdParameter() {
		if (firstParamaterIsPartOfId)
			return parameters.get(0);
		else 
			return null;
	}

	/**
	 * Updates the parameter with that name or appends a new one, and returns this for chaining.
	 */
	public Tag setParameter(String paramName,String paramValue) {
		TagParameter param = findParameter(paramName);
		if (param!=null) {
			param.setValue(paramValue);
		} else {
			parameters.add(new TagParameter(paramName,paramValue));
		}
		return this;
	}

	/**
	 * Matches on getNameStatic; paramName must not be null.
	 */
	private TagParameter findParameter(String paramName) {
		for(Object obj: parameters) {
			TagParameter param = (TagParameter) obj;
			if (paramName.equals(param.getNameStatic())) return param;
		}
		return null;
	}

	public TagParameter[] getParameters() {
		return parameters.toArray(new TagParameter[parameters.size()]);
	}
	
	/**
	 * Create and add a new TagParameter.
	 * @throws NameException 
	 */
	public TagParameter createParameter(String aName,String aValue) throws NameException {
		// Null or empty names are rejected before the collection's add, which can raise
		// NameException.
		if (aName == null || aName.length() == 0)
			throw new IllegalArgumentException("Tag parameter name cannot be empty");
		TagParameter param = new TagParameter(aName,aValue);
		add(parameters,param);
		return param;
	}
	
	public TagParameter createParameterNotSet(String aName) throws NameException {
		return createParameter(aName,TagParameter.NOT_SET);
	}

	public boolean removeParameter(TagParameter param) {
		return parameters.remove(param);
	}

	/**
	 * Only a TagParameter can be added or removed; any other Data raises IllegalArgumentException.
	 */
	@Override
	public void add(Data d) throws NameException {
		if (d instanceof TagParameter) {
			add(parameters,d);
		} else {
			throw new IllegalArgumentException("Tag does not contain "+d.getClass().getName());
		}
	}

	@Override
	public void remove(Data d) {
		if (d instanceof TagParameter) {
			remove(parameters,d);
		} else {
			throw new IllegalArgumentException("Tag does not contain "+d.getClass().getName());
		}
	}

}
