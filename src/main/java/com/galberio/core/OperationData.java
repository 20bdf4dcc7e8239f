/*
 * Models one operation (method or constructor) of a classifier. The return type and name come from
 * MemberData, parameters and thrown exceptions are held in DynamicLists, and an optional Eclipse
 * IMethod is kept when the operation was imported. At most one design is expected among a
 * DesignedMethod, a DesignedObjects or a Query. Imported operations fill their parameters lazily
 * through parameters() on first access, while set() parses text such as "int foo(int a) throws X"
 * into name, parameters and exceptions. Constructors carry the fixed name CONSTRUCTOR, which type,
 * name and signature methods replace with the classifier. XStreamConverter persists the data and
 * defers resolving exception types until a Project is available.
 */
package com.galberio.core;

import com.galberio.core.xstream.ResolveType;
import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.data.NameConflictException;
import com.galberio.data.NameException;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic_util.StringUtil;
import com.galberio.dynamic_util.Validator;
import com.galberio.types.JavaTypes;
import com.galberio.util.Timing;
import com.galberio.xstream.ProjectElementRef;
import com.galberio.xstream.ProjectElementResolver;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.beans.Introspector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

/**
 * Data for an operation supported by a classifier. Holds an IMethod from the
 * Eclipse Java Development Tools when the operation was imported.
 */
public class OperationData extends MemberData implements Operation {

	/**
	 * Used both as DynamicList names and as XStream element names, so renaming them changes the
	 * stored format.
	 */
	private static final String EXCEPTIONS = "exceptions";
	private static final String PARAMETERS = "parameters";

	/**
	 * This class writes and reads OperationData to/from XStream. The Eclipse
	 * IMethod is not stored.
	 */
	public static class XStreamConverter extends MemberDataConverter<OperationData> {

		public XStreamConverter(boolean cleanUp) {
			super(OperationData.class, cleanUp);
		}

		@Override
		protected void marshal(OperationData org, XStreamWriter out) {
			// Parameters, exceptions, query, objects and method are written in this order, and
			// unmarshal reads them back in the same order, so the two methods must change
			// together.
			super.marshal(org, out);
			out.write(org.parameters);
			// Exceptions are stored as type references, not objects, so they can be resolved again
			// against a project when read back.
			ResolveType.marshalTypeRefList(out, org.exceptions.getName(), "exception", org.exceptions.getStatic());
			out.writeObject(org.query);
			out.writeObject(org.objects);
			out.writeObject(org.method);
		}

		@Override
		protected void unmarshal(OperationData dup, XStreamReader in) {
			super.unmarshal(dup, in);
			dup.parameters = in.readDynamicList(dup, PARAMETERS);
			// Exceptions are only queued here; the list is replaced later by
			// ResolveExceptions.resolve.
			readTypeRefList(dup, in, EXCEPTIONS, "exception");
			// Creates any list still null, for example when the exceptions element was absent, so
			// later code can iterate without null checks.
			dup.initValues();
			Query q = in.readObject(dup, dup.query, Query.class);
			// Gives the read Query a back-reference to this operation.
			if (q!=null) q.setOperation(dup);
			in.readObject(dup, dup.objects, DesignedObjects.class);
			dup.setSuperiorOfChildren(new Data[]{ (Data) dup.objects.getStatic() });
			in.readObject(dup, dup.method, DesignedMethod.class);
			// set the superior when everything is read:
			DesignedMethod dupMethod = dup.method.getStatic();
			// The method's superior is set only after all parts are read, and a DataSuperior
			// statement block is re-parented recursively under the method.
			if (dupMethod!=null) {
				dupMethod.setSuperior(dup);
				Object block = dupMethod.getStatements();
				if (block instanceof DataSuperior) {
					((DataSuperior) block).setSuperiorRecursively(dupMethod);
				}
			}
		}

		/**
		 * Returns without changes when the optional list element is missing, leaving the
		 * exceptions list to initValues.
		 */
		private void readTypeRefList(OperationData parent, XStreamReader in, String name, String elementName) {
			if (!in.moveDownOptional(name)) return;
			// An inner instance is bound to the parent, so resolve() can replace that operation's
			// exceptions field.
			ResolveExceptions resolveLater = parent.new ResolveExceptions();
			while (in.moveDownOptional(elementName)) {
				ResolveType r = new ResolveType(in);
				in.endElement();
				resolveLater.resolvers.add(r);
			}
			in.endElement(); // list
			// Resolution waits until the project exists, because the referenced exception types
			// may not have been read yet.
			ProjectElementResolver.instance.resolveLater(resolveLater);
		}
	}
	
	private static final Logger log = Logger.getLogger(OperationData.class);
	
	/**
	 * Sentinel name that marks a constructor; isConstructor and buildNameAndParameters compare
	 * against it.
	 */
	static final String CONSTRUCTOR = "constructor";
	
