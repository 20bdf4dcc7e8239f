/*
 * Generates the asynchronous client-side counterpart of a GWT service interface, named with an
 * "Async" suffix. It reuses the inherited interface generation, but every method returns void,
 * Java 5 output is switched off, and each operation's parameter list is extended through
 * buildParameters.
 */
package com.galberio.codegen.gwt;

import com.galberio.codegen.AbstractFactory;
import com.galberio.codegen.GenerateParameter;
import com.galberio.codegen.InterfaceCodeGenerator;
import com.galberio.core.ClassifierData;
import com.galberio.core.MemberData;
import com.galberio.core.OperationData;

public class GWTServiceAsyncInterfaceCodeGenerator extends InterfaceCodeGenerator {

    public GWTServiceAsyncInterfaceCodeGenerator(AbstractFactory<?> factory, ClassifierData cl) {
        super(factory, cl);
        setGenerateExtends(false);
    }

    @Override
    protected String getNameSuffix() {
        return "Async";
    }

    @Override
    protected String getMemberType(MemberData member, boolean impl) {
        return "void";
    }

    @Override
    public boolean generateJava5() {
        return false;
    }

    @Override
    protected GenerateParameter[] buildParameters(OperationData op) {
        GenerateParameter[] params = super.buildParameters(op);
        // Async methods take an extra AsyncCallback as last parameter
        GenerateParameter[] paramsPlus1 = new GenerateParameter[params.length + 1];
        System.arraycopy(params, 0, paramsPlus1, 0, params.length);
        // For an operation (String id), the result is (String id, AsyncCallback callback), with
        // the inherited parameters kept in their order.
        paramsPlus1[paramsPlus1.length - 1] = new GenerateParameter("com.google.gwt.user.client.rpc.AsyncCallback", "callback");
        return paramsPlus1;
    }
}
