package com.galberio.codegen;

import com.galberio.core.ClassifierData;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;

/**
 * Generates text file code of a class.
 */
public interface IFileGenerator {

    /**
     * Generate the code. The function returns an IFile if a file has been created or updated. 
     */
    public IFile generateFile(ClassifierData classifier, IFolder folder) throws Exception;

}
