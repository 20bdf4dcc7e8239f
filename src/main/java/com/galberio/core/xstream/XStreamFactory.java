/*
 * Builds an XStream that maps model, diagram, symbol and method classes to XML element names, and
 * uses it to copy objects or projects and to load a project from XML. Each entry point follows the
 * same order: start ReferenceResolver and SymbolResolver and hold back derived values, run
 * fromXML, resolve the collected references against a project, let derived values start, then
 * start the project. A finally block undoes the three setup calls whether or not the steps
 * succeed.
 */
package com.galberio.core.xstream;

import com.galberio.classes.AssocSymbol;
import com.galberio.classes.ClassDiagram;
import com.galberio.classes.ClassSymbol;
import com.galberio.classes.CommentSymbol;
import com.galberio.classes.GeneralizationSymbol;
import com.galberio.classes.TagSymbol;
import com.galberio.codegen.Generated;
import com.galberio.core.BasicType;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedMethod;
import com.galberio.core.DesignedObjects;
import com.galberio.core.DesignedPackage;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.Query;
import com.galberio.core.Tag;
import com.galberio.core.TypeName;
import com.galberio.core.VariableData;
import com.galberio.core.statements.FreeTextStatement;
import com.galberio.dynamic.DerivedValue;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.RelativePos;
import com.galberio.graphics.StringInfo;
import com.galberio.graphics.SymbolResolver;
import com.galberio.objects.LinkSymbol;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;
import com.galberio.sequence.ActorLifeLineSymbol;
import com.galberio.sequence.LifeLineSymbol;
import com.galberio.sequence.SequenceDiagram;
import com.galberio.sequence.SequenceMessageSymbol;
import com.galberio.xstream.MyXStream;
import com.thoughtworks.xstream.XStream;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.IJavaProject;

/**
 * Xstream Factory.
 * 
 */
public class XStreamFactory {
	
	/**
	 * Used only to dump the produced XML at debug level in the two serialize methods.
	 */
	private static final Logger log = Logger.getLogger(XStreamFactory.class);

	/**
	 * Returns a new factory on each call, with cleanUp left at true.
	 */
	public static XStreamFactory getFactory() {
		return new XStreamFactory();
	}

	/**
	 * Same as getFactory but with cleanUp false, which reaches only the variable and operation
	 * converters.
	 */
	public static XStreamFactory getTestFactory() {
		XStreamFactory factory = new XStreamFactory();
		factory.cleanUp = false;
		return factory;
	}

	/**
	 * Read only inside createXStream, so it must be set before createXStream is called to have any
	 * effect.
	 */
	private boolean cleanUp = true;

	/**
	 * Private constructor.
	 */
	private XStreamFactory() { }

	/**
	 * Builds a new MyXStream on every call with nothing cached, so converters are not shared
	 * between loads or copies.
	 */
	public MyXStream createXStream() {
		MyXStream xstream = new MyXStream();
		// Query converters
		xstream.registerConverter(new Query.XStreamConverterOperatorToken(), XStream.PRIORITY_NORMAL);
		xstream.registerConverter(new Query.XStreamConverterTextToken(), XStream.PRIORITY_NORMAL);
		xstream.registerConverter(new Query.XStreamConverterVariableToken(), XStream.PRIORITY_NORMAL);
		xstream.registerConverter(new Query.XStreamConverterVariableRefToken(), XStream.PRIORITY_NORMAL);
		xstream.registerConverter(new Query.XStreamConverterParameterToken(), XStream.PRIORITY_NORMAL);
		xstream.registerConverter(new Query.XStreamConverterObjectVariableToken(), XStream.PRIORITY_NORMAL);
		// Aliases give short element names to the Query inner classes that the token converters
		// above handle.
		xstream.alias("queryText", Query.Text.class);
		xstream.alias("queryVariable", Query.QueryVariable.class);
		xstream.alias("queryParameter", Query.Parameter.class);
		xstream.alias("queryObjectVariable", Query.ObjectVariable.class);
		// Type converters
		xstream.registerConverter(new TypeName.XStreamConverter(), XStream.PRIORITY_NORMAL);
		xstream.alias("type", TypeName.class);
		// Main
		xstream.addConverter("project", Project.class, new Project.XStreamConverter());
		xstream.addConverter("package", DesignedPackage.class, new DesignedPackage.XStreamConverter());
		xstream.addConverter("javaPackage", PackageData.class, new PackageData.XStreamConverter());
		xstream.addConverter("classifier", ClassifierData.class, new ClassifierData.XStreamConverter());
		xstream.addConverter("basicType", BasicType.class, new BasicType.XStreamConverter());	
		xstream.alias("generatedFiles", Generated.class);
		// The cleanUp flag is handed to these two converters only; the rest get no constructor
		// arguments.
		xstream.addConverter("variable", VariableData.class, new VariableData.XStreamConverter(cleanUp));
		xstream.addConverter("operation", OperationData.class, new OperationData.XStreamConverter(cleanUp));
		xstream.addConverter("tag", Tag.class, new Tag.XStreamConverter());
		// Class diagram
		xstream.addConverter("classDiagram", ClassDiagram.class, new ClassDiagram.XStreamConverter());
		xstream.addConverter("sequenceDiagram", SequenceDiagram.class, new SequenceDiagram.XStreamConverter());
		xstream.addConverter("objectDiagram", ObjectDiagram.class, new ObjectDiagram.XStreamConverter());
		xstream.addConverter("classSymbol", ClassSymbol.class, new ClassSymbol.XStreamConverter());
		xstream.addConverter("association", AssocSymbol.class, new AssocSymbol.XStreamConverter());
		xstream.addConverter("generalization", GeneralizationSymbol.class, new GeneralizationSymbol.XStreamConverter());
		xstream.addConverter("comment", CommentSymbol.class, new CommentSymbol.XStreamConverter());
		xstream.addConverter("tagSymbol", TagSymbol.class, new TagSymbol.XStreamConverter());
		// Object Diagram
		xstream.addConverter("objectSymbol", ObjectSymbol.class, new ObjectSymbol.XStreamConverter());
		xstream.addConverter("link", LinkSymbol.class, new LinkSymbol.XStreamConverter());
		// Sequence diagram
		xstream.addConverter("lifeLineSymbol", LifeLineSymbol.class, new LifeLineSymbol.XStreamConverter());
		xstream.addConverter("actorLifeLineSymbol", ActorLifeLineSymbol.class, new ActorLifeLineSymbol.XStreamConverter());
		xstream.addConverter("sequenceMessage", SequenceMessageSymbol.class, new SequenceMessageSymbol.XStreamConverter());
		// Basic symbols
		xstream.addConverter("rectangle", RectSymbol.class, new RectSymbol.XStreamConverter());
		xstream.addConverter("line", LineSymbol.class, new LineSymbol.XStreamConverter());
		xstream.addConverter("text", StringInfo.class, new StringInfo.XStreamConverter());
		xstream.addConverter("relativePos", RelativePos.class, new RelativePos.XStreamConverter());
		xstream.addConverter("designedObjects", DesignedObjects.class, new DesignedObjects.XStreamConverter());
		// Methods
		xstream.addConverter("method", DesignedMethod.class, new DesignedMethod.XStreamConverter());
		xstream.addConverter("javaCode", FreeTextStatement.class, new FreeTextStatement.XStreamConverter());
		return xstream;
	}

