package com.galberio.codegen;

import com.galberio.codegen.hibernate.HibernateHelperBuilder;
import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.core.ClassifierData;
import com.galberio.core.OperationData;
import com.galberio.core.Query;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds the Java statements of an operation whose design is a query. The query runs on the
 * session of the HibernateHelper (on its entity manager for JPA). Each named parameter ":name" is
 * set from the operation parameter of the same name. A multiple operation returns the result
 * list, a single one the unique result cast to its type, and a void one executes an update.
 * A query with errors gives a statement that throws IllegalStateException with the errors.
 */
public class QueryBuilder {

	public String buildQueryCode(OperationData operation, Query query, String typeName) {
		if (!query.isOk()) {
			return "throw new IllegalStateException(\"" + javaString(query.getErrors().toString()) + "\");\n";
		}
		boolean jpa = PersistentFactory.platformIsJPA(operation.getProject());
		String helper = HibernateHelperBuilder.getConfiguredClassName(operation.getClassifier()) + "."
				+ HibernateHelperBuilder.GET_INSTANCE + "()";
		StringBuffer code = new StringBuffer();
		code.append(jpa ? "javax.persistence.Query query = " + helper + ".getEntityManager()" : "org.hibernate.Query query = "
				+ helper + ".getSession()");
		code.append(".createQuery(\"").append(javaString(query.getQuery())).append("\");\n");
		// A parameter used twice in the query is set once.
		Set<String> names = new LinkedHashSet<String>();
		for (Query.Token token : query.getTokens()) {
			if (token instanceof Query.Parameter) {
				names.add(((Query.Parameter) token).getName());
			}
		}
		for (String name : names) {
			code.append("query.setParameter(\"").append(name).append("\", ").append(name).append(");\n");
		}
		if (operation.getType().isVoidType()) {
			code.append("query.executeUpdate();\n");
		} else if (operation.isMultiple()) {
			code.append(jpa ? "return query.getResultList();\n" : "return query.list();\n");
		} else {
			code.append("return (").append(typeName).append(") query.").append(jpa ? "getSingleResult" : "uniqueResult").append("();\n");
		}
		return code.toString();
	}

	/**
	 * Escapes text for a Java string literal.
	 */
	private static String javaString(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
	}
}