	/**
	 * One list shared by every instance; getThrows returns this same object for transactions and
	 * test methods.
	 */
	private static ArrayList<TypeRef> EXCEPTION_IN_LIST = new ArrayList<TypeRef>();
	static {
		EXCEPTION_IN_LIST.add(new TypeName("Exception"));
	}

	private DynamicList<Variable> parameters;
	private DynamicList<TypeRef> exceptions;
	/**
	 * Java element in the IDE if available, otherwise null.
	 */
	private IMethod eclipseMethod;
	/**
	 * Design of the operation, inside.
	 */
	private DynamicObject<DesignedMethod> method = new DynamicObject<DesignedMethod>(this, "method");
	/**
	 * Object design of the operation, one of the three design kinds returned by getDesign.
	 */
	private DynamicObject<DesignedObjects> objects = new DynamicObject<DesignedObjects>(this, "objects");
	private DynamicObject<Query> query = new DynamicObject<Query>(this, "query");
	private static final long serialVersionUID = 2004052202L;
	private static int version = 4;

	/**
	 * Create a constructor operation.
	 */
	public static OperationData createConstructor(Classifier type) {
		// Created with a null return type; getType and getTypeName answer from the classifier for
		// constructors instead.
		OperationData op = new OperationData((TypeRef) null, 0, CONSTRUCTOR);
		assert op.isConstructor();
		return op;
	}

	/**
	 * Create an operation with the given return type and name.
	 */
	public static OperationData createFunction(TypeRef type, String name) {
		return new OperationData(type, 0, name);
	}

	/**
	 * Create an operation with the given return type, array count and name.
	 */
	public static OperationData createFunction(Classifier type, int arrayCount, String name) {
		return new OperationData(type, arrayCount, name);
	}

	private static TypeRef findReturnType(Project project, IType type, String signature, int arrayCount)
			throws JavaModelException {
		// For an array return, the JDT signature is reduced to its element type, e.g. "[[I" has
		// array count 2 and element type "I"; the count is kept separately.
		if (arrayCount > 0) signature = Signature.getElementType(signature);
		TypeRef returnType = project.getClassifierByElementSignature(type, signature);
		// Import fails outright if the return type cannot be resolved in the project.
		if (returnType == null) throw new IllegalStateException("Did not find type '" + signature + "'");
		return returnType;
	}

	/**
	 * Import a method.
	 * @param project Project used to look up the types.
	 * @param cl Classifier used as scope for the exception types.
	 * @param method IMethod to import.
	 * @throws JavaModelException If there is a problem traversing Eclipse
	 *             source.
	 */
	public static OperationData importJavaMethod(Project project, Classifier cl, IMethod method)
			throws JavaModelException {
		// Only the return type and exceptions are resolved here; parameters are left for
		// parameters() to load on first access from the stored IMethod.
		long time = Timing.start();
		if (log.isDebugEnabled()) log.debug("importJavaMethod " + method.getElementName());
		Validator.checkNotNull(method, "method");
		String returnSignature = method.getReturnType();
		int arrayCount = Signature.getArrayCount(returnSignature);
		TypeRef returnType = findReturnType(project, method.getDeclaringType(), returnSignature, arrayCount);
		OperationData op = new OperationData(returnType, arrayCount, method);
		ArrayList<String> exceptionTypes = new ArrayList<>();
		// Exception signatures are turned into readable type names, then resolved against the
		// classifier scope by setExceptions.
		for (String exceptionSignature:method.getExceptionTypes()) {
			String exceptionType = Signature.toString(exceptionSignature);
			exceptionTypes.add(exceptionType);
		}
		op.setExceptions(cl, exceptionTypes);
		Timing.logTime("importJavaMethod", method.getElementName(), time);
		assert method.isConstructor() == op.isConstructor();
		assert op.getArrayCount()==arrayCount:"arrayCount "+op.getArrayCount()+" != "+arrayCount;
		return op;
	}

	/**
	 * Each parameter is resolved from its element signature with the array count split off, e.g.
	 * "[Ljava.lang.String;" gives count 1 and element "Ljava.lang.String;". A type that is not
	 * found throws, leaving earlier parameters already added.
	 */
	private void initParameters(Project project, IMethod method) throws JavaModelException {
		long time = Timing.start();
		String[] paramNames = method.getParameterNames();
		String[] paramTypes = method.getParameterTypes();
		for (int i = 0; i < paramTypes.length; i++) {
			String paramSignature = paramTypes[i];
			int paramArrayCount = Signature.getArrayCount(paramSignature);
			if (paramArrayCount > 0) paramSignature = Signature.getElementType(paramSignature);
			TypeRef paramType = project.getClassifierByElementSignature(method.getDeclaringType(), paramSignature);
			if (paramType == null) {
				throw new RuntimeException("Did not find parameter type " + paramSignature);
			}
			Variable param = VariableData.createVariable(paramType, paramArrayCount, paramNames[i]);
			parameters.add(param);
			// The superior is set after adding so each imported parameter belongs to this
			// operation.
			param.setSuperior(this);
		}
		Timing.logTime("initParameters", method.getElementName(), time);
		assert getParameters().length == method.getNumberOfParameters();
	}

