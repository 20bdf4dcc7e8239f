package com.galberio.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;

public class StartTest {

	/** The workspace that every test of this run shares, since the host boots once a JVM. */
	public static IWorkspace workspace() throws Exception {
		return HeadlessHost.start(new File("target/test-workspace"));
	}

	@Test
	public void createsAJavaProjectWithASourceFolderAndOpensItAgain() throws Exception {
		IWorkspace workspace = workspace();
		String name = "start" + System.nanoTime();
		IJavaProject created = Start.openJavaProject(workspace, name);
		IClasspathEntry[] classpath = created.getRawClasspath();
		assertEquals(1, classpath.length);
		assertEquals("/" + name + "/src", classpath[0].getPath().toString());
		created.getPackageFragmentRoot(created.getProject().getFolder("src")).createPackageFragment("p", true, null)
				.createCompilationUnit("A.java", "package p; class A {}", true, null);

		IJavaProject opened = Start.openJavaProject(workspace, name);
		assertTrue(opened.getProject().hasNature(JavaCore.NATURE_ID));
		assertTrue(JavaCore.create(opened.getProject().getFile("src/p/A.java")).exists());
	}
}
