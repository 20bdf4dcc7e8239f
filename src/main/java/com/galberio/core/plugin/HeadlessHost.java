package com.galberio.core.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jdt.core.JavaCore;

/**
 * The host's part of the start: boots Eclipse's platform headless inside this JVM, as the IDE
 * does before it loads any plug-in, and opens the workspace, setting the IDE's JRE library
 * variable to a jar that it makes of the running JDK's Java 8 signatures. The bundles are the headless
 * Eclipse jars of the class path; the workbench and the UI bundles are left out, since they
 * can't resolve without a workbench. Classes come from the class path for every bundle, so that
 * the plug-in's code sees the same classes as the platform.
 */
public class HeadlessHost {

	private static final Logger log = Logger.getLogger(HeadlessHost.class);

	/** The IDE's classpath variable of the JRE library, which the host sets to its jar. */
	public static final String JRE_LIB = "JRE_LIB";

	private static final String ENVIRONMENTS = "OSGi/Minimum-1.0,OSGi/Minimum-1.1,JRE-1.1,J2SE-1.2,J2SE-1.3,"
			+ "J2SE-1.4,J2SE-1.5,JavaSE-1.6,CDC-1.0/Foundation-1.0,CDC-1.1/Foundation-1.1";

	/** Start levels of the bundles that the others need first; the rest start at level 5. */
	private static final Map<String, Integer> startLevels = new HashMap<String, Integer>();
	static {
		startLevels.put("org.eclipse.equinox.common", 1);
		startLevels.put("org.eclipse.equinox.registry", 2);
		startLevels.put("org.eclipse.core.jobs", 2);
		startLevels.put("org.eclipse.equinox.preferences", 2);
		startLevels.put("org.eclipse.core.runtime", 3);
		startLevels.put("org.eclipse.core.contenttype", 3);
		startLevels.put("org.eclipse.core.resources", 4);
	}

	/**
	 * Boots the platform on the given workspace folder, adding the given bundle locations (for
	 * example the plug-in's own), and returns the open workspace. A second call returns the
	 * workspace of the first.
	 */
	public static synchronized IWorkspace start(File workspace, String... extraBundles) throws Exception {
		if (EclipseStarter.isRunning())
			return ResourcesPlugin.getWorkspace();
		File workspaceDir = workspace.getCanonicalFile();
		workspaceDir.mkdirs();
		File hostDir = new File(workspaceDir, ".metadata/.host");
		new File(hostDir, "plugins").mkdirs();
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.install.area", hostDir.toURI().toString());
		props.put("osgi.configuration.area", new File(hostDir, "configuration").toURI().toString());
		props.put("osgi.instance.area", workspaceDir.toURI().toString());
		props.put("osgi.clean", "true");
		props.put("osgi.noShutdown", "true");
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.parentClassloader", "app");
		props.put("org.osgi.framework.bootdelegation", "*");
		props.put("org.osgi.framework.executionenvironment", ENVIRONMENTS);
		props.put("org.osgi.framework.system.packages", systemPackages());
		props.put("osgi.bundles", bundles(extraBundles));
		EclipseStarter.setInitialProperties(props);
		EclipseStarter.startup(new String[0], null);
		IWorkspace result = ResourcesPlugin.getWorkspace();
		JavaCore.setClasspathVariable(JRE_LIB, new Path(jreLibrary(hostDir).getPath()), null);
		log.info("Eclipse platform started on workspace " + workspaceDir);
		return result;
	}

	/**
	 * Saves the workspace and stops the platform.
	 */
	public static synchronized void stop() throws Exception {
		if (!EclipseStarter.isRunning())
			return;
		ResourcesPlugin.getWorkspace().save(true, null);
		EclipseStarter.shutdown();
	}

	/**
	 * @return the JRE library in the host folder, made on first use: a jar of the Java 8
	 *         signatures that the running JDK ships in its lib/ct.sym (the entries of the folders
	 *         whose name holds 8, without their module folder), each written as a class file.
	 *         Eclipse 3.3 reads these, but not the JDK's own modules.
	 */
	private static File jreLibrary(File hostDir) throws IOException {
		File jar = new File(hostDir, "jre/rt.jar");
		if (jar.isFile())
			return jar;
		jar.getParentFile().mkdirs();
		File part = new File(jar.getPath() + ".part");
		ZipFile ctSym = new ZipFile(new File(System.getProperty("java.home"), "lib/ct.sym"));
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part));
		try {
			for (ZipEntry entry : Collections.list(ctSym.entries())) {
				String[] path = entry.getName().split("/", 3);
				if (path.length == 3 && path[0].contains("8") && path[2].endsWith(".sig")) {
					out.putNextEntry(new ZipEntry(path[2].replaceFirst("sig$", "class")));
					ctSym.getInputStream(entry).transferTo(out);
				}
			}
		} finally {
			out.close();
			ctSym.close();
		}
		if (!part.renameTo(jar))
			throw new IOException("Could not make " + jar);
		log.info("Made the JRE library " + jar);
		return jar;
	}

	/**
	 * The packages of Java 6 that Equinox 3.3 knows, plus ICU, which org.eclipse.text imports.
	 */
	private static String systemPackages() throws IOException {
		Properties profile = new Properties();
		InputStream in = EclipseStarter.class.getResourceAsStream("/JavaSE-1.6.profile");
		try {
			profile.load(in);
		} finally {
			in.close();
		}
		return profile.getProperty("org.osgi.framework.system.packages")
				+ ",com.ibm.icu.text,com.ibm.icu.util,com.ibm.icu.lang";
	}

	/**
	 * The headless Eclipse bundles of the class path, each started at its start level, as
	 * reference URLs, followed by the extra bundles at the last level.
	 */
	private static String bundles(String... extraBundles) throws IOException {
		StringBuilder result = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = headlessBundleName(new File(entry));
			if (name != null) {
				Integer level = startLevels.get(name);
				append(result, new File(entry), level == null ? 5 : level);
			}
		}
		for (String extra : extraBundles)
			append(result, new File(extra), 5);
		return result.toString();
	}

	private static void append(StringBuilder bundles, File location, int level) throws IOException {
		if (bundles.length() > 0)
			bundles.append(',');
		bundles.append("reference:").append(location.getCanonicalFile().toURI()).append('@').append(level)
				.append(":start");
	}

	/**
	 * @return the symbolic name of an Eclipse bundle that runs without a workbench, or null for
	 *         the framework itself, SWT, other jars, the bundles that need the UI, and JDT's
	 *         launching, whose initializer of JRE_LIB finds no VM here and clears the host's value.
	 */
	private static String headlessBundleName(File file) throws IOException {
		if (!file.isFile() || !file.getName().endsWith(".jar"))
			return null;
		JarFile jar = new JarFile(file);
		try {
			Manifest manifest = jar.getManifest();
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			if (name == null)
				return null;
			name = name.split(";")[0].trim();
			String required = manifest.getMainAttributes().getValue("Require-Bundle");
			if (!name.startsWith("org.eclipse.") || name.matches("org\\.eclipse\\.(osgi|jdt\\.launching)")
					|| isUI(name) || (required != null && isUI(required)))
				return null;
			return name;
		} finally {
			jar.close();
		}
	}

	private static boolean isUI(String bundleNames) {
		return bundleNames.matches("(?s).*org\\.eclipse\\.(ui|swt|jface)\\b.*");
	}
}