	/**
	 * Lazy loader for parameters. The list is null only after the IMethod constructor, which skips
	 * initValues; on first call it is created and, for an imported operation, filled from JDT.
	 * JavaModelException is rethrown unchecked.
	 */
	private DynamicList<Variable> parameters() {
		if (parameters == null) {
			parameters = new DynamicList<Variable>(this, PARAMETERS);
			if (eclipseMethod != null) {
				Project project = getProject();
				try {
					initParameters(project, eclipseMethod);
				} catch (JavaModelException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return parameters;
	}

	/**
	 * The id is the full signature, so overloads that differ only in parameter types get different
	 * ids.
	 */
	public String getId() {
		return getSignature();
	}

	/**
	 * Get the method handle from the Eclipse JDT, if existing, null if not.
	 * @return Return IMethod.
	 */
	public IJavaElement getJavaElement() throws JavaModelException {
		// Null when the classifier has no Java element. Otherwise each parameter becomes a
		// resolved JDT type signature with its array dimensions, e.g. java.lang.String with array
		// count 1 becomes "[Ljava.lang.String;", and the method is returned only if JDT reports it
		// as existing.
		IType type = (IType) getClassifier().getJavaElement();
		if (type == null) return null;
		int sz = parameters().size();
		String[] parameterTypeSignatures = new String[sz];
		for (int i = 0; i < sz; i++) {
			VariableData param = (VariableData) parameters().get(i);
			String typeName = param.getType().getFullName();
			boolean resolved = true;
			String signature = Signature.createTypeSignature(typeName, resolved);
			signature = Signature.createArraySignature(signature, param.getArrayCount());
			parameterTypeSignatures[i] = signature;
		}
		IMethod m = type.getMethod(getName(), parameterTypeSignatures);
		return m.exists() ? m : null;
	}

	public boolean testAttribute(Object target, String name, String value) {
		// Only the sessionProperty/javaElement pair is answered; a JavaModelException while
		// looking up the element counts as false.
		if (name.equals("sessionProperty") && value.equals("javaElement")) {
			try {
				if (getJavaElement() != null) return true;
				else return false;
			} catch (JavaModelException e) {
				return false;
			}
		}
		return false;
	}

	public DesignedMethod setEclipseMethod(IMethod javaMethod) {
		if (javaMethod != eclipseMethod) {
			eclipseMethod = javaMethod;
		}
		// A DesignedMethod is created when none exists, so the caller always gets a non-null
		// design back.
		if (method.get() == null) {
			DesignedMethod m = new DesignedMethod(getClassifier());
			this.setMethod(m);
		}
		assert method.getStatic().getOperation() == this;
		assert method.getStatic().getJavaCode() == javaMethod;
		return method.getStatic();
	}

	public IMethod getEclipseMethod() {
		return eclipseMethod;
	}

	/**
	 * Build and return the signature for the given method, with fully
	 * qualified parameter types.
	 */
	public static String buildSignature(Project project, IMethod method)
			throws JavaModelException {
		// For a constructor, the name is taken from the declaring type's type-qualified name.
		// Simple types are kept as written, and other parameter types are looked up in the project
		// relative to the declaring compilation unit; an unknown type throws
		// IllegalArgumentException. The result looks like "foo(int,java.lang.String)".
		long time = Timing.start();
		String methodName;
		if (!method.isConstructor()) {
			methodName = method.getElementName();
		} else if (method.getDeclaringType() != null) {
			methodName = method.getDeclaringType().getTypeQualifiedName();
		} else {
			methodName = method.getElementName();
		}
		String[] paramTypes = method.getParameterTypes();
		String[] fullyQualifiedTypes = new String[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++) {
			String typeName = Signature.toString(paramTypes[i]);
			if (JavaTypes.isSimple(typeName)) {
				fullyQualifiedTypes[i] = typeName;
			} else {
				IType paramType = Project.findTypeInProject(
						method.getJavaProject(),
						method.getDeclaringType().getCompilationUnit(), typeName);
				if (paramType == null)
					throw new IllegalArgumentException("Unknown type: "
							+ typeName);
				fullyQualifiedTypes[i] = paramType.getFullyQualifiedName();
			}
		}
		String ret = buildSignature(methodName, fullyQualifiedTypes);
		Timing.logTime("buildSignature", ret, time);
		return ret;
	}

	/**
	 * Constructor for serialization.
	 */
	public OperationData() {
		// Used by deserialization; both lists start empty and are filled by the converter.
		initValues();
	}

	private OperationData(TypeRef returnType, int arrayCount, String name) {
		super(returnType, arrayCount, name);
		initValues();
	}

	private OperationData(TypeRef returnType, int arrayCount, IMethod method)
			throws JavaModelException {
		// Imported constructors get the CONSTRUCTOR name whatever JDT calls them.
		super(returnType, arrayCount, method.isConstructor() ? CONSTRUCTOR : method.getElementName());
		this.eclipseMethod = method;
		setJdtFlags(method.getFlags());
		// Only exceptions is created here; parameters stays null on purpose so parameters() loads
		// it from the IMethod.
		exceptions = new DynamicList<TypeRef>(this, EXCEPTIONS);
	}

	/**
	 * Keeps existing lists and only creates missing ones.
	 */
	private void initValues() {
		if (parameters==null) this.parameters = new DynamicList<Variable>(this, PARAMETERS);
		if (exceptions==null) this.exceptions = new DynamicList<TypeRef>(this, EXCEPTIONS);
	}
	
	@Override
	public void setSuperior(DataCollection c) {
		// The superior must be a ClassifierData, otherwise the cast throws; the designed method is
		// then re-parented to this operation.
		ClassifierData cl = (ClassifierData) c;
		super.setSuperior(cl);
		if (method != null && method.getStatic() != null) {
			method.getStatic().setSuperior(this);
		}
	}

	@Override
	public void set(String text) throws NameException {
		// Recalculation of derived values is paused for the whole update, and the finally block
		// resumes it even when extract throws NameException.
		DerivedValue.evaluatePause();
		try {
			// Example: "int foo(int a, String b) throws IOException, X" sets parameters from "int
			// a, String b", exceptions from "IOException, X", and passes "int foo" to extract.
			// Text without '(' goes to extract whole.
			String remaining = text;
			/*
			 * if the text has a ( then reset the parameters with the
			 * setParameters(s)
			 */
			int paramStart = remaining.indexOf('(');
			if (paramStart >= 0) {
				int paramEnd = remaining.indexOf(')', paramStart);
				// Without a matching ')' neither parameters nor exceptions change, but the text
				// from '(' on is still cut off.
				if (paramEnd > paramStart) {
					String params = remaining.substring(paramStart + 1,
							paramEnd);
					setParameters(params);
					int exceptionsStart = remaining
							.indexOf("throws ", paramEnd + 1);
					String throwsExceptions;
					// Without a "throws " clause an empty string is split and set, so the declared
					// exceptions are replaced.
					if (exceptionsStart > 0) {
						exceptionsStart += "throws ".length();
						throwsExceptions = remaining.substring(exceptionsStart);
					} else {
						throwsExceptions = "";
					}
					List<String> exceptionTypes = StringUtil.split(
							throwsExceptions, ",");
					setExceptions(getClassifier(), exceptionTypes);
				}
				remaining = remaining.substring(0, paramStart);
			}
			extract(remaining);
		} finally {
			DerivedValue.evaluateContinue();
		}
	}

	@Override
	public String get() {
		// Starts from the member text of MemberData and appends each parameter's own text,
		// separated by ", ".
		StringBuffer buf = new StringBuffer(super.get());
		buf.append('(');
		Variable[] params = getParameters();
		for (int i = 0; i < params.length; i++) {
			if (i > 0) buf.append(", ");
			buf.append(((VariableData) params[i]).get());
		}
		buf.append(')');
		return buf.toString();
	}

	public Variable getParameter(int i) {
		return parameters().get(i);
	}
	
	public void addParameter(Variable param) {
		addParameterImpl(param);
		// After adding, the parameter must report the same classifier as this operation.
		assert param.getClassifier()==getClassifier();
	}

	/**
	 * Add parameter without further checking. 
	 * Returns the index where added.
	 */
	private int addParameterImpl(Variable param) {
		// Adding to an imported operation is not supported, as the assertion states.
		assert this.eclipseMethod == null : "Not implemented";
		add(parameters(), param);
		assert param.getSuperior()==this;
		assert parameters().size() > 0;
		return parameters().size() - 1;
	}

	public void removeParameter(Variable param) {
		assert parameters().size() > 0;
		remove(parameters(), param);
		// Removal must detach the parameter from this operation.
		assert param.getSuperior()==null;
	}

	public Variable[] getParameters() {
		// Returns a new array, so changing it does not change the parameters.
		return parameters().toArray(new Variable[parameters().size()]);
	}

	/**
	 * Returns the first parameter with the exact name, or null.
	 */
	public Variable findParameter(String name) {
		for (Variable param:parameters()) {
			if (name.equals(param.getName())) {
				return param;
			}
		}
		return null;
	}

	public Variable addParameter(String paramType, String paramName) {
		Variable newParam = createParameter(paramType, paramName);
		addParameter(newParam);
		return newParam;
	}

	/**
	 * Add parameter without further checking. 
	 * Returns the index where added.
	 */
	private int addParameterImpl(String paramType, String paramName) {
		Variable newParam = createParameter(paramType, paramName);
		return addParameterImpl(newParam);
	}

	/**
	 * The text is split by StringUtil at a space into type and name, e.g. "int count".
	 */
	public void addParameter(String param) {
		addParameter(StringUtil.stringBefore(param, ' '), StringUtil
				.stringAfter(param, ' '));
	}

	/**
	 * Add parameter without further checking. 
	 * Returns the index where added.
	 */
	private int addParameterImpl(String param) {
		return addParameterImpl(StringUtil.stringBefore(param, ' '), StringUtil
				.stringAfter(param, ' '));
	}

	/**
	 * Existing parameters are reused by position and updated in place, new ones are appended, and
	 * any left over are removed and detached. Example: three parameters and text "int a, int b"
	 * update the first two and remove the third. An empty string removes all of them.
	 */
	private void setParameters(String params) {
		if (params != null) params = params.trim();
		String[] paramWords;
		// still need to handle generics
		if ("".equals(params)) paramWords = new String[0];
		else paramWords = params.split(",");
		int numParams = 0;
		for (int paramNo = 0; paramNo < paramWords.length; paramNo++) {
			String param = paramWords[paramNo].trim();
			if (param.length() > 0) {
				setParameter(paramNo, param);
				numParams++;
			}
		}
		DynamicList<Variable> parametersList = parameters();
		// remove remaining:
		for (int i = parametersList.size() - 1; i >= numParams; i--) {
			Variable param = parametersList.get(i);
			parametersList.remove(i);
			param.setSuperior(null);
		}
	}

	private void setParameter(int no, String s) {
		// A new parameter is appended only when the index is exactly the next free position; lower
		// indexes update the existing parameter's text.
		if (no == parameters().size()) {
			addParameterImpl(s);
		} else {
			VariableData param = (VariableData) getParameter(no);
			param.set(s);
		}
	}

	/**
	 * The type text is parsed by MemberTypeInfo and resolved in the scope of this operation's
	 * classifier, keeping its multiplicity and array count.
	 */
	private Variable createParameter(String paramType, String paramName) {
		MemberData.MemberTypeInfo type = new MemberData.MemberTypeInfo(paramType, true);
		return new VariableData(type.getType(getClassifier()), type.mult, type.arrayCount, paramName);
	}

	/**
	 * Duplicates are detected by full name, and a plain TypeName is stored for a new one.
	 */
	public void addThrows(String exceptionName) {
		DerivedValue.evaluatePause();
		try {
			for (TypeRef e : exceptions) {
				if (exceptionName.equals(e.getFullName())) return;
			}
			exceptions.add(new TypeName(exceptionName));
			assert exceptions.size() > 0;
		} finally {
			DerivedValue.evaluateContinue();
		}
	}

	public void addThrows(TypeRef exception) {
		DerivedValue.evaluatePause();
		try {
			String exceptionName = exception.getFullName();
			for (TypeRef e : exceptions) {
				if (exceptionName.equals(e.getFullName())) return;
			}
			exceptions.add(exception);
			assert exceptions.size() > 0;
		} finally {
			DerivedValue.evaluateContinue();
		}
	}

	/**
	 * Removes the first exception with the same full name; returning right after the removal stops
	 * the iteration over the changed list.
	 */
	public void removeThrows(TypeRef exception) {
		DerivedValue.evaluatePause();
		try {
			String exceptionName = exception.getFullName();
			for (TypeRef e : exceptions) {
				if (exceptionName.equals(e.getFullName())) {
					exceptions.remove(e);
					return;
				}
			}
		} finally {
			DerivedValue.evaluateContinue();
		}
	}

	public void removeThrows(String exceptionName) {
		DerivedValue.evaluatePause();
		try {
			for (TypeRef e : exceptions) {
				if (exceptionName.equals(e.getFullName())) {
					exceptions.remove(e);
					return;
				}
			}
		} finally {
			DerivedValue.evaluateContinue();
		}
	}

	/**
	 * Replaces the whole content of the list; addThrows checks for duplicates, this method does
	 * not.
	 */
	public void setThrows(List<TypeRef> exceptions) {
		this.exceptions.set(exceptions);
	}

	/**
	 * The stored list is bypassed for transactions and test methods, so exceptions added to them
	 * do not show up here.
	 */
	public List<TypeRef> getThrows() {
		// transactions and test methods throw Exception
		if (OperationStereotype.TRANSACTION.equals(getStereotype())
				|| isTestMethod()) return EXCEPTION_IN_LIST;
		return exceptions;
	}

	@Override
	public int getAccess() {
		// test methods are public
		if (isTestMethod()) return 1;
		return super.getAccess();
	}

	/**
	 * True only for a name starting with "test" in a classifier whose stereotype marks it as a
	 * test class.
	 */
	public boolean isTestMethod() {
		if (getName().startsWith("test")) {
			ClassifierData cl = getClassifier();
			ClassStereotype classStereotype = cl.getClassStereotype();
			if (classStereotype != null && classStereotype.isTestClass())
				return true;
		}
		return false;
	}

	/**
	 * Get the exceptions that the DesignedMethod can throw but that this
	 * operation does not declare.
	 */
	public List<TypeRef> getUnhandledExceptions() {
		// Compares the DesignedMethod's exceptions by full name with the stored declarations, not
		// with getThrows, so the implicit Exception of transactions and tests is not counted as
		// declared.
		List<TypeRef> list = new LinkedList<TypeRef>();
		if (method.get()!=null) {
			List<TypeRef> methodThrows = method.get().getThrows();
			for (TypeRef methodException:methodThrows) {
				if (!throwsException(methodException)) {
					// This one was not found i.e unhandled exception
					list.add(methodException);
				}				
			}
		}
		return list;
	}

	/**
	 * Check if this operation declares to throw this exception.
	 */
	public boolean throwsException(TypeRef exception) {
		String exceptionName = exception.getFullName();
		for (Iterator i = exceptions.iterator(); i.hasNext();) {
			TypeRef throwsException = (TypeRef) i.next();
			String throwsName = throwsException.getFullName();
			if (throwsName.equals(exceptionName)) return true;
		}
		return false;
	}

	/**
	 * Each name is trimmed and resolved in the given scope, and then the whole list is replaced at
	 * once; a name that resolves to null is caught only when assertions are enabled.
	 */
	private void setExceptions(Classifier scope, List<String> exceptionTypes) {
		ArrayList<TypeRef> newExceptions = new ArrayList<>();
		for (String exceptionName : exceptionTypes) {
			exceptionName = exceptionName.trim();
			MemberData.MemberTypeInfo typeInfo = new MemberData.MemberTypeInfo(exceptionName, false);
			TypeRef exception = typeInfo.getType(scope);
			assert exception != null : exceptionName + " not found";
			newExceptions.add(exception);
		}
		exceptions.set(newExceptions);
	}

	@Override
	public void add(Data d) throws NameConflictException {
		// Variables added as children become parameters; other data goes to MemberData.
		if (d instanceof Variable) {
			addParameter((Variable) d);
		} else {
			super.add(d);
		}
	}

	@Override
	public void remove(Data d) {
		if (d instanceof Variable) {
			removeParameter((Variable) d);
		} else {
			super.remove(d);
		}
	}

	/**
	 * The new design is created for the superior classifier, which must be a ClassifierData.
	 */
	public DesignedMethod designMethod() {
		if (method.get()==null) {
			ClassifierData cl = (ClassifierData) getSuperior();
			DesignedMethod m = new DesignedMethod(cl);
			setMethod(m);
		}
		return method.get();
	}

	/**
	 * The previous design is detached before the new one is attached, so only the current
	 * DesignedMethod points to this operation.
	 */
	public void setMethod(DesignedMethod m) {
		if (method.getStatic() != null) {
			method.getStatic().setSuperior(null);
		}
		method.set(m);
		if (m != null) m.setSuperior(this);
	}

	/**
	 * Throws IllegalStateException if a method or query design already exists, keeping a single
	 * design kind per operation.
	 */
	public DesignedObjects designObjects() {
		DesignedObjects design = getObjects();
		if (design == null) {
			if (getDesign() != null) { 
				throw new IllegalStateException(this.getSignature()+" is already designed");
			}
			design = new DesignedObjects();
			setObjects(design);
		}
		return design;
	}

	/**
	 * Get the design of the operation.
	 * @return Return DesignedMethod, DesignedObjects or Query. Null if there is no design.
	 */
	public Object getDesign() {
		// When several designs are set, the method wins, then objects, then the query.
		DesignedMethod m = getMethod();
		Query q = getQuery();
		DesignedObjects obj = getObjects();
		if (m != null) return m;
		if (obj != null) return obj;
		if (q != null) return q;
		return null;
	}

	public DesignedMethod getMethod() {
		return method.get();
	}
	
	private void setObjects(DesignedObjects obj) {
		if (objects.getStatic()!=null) objects.getStatic().setSuperior(null);
		objects.set(obj);
		if (obj!=null) obj.setSuperior(this);
	}
	
	/**
	 * Get objects.
	 */
	public DesignedObjects getObjects() {
		return objects.get();
	}

	public Query getQuery() {
		return query.get();
	}
	
	public void setQuery(Query query) {
		this.query.set(query);
	}
	
	@Override
	protected void evaluateErrors() {
		super.evaluateErrors();
		// Parameters not yet lazily loaded are skipped, so evaluating errors does not import them.
		if (parameters!=null) for (Variable param:parameters) {
			if (!param.exists()) errors.add("Parameter: "+param+" does not exist");
			else if (!param.isOk()) errors.addAll(param.getErrors());
			errors.addIfNotNull(JavaTypes.checkLegalJavaIdentifier(param.getName()));
		}
		if (exceptions!=null) {
			for (TypeRef e:exceptions) {
				if (!e.exists()) errors.add("Type does not exist: "+e.getFullName());
			}
		}
		DesignedMethod m = getMethod();
		getObjects();
		Query q = getQuery();
		if (m!=null) errors.addAll(m.getErrors());
		if (q!=null) {
			errors.addAll(q.getErrors());
		}
	}

	public boolean isConstructor() {
		return getName().equals(CONSTRUCTOR);
	}

	@Override
	public boolean isAbstract() {
		// 1024 is the abstract modifier
		if (getModifier(1024)!=0) return true;
		else return false;
	}

	@Override
	public TypeRef getType() {
		// A constructor's type is its own classifier.
		if (isConstructor()) return getClassifier();
		return super.getType();
	}

	@Override
	public String getTypeName() {
		if (isConstructor()) return getClassifier().getName();
		return super.getTypeName();
	}

	@Override
	public String getTypeFullName() {
		if (isConstructor()) return getClassifier().getFullName();
		return super.getTypeFullName();
	}

	@Override
	public String getSignature() {
		return buildNameAndParameters(this, false, true);
	}

	public String getShortSignature() {
		return buildNameAndParameters(this, false, false);
	}

	/**
	 * This is used for building signature.
	 */
	static String buildNameAndParameters(Operation op, boolean paramNames, boolean fullTypeNames) {
		StringBuffer buf = new StringBuffer();
		String opName = op.getName();
		if (!opName.equals(CONSTRUCTOR)) {
			buf.append(opName);
		} else if (op.getClassifier() != null) {
			buf.append(op.getClassifier().getName());
		} else {
			buf.append(opName);
		}
		buf.append('(');
		Variable[] parameters = op.getParameters();
		for (int i = 0; i < parameters.length; i++) {
			VariableData param = (VariableData) parameters[i];
			if (i > 0) buf.append(',');
			buf.append(fullTypeNames? param.getTypeFullName():param.getTypeName());
			buf.append(param.getArrayCode());
			if (paramNames) {
				buf.append(' ').append(param.getName());
			}
		}
		buf.append(')');
		return buf.toString();
	}

	/**
	 * Joins the given parameter strings with commas and no spaces, e.g.
	 * "foo(int,java.lang.String)".
	 */
	public static String buildSignature(String methodName,
			String[] paramSignatures) {
		StringBuffer buf = new StringBuffer();
		buf.append(methodName);
		buf.append('(');
		for (int i = 0; i < paramSignatures.length; i++) {
			if (i > 0) buf.append(',');
			buf.append(paramSignatures[i]);
		}
		buf.append(')');
		return buf.toString();
	}

	public static String[] getVariableTypes(Variable[] variables) {
		String[] paramTypes = new String[variables.length];
		for (int i = 0; i < variables.length; i++) {
			Variable param = variables[i];
			// Uses the full type name when the type is known, otherwise the parameter's own type
			// name.
			paramTypes[i] = param.getType()!=null?param.getType().getFullName():param.getTypeName();
		}
		return paramTypes;
	}

	/**
	 * Produces only a declaration with an empty body, each line prefixed by the margin.
	 */
	public String getMethodCode(String marigin) {
		String access = getAccessString();
		StringBuffer javaCode = new StringBuffer(marigin);
		if (access.length() > 0) {
			javaCode.append(access).append(" ");
		}
		javaCode.append(getModifiersString());
		javaCode.append(getTypeName()).append(' ');
		javaCode.append(buildNameAndParameters(this, true, true)).append("\n");
		javaCode.append(marigin).append("{\n");
		javaCode.append(marigin).append("}\n");
		return javaCode.toString();
	}

	public int getAccessMethodType() {
		return accessMethodType(getName(), getTypeName(), parameters().size());
	}

	/**
	 * These are the method types to be interpreted as property accessors.
	 * @param name
	 * @param typeName
	 * @param numParams
	 * @return 0=not, 1=get, 2=set, 3=add, 4=remove
	 */
	public static int accessMethodType(String name, String typeName,
			int numParams) {
		// Only the prefix and the parameter count are checked, so "settle(x)" also counts as a
		// setter (2) and "getName()" returning String counts as a getter (1).
		if (name.startsWith("get") && numParams == 0
				&& !typeName.equals("void")) {
			return 1;
		} else if (name.startsWith("is") && numParams == 0
				&& typeName.equals("boolean")) {
			return 1;
		} else if (name.startsWith("set") && numParams == 1) {
			return 2;
		} else if (name.startsWith("add") && numParams == 1) {
			return 3;
		} else if (name.startsWith("remove") && numParams == 1) {
			return 4;
		} else {
			return 0;
		}
	}

	public Variable getProperty() {
		return getClassifier().findVariable(getPropertyName());
	}
	
	/**
	 * Unlike accessMethodType, return types are not checked, so "isX()" returning int still gives
	 * a name. Introspector.decapitalize turns "FooBar" into "fooBar" but leaves "URL" unchanged.
	 */
	public String getPropertyName() {
		String name = getName();
		int numParams = parameters().size();
		String propName;
		if (name.startsWith("get") && numParams == 0) {
			propName = name.substring("get".length());
		} else if (name.startsWith("is") && numParams == 0) {
			propName = name.substring("is".length());
		} else if (name.startsWith("set") && numParams == 1) {
			propName = name.substring("set".length());
		} else if (name.startsWith("add") && numParams == 1) {
			propName = name.substring("add".length());
		} else if (name.startsWith("remove") && numParams == 1) {
			propName = name.substring("remove".length());
		} else {
			return null;
		}
		return Introspector.decapitalize(propName);
	}

	public MemberInfo getPropertyInfo() {
		// A getter describes the property itself; setters, adders and removers describe it through
		// their single parameter.
		switch (getAccessMethodType()) {
		case 1:
			// get
			return this;
		case 2:
			// set
		case 3:
			// add
		case 4:
			// remove
			return getParameter(0);
		default:
			return null;
		}
	}

	public TypeRef getPropertyType() {
		switch (getAccessMethodType()) {
		case 1:
			// get
			return getType();
		case 2:
			// set
		case 3:
			// add
		case 4:
			// remove
			return getParameter(0).getType();
		default:
			throw new RuntimeException("This is not an accessor: " + toString());
		}
	}
	
	/**
	 * Adders and removers imply a collection, so they report "*" whatever their parameter says.
	 */
	public String getPropertyMultiplicity() {
		switch (getAccessMethodType()) {
		case 1:
			// get
			return getMultiplicity();
		case 2:
			// set
			return getParameter(0).getMultiplicity();
		case 3:
			// add
		case 4:
			// remove
			return "*";
		default:
			throw new RuntimeException("This is not an accessor: " + toString());
		}		
	}
	
	@Override
	public String toString() {
		// Reads the stored lists without calling parameters(), so printing never starts a JDT
		// import; "not initialized" marks a list that has not been loaded yet.
		StringBuffer buf = new StringBuffer();
		buf.append(this.getNameStatic());
		buf.append('(');
		if (parameters != null) {
			List<Variable> params = parameters.getStatic();
			for (int i = 0; i < params.size(); i++) {
				Variable param = params.get(i);
				if (i > 0) buf.append(',');
				buf.append(param.toString());
			}
		} else {
			buf.append("not initialized");
		}
		buf.append(')');
		return buf.toString();
	}

	@Override
	protected void cleanUp() {
		super.cleanUp();
		if (exceptions==null) return;
		int sz = exceptions.size();
		for (int i=0; i<sz; i++) {
			TypeRef t = exceptions.get(i);
			// A ClassifierData exception that no longer exists is replaced by a TypeName with its
			// full name, so the name is kept.
			if (t instanceof ClassifierData && !t.exists()) {
				// replace a missing exception class by its name
				exceptions.set(i, new TypeName(t.getFullName()));
				assert this.getType().exists();
			}
		}
	}
	
	/**
	 * Start the designs of this operation.
	 */
	@Override
	public void start() {
		// Starts each design that is present after the member itself.
		super.start();
		if (method.getStatic()!=null) method.getStatic().start();
		if (objects.getStatic()!=null) objects.getStatic().start();
		if (query.getStatic()!=null) query.getStatic().start();
	}

	private class ResolveExceptions implements ProjectElementRef {

		private ArrayList<ResolveType> resolvers = new ArrayList<>();

		/**
		 * Builds a fresh exceptions list from the resolvers in the order they were read, replacing
		 * whatever initValues created.
		 */
		public void resolve(Object context) {
			Project project = (Project) context;
			exceptions = new DynamicList<TypeRef>(OperationData.this, EXCEPTIONS);
			for (ResolveType r:resolvers) {
				TypeRef e = r.resolveElement(project);
				exceptions.add(e);
			}
		}
	}

}
