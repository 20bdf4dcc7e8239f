/*
 * Keeps a project's hibernate.cfg.xml in step with its persistent classes, as a derived value
 * evaluated on the project. When the factory enables the file, evaluate collects the persistent
 * class names and their common package, on the JPA platform only. The first run only records these
 * values without writing. Later runs rewrite the file only when the package, the class list or the
 * file's existence has changed. modifyHibernateConfiguration replaces every mapping element under
 * session-factory with the computed ones.
 */
package com.galberio.codegen.hibernate;

import com.galberio.core.ClassStereotype;
import com.galberio.core.Classifier;
import com.galberio.core.Project;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.dynamic.DerivedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

class HibernateCfgBuilder extends DerivedValue {

    private static final Logger log = Logger.getLogger(HibernateCfgBuilder.class);

    /**
     * Package and class names last recorded; they are compared with freshly computed values to
     * decide whether the file needs rewriting.
     */
    private String packageName;

    private ArrayList<String> classNames;

    private boolean initialized = false;

    public HibernateCfgBuilder(Project project) {
        super(project, "HibernateCfgBuilder");
    }

    protected void evaluate() {
        Project project = (Project) getParent();
        PersistentFactory factory = (PersistentFactory) project.getCodeFactory(ClassStereotype.PERSISTENT);

        String fileName = "hibernate.cfg.xml"; //$NON-NLS-1$
        boolean create = factory.isHibernateCfgXML();
        if (create) {
            String newPackageName = null;
            ArrayList<String> newClassNames = new ArrayList<String>();
            if ("Java Persistence API".equals(factory.getPlatform())) { //$NON-NLS-1$
                HashSet<String> newPackageNames = new HashSet<String>();
                List<Classifier> persistentClasses = project.getClassifiersWithStereotype(ClassStereotype.PERSISTENT);
                for (Classifier c : persistentClasses) {
                    newClassNames.add(c.getFullName());
                    newPackageNames.add(c.getPackageName());
                }
                // A package mapping is used only when all persistent classes share one package.
                // Classes in com.a and com.a give "com.a"; classes in com.a and com.b, or no
                // classes at all, give null.
                newPackageName = newPackageNames.size() == 1 ? newPackageNames.iterator().next() : null;
            } else {
                // For other platforms the new package stays null and the class list empty, so a
                // rewrite removes all mapping entries.
                log.debug("Platform is not JPA: packageName=" + packageName + ", classNames=" + classNames); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // The first evaluation only records the current state, so the file is neither created
            // nor updated until a later evaluation sees a change.
            if (!initialized) {
                packageName = newPackageName;
                classNames = newClassNames;
                initialized = true;
                log.debug("Initialized: packageName=" + packageName + ", classNames=" + classNames); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return;
            }

            try {
                IFile dest = project.confFileDest(fileName);
                // The class list comparison is order-sensitive because ArrayList equality compares
                // element by element; a missing destination file forces a rewrite even with no
                // other change.
                boolean hasChanged = ((newPackageName == null && packageName != null) || (newPackageName != null && !newPackageName.equals(packageName))) //
                        || !newClassNames.equals(classNames) //
                        || !dest.exists();
                if (!hasChanged) {
                    log.debug("No changes: packageName=" + packageName + ", classNames=" + classNames); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    return;
                }
                // The new state is stored before the file is written, so if writing fails the next
                // evaluation sees no change unless the file is still missing.
                packageName = newPackageName;
                classNames = newClassNames;

                InputStream in = project.loadConfFile(null, fileName);
                // Without an existing configuration, the bundled template resource next to this
                // class is used as the starting document.
                if (in == null) {
                    log.info("Create: packageName=" + packageName + ", classNames=" + classNames); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    in = getClass().getResourceAsStream("hibernate.cfg.xml.src"); //$NON-NLS-1$
                } else {
                    log.info("Update: packageName=" + packageName + ", classNames=" + classNames); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                Document document;
                try {
                    document = modifyHibernateConfiguration(in, packageName, classNames);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                outputter.output(document, out);
                InputStream result = new ByteArrayInputStream(out.toByteArray());
                project.createOrUpdateConfFile(null, fileName, result);
            } catch (Exception e) {
                // Any failure, including XML parse errors, is reported through CorePlugin.error
                // and not rethrown.
                CorePlugin.error("Could not create " + fileName, e);
            }
        }
    }

    static Document modifyHibernateConfiguration(InputStream in, String packageName, List<String> classNames) throws JDOMException,
            IOException {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or load external DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
        Document document = builder.build(in);
        Element hibernateConfiguration = document.getRootElement();
        // The root must have a session-factory child; otherwise getChild returns null and the next
        // call throws NullPointerException.
        Element sessionFactory = hibernateConfiguration.getChild("session-factory"); //$NON-NLS-1$
        // All existing mapping elements are dropped first, so entries for removed classes
        // disappear and repeated runs do not duplicate them.
        sessionFactory.removeChildren("mapping"); //$NON-NLS-1$

        if (packageName != null) {
            Element mapping = new Element("mapping"); //$NON-NLS-1$
            mapping.setAttribute("package", packageName); //$NON-NLS-1$
            sessionFactory.addContent(mapping);
        }

        // Class mappings come after the package mapping, in the order of classNames.
        for (String className : classNames) {
            Element mapping = new Element("mapping"); //$NON-NLS-1$
            mapping.setAttribute("class", className); //$NON-NLS-1$
            sessionFactory.addContent(mapping);
        }
        return document;
    }
}
