package com.galberio.build;

import com.galberio.codegen.hibernate.DAOFactory;
import com.galberio.codegen.hibernate.HibernateHelperBuilder;
import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.core.ClassifierData;
import com.galberio.core.Project;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.util.Util;

import java.util.HashMap;

/**
 * Builder of the stereotype "DAO". The DAO gets the CRUD operations for its target, the class
 * reached through the variable DAO_TARGET: save, delete, findById and findAll. Their bodies use
 * the HibernateHelper session (Hibernate) or entity manager (JPA), or the Spring template of the
 * DAO support superclass when the factory option "use-spring-templates" is set. With the option
 * "generate-interfaces" the class is generated as &lt;Name&gt;Impl and implements the interface
 * &lt;Name&gt;.
 *
 * A project file "DAOClassBuilder.groovy" can replace this class.
 */
public class DAOClassBuilder extends ClassBuilder {

  public static final String HIBERNATE_DAO_SUPPORT = "org.springframework.orm.hibernate3.support.HibernateDaoSupport";

  public static final String JPA_DAO_SUPPORT = "org.springframework.orm.jpa.support.JpaDaoSupport";

  /**
   * Body templates of save, delete, findById and findAll, for Hibernate, JPA, Spring with
   * Hibernate and Spring with JPA. ${HELPER} is the helper instance, ${CLASS} the full and
   * ${ENTITY} the short name of the target.
   */
  private static final String[][] TEMPLATES = {
      { "${HELPER}.getSession().saveOrUpdate(object);", //
        "${HELPER}.getSession().delete(object);", //
        "return (${CLASS}) ${HELPER}.getSession().get(${CLASS}.class, id);", //
        "return ${HELPER}.getSession().createQuery(\"from ${ENTITY}\").list();" },
      { "${HELPER}.getEntityManager().merge(object);", //
        "${HELPER}.getEntityManager().remove(${HELPER}.getEntityManager().merge(object));", //
        "return ${HELPER}.getEntityManager().find(${CLASS}.class, id);", //
        "return ${HELPER}.getEntityManager().createQuery(\"select o from ${ENTITY} o\").getResultList();" },
      { "getHibernateTemplate().saveOrUpdate(object);", //
        "getHibernateTemplate().delete(object);", //
        "return (${CLASS}) getHibernateTemplate().get(${CLASS}.class, id);", //
        "return getHibernateTemplate().loadAll(${CLASS}.class);" },
      { "getJpaTemplate().merge(object);", //
        "getJpaTemplate().remove(getJpaTemplate().merge(object));", //
        "return getJpaTemplate().find(${CLASS}.class, id);", //
        "return getJpaTemplate().find(\"select o from ${ENTITY} o\");" } };

  /** Created on the first build that finds a target, and again when the target or its key type changes. */
  private BuildOperation[] operations;

  /** Target and key type that the operations were created for. */
  private ClassifierData operationsTarget;

  private TypeRef operationsIdType;

  @Override
  protected void build() {
    Variable targetRef = cl.findVariable(PersistentFactory.DAO_TARGET);
    if (targetRef == null || !targetRef.exists()) {
      return;
    }
    ClassifierData target = (ClassifierData) targetRef.getType();
    Project project = cl.getProject();
    DAOFactory factory = DAOFactory.getInstance(project);
    boolean spring = factory.isUseSpringTemplates();
    boolean jpa = PersistentFactory.platformIsJPA(project);
    Variable targetPk = target.getPrimaryKey();
    TypeRef targetIdType = (targetPk != null) ? targetPk.getType() : null;
    if (operations != null && (!target.equals(operationsTarget) || !Util.equalObjects(targetIdType, operationsIdType))) {
      removeOperations(operations);
      operations = null;
    }
    if (operations == null) {
      operations = createOperations(target, targetIdType);
      operationsTarget = target;
      operationsIdType = targetIdType;
    }
    String[] templates = TEMPLATES[(spring ? 2 : 0) + (jpa ? 1 : 0)];
    for (int i = 0; i < operations.length; i++) {
      operations[i].setBodyTemplate(templates[i]);
    }
    HashMap<String, String> variables = new HashMap<String, String>();
    variables.put("HELPER", HibernateHelperBuilder.getConfiguredClassName(cl) + "." + HibernateHelperBuilder.GET_INSTANCE + "()");
    variables.put("CLASS", target.getFullName());
    variables.put("ENTITY", target.getName());
    buildOperations(operations, variables);

    String support = jpa ? JPA_DAO_SUPPORT : HIBERNATE_DAO_SUPPORT;
    String superClass = getSuperClass();
    if (spring) {
      setSuperClass(support);
    }
    else if (HIBERNATE_DAO_SUPPORT.equals(superClass) || JPA_DAO_SUPPORT.equals(superClass)) {
      setSuperClass(null);
    }
    updateInterface(cl.getFullName(), factory.isGenerateInterfaces());
  }

  private BuildOperation[] createOperations(ClassifierData target, TypeRef idType) {
    BuildOperation save = buildOperation("void", "save");
    save.addParameter(target, "1", "object");
    BuildOperation delete = buildOperation("void", "delete");
    delete.addParameter(target, "1", "object");
    BuildOperation findById = buildOperation(target, "findById");
    if (idType != null) {
      findById.addParameter(idType, "1", "id");
    }
    else {
      findById.addParameter("long", "1", "id");
    }
    BuildOperation findAll = buildOperation("java.util.List", "findAll");
    return new BuildOperation[] { save, delete, findById, findAll };
  }

  @Override
  protected void clear() {
    if (operations != null) {
      removeOperations(operations);
    }
    String superClass = getSuperClass();
    if (HIBERNATE_DAO_SUPPORT.equals(superClass) || JPA_DAO_SUPPORT.equals(superClass)) {
      setSuperClass(null);
    }
    updateInterface(cl.getFullName(), false);
  }
}
