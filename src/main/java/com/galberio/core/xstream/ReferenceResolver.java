package com.galberio.core.xstream;

import com.galberio.core.Project;
import com.galberio.xstream.NotResolvedException;
import com.galberio.xstream.ProjectElementRef;
import com.galberio.xstream.ProjectElementResolver;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * This class handles references during Xstream unmarshalling.
 * 
 */
public class ReferenceResolver extends ProjectElementResolver {

	private static final Logger log = Logger.getLogger(ReferenceResolver.class);

	private static ReferenceResolver instance; // The current reference resolver
	private static final ThreadLocal<LinkedList<ProjectElementRef>> sharedResolveRefs = new ThreadLocal<LinkedList<ProjectElementRef>>();
	private transient ThreadLocal<LinkedList<ProjectElementRef>> resolveRefs = sharedResolveRefs;
	
	/** Called before unmarshalling to ready the reference resolver. */
	public static void start() {
		instance = new ReferenceResolver();
		LinkedList<ProjectElementRef> resolveList = new LinkedList<ProjectElementRef>();
		instance.resolveRefs.set(resolveList);
		ProjectElementResolver.instance = instance;
	}

	/** Called after unmarshalling is finished. */
	public static void cleanUp() {
		instance = null;
	}
	
	public static void resolveLater2(ProjectElementRef ref) {
		instance.resolveLater(ref);
	}

	/**
	 * Registers a reference to an object that is not yet unmarshalled; the missing
	 * object is filled in later by {@link #resolveReferences(Project)}.
	 * 
	 * @param ref is the ProjectElementRef.
	 */
	@Override
	public void resolveLater(final ProjectElementRef ref) {
		final LinkedList<ProjectElementRef> resolveList = resolveRefs.get();
		if (resolveList == null)
			throw new IllegalStateException("Not prepared to resolve references");
		resolveList.add(ref);
	}

	/**
	 * Resolves all registered references.
	 * 
	 * @param project is project to resolve.
	 */
	public static void resolveReferences(final Project project) {
		// The number of references in the resolver list should decrease for each
		// resolve loop, and we end when all refs are resolved or no more refs
		// can be resolved
		final LinkedList<ProjectElementRef> resolveList = instance.resolveRefs.get();
		if (resolveList == null)
			throw new IllegalStateException("Not prepared to resolve references");

		final long startTime = System.currentTimeMillis();
		int rounds = 0;
		final int orgSize = resolveList.size();
		int size = resolveList.size();
		while (size > 0) {
			rounds++;
			if (log.isDebugEnabled())
				log.debug("Resolving " + size + " references");
			for (final ProjectElementRef ref : new ArrayList<ProjectElementRef>(resolveList)) {
				try {
					ref.resolve(project);
					resolveList.remove(ref);
				} catch (final NotResolvedException e) {
					if (ref == e.getObject())
						throw new RuntimeException("Cannot resolve " + ref);
				}
			}
			if (size == resolveList.size())
				throw new RuntimeException("Cannot resolve " + resolveList.size() + " elements");
			size = resolveList.size();
		}
		log
			.info("ReferenceResolver: Resolved " + orgSize + " references in " + rounds + " rounds, "
				+ "time taken=" + (System.currentTimeMillis() - startTime) + " ms");
	}

}
