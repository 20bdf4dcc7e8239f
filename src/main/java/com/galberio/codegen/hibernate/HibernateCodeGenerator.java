/*
 * Builds the Java bean code for a persistent class only when generateJava is set, and always asks
 * a config generator for the hbm.xml mapping file, merging both into one Generated result.
 * Collection types follow the member's Hibernate collection tag: an explicit class parameter wins,
 * then an interface looked up in the properties, then a List or Set default. Special date types
 * become java.util.Date, and no type or variable annotations are emitted. equals and hashCode are
 * generated only when the class has a natural id.
 */
package com.galberio.codegen.hibernate;

import com.galberio.codegen.ASTBuilder;
import com.galberio.codegen.AbstractBeanCodeGenerator;
import com.galberio.codegen.Generated;
import com.galberio.codegen.GeneratedFactory;
import com.galberio.codegen.IFileGenerator;
import com.galberio.codegen.VariableGenerator;
import com.galberio.core.ClassifierData;
import com.galberio.core.MemberData;
import com.galberio.core.OperationData;
import com.galberio.core.Tag;
import com.galberio.core.TagParameter;
import com.galberio.core.TagUtils;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.dynamic_util.FileUtil;
import com.galberio.types.JavaTypes;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jdt.core.IPackageFragment;

/**
 * Code generator for Hibernate persistent classes: optionally generates the
 * Java code and always generates the hbm.xml mapping file.
 */
public class HibernateCodeGenerator extends AbstractBeanCodeGenerator {

	public static final String TAG = "@hibernate";

	private static final String ID_GENERATOR_CLASS = "id.generator.class";

	private static final String HIBERNATE_CLASS = "@hibernate.class";

	private static final Logger log = Logger.getLogger(HibernateCodeGenerator.class);

	private static final int CONNECT_STATIC = 8;
	private static final String CONNECT_THIS = "_this";

	/**
	 * Maps a collection tag name plus ".interface" to the Java collection interface for that tag.
	 */
	private static Properties properties = FileUtil.loadProperties(HibernateCodeGenerator.class);
	/**
	 * Fixed at construction; when false, generate produces only the mapping file.
	 */
	private final boolean generateJava;

	/**
	 * Defaults to HibernateConfigGenerator and can be swapped through setConfigGenerator.
	 */
	private IFileGenerator configGenerator;

	public HibernateCodeGenerator(PersistentFactory projectData, ClassifierData c, boolean generateJava)
			throws Exception {
		super(projectData, c);
		this.generateJava = generateJava;
		configGenerator = new HibernateConfigGenerator();
	}

	@Override
	protected VariableGenerator getVariableGenerator() {
		return new HibernateVariableGenerator();
	}

	boolean isGenerateJava() {
		return generateJava;
	}

	void setConfigGenerator(IFileGenerator configGenerator) {
		this.configGenerator = configGenerator;
	}

	@Override
	protected boolean generateEqualsAndHashCode() {
		// An empty natural-id list means no equals or hashCode is generated.
		List<Variable> naturalId = getNaturalId(cl);
		return !naturalId.isEmpty();
	}

	@Override
	public Generated generate(Generated oldGenerated, boolean saveAll) throws Exception {
		// Stays null when no Java code is generated, so the method returns null if no mapping file
		// exists either.
		Generated generated = null;
		if (generateJava) {
			generated = super.generate(oldGenerated, saveAll);
		} else {
			// Without Java code nothing else tracks the class, so a later change, e.g. a rename,
			// would not make it dirty for the next save.
			restore();
		}

		IPackageFragment codePackage = getPackage();
		// The mapping file goes into the folder that backs the code package, beside the generated
		// Java source.
		IFolder folder = (IFolder) codePackage.getCorrespondingResource();
		IFile configFile = configGenerator.generateFile(cl, folder);
		// A null file, which the default config generator returns for subclasses of persistent
		// classes, or a file that was not written, adds nothing.
		if (configFile != null && configFile.exists()) {
			if (generated != null) {
				generated.addFile(configFile);
			} else {
				generated = GeneratedFactory.createGenerated(configFile);
			}
		}
		return generated;

	}

	@Override
	protected String getMemberType(MemberData member, boolean impl) {
		String typeName = member.getTypeName();
		// Keep this mapping in step with typeName below, so the declared type and the type name
		// agree.
		if (JavaTypes.isSpecialDateType(typeName)) {
			return "java.util.Date";
		}
		return super.getMemberType(member, impl);
	}

	@Override
	protected String typeName(MemberData member) {
		String typeName = member.getTypeName();
		if (JavaTypes.isSpecialDateType(typeName)) {
			return "java.util.Date";
		}
		return super.typeName(member);
	}

	@Override
	protected void buildTypeAnnotationList(ASTBuilder.AnnotationList annotations) {
	}

	/**
	 * Generates no variable annotations.
	 */
	@Override
	protected void buildVariableAnnotations(MemberData var, Tag[] tags, ASTBuilder.AnnotationList annotations) {
	}

	@Override
	protected String getCollectionType(MemberData member) {
		// A class parameter on the collection tag overrides every other rule.
		String impl = getCollectionClass(member);
		if (impl != null) {
			return impl;
		}

		String collectionType = null;
		Tag tag = HibernateXmlVariableBuilder.findCollectionTag(member);
		if (tag != null) {
			// The tag's name plus ".interface" is the property key; a missing key leaves
			// collectionType null and falls through to the defaults.
			collectionType = properties.getProperty(tag.getName() + ".interface");
			if (log.isDebugEnabled()) {
				log.debug("getCollectionType(member=" + member + "): " + "tag=" + tag + ", collectionType="
						+ collectionType);
			}
		}

		if (collectionType == null) {
			// Query operations return a list.
			if (member instanceof OperationData && ((OperationData) member).getQuery() != null) {
				collectionType = "java.util.List";
			} else if (factory != null && !((PersistentFactory) factory).isCollectionsAsSet()) {
				collectionType = "java.util.List";
			} else {
				// Default to a Set.
				collectionType = "java.util.Set";
			}
		}
		return collectionType;
	}

	@Override
	protected String getCollectionImpl(MemberData member) {
		// For variables the implementation comes from the resolved collection type, mapped through
		// TYPE_IMPL, or is the type itself when TYPE_IMPL has no entry, as with an explicit class
		// parameter.
		if (member instanceof VariableData) {
			String type = getCollectionType(member);
			if (type != null) {
				String impl = TYPE_IMPL.get(type);
				if (impl != null) {
					return impl;
				}
				return type;
			}
		}
		
		// Operations, and variables without a type, fall back to the factory setting: HashSet for
		// sets, otherwise ArrayList.
		if (((PersistentFactory)factory).isCollectionsAsSet()) {
			return "java.util.HashSet";
		}
		return "java.util.ArrayList";
	}
	
	/**
	 * Returns the value of the collection tag's "class" parameter, or null when the member has no
	 * collection tag or the tag has no such parameter.
	 */
	private String getCollectionClass(MemberData member) {
		Tag tag = HibernateXmlVariableBuilder.findCollectionTag(member);
		if (tag == null) {
			return null;
		}
		TagParameter collectionClass = TagUtils.findTagParameter(tag, "class");
		if (collectionClass == null) {
			return null;
		}
		return collectionClass.getValue();
	}

	/**
	 * A member is a map if it has a Hibernate map tag.
	 */
	@Override
	protected boolean typeIsMap(MemberData member) {
		Tag tag = HibernateXmlVariableBuilder.findMapTag(member);

		if (tag != null) {
			return true;
		} else {
			return false;
		}
	}
}
