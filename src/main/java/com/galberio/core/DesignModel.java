/*
 * Keeps one lazily created model that maps Eclipse workspace projects to their Project objects,
 * loading a saved project on first lookup or else creating a new one. getInstance registers the
 * model for pre-close and pre-delete events, and resourceChanged then removes and disposes the
 * affected project; clear disposes every project and unregisters the listener. The lookup and
 * create methods are synchronized, while findLoadedProject, getProjects and projectExists read the
 * map without locking. Tests use createTestProject, which puts projects into the same instance
 * without registering a listener.
 */
package com.galberio.core;

import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicMap;
import com.galberio.util.Timing;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Contains a model of all designed projects in the workspace.
 */
public class DesignModel implements IResourceChangeListener {
	private static Logger log = Logger.getLogger(DesignModel.class);
	/**
	 * Created by whichever of getInstance or getTestInstance runs first; a later getInstance call
	 * then returns it without registering a listener.
	 */
	private static DesignModel theInstance;
	/**
	 * Null until getInstance registers the listener and reset to null by clear; projectExists
	 * treats null as the test case.
	 */
	private static IWorkspace workspace;
	private DynamicMap<IProject,Project> projects = new DynamicMap<IProject,Project>(null, "projects");

	/** Returns the singleton instance of the DesignModel */
	public synchronized static DesignModel getInstance() {
		if (theInstance == null) {
			theInstance = new DesignModel(); 
			// If getting the workspace or registering fails with IllegalStateException, the
			// instance is still returned and no events are received.
			try {
				workspace = ResourcesPlugin.getWorkspace();
				// Only the two event types that resourceChanged handles are delivered.
				workspace.addResourceChangeListener(theInstance,IResourceChangeEvent.PRE_CLOSE|IResourceChangeEvent.PRE_DELETE);
			} catch (IllegalStateException e) {
			}
		}
		return theInstance;
	}
	private static DesignModel getTestInstance() {
		if (theInstance == null)
			theInstance = new DesignModel(); 
		return theInstance;
	}

	@Override
	public String toString() {
		return "DesignModel";
	}

	/**
	 * Only the current singleton reports that it exists.
	 */
	public boolean exists() {
		if ( theInstance!=this)
			return false;
		return true;
	}
	
	/** @throws IllegalArgumentException if javaProject does not exist
	 * @return A Project object for a Java Project */
	public synchronized Project getProject(IJavaProject javaProject) {
		if ( !javaProject.exists())
			throw new IllegalArgumentException("Java Project '"+javaProject.getElementName()+"' does not exist");
		// Loads or creates through getProject(IProject); the assertion checks the result is bound
		// to the same Java project.
		Project project = getProject(javaProject.getProject());
		assert ( javaProject.equals(project.getJavaProject())) : javaProject+" != "+project.getJavaProject(); 
		return project;
	}

	/** @throws IllegalArgumentException if eclipseProject does not exist
	 * @return A Project object for an Eclipse Project, or null */
	public synchronized Project findProject(IProject eclipseProject) {
		if ( !eclipseProject.exists())
			throw new IllegalArgumentException("Project '"+eclipseProject.getName()+"' does not exist");
		// The cache is consulted first and a load is attempted only on a miss; null is returned
		// when nothing could be loaded.
		Project project = projects.get(eclipseProject);
		if ( project==null) { 
			project = Project.loadProject(eclipseProject);
			// A failed load is not cached, so the next lookup tries loading again.
			if ( project != null ) { 
				projects.put(eclipseProject, project);
			}
		}
		return project;
	}
	
	/**
	 * Never loads and does not check that the project exists.
	 */
	public Project findLoadedProject(IProject eclipseProject) {
		return projects.get(eclipseProject);
	}
	

