/*
 * Creates Generated records, switching through a static flag between the real class and an
 * in-memory MockGenerated. In mock mode the record keeps the ICompilationUnit objects themselves
 * instead of handle identifiers, so getCompilationUnit and getJavaFile return exactly what was
 * stored, with no workspace existence check. The flag is global static state read at each create
 * call, so it must be set before records are created.
 */
package com.galberio.codegen;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;

public class GeneratedFactory {
    
    private static boolean mockGenerated = false;
    
    public static void setMockGenerated(boolean b) {
        mockGenerated = b;
    }

    public static boolean isMockGenerated() {
        return mockGenerated;
    }
    
    private GeneratedFactory() {
    }
    
    public static Generated createGenerated(ICompilationUnit oldFile) {
        return mockGenerated ? new MockGenerated(oldFile) : new Generated(oldFile);
    }
    
    public static Generated createGenerated(IFile file) {
        return mockGenerated ? new MockGenerated(file) : new Generated(file);
    }

    /**
     * Secondary units go only into this subclass's own map. The inherited map stays empty, so
     * deleteFiles and deleteOldFiles see no secondary Java files for mock records.
     */
    private static class MockGenerated extends Generated {
        
        private static final long serialVersionUID = -2973973570529945341L;

        private ICompilationUnit compilationUnit;

        private HashMap<String, ICompilationUnit> secondary = new HashMap<String, ICompilationUnit>();
        
        public MockGenerated(ICompilationUnit compilationUnit) {
            super(compilationUnit);
            this.compilationUnit = compilationUnit;
        }

        public MockGenerated(IFile file) {
            super(file);
            this.compilationUnit = null;
        }

        @Override
        public ICompilationUnit getCompilationUnit() {
            return compilationUnit;
        }

        @Override
        public void addJavaFile(String fileId, ICompilationUnit compilationUnit) {
            secondary.put(fileId, compilationUnit);
        }

        @Override
        public ICompilationUnit getJavaFile(String fileId) {
            return secondary.get(fileId);
        }
        
    }

}
