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
    updateInterface(cl.getFullName(), PersistentFactory.getInstance(cl.getProject()).isGenerateInterfaces());
  }

  /**
   * The key variable stays, since it holds data. Only the interface is removed.
   */
  @Override
  protected void clear() {
    updateInterface(cl.getFullName(), false);
    super.clear();
  }
}
