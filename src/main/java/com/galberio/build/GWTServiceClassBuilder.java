package com.galberio.build;

import com.galberio.codegen.gwt.GWTServiceFactory;
import com.galberio.core.ClassStereotype;

/**
 * Builder of the stereotype "GWT Service". The class is generated as &lt;Name&gt;Impl, a servlet
 * that extends RemoteServiceServlet and implements the service interface &lt;Name&gt; that the
 * factory generates in the client package.
 *
 * A project file "GWTServiceClassBuilder.groovy" can replace this class.
 */
public class GWTServiceClassBuilder extends ClassBuilder {

  public static final String SERVLET = "com.google.gwt.user.server.rpc.RemoteServiceServlet";

  @Override
  protected void build() {
    setSuperClass(SERVLET);
    GWTServiceFactory factory = (GWTServiceFactory) cl.getProject().getCodeFactory(ClassStereotype.GWT_SERVICE);
    // A rename or another client package replaces the interface added before.
    updateInterface(factory.getClientPackageName() + "." + cl.getName(), true);
  }

  @Override
  protected void clear() {
    if (SERVLET.equals(getSuperClass())) {
      setSuperClass(null);
    }
    if (addedInterface != null) {
      removeInterface(addedInterface);
      addedInterface = null;
    }
  }
}