	/** @return A Project object for an Eclipse Project, creates a new object if needed */
	public synchronized Project getProject(IProject eclipseProject) {
		// findProject throws for a missing project, so a new Project is made only for an existing
		// Eclipse project.
		Project project = findProject(eclipseProject);
		if ( project==null ) {
			ProgressHandler.setTaskName("Creating project");
			project = new Project(eclipseProject);
			projects.put(eclipseProject, project);
		}
		return project;
	}

	/** @return A Project object for an Eclipse Project, creates a new object if needed */
	public synchronized Project getProject(String projectName) {
		// The root returns a handle even for an unknown name; findProject then throws
		// IllegalArgumentException.
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject wsProject = workspaceRoot.getProject(projectName);
		return getProject(wsProject);
	}
	
	/** @return ClassifierData for a Java Type */
	public ClassifierData getClassifier(IType type) throws JavaModelException { 
		IJavaProject javaProject = type.getJavaProject();
		Project project = getProject(javaProject);
		return (ClassifierData)project.getClassifier(type);
	}

	/** @return OperationData for a Java Method */
	public OperationData getOperation(IMethod method) throws JavaModelException { 
		// Timing statistics span both the classifier lookup and the search for the method.
		Timing.startStatistics();
		ClassifierData cl = getClassifier(method.getDeclaringType());
		OperationData op = cl.findOperation(method);
		Timing.logStatistics("Import Java method");
		return op;
	}

	
	/**
	 * Requires the singleton to have been created, as it is used directly.
	 */
	public static void clear() {
		log.debug("clear");
		// Paired with cancelStart in the finally block so the second call happens even if
		// disposing a project throws.
		DerivedValue.dontStartYet(); 
		try {
			for( Project p : theInstance.projects.values() ) {
				// Each project is disposed and cleared before the map itself is emptied.
				p.dispose();
				p.clear();
			}
			theInstance.projects.clear();
			// After this, projectExists returns true for any project.
			if (workspace!=null) {
				workspace.removeResourceChangeListener(theInstance);
				workspace = null;
			}
		}
		finally {
			DerivedValue.cancelStart();
		}
	}

	public static Project createTestProject(IJavaProject javaProject, boolean overrideTagTypes) {
		// Bypasses loading and replaces any entry already stored for the same Eclipse project.
		Project project = new Project(javaProject.getProject(),javaProject, overrideTagTypes);
		assert ( javaProject.equals(project.getJavaProject())) : javaProject+" != "+project.getJavaProject(); 
		DesignModel instance = getTestInstance();
		instance.projects.put(javaProject.getProject(), project);
		assert ( project.exists() ) : "!exists()";
		return project;
	}

	/** 
	 * @return true unless the project has been removed from the model. 
	 */
	public boolean projectExists(Project project) {
		// During testing, ws will probably be null.
		if ( workspace==null )
			return true;
		// A project removed by closeProject or clear is no longer found here.
		return projects.containsValue(project);
	}

	public Project[] getProjects() {
		Collection<Project> p = projects.values();
		// The array is a snapshot; later changes to the model do not show in it.
		return p.toArray(new Project[p.size()]);
		
	}
	
	public void resourceChanged(IResourceChangeEvent event) { 
		IResource res = event.getResource();
		// Both event types close the project; events for other resources are ignored.
		switch (event.getType()) {   
		case IResourceChangeEvent.PRE_CLOSE:
			if ( res instanceof IProject ) 
				closeProject((IProject)res); 
			break;
		case IResourceChangeEvent.PRE_DELETE:
			if ( res instanceof IProject ) 
				closeProject((IProject)res); 
			break;
		}
	}

	/**
	 * Projects that were never loaded are ignored; a loaded one is removed from the map before it
	 * is disposed.
	 */
	private synchronized void closeProject(IProject eclipseProject) {
		Project project = findLoadedProject(eclipseProject);
		if ( project!=null ) {
			log.info("Closing project "+project.getNameStatic());
			projects.remove(eclipseProject);
			project.dispose();
		}
	}

	public void close() {
	}
}
