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

  /** The interface this builder added, or null. */
  private String addedInterface;

  public GWTServiceClassBuilder() {
  }

  @Override
  protected void build() {
    setSuperClass(SERVLET);
    GWTServiceFactory factory = (GWTServiceFactory) cl.getProject().getCodeFactory(ClassStereotype.GWT_SERVICE);
    String iface = factory.getClientPackageName() + "." + cl.getName();
    // A rename or another client package replaces the interface added before.
    if (addedInterface != null && !addedInterface.equals(iface)) {
      removeInterface(addedInterface);
    }
    addInterface(iface);
    addedInterface = iface;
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
