package com.galberio.core.plugin;

import com.galberio.classes.ClassDiagram;
import com.galberio.core.AbstractDiagramData;
import com.galberio.core.DesignModel;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.project.DesignedProjectNature;
import com.galberio.project.ProjectNatureUtils;
import com.galberio.sequence.SequenceDiagram;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;

/**
 * The start: boots the host with the plug-in on the workspace folder named on the command line,
 * opens the Java project named there (creating it with a src folder when it is missing) as a
 * designed project, and opens the named diagram of the named package in a window, creating a
 * diagram of the named kind, class (the default) or sequence, when the package has none of that
 * name. Closing the window saves the project.
 * <p>
 * Usage: Start &lt;workspace folder&gt; &lt;project&gt; &lt;package&gt; &lt;diagram&gt; [class|sequence]
 */
public class Start {

	private static final Logger log = Logger.getLogger(Start.class);

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: Start <workspace folder> <project> <package> <diagram> [class|sequence]");
			System.exit(2);
		}
		BasicConfigurator.configure();
		IWorkspace workspace = HeadlessHost.start(new File(args[0]), pluginLocation().getPath());
		try {
			Project project = openDesignedProject(workspace, args[1]);
			String kind = args.length > 4 ? args[4] : "class";
			new DiagramWindow(Display.getDefault(), openDiagram(project, args[2], args[3], kind)).run();
		} finally {
			HeadlessHost.stop();
		}
	}

	/**
	 * @return the class path entry, folder or jar, that holds the plug-in's classes and its
	 *         plugin.xml and manifest: the location of the plug-in bundle.
	 */
	public static File pluginLocation() throws Exception {
		return new File(CorePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/**
	 * Opens the named project as a Java project with the design nature, and returns its design
	 * model, loaded from its objectdesign.odx when it has one.
	 */
	public static Project openDesignedProject(IWorkspace workspace, String name) throws CoreException {
		IJavaProject javaProject = openJavaProject(workspace, name);
		DesignedProjectNature.setOn(javaProject.getProject(), true);
		return DesignModel.getInstance().getProject(javaProject.getProject());
	}

	/**
	 * @return the named diagram of the named package, a new class diagram when there is none.
	 */
	public static AbstractDiagramData openDiagram(Project project, String packageName, String diagramName)
			throws Exception {
		return openDiagram(project, packageName, diagramName, "class");
	}

	/**
	 * @param kind the kind of diagram to create when the package has none of that name: class or
	 *            sequence.
	 * @return the named diagram of the named package, a new diagram of that kind when there is none.
	 */
	public static AbstractDiagramData openDiagram(Project project, String packageName, String diagramName,
			String kind) throws Exception {
		PackageData pack = project.getPackage(packageName);
		AbstractDiagramData diagram = (AbstractDiagramData) pack.findDiagram(diagramName);
		if (diagram == null) {
			if ("sequence".equals(kind))
				diagram = new SequenceDiagram(diagramName);
			else if ("class".equals(kind))
				diagram = new ClassDiagram(diagramName);
			else
				throw new IllegalArgumentException("No diagram kind " + kind + ": class or sequence");
			pack.addDiagram(diagram);
			log.info("Created " + kind + " diagram " + diagram.getDistinguishedName());
		}
		return diagram;
	}

	/**
	 * Opens the named project of the workspace, creating it as a Java project with a src folder
	 * when it is missing, refreshes it from disk, and puts the host's JRE library on its build path
	 * when it lacks it.
	 */
	public static IJavaProject openJavaProject(IWorkspace workspace, String name) throws CoreException {
		IProject project = workspace.getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
			log.info("Created project " + name);
		}
		project.open(null);
		// Files put beside the project by other tools, such as scripts and hand-written classes.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		IJavaProject javaProject = JavaCore.create(project);
		if (!project.hasNature(JavaCore.NATURE_ID)) {
			ProjectNatureUtils.setNature(project, JavaCore.NATURE_ID, true, null);
			IFolder src = project.getFolder("src");
			if (!src.exists())
				src.create(true, true, null);
			javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()) },
					project.getFullPath().append("bin"), null);
			log.info("Made " + name + " a Java project with a src folder");
		}
		IClasspathEntry[] classpath = javaProject.getRawClasspath();
		IClasspathEntry jre = JavaCore.newVariableEntry(new Path(HeadlessHost.JRE_LIB), null, null);
		if (!Arrays.asList(classpath).contains(jre)) {
			classpath = Arrays.copyOf(classpath, classpath.length + 1);
			classpath[classpath.length - 1] = jre;
			javaProject.setRawClasspath(classpath, null);
			log.info("Put the JRE library on the build path of " + name);
		}
		return javaProject;
	}
}
