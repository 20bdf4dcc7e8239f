/*
 * Replaces an operation's designed method body with free-text statements, one per line of the
 * given Java code, and leaves the body untouched when the lines already match.
 */
package com.galberio.codegen;

import com.galberio.core.DesignedMethod;
import com.galberio.core.OperationData;
import com.galberio.core.statements.DesignedStatement;
import com.galberio.core.statements.FreeTextStatement;
import com.galberio.dynamic_util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class GeneratorUtil {
    
    public static void setMethodCode(OperationData operation, String javaCode) {
        List<String> statements = StringUtil.separateLines(javaCode);
        setMethodCode(operation, statements);
    }

    public static void setMethodCode(OperationData operation, List<String> statements) {
        DesignedMethod method = operation.designMethod();
        ArrayList<String> oldStatements = new ArrayList<String>();
        // Each statement that is not free text becomes the placeholder "X" in the comparison list.
        // Example: an existing body [free "a;", other] equals the new lines ["a;", "X"], so it is
        // not rewritten.
        for (DesignedStatement st : method.getStatements().getStatements()) {
            if (st instanceof FreeTextStatement) {
                FreeTextStatement textStatement = (FreeTextStatement)st;
                oldStatements.add(textStatement.getJavaCode());
            } else {
                oldStatements.add("X");
            };
        }
        // List.equals compares element by element in order, so any changed line, reordering or
        // different count triggers a full rewrite of the body.
        if (statements.equals(oldStatements)) {
            return;
        }
        method.getStatements().clear();
        for (String s : statements) {
            method.getStatements().addStatement(new FreeTextStatement(s));
        }
    }

}
