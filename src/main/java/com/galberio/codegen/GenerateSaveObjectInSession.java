/*
 * Emits a session.save(...) call. Its argument is the object built by the wrapped create
 * generator, whose creation code is first generated into the same block.
 */
package com.galberio.codegen;

public class GenerateSaveObjectInSession extends GenerateCall {
    private GenerateCreateObject    create;

    public GenerateSaveObjectInSession(GenerateCreateObject create) {
        super("session", "save");
        this.create = create;
        addArgument(create);
    }

    @Override
    protected void generate2() {
        create.generate(ast(),block());
        super.generate2();
    }

}
