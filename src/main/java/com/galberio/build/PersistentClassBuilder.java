package com.galberio.build;

import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.core.VariableData;
import com.galberio.core.VariableStereotype;

/**
 * Builder of the stereotype "Persistent". On top of the Java Bean constructor it makes sure the
 * class has a primary key: without a variable of stereotype "id", the variable "id" is created as
 * a long, or an existing "id" variable gets the stereotype. For JPA the key is tagged @Id and
 * @GeneratedValue. With the factory option "generate-interfaces", the class is generated as
 * &lt;Name&gt;Impl and implements the interface &lt;Name&gt;.
 *
 * A project file "PersistentClassBuilder.groovy" can replace this class.
 */
public class PersistentClassBuilder extends JavaBeanClassBuilder {

  /** The class name when the interface was last added or removed, or null. */
  private String addedInterface;

  public PersistentClassBuilder() {
  }

  @Override
  protected void build() {
    super.build();
    VariableData id = (VariableData) cl.getPrimaryKey();
    if (id == null) {
      id = (VariableData) cl.findVariable(PersistentFactory.ID_NAME);
      if (id == null) {
        id = cl.createVariable("long", PersistentFactory.ID_NAME);
      }
      id.setStereotype(VariableStereotype.ID);
    }
    if (PersistentFactory.platformIsJPA(cl.getProject())) {
      addTag(id, "@Id");
      addTag(id, "@GeneratedValue");
    }
    PersistentFactory factory = PersistentFactory.getInstance(cl.getProject());
    updateInterface(factory != null && factory.isGenerateInterfaces());
  }

  /**
   * The key variable stays, since it holds data. Only the interface is removed.
   */
  @Override
  protected void clear() {
    updateInterface(false);
    super.clear();
  }

  /**
   * Adds or removes the interface named like the class. The name added before a rename is
   * removed.
   */
  private void updateInterface(boolean add) {
    String iface = cl.getFullName();
    if (addedInterface != null && !addedInterface.equals(iface)) {
      removeInterface(addedInterface);
    }
    if (add) {
      addInterface(iface);
    }
    else {
      removeInterface(iface);
    }
    addedInterface = iface;
  }
}
