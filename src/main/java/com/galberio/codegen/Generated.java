/*
 * Records which workspace files were produced from one model class: the primary compilation unit,
 * secondary Java files keyed by a file id, and other text files. Compilation units are kept as JDT
 * handle identifier strings and text files as project-relative paths. They are turned back into
 * elements only when needed, and units that no longer exist resolve to null. deleteFiles removes
 * everything recorded. deleteOldFiles compares a record saved before regeneration with this new
 * one and deletes only what the old record lists and the new one no longer does.
 */
package com.galberio.codegen;

import com.galberio.commons.ui.progress.ProgressHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;

/**
 * Stores info about the files generated from a class.
 */
public class Generated {

    private static final Logger log = Logger.getLogger(Generated.class);

    /**
     * Passed as the force flag to every delete call.
     */
    private static final boolean FORCE = true;

    /**
     * Passed to IFile.delete so deleted text files remain in the workspace local history.
     */
    private static final boolean KEEP_HISTORY = true;

    private String name;

    /**
     * Null for records built from a text file; getCompilationUnit then returns null.
     */
    private String compilationUnitId;

    /**
     * Project-relative paths, in the order added; created lazily.
     */
    private ArrayList<String> otherFiles;

    /**
     * Maps a file id to a compilation unit handle identifier; created on first use, and a second
     * unit for the same id replaces the first.
     */
    private HashMap<String, String> secondaryJavaFiles = null;

    Generated(ICompilationUnit compilationUnit) {
        this.name = compilationUnit.getElementName();
        this.compilationUnitId = compilationUnit.getHandleIdentifier();
    }

    /**
     * Used for text files
     */
    Generated(IFile file) {
        this.name = file.getName();
        this.compilationUnitId = null;
        // The file itself becomes the first entry of otherFiles, so deleteFiles and getFiles
        // include it.
        addFile(file);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("Generated: ");
        buf.append(name);
        if (otherFiles != null) {
            for (String file : otherFiles) {
                buf.append(", ").append(file);
            }
        }
        return buf.toString();
    }

    public void addJavaFile(String fileId, ICompilationUnit compilationUnit) {
        // A null unit is ignored, so no entry is recorded for it.
        if (compilationUnit == null)
            return;
        if (secondaryJavaFiles == null)
            secondaryJavaFiles = new HashMap<String, String>();
        secondaryJavaFiles.put(fileId, compilationUnit.getHandleIdentifier());
    }

    public ICompilationUnit getJavaFile(String fileId) {
        if (secondaryJavaFiles != null) {
            // Yields null for an unknown id or for a unit that no longer exists.
            return id2CompilationUnit(secondaryJavaFiles.get(fileId));
        }
        return null;
    }

    public void addFile(IFile file) {
        // Stored relative to the project
        String fileName = file.getProjectRelativePath().toString();
        if (otherFiles == null)
            otherFiles = new ArrayList<String>();
        otherFiles.add(fileName);
    }

    public void deleteFiles(IProject project) throws CoreException {
        final IProgressMonitor monitor = ProgressHandler.getCurrent();
        ICompilationUnit javaFile = getCompilationUnit();
        // The existence check skips units already removed from the workspace.
        if (javaFile != null && javaFile.exists())
            javaFile.delete(FORCE, monitor);

        if (secondaryJavaFiles != null) {
            for (String s : secondaryJavaFiles.values()) {
                ICompilationUnit cu = id2CompilationUnit(s);
                if (cu != null && cu.exists()) {
                    cu.delete(FORCE, monitor);
                }
            }
        }

        if (otherFiles != null) {
            for (String fileName : otherFiles) {
                if (log.isDebugEnabled())
                    log.debug(this.name + " deleteFiles: fileName=" + fileName);
                // Paths were stored relative to the project in addFile, so they resolve against
                // the same project here.
                IFile file = project.getFile(fileName);
                file.delete(FORCE, KEEP_HISTORY, monitor);
            }
        }
    }

    /**
     * Delete old generated files that are not overwritten
     * 
     * @param oldGenerated
     *            stored before regeneration
     */
    public void deleteOldFiles(IProject project, Generated oldGenerated) throws CoreException {
        // Either argument being null makes this a no-op.
        if (project == null)
            return;
        if (oldGenerated == null)
            return;

        // build list of files to delete
        HashSet<String> deleteJavaFiles = new HashSet<String>();
        if (oldGenerated.secondaryJavaFiles != null) {
            for (String oldFileName : oldGenerated.secondaryJavaFiles.values()) {
                if (log.isDebugEnabled())
                    log.debug(this.name + " deleteOldFiles: old secondaryJavaFiles=" + oldFileName);
                deleteJavaFiles.add(oldFileName);
            }
        }
        // Primary java file is not deleted
        if (log.isDebugEnabled())
            log.debug(this.name + " deleteOldFiles: regenerated " + compilationUnitId);
        // The primary unit of the new record is never deleted, even if the old record listed the
        // same handle as a secondary file.
        deleteJavaFiles.remove(compilationUnitId);
        if (this.secondaryJavaFiles != null)
            for (String fileName : secondaryJavaFiles.values()) {
                if (log.isDebugEnabled())
                    log.debug(this.name + " deleteOldFiles: regenerated secondaryJavaFiles=" + fileName);
                deleteJavaFiles.remove(fileName);
            }
        // Example: old secondaries {X, Y}, new secondaries {Y}; only X remains in the set and is
        // deleted, and only if it still exists.
        for (String s : deleteJavaFiles) {
            ICompilationUnit cu = id2CompilationUnit(s);
            if (cu != null && cu.exists()) {
                if (log.isInfoEnabled())
                    log.info(this.name + " deleteOldFiles: delete " + cu.getElementName());
                cu.delete(FORCE, ProgressHandler.getCurrent());
            }
        }

        HashSet<String> deleteFiles = new HashSet<String>();
        if (oldGenerated.otherFiles != null) {
            for (String oldFileName : oldGenerated.otherFiles) {
                if (log.isDebugEnabled())
                    log.debug(this.name + " deleteOldFiles: oldFileName=" + oldFileName);
                deleteFiles.add(oldFileName);
            }
        }
        if (this.otherFiles != null)
            for (String fileName : otherFiles) {
                if (log.isDebugEnabled())
                    log.debug(this.name + " deleteOldFiles: fileName=" + fileName);
                deleteFiles.remove(fileName);
            }
        // Same subtraction for text files: old paths {a.txt, b.txt} and new {b.txt} delete only
        // a.txt.
        for (String fileName : deleteFiles) {
            if (log.isInfoEnabled())
                log.info(this.name + " deleteOldFiles: delete " + fileName);
            IFile file = project.getFile(fileName);
            file.delete(FORCE, KEEP_HISTORY, ProgressHandler.getCurrent());
        }
    }

    public List<IFile> getFiles(IProject project) {
        // Returns an empty list when no text files were recorded. Otherwise it returns handles
        // that may refer to files no longer on disk.
        if (otherFiles == null)
            return Collections.emptyList();
        List<IFile> files = new ArrayList<IFile>(otherFiles.size());
        for (String fileName : otherFiles) {
            IFile file = project.getFile(fileName);
            files.add(file);
        }
        return files;
    }

    public ICompilationUnit getCompilationUnit() {
        return id2CompilationUnit(compilationUnitId);
    }

    private ICompilationUnit id2CompilationUnit(String id) {
        if (id == null)
            return null;
        ICompilationUnit cu = (ICompilationUnit) JavaCore.create(id);
        // Handles whose unit does not exist resolve to null, which lets every caller test for null
        // alone.
        return cu.exists() ? cu : null;
    }

}
