/*
 * Emits the statements that open and close a persistence unit of work around generated code for a
 * designed operation. It chooses Hibernate or JPA once, in the constructor, from the project's
 * platform. Callers add the generateStart output, then their own calls on the variable named by
 * getSessionVariable, then the generateEnd output. The end statements use the session and the tx
 * variable declared by the start statements, so the two must be used as a pair in the same block.
 */
package com.galberio.codegen.hibernate;

import com.galberio.codegen.GenerateBlock;
import com.galberio.codegen.GenerateCall;
import com.galberio.core.DesignedObjects;
import com.galberio.core.Project;

public class GeneratePersistentObjects {

    private static final String TRANSACTION = "tx"; //$NON-NLS-1$

    private DesignedObjects objects;

    private boolean jpa;

    private String session;

    private String helper;

    public GeneratePersistentObjects(DesignedObjects objects, String helper) {
        this.objects = objects;
        Project project = objects.getOperation().getProject();
        this.jpa = PersistentFactory.platformIsJPA(project);
        this.session = jpa ? "entityManager" : "session"; //$NON-NLS-1$ //$NON-NLS-2$
        this.helper = helper;
    }

    public String getSessionVariable() {
        return session;
    }

    public void generateStart(GenerateBlock generateBlock) {
        if (jpa) {
            generateStartJPA(objects, generateBlock);
        } else {
            generateStartHibernate(objects, generateBlock);
        }
    }

    public void generateEnd(GenerateBlock generateBlock) {
        if (jpa) {
            generateEndJPA(objects, generateBlock);
        } else {
            generateEndHibernate(objects, generateBlock);
        }
    }

    private void generateStartHibernate(DesignedObjects objects, GenerateBlock generateBlock) {
        // Declares a local org.hibernate.Session from the helper's getSession call, then a
        // Transaction named tx from beginTransaction, which in Hibernate both starts and returns
        // the transaction.
        GenerateCall getSession = new GenerateCall(helper, "getSession"); //$NON-NLS-1$
        getSession.declareLocalVariable("org.hibernate.Session", session); //$NON-NLS-1$
        generateBlock.add(getSession);
        GenerateCall beginTransaction = new GenerateCall(session, "beginTransaction"); //$NON-NLS-1$
        beginTransaction.declareLocalVariable("org.hibernate.Transaction", TRANSACTION); //$NON-NLS-1$
        generateBlock.add(beginTransaction);
    }

    private void generateEndHibernate(DesignedObjects objects, GenerateBlock generateBlock) {
        GenerateCall commit = new GenerateCall(TRANSACTION, "commit"); //$NON-NLS-1$
        generateBlock.add(commit);
        // The Hibernate session is closed through the helper, while the JPA path calls close on
        // the EntityManager itself.
        GenerateCall closeSession = new GenerateCall(helper, "closeSession"); //$NON-NLS-1$
        generateBlock.add(closeSession);
    }

    private void generateStartJPA(DesignedObjects objects, GenerateBlock generateBlock) {
        GenerateCall createEntityManager = new GenerateCall(helper, "getEntityManager"); //$NON-NLS-1$
        createEntityManager.declareLocalVariable("javax.persistence.EntityManager", session); //$NON-NLS-1$
        generateBlock.add(createEntityManager);
        // In JPA mode the session field holds "entityManager", so this literal names the variable
        // declared just above.
        GenerateCall getTransaction = new GenerateCall("entityManager", "getTransaction"); //$NON-NLS-1$ //$NON-NLS-2$
        getTransaction.declareLocalVariable("javax.persistence.EntityTransaction", TRANSACTION); //$NON-NLS-1$
        generateBlock.add(getTransaction);
        // JPA's getTransaction only returns the transaction, so unlike the Hibernate path an
        // explicit begin call is added.
        GenerateCall begin = new GenerateCall(TRANSACTION, "begin"); //$NON-NLS-1$
        generateBlock.add(begin);
    }

    private void generateEndJPA(DesignedObjects objects, GenerateBlock generateBlock) {
        GenerateCall commit = new GenerateCall(TRANSACTION, "commit"); //$NON-NLS-1$
        generateBlock.add(commit);
        GenerateCall close = new GenerateCall("entityManager", "close"); //$NON-NLS-1$ //$NON-NLS-2$
        generateBlock.add(close);
    }
}
