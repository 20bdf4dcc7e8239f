package com.galberio.project;

import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.ClassifierData;
import com.galberio.core.PackageData;
import com.galberio.core.plugin.CorePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.osgi.framework.Bundle;

/**
 * Default implementation of {@link JavaProjectUtil} for Eclipse Java projects.
 */
public class EclipseProjectUtils implements JavaProjectUtil {

	private static final Logger log = Logger.getLogger(EclipseProjectUtils.class);

	/**
	 * Private constructor makes this the only EclipseProjectUtils; setInstance can still swap in
	 * another JavaProjectUtil.
	 */
	public static final EclipseProjectUtils defaultInstance = new EclipseProjectUtils();

	private static JavaProjectUtil instance = defaultInstance;

	/**
	 * @return the instance of the java project util.
	 */
	public static JavaProjectUtil getInstance() {
		return instance;
	}

	/**
	 * Sets the instance of the java project util.
	 * @param util the implementatino to set.
	 */
	public static void setInstance(JavaProjectUtil util) {
		// Replaces the single shared instance returned by getInstance to every caller.
		instance = util;
	}

	private EclipseProjectUtils() {
	}
	/**
	 * Adds or removes JAR-files from a bundle to the build path of the project, as entries
	 * relative to a classpath variable.
	 *
	 * @param javaProject
	 *            the project to change.
	 * @param bundleId
	 *            the ID of the Bundle that contains JAR-files.
	 * @param variable
	 *            the name of the library variable to add/remove.
	 * @param variablePath
	 *            the path to the library (relative to the bundle root).
	 * @param libraries
	 *            jar-files to handle.
	 * @param add
	 *            <code>true</code> to add the libraries <code>false</code> to remove them.
	 * @throws JavaModelException
	 * @throws IOException
	 */
	public void addOrRemoveJars(IJavaProject javaProject, String bundleId, String variable, String variablePath, String libraries, boolean add)
			throws IOException, JavaModelException {
		Bundle bundle = Platform.getBundle(bundleId);
		if (bundle == null) {
			throw new RuntimeException("Could not load bundle: " + bundleId);
		}
		// Resolves the bundle folder behind the variable and, when adding, defines the classpath
		// variable if it is not set yet.
		String fullVariablePath = getVariable(javaProject, bundle, variable, variablePath, add);
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
		// add or remove.
		List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));

		// Names are comma separated and appended directly to variablePath, so it needs its
		// trailing separator, e.g. "lib/" + "x.jar".
		for (String lib : libraries.split(",")) {
			Path jarPath = new Path(variablePath + lib);
			URL url = FileLocator.find(bundle, jarPath, null);
			if (url == null) {
				// A missing JAR is only warned about; the other names are still handled and the
				// classpath is still written.
				CorePlugin.warning("Could not find JAR: " + jarPath, null);
			} else {
				url = FileLocator.resolve(url);
				String fullPath = new File(url.getFile()).getAbsolutePath();
				// Cuts the variable folder off the JAR path, e.g. "/b/lib" and "/b/lib/x.jar"
				// leave "/x.jar", giving entry VAR/x.jar; the JAR must lie inside that folder.
				String relativePath = fullPath.substring(fullVariablePath.length());
				IPath path = new Path(variable + relativePath);
				IClasspathEntry cpEntry = JavaCore.newVariableEntry(path, null, null);
				if (add) {
					// The contains checks keep adding and removing idempotent, so repeated calls
					// never duplicate an entry.
					if (!entries.contains(cpEntry)) {
						entries.add(cpEntry);
					}
				} else {
					if (entries.contains(cpEntry)) {
						entries.remove(cpEntry);
					}
				}
			}
		}
		// The whole raw classpath is written back, even when no entry changed.
		javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]), null);
	}

	static private String getVariable(IJavaProject javaProject, Bundle bundle, String variable, String variablePathName, boolean create) throws JavaModelException, IOException {
		IProgressMonitor monitor = ProgressHandler.getCurrent();
		IPath variablePath = new Path(variablePathName);
		URL variableUrl = FileLocator.find(bundle, variablePath, null);
		// Turning the resolved URL into a File only gives a real folder when the bundle content is
		// on disk as a file URL.
		variableUrl = FileLocator.resolve(variableUrl);
		String fullVariablePath = new File(variableUrl.getFile()).getAbsolutePath();
		if (create) {
			// Hook of the variables used by the JAR-file.
			if (JavaCore.getClasspathVariable(variable) == null) {
				JavaCore.setClasspathVariable(variable, new Path(fullVariablePath), monitor);
			}
		}
		return fullVariablePath;
	}
	
	
	/**
	 * Maps the workspace output path to disk, e.g. output "/p/bin" minus project "/p" leaves
	 * "/bin", placed under the project's disk location.
	 */
	private File getClassDirectory(ClassifierData c) throws JavaModelException {
		IPackageFragment javaPackage = c.getPackageData().getJavaPackage();
		String outputRoot = javaPackage.getJavaProject().getOutputLocation().toString();
		String projectPath = javaPackage.getJavaProject().getPath().toString();
		assert outputRoot.startsWith(projectPath) : "'" + outputRoot + "' does not start with '" + projectPath + "'";
		String outputDirName = outputRoot.substring(projectPath.length());
		IPath fullProjectPath = javaPackage.getJavaProject().getUnderlyingResource().getLocation();
		File projectDir = new File(fullProjectPath.toString());
		File outputDir = new File(projectDir, outputDirName);
		assert outputDir.exists() : outputDir.getAbsolutePath() + " does not exist";
		assert outputDir.isDirectory() : outputDir.getAbsolutePath() + " is not a directory";
		return outputDir;
	}

	private File getSourceDirectory(PackageData p) throws JavaModelException {
		// The package fragment root must be a folder; any other resource type fails this cast.
		IFolder sourceFoulder = (IFolder) p.getPackageFragmentRoot().getUnderlyingResource();
		File dir = new File(sourceFoulder.getLocation().toString());
		assert dir.exists() : dir.getAbsolutePath() + " does not exist";
		assert dir.isDirectory() : dir.getAbsolutePath() + " is not a directory";
		return dir;
	}
}
