package com.galberio.core.plugin;

import com.galberio.project.ProjectNatureUtils;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * The start: boots the host on the workspace folder named on the command line, and opens the
 * Java project named there, creating it with a src folder when it is missing.
 * <p>
 * Usage: Start &lt;workspace folder&gt; &lt;project&gt;
 */
public class Start {

	private static final Logger log = Logger.getLogger(Start.class);

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: Start <workspace folder> <project>");
			System.exit(2);
		}
		BasicConfigurator.configure();
		IWorkspace workspace = HeadlessHost.start(new File(args[0]));
		try {
			IJavaProject javaProject = openJavaProject(workspace, args[1]);
			System.out.println("Opened Java project " + javaProject.getElementName() + " in "
					+ javaProject.getProject().getLocation());
		} finally {
			HeadlessHost.stop();
		}
	}

	/**
	 * Opens the named project of the workspace, creating it as a Java project with a src folder
	 * when it is missing.
	 */
	public static IJavaProject openJavaProject(IWorkspace workspace, String name) throws CoreException {
		IProject project = workspace.getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
			log.info("Created project " + name);
		}
		project.open(null);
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
		return javaProject;
	}
}
