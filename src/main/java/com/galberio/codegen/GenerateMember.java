package com.galberio.codegen;

import com.galberio.core.MemberData;
import com.galberio.core.Tag;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic_util.StringUtil;
import com.galberio.util.Util;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;

/**
 * Generates a member (field or method) of the current type.
 */

public abstract class GenerateMember extends DynamicParentImpl {

	private static final Logger log = Logger.getLogger(GenerateMember.class);

	public final AbstractCodeGenerator builder;
	private String name;

	private String type;

	private int dimensions = 0;

	/** The type arguments or <code>null</code> if not a generic type */
	private String[] typeArguments = null;

	private int access;

	private int modifiers;

	private Tag[] tags = null;

	private String oldTagsText = null;

	private MemberData buildVariableAnnotations = null;

	protected String variableAnnotationType = null;

	private ASTBuilder.AnnotationList annotations;

	/**
	 * Starts dirty, so a newly created member is always generated the first time.
	 */
	private boolean dirty = true;

	public GenerateMember(AbstractCodeGenerator builder) {
		super(builder);
		if (log.isDebugEnabled()) {
			log.debug(this + " created");
		}
		this.builder = builder;
	}

	void makeDirty() {
		if (log.isDebugEnabled()) {
			log.debug(this + ": makeDirty");
		}
		// Marking an already dirty member again changes nothing.
		if (!dirty) {
			dirty = true;
		}
	}