	/**
	 * Duplicates an object by marshalling it to XML and back, resolving its references
	 * against a currently loaded project.
	 *
	 * @param project is current project (so access to variables is possible).
	 * @param object is object to serialize.
	 * @return unmarshalled copy of object.
	 */
	public Object serialize(Project project, Object object) {
		// Must come before fromXML: converters register unresolved references through
		// ReferenceResolver, whose resolveLater throws IllegalStateException when no list has been
		// set up for the current thread.
		ReferenceResolver.start();
		// Only this path passes true; copying a whole project and loading both pass false.
		SymbolResolver.start(true);
		// Held until references are resolved, then released by startNow; cancelStart in the
		// finally block covers the failure paths.
		DerivedValue.dontStartYet();
		try {
			MyXStream xstream = createXStream();
			// Writing to a string and reading it back gives a new object graph built by the same
			// converters.
			String xml = xstream.toXML(object);
			if (log.isDebugEnabled())
				log.debug("serialize:\n" + xml);
			Object dup = xstream.fromXML(xml);
			// References are resolved against the given project, not the copy, so the duplicate
			// points into the live project; a round that resolves nothing raises RuntimeException
			// and the finally block still runs.
			ReferenceResolver.resolveReferences(project);
			DerivedValue.startNow();
			// Starts the passed-in project, since the duplicate is not a project itself.
			project.start();
			return dup;
		} finally {
			// Clears the static resolver instance; the per-thread reference list is replaced on
			// the next start.
			ReferenceResolver.cleanUp();
			SymbolResolver.cleanUp();
			DerivedValue.cancelStart();
		}
	}
	
	/**
	 * Clones a Project with symbols and everything.
	 * 
	 * @param project is project to clone.
	 * @return the cloned project.
	 */
	public Project serialize(Project project) {
		ReferenceResolver.start();
		SymbolResolver.start(false);
		DerivedValue.dontStartYet();
		try {
			MyXStream xstream = createXStream();
			// Marshals the whole project, so the copy has its own packages, classifiers and
			// diagrams.
			String xml = xstream.toXML(project);
			if (log.isDebugEnabled())
				log.debug(xml);
			// The XML root is the project written just above, so the cast holds.
			Project copy = (Project)xstream.fromXML(xml);
			// The Java project is not restored by fromXML; it is copied over before references
			// resolve against the copy.
			copy.setJavaProject(project.getJavaProject());
			// Here references resolve against the copy itself, unlike the single-object serialize
			// above.
			ReferenceResolver.resolveReferences(copy);
			DerivedValue.startNow();
			copy.start();
			return copy;
		} finally {
			ReferenceResolver.cleanUp();
			SymbolResolver.cleanUp();
			DerivedValue.cancelStart();
		}
	}
	
	/**
	 * Loads a project from a XML string.
	 * 
	 * @param javaProject is project to associate loaded project with.
	 * @param xml is the XML content of the project.
	 * @return created project instance.
	 */
	public Project load(IJavaProject javaProject, String xml) {
		ReferenceResolver.start();
		SymbolResolver.start(false);
		DerivedValue.dontStartYet();
		try {
			MyXStream xstream = createXStream();
			// The XML root must be a project; any other root fails this cast with
			// ClassCastException.
			Project project = (Project)xstream.fromXML(xml);
			// Set before resolving because resolveElement may fall back to
			// project.getClassifierByFullName when a classifier is not found.
			project.setJavaProject(javaProject);
			ReferenceResolver.resolveReferences(project);
			DerivedValue.startNow();
			// Starts only after references and derived values are ready; the returned project is
			// fully resolved or an exception has been thrown.
			project.start();
			return project;
		} finally {
			ReferenceResolver.cleanUp();
			SymbolResolver.cleanUp();
			DerivedValue.cancelStart();
		}
	}

}