	void clearDirty() {
		if (log.isDebugEnabled()) {
			log.debug(this + ": clearDirty");
		}
		dirty = false;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Sets the name of the member.
	 * 
	 * @param name
	 *            The name of the member
	 */
	public void setName(String name) {
		if (Util.equalObjects(this.name, name)) {
			return;
		}
		makeDirty();
		this.name = name;
	}

	/**
	 * Sets the type of the member. The type can be plain, for example "List". or also include type
	 * arguments, as in "List&lt;String&gt;" or "Map&lt;String, Object&gt;".
	 * 
	 * @param type
	 *            The type of the member
	 */
	public void setType(String type) {
		// The type arguments are always reset, to null for a plain type. So "List" after
		// "List<String>" clears the arguments, and argument changes mark the member dirty even
		// when the base type is unchanged.
		String genericParameters = null;
		if (type != null) {
			int ix = type.indexOf("<");
			// A "<" at index 0 is not treated as generic; the whole string is kept as the type.
			if (ix > 0) {
				int ix2 = type.indexOf(">", ix + 1);
				if (ix2 < 0) {
					throw new IllegalArgumentException("Missing '>' in type: " + type);
				}
				genericParameters = type.substring(ix + 1, ix2);
				type = type.substring(0, ix);
			}
		}
		// The split is on commas only. For example, "Map<String, Object>" gives type "Map" and
		// arguments ["String", " Object"], with the leading space kept.
		this.setTypeArguments(genericParameters != null ? genericParameters.split(",") : null);

		if (Util.equalObjects(this.type, type)) {
			return;
		}

		makeDirty();
		this.type = type;
	}

	/**
	 * Access of the member.
	 * 
	 * @see AbstractCodeGenerator
	 */
	public int getAccess() {
		return access;
	}

	/**
	 * Sets access of the member.
	 * 
	 * @param newAccess
	 *            The access
	 * @see AbstractCodeGenerator
	 */
	public void setAccess(int newAccess) {
		if (access == newAccess) {
			return;
		}
		makeDirty();
		access = newAccess;
	}

	public void setPublic(boolean isPublic) {
		// 1 = public, 0 = package access
		setAccess(isPublic ? 1 : 0);
	}

	/**
	 * Member modifiers like static or synchronized.
	 */
	public int getModifiers() {
		return modifiers;
	}

	/**
	 * Sets the modifiers of the member.
	 */
	public void setModifiers(int newModifiers) {
		if (modifiers == newModifiers) {
			return;
		}
		makeDirty();
		modifiers = newModifiers;
	}

	/**
	 * Sets the tags to be used for Javadoc and annotation generation.
	 * 
	 * @param tags
	 *            The tags
	 * @see Tag
	 */
	public void setTags(Tag[] tags) {
		// Tags are compared by their text form, so a new array with equal tags does not mark the
		// member dirty. The array itself is stored as passed.
		String tagsText = Tag.tagsToString(tags);
		if (Util.equalObjects(oldTagsText, tagsText)) {
			return;
		}
		makeDirty();
		oldTagsText = tagsText;
		this.tags = tags;
	}

	/** Returns the name of the member. */
	public String getName() {
		return name;
	}

	/** The type of the member. May also include generics, like List<String> */
	public String getType() {
		// Rebuilds the full type. For example, type "List" with arguments ["String"] gives
		// "List<String>".
		if (typeArguments == null || typeArguments.length == 0) {
			return type;
		}
		return type + "<" + StringUtil.array2string(typeArguments, ",") + ">";
	}

	public String[] getTypeArguments() {
		return typeArguments;
	}

	/**
	 * Annotates the generated field with variable tags. The combination of a MemberData and the
	 * String gives sufficient information to decide if the member (a field or getter) is annotated.
	 * See {@link AbstractCodeGenerator#isAnnotatedMember(BodyDeclaration, String)}.
	 * 
	 * @param var
	 * @param type
	 * @see Tag
	 */
	public void annotateVariable(MemberData var, String type) {
		// The comparison happens before the fields are overwritten. setTags and prepareAnnotations
		// may also mark the member dirty. var must not be null, since its tags are read.
		if (!Util.equalObjects(buildVariableAnnotations, var)
				|| !Util.equalObjects(variableAnnotationType, type)) {
			makeDirty();
		}
		buildVariableAnnotations = var;
		variableAnnotationType = type;
		this.setTags(var.getTags());
		prepareAnnotations();
	}

	/**
	 * Sets the number of dimensions if the member is array.
	 * 
	 * @param dimensions
	 *            The dimensions, 0 if not an array
	 */
	public void setArrayDimensions(int dimensions) {
		if (this.dimensions == dimensions) {
			return;
		}
		makeDirty();
		this.dimensions = dimensions;
	}

	public void setTypeArguments(String... typeParams) {
		if (Util.arrayEquals(this.typeArguments, typeParams)) {
			return;
		}
		makeDirty();
		this.typeArguments = typeParams;
	}

	public Type newType(AST ast) {
		// A null type yields no Type. For example, type "int" with 2 dimensions gives int[][].
		if (type == null) {
			return null;
		}
		Type memberType = buildType(ast, type);
		if (dimensions > 0) {
			return ast.newArrayType(memberType, dimensions);
		}
		return memberType;
	}

	/**
	 * Builds a name type from a string. If the member has a list of generic arguments they
	 * will also be set
	 * 
	 * @param ast
	 *            The ast to build new AST objects
	 * @param typeName
	 *            The type name. Typically a simple name like "int" or "List"
	 * @see ASTUtil#buildType(AST, String)
	 */
	public Type buildType(AST ast, String typeName) {
		// When the name has its own "<...>", it is parsed here and the member's type arguments are
		// ignored. For example, "List<String>" becomes List parameterized with String.
		if (typeName.indexOf('<') >= 0) {
			// List<String>

			int ix = typeName.indexOf('<');
			String baseTypeName = typeName.substring(0, ix);
			int ix2 = typeName.lastIndexOf('>');
			if (ix2 < 0) {
				throw new RuntimeException("Missing '>' in generic parameter: " + typeName);
			}
			String generics = typeName.substring(ix + 1, ix2);

			if (baseTypeName.indexOf('<') >= 0) {
				throw new RuntimeException("Not implemented nested generics: " + typeName);
			}
			Type baseType = ASTUtil.buildType(ast, baseTypeName);
			ParameterizedType parameterizedType = ast.newParameterizedType(baseType);

			for (String typeParam : generics.split(",")) {
				Type typeParameter = ASTUtil.buildType(ast, typeParam);
				parameterizedType.typeArguments().add(typeParameter);
			}

			return parameterizedType;
		} else {
			Type baseType = ASTUtil.buildType(ast, typeName);
			if (typeArguments != null && typeArguments.length > 0) {
				return ASTUtil.buildGenericType(ast, baseType, typeArguments);
			} else {
				return baseType;
			}
		}
	}

	/**
	 * Annotations are compared by text, so rebuilding identical annotations keeps the member
	 * clean. The first call always differs because the old text is null.
	 */
	protected void prepareAnnotations() {
		ASTBuilder.AnnotationList newAnnotations = new ASTBuilder.AnnotationList();
		builder.buildVariableAnnotations(buildVariableAnnotations, tags, newAnnotations);
		String oldText = (annotations != null ? annotations.getText() : null);
		String newText = newAnnotations.getText();
		if (!newText.equals(oldText)) {
			annotations = newAnnotations;
			makeDirty();
		}
	}

	/**
	 * Annotations are applied only after annotateVariable has been called, and only to members the
	 * builder accepts for the annotation type.
	 */
	protected void buildVariableAnnotations(BodyDeclaration member) {
		if (buildVariableAnnotations == null) {
			return;
		}
		if (!builder.isAnnotatedMember(member, variableAnnotationType)) {
			return;
		}
		buildAnnotations(member);
	}

	protected void buildAnnotations(BodyDeclaration member) {
		// Remove existing annotations
		builder.removeAnnotations(member);

		if (!builder.generateJava5) {
			return;
		}

		// Add annotations

		if (annotations != null && !builder.isInterface()) {
			builder.generateAnnotations(member, annotations);
		}
	}

	protected void buildModifiers(BodyDeclaration fieldOrMethod) {
		// Access flags are dropped for interface members; the other modifiers are still applied.
		int accessFlags = builder.isInterface() ? 0 : access;
		// Set modifiers
		builder.setAccessAndJdtModifiers(fieldOrMethod, accessFlags, modifiers);
	}

	protected void buildJavadoc(BodyDeclaration fieldOrMethod) {
		builder.buildJavadoc(tags, fieldOrMethod);
	}

	abstract public BodyDeclaration generate();

}
