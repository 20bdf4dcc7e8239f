/*
 * Holds a query as a dynamic list of tokens and turns them back into query text: each token
 * supplies its own text and picks its separator from the token before it. Tokens come from parsing
 * text, from builder constructors, or from the where-helpers. Parameter tokens stay bound to the
 * owning operation's parameters through an UpdateParameter derived value created in start. After
 * deserialization the operation is restored with setOperation, which lets tokens bind, and start
 * then launches tracking. Nested XStream converters store tokens compactly and defer type or
 * variable lookup to ProjectElementResolver when it can't be done while reading.
 */
package com.galberio.core;

import com.galberio.core.xstream.ResolveType;
import com.galberio.core.xstream.ResolveVariable;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicValue;
import com.galberio.parser.ParserException;
import com.galberio.util.Util;
import com.galberio.xstream.ProjectElementRef;
import com.galberio.xstream.ProjectElementResolver;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class Query implements DynamicParent {
	private static final Logger log = Logger.getLogger(Query.class);

	/**
	 * Base token: by default a single space goes before any token that follows another, and
	 * nothing goes before the first. init and start are hooks that Query calls from setOperation
	 * and start, and they do nothing here.
	 */
	public static abstract class Token {

		/**
		 * A null prev means this is the first token, so no separator is emitted.
		 */
		public String getSeparator(Token prev) {
			if (prev != null)
				return " ";
			else
				return "";
		}

		public abstract String getQueryText();

		public abstract boolean newline();

		public abstract String getWarning();

		/**
		 * The project element this token depends on; getReferences skips null results, so tokens
		 * without a dependency contribute nothing.
		 */
		public Object getReference() {
			return null;
		}

		void init(Query query) {
			// Do nothing
		}
		void start(Query query) {
			// Do nothing
		}
	}

	/**
	 * Operator text is emitted verbatim, for example the comparison that whereLiteral and
	 * whereParameter insert; XStreamConverterOperatorToken stores it as a bare string.
	 */
	public static class Operator extends Token {
		private String operator;

		public Operator() {
		}

		public Operator(String operator) {
			this.operator = operator;
		}

		public String getOperator() {
			return operator;
		}

		@Override
		public String getQueryText() {
			return operator;
		}

		@Override
		public boolean newline() {
			return false;
		}

		@Override
		public String getWarning() {
			return null;
		}

		@Override
		public String toString() {
			return "Query Operator " + operator;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof Operator) {
				final Operator that = (Operator) obj;
				return Util.equalObjects(this.operator, that.operator);
			} else
				return false;
		}

		@Override
		public int hashCode() {
			return operator.hashCode();
		}
	}

	/**
	 * Literal fragment emitted as is. A query whose text could not be parsed is kept as a single
	 * Text holding the whole input, which isOk and getErrors recognise.
	 */
	public static class Text extends Token {
		private String text;

		public Text() {
		}

		public Text(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		@Override
		public String getQueryText() {
			return text;
		}

		@Override
		public boolean newline() {
			return false;
		}

		@Override
		public String getWarning() {
			return null;
		}

		@Override
		public String toString() {
			return "Query Text '" + text + "'";
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof Text) {
				final Text that = (Text) obj;
				return Util.equalObjects(this.text, that.text);
			} else
				return false;
		}

		@Override
		public int hashCode() {
			return text.hashCode();
		}
	}

	/**
	 * Bare name token; consecutive VariableRefs are joined by a comma, so refs a then b render as
	 * "a, b".
	 */
	public static class VariableRef extends Token {
		private String name;

		public VariableRef() {
		}

		public VariableRef(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String getSeparator(Token prev) {
			if (prev instanceof VariableRef) {
				return ", ";
			}
			return super.getSeparator(prev);
		}

		@Override
		public String getQueryText() {
			return name;
		}

		@Override
		public boolean newline() {
			return false;
		}

		@Override
		public String getWarning() {
			return null;
		}

		@Override
		public String toString() {
			return "Query VariableRef " + name;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof VariableRef) {
				final VariableRef that = (VariableRef) obj;
				return Util.equalObjects(this.name, that.name);
			} else
				return false;
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}

	/**
	 * From-clause entry made of a type and an optional alias. As the first token it renders as
	 * "from T t", after another QueryVariable it adds ", T2 u", and after any other token it adds
	 * " from T t".
	 */
	public static class QueryVariable extends Token {
		/**
		 * Package-private so the XStream converter can assign it, including later through a
		 * deferred resolver callback.
		 */
		TypeRef type;
		private String name;

		public QueryVariable() {
		}

		public QueryVariable(TypeRef type) {
			this(type, null);
		}

		public QueryVariable(TypeRef type, String name) {
			this.type = type;
			this.name = name;
		}

		public TypeRef getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		@Override
		public Object getReference() {
			return type;
		}

		@Override
		public String getSeparator(Token prev) {
			if (prev instanceof QueryVariable) {
				return ", ";
			}
			if (prev != null) {
				return " from ";
			}
			return "from ";
		}

		@Override
		public String getQueryText() {
			final StringBuffer buf = new StringBuffer();
			buf.append(type.getFullName());
			if (name != null) {
				buf.append(" ").append(name);
			}
			return buf.toString();
		}

		@Override
		public boolean newline() {
			return true;
		}

		/**
		 * Warns when the referenced type no longer exists in the project; isOk treats any non-null
		 * warning as failure.
		 */
		@Override
		public String getWarning() {
			if (!type.exists())
				return type.getName() + " does not exist";
			else
				return null;
		}

		/**
		 * Looks up a variable named like the alias, but only when the type is a Classifier; any
		 * other TypeRef gives null.
		 */
		public Variable findClassVariable() {
			if (type instanceof Classifier) {
				final Classifier classifier = (Classifier) type;
				return classifier.findVariable(name);
			} else {
				return null;
			}
		}

		@Override
		public String toString() {
			return "Query Variable "
					+ ((type instanceof Classifier) ? "class=" + ((Classifier) type).getNameStatic()
							: "type=" + type.getName()) + ", name=" + name;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof QueryVariable) {
				final QueryVariable that = (QueryVariable) obj;
				return Util.equalObjects(this.type, that.type) && Util.equalObjects(this.name, that.name);
			} else
				return false;
		}

		@Override
		public int hashCode() {
			return (name != null ? name.hashCode() : 0) * 17 + type.hashCode();
		}
	}

	/**
	 * Reference to an operation parameter, rendered ":name" or, with braces, "(:name)". Both the
	 * variable and its name are kept so the token can be re-bound by name when the variable is
	 * deleted or replaced.
	 */
	public static class Parameter extends Token {
		private Variable var;
		private OperationData operation;
		private String name;
		private boolean braces;
		/**
		 * Transient: created in start and rebuilt after deserialization rather than stored.
		 */
		private transient UpdateParameter update;

		/**
		 * Null-safe lookup: without an operation there is nothing to bind to.
		 */
		private static Variable findParameter(OperationData operation, String name) {
			if (operation != null) {
				return operation.findParameter(name);
			} else
				return null;
		}

		public Parameter() {
		}

		public Parameter(OperationData operation, Variable var) {
			this.var = var;
			this.name = var.getNameStatic();
			this.operation = operation;
		}

		public Parameter(OperationData operation, String name) {
			this.operation = operation;
			this.name = name;
			this.var = findParameter(operation, name);
		}

		/**
		 * Called from Query.setOperation; binds to the query's operation and re-resolves the
		 * variable by the stored name. The query's operation must be non-null here, because
		 * findParameter is called on it directly.
		 */
		@Override
		void init(Query query) {
			this.operation = query.operation;
			this.var = operation.findParameter(name);
		}

		@Override
		public Object getReference() {
			return operation;
		}

		/**
		 * Only when an operation is known, registers an UpdateParameter owned by the query;
		 * evaluating it calls update, which keeps the binding current.
		 */
		@Override
		public void start(Query query) {
			if (operation != null) {
				update = new UpdateParameter(query, this);
				update.start();
			}
		}

		/**
		 * Stops the derived value; parseQuery calls this on the old tokens before swapping in the
		 * new list.
		 */
		public void dispose() {
			if (update != null) {
				update.dispose();
			}
		}

		/**
		 * Two steps in this order: first, if the bound variable has been deleted, its static name
		 * is saved, so the name survives; then, if there is no live variable, the operation is
		 * searched by that name. For example, a parameter deleted and re-added as "id" is picked
		 * up again.
		 */
		public void update() {
			// Store name here
			if (var != null && !var.exists()) {
				this.name = var.getNameStatic();
				log.debug(this + ": Stored parameter name: '" + name + "'");
			}
			if ((var == null || !var.exists())) {
				log.debug(this + ": Searching for parameter '" + name + "' in " + operation);
				this.var = operation.findParameter(name);
				if (var != null) {
					log.debug(this + ": Found parameter '" + name + "' in " + operation);
				}
			}
		}

		public void setBraces(final boolean braces) {
			this.braces = braces;
		}

		/**
		 * Prefers the live variable's name, so renaming the parameter changes the rendered text;
		 * the stored name is used only when unbound.
		 */
		public String getName() {
			return var != null ? var.getName() : name;
		}

		@Override
		public String getQueryText() {
			// For example name "id" gives ":id", or "(:id)" when braces is set.
			return (braces ? "(" : "") + ":" + getName() + (braces ? ")" : "");
		}

		@Override
		public boolean newline() {
			return true;
		}

		/**
		 * Tells apart a parameter that was never found from one that was found and later deleted.
		 */
		@Override
		public String getWarning() {
			if (var == null)
				return "Parameter '" + getName() + "' not found.";
			else if (!var.exists())
				return "Parameter '" + getName() + "' is deleted.";
			else
				return null;
		}

		public boolean isOk() {
			if (var != null && var.exists())
				return true;
			else
				return false;
		}

		@Override
		public String toString() {
			return "Parameter[var=" + ((var != null) ? var.getNameStatic() : "null") + ", name=" + name + "]";
		}

		/**
		 * Compares by variable when this side is bound and by name otherwise, so the result can
		 * depend on which operand is the receiver.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof Parameter) {
				final Parameter that = (Parameter) obj;
				if (this.var != null) {
					return Util.equalObjects(this.var, that.var);
				} else {
					return Util.equalObjects(this.name, that.name);
				}
			} else
				return false;
		}

		@Override
		public int hashCode() {
			if (var != null)
				return var.hashCode();
			else
				return name.hashCode();
		}
	}

	/**
	 * Derived value whose owner is the Query, a DynamicParent, and whose evaluation just refreshes
	 * one Parameter's binding; its label carries the parameter name.
	 */
	private static class UpdateParameter extends DerivedValue {
		private Parameter parameter;

		public UpdateParameter(Query owner, Parameter parameter) {
			super(owner, "UpdateParameter " + parameter.name);
			this.parameter = parameter;
		}

		@Override
		protected void evaluate() {
			parameter.update();
		}
	}

	/**
	 * Attribute access of the form object.variable, for example alias "c" with variable "status"
	 * renders "c.status".
	 */
	public static class ObjectVariable extends Token {
		private String object;
		Variable var;
		String name;

		public ObjectVariable() {
		}

		public ObjectVariable(String object, Variable var) {
			this.object = object;
			setVariable(var);
		}

		private void setVariable(Variable var) {
			this.var = var;
			this.name = var.getNameStatic();
		}
		
		public ObjectVariable(String object, String name) {
			this.object = object;
			this.name = name;
		}

		public String getName() {
			return object + "." + getVarName();
		}
		
		public String getVarName() {
			return var != null ? var.getName() : name;
		}

		@Override
		public Object getReference() {
			return var;
		}

		/**
		 * No separator after another ObjectVariable; otherwise a single space, even when it is the
		 * first token.
		 */
		@Override
		public String getSeparator(Token prev) {
			if (prev instanceof ObjectVariable) {
				return "";
			}
			return " ";
		}

		/**
		 * For a bound variable, the case of the first character is set to match the second: "Name"
		 * becomes "name", "xCoord" becomes "XCoord", "URL" stays "URL". Names shorter than two
		 * characters, and unbound stored names, are used unchanged.
		 */
		@Override
		public String getQueryText() {
			String queryVarName;
			if (var != null) {
				queryVarName = var.getName();
				if (queryVarName.length() >= 2) {
					char firstChar = queryVarName.charAt(0);
					String theRest = queryVarName.substring(1);
					if (Character.isUpperCase(queryVarName.charAt(1))) {
						queryVarName = Character.toUpperCase(firstChar) + theRest;
					} else {
						queryVarName = Character.toLowerCase(firstChar) + theRest;
					}
				}
			} else {
				queryVarName = name;
			}
			return object + "." + queryVarName;
		}

		@Override
		public boolean newline() {
			return false;
		}

		/**
		 * A missing variable and a deleted one give the same warning, which includes the object
		 * prefix from getName.
		 */
		@Override
		public String getWarning() {
			if (var == null || !var.exists())
				return "Object '" + getName() + "' not found.";
			else
				return null;
		}

		public boolean isOk() {
			if (var != null && var.exists())
				return true;
			else
				return false;
		}

		/**
		 * Returns the bound variable directly, which may be null when the token is unbound.
		 */
		public Variable findClassVariable() {
			return var;
		}

		@Override
		public String toString() {
			return "ObjectVariable[object=" + object + (var != null ? ", var=" + var.getNameStatic() : "") + ", name=" + name + "]";
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof ObjectVariable) {
				final ObjectVariable that = (ObjectVariable) obj;
				if (this.var != null) {
					return Util.equalObjects(this.var, that.var);
				} else {
					return Util.equalObjects(this.name, that.name);
				}
			} else
				return false;
		}

		@Override
		public int hashCode() {
			return object.hashCode() * 17 + getName().hashCode();
		}
	}

	/**
	 * Transient, so it is null after deserialization; start recreates it.
	 */
	private transient DynamicParentImpl parentDelegate = new DynamicParentImpl();
	/**
	 * Owned by this query as a DynamicList, so changes to it go through the dynamic framework.
	 */
	private DynamicList<Token> tokens = new DynamicList<Token>(this, "tokens");
	/**
	 * Transient; restored with setOperation after loading.
	 */
	private transient OperationData operation;

	/**
	 * Lenient form: text that fails to parse is kept as a single Text token and logged.
	 */
	public Query(final OperationData oper, final String text) {
		operation = oper;
		setQuery(text);
	}

	/**
	 * The boolean only selects this overload; parse errors reach the caller instead of being
	 * absorbed.
	 */
	public Query(final OperationData oper, final String text, boolean dummyToIndicateStrictParsing) throws ParserException {
		operation = oper;
		parseQuery(text);
	}

	/**
	 * Builds a default query: a from clause on the operation's return type, aliased by its
	 * lowercased first letter, then one id condition per parameter. For return type Customer with
	 * a single parameter x and a list parameter ys, it renders "from <Customer full name> c where
	 * c.id = :x and c.id in :ys".
	 */
	public Query(final OperationData oper) {
		this.operation = oper;

		TypeRef type = oper.getType();
		String typeName = type.getName();
		// A List return type has no entity to select from, so a placeholder type named "Class1" is
		// used instead.
		if ("List".equals(typeName) || typeName.endsWith(".List")) {
			type = new TypeName("Class1");
			typeName = "Class1";
		}
		String fromName = Character.toLowerCase(typeName.charAt(0)) + "";
		tokens.add(new QueryVariable(type, fromName));

		final Variable[] parameters = oper.getParameters();
		for (int i = 0; i < parameters.length; i++) {
			final Variable param = parameters[i];
			tokens.add(new Text(i == 0 ? "where" : "and"));
			tokens.add(new Text(fromName + ".id"));
			final String comparator;
			// "=" only for a single-valued parameter whose type is not named List; any other
			// parameter is compared with "in".
			if (param.isSingle() && !"List".equals(param.getType().getName()))
				comparator = "=";
			else
				comparator = "in";
			tokens.add(new Text(comparator));
			Parameter parameter = new Parameter(oper, param);
			tokens.add(parameter);
			// Started right away so the new token follows later renames or deletions of the
			// parameter.
			parameter.start(this);
		}
	}
	
	/**
	 * Minimal query selecting from one type; for example a type named "Order" gets the alias "o".
	 */
	public Query(OperationData oper, TypeRef from) {
		this.operation = oper;
		final String alias = Character.toLowerCase(from.getName().charAt(0)) + "";
		tokens.add(new QueryVariable(from, alias));
	}
	
	public Query() {
	}

	public boolean exists() {
		if (operation == null || !operation.exists())
			return false;
		else
			return true;
	}

	/**
	 * Reattaches the owning operation, for example after deserialization, and lets each token
	 * bind; only Parameter overrides init.
	 */
	void setOperation(OperationData oper) {
		this.operation = oper;
		for (final Token token : tokens) {
			token.init(this);
		}
	}

	/**
	 * Restores the transient delegate before any token registers dynamic values, then starts every
	 * token.
	 */
	public void start() {
		if (parentDelegate == null) {
			parentDelegate = new DynamicParentImpl();
		}
		for (final Token token : tokens) {
			token.start(this);
		}
	}

	/**
	 * Expects the first token to be a QueryVariable and uses its alias as the object. "where" is
	 * used until an ObjectVariable exists, then "and". For example alias c, variable status, "="
	 * and "'open'" append " where c.status = 'open'".
	 */
	public Query whereLiteral(Variable var, String operator, String value) {
		final QueryVariable v = (QueryVariable) tokens.get(0);
		boolean hasWhere = false;
		for (Token t : tokens) {
			if (t instanceof ObjectVariable)
				hasWhere = true;
		}
		tokens.add(new Text(hasWhere ? "and" : "where"));
		tokens.add(new ObjectVariable(v.name, var));
		tokens.add(new Operator(operator));
		tokens.add(new Text(value));
		return this;
	}
	
	/**
	 * Same as whereLiteral, but the right-hand side is a Parameter bound to this query's
	 * operation.
	 */
	public Query whereParameter(Variable var, String operator, Variable param) {
		final QueryVariable v = (QueryVariable) tokens.get(0);
		boolean hasWhere = false;
		for (Token t : tokens) {
			if (t instanceof ObjectVariable)
				hasWhere = true;
		}
		tokens.add(new Text(hasWhere ? "and" : "where"));
		tokens.add(new ObjectVariable(v.name, var));
		tokens.add(new Operator(operator));
		tokens.add(new Parameter(operation, param));
		return this;
	}

	/**
	 * Never throws: on a parse failure the raw text is kept as one Text token, which isOk then
	 * reports as not ok.
	 */
	public void setQuery(final String text) {
		try {
			parseQuery(text);
		} catch (ParserException e) {
			log.error("Could not parse query: " + text, e);
			setQueryText(text);
		}
	}

	/**
	 * Replaces the whole token list in one set call.
	 */
	protected void setQueryText(final String text) {
		final List<Token> newTokens = new ArrayList<Token>();
		newTokens.add(new Text(text));
		tokens.set(newTokens);
	}

	/**
	 * Parses into a fresh list, so a ParserException leaves the current tokens untouched. Only
	 * after success are old parameter trackers disposed, the list swapped and the new parameters
	 * started.
	 */
	protected void parseQuery(final String text) throws ParserException {
		final List<Token> newTokens = new ArrayList<Token>();
		final QueryParser parser = new QueryParser(operation, newTokens);
		parser.parse(text);
		for (final Token token : tokens) {
			if (token instanceof Parameter) {
				((Parameter) token).dispose();
			}
		}
		tokens.set(newTokens);
		for (final Token token : newTokens) {
			if (token instanceof Parameter) {
				((Parameter) token).start(this);
			}
		}
	}

	public List<Token> getTokens() {
		return tokens;
	}

	/**
	 * Collects distinct non-null token references; duplicates collapse through the references'
	 * equals and hashCode.
	 */
	public Set<? extends Object> getReferences() {
		final HashSet<Object> set = new HashSet<Object>();
		for (final Token token : tokens) {
			final Object ref = token.getReference();
			if (ref != null) {
				set.add(ref);
			}
		}
		return set;
	}

	/**
	 * Each token picks its separator from the previous one, so the same tokens in another order
	 * can render with different spacing and keywords.
	 */
	public String getQuery() {
		final StringBuffer buf = new StringBuffer();
		Token prev = null;
		for (final Token token : tokens) {
			final String separator = token.getSeparator(prev);
			final String tokenText = token.getQueryText();
			buf.append(separator);
			buf.append(tokenText);
			prev = token;
		}
		return buf.toString();
	}

	/**
	 * A lone Text token means the text never parsed, so it fails; otherwise the first token
	 * warning fails it. An empty token list counts as ok.
	 */
	public boolean isOk() {
		if (tokens.size() == 1 && (tokens.get(0) instanceof Text))
			return false;

		for (final Token token : tokens) {
			final String warning = token.getWarning();
			if (warning != null) {
				if (log.isDebugEnabled()) {
					log.debug(token + " is not ok: " + warning);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Same checks as isOk, but it gathers every warning instead of stopping at the first; an
	 * unparsed query gives one message containing its text.
	 */
	public List<String> getErrors() {
		final List<String> warnings = new ArrayList<String>();
		if (tokens.size() == 1 && (tokens.get(0) instanceof Text)) {
			final Text token = (Text) tokens.get(0);
			warnings.add("Could not parse query: " + token.getQueryText());
		} else {
			for (final Token token : tokens) {
				final String warning = token.getWarning();
				if (warning != null) {
					warnings.add(warning);
				}
			}
		}
		return warnings;
	}

	/**
	 * Looks for the sequence ObjectVariable, Operator, Parameter whose parameter name matches, and
	 * returns the variable bound to that ObjectVariable, or null. Tokens examined after an
	 * ObjectVariable are consumed, so the scan resumes past them.
	 */
	public Variable findVariable(String parameterName) {
		for (final Iterator<Token> i = tokens.iterator(); i.hasNext();) {
			Token token = i.next();
			if (token instanceof ObjectVariable) {
				final ObjectVariable var = (ObjectVariable) token;
				if (i.hasNext()) {
					token = i.next();
					if (token instanceof Operator) {
						if (i.hasNext()) {
							token = i.next();
							if (token instanceof Parameter) {
								final Parameter param = (Parameter) token;
								if (parameterName.equals(param.getName())) {
									return var.findClassVariable();
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/*
	 * Implement DynamicParent
	 */
	public DynamicParent getDynamicParent() {
		// Makes the operation this query's parent in the dynamic hierarchy, so it is null until an
		// operation is set.
		return operation;
	}

	/**
	 * Values registered with the query are held by the delegate.
	 */
	public void addValue(DynamicValue value) {
		parentDelegate.addValue(value);
	}

	public void removeValue(DynamicValue value) {
		parentDelegate.removeValue(value);
	}

	public Iterator<DynamicValue> iterateValues() {
		return parentDelegate.iterateValues();
	}

	/**
	 * Releases the values held by the delegate.
	 */
	public void dispose() {
		parentDelegate.dispose();
	}

	
    /**
     * A Text token is stored as its plain string and read back as a new Text.
     */
    public static class XStreamConverterTextToken implements SingleValueConverter {
                    
        public boolean canConvert(Class type) {
            if (type == Text.class) {
                    return true;
            } else {
                    return false;
            }
        }
 
        public Object fromString(String str) {
            return new Text(str);
        }

		public String toString(Object obj) {
			return ((Text)obj).text;
		}
    }
	
    /**
     * An Operator token is stored as its plain string.
     */
    public static class XStreamConverterOperatorToken implements SingleValueConverter {
        
        public boolean canConvert(Class type) {
            if (type == Query.Operator.class) {
                    return true;
            } else {
                    return false;
            }
        }
 
        public Object fromString(String str) {
            return new Query.Operator(str);
        }

		public String toString(Object obj) {
			return ((Query.Operator)obj).operator;
		}
    }
	
    /**
     * Writes only the parameter name and, when it differs from the default, the braces flag. A
     * read Parameter has no operation or variable until Query.setOperation calls init.
     */
    public static class XStreamConverterParameterToken implements Converter {
        private static boolean DEFAULT_BRACES = false;

		public boolean canConvert(Class type) {
            if (type == Parameter.class) {
                    return true;
            } else {
                    return false;
            }
        }
 
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            final Query.Parameter parameter = (Parameter) source;
           	// getName prefers the live variable's name, so a renamed parameter is saved under its
           	// current name.
           	writer.addAttribute("name", parameter.getName());
           	if (parameter.braces != DEFAULT_BRACES) {
           		writer.addAttribute("braces", parameter.braces + "");
           	}
         }
 
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            Query.Parameter param = new Parameter();
            param.name = reader.getAttribute("name");
            final String braces = reader.getAttribute("braces");
            // A missing attribute means the default, which marshal omitted.
            param.braces = (braces != null) ? Boolean.parseBoolean(braces) : DEFAULT_BRACES;
            return param;
        }
    }

	
    /**
     * A VariableRef is stored as a single name attribute.
     */
    public static class XStreamConverterVariableRefToken implements Converter {
        
        public boolean canConvert(Class type) {
            if (type == Query.VariableRef.class) {
                    return true;
            } else {
                    return false;
            }
        }
 
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            final Query.VariableRef ref = (Query.VariableRef) source;
           	writer.addAttribute("name", ref.name);
         }
 
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            Query.VariableRef var = new Query.VariableRef();
            var.name = reader.getAttribute("name");
            return var;
        }
    }

	
    /**
     * Stores the optional alias as an attribute and the type as a "type" child element through
     * ResolveType.
     */
    public static class XStreamConverterVariableToken implements Converter {
        
        public boolean canConvert(Class type) {
            if (type == Query.QueryVariable.class) {
                    return true;
            } else {
                    return false;
            }
        }
 
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            final Query.QueryVariable queryVar = (Query.QueryVariable) source;
           	if (queryVar.name != null) {
           		writer.addAttribute("name", queryVar.name);
           	}
        	final XStreamWriter out = new XStreamWriter(writer, context);
			ResolveType.marshalTypeRef(out, "type", queryVar.type, true);
        }
 
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            final Query.QueryVariable var = new Query.QueryVariable();
            var.name = reader.getAttribute("name");

            final XStreamReader in = new XStreamReader(reader, context);
            in.moveDownTo("type");
            final ResolveType resolve = new ResolveType(in);
        	var.type = resolve.resolve();
        	// When the type cannot be resolved while reading, a callback is queued that resolves
        	// it against the Project later and assigns it to the same token.
        	if (var.type == null) {
        		ProjectElementResolver.instance.resolveLater(new ProjectElementRef() {
        			public void resolve(Object context) {
        				final Project project = (Project) context;			
        				var.type = resolve.resolveElement(project);
        			}
        		});
        	}
        	// Closes the "type" child opened by moveDownTo, so the reader is back at the token
        	// element.
        	in.endElement();
            
            return var;
        }
    }

    /**
     * Stores the object prefix as an attribute, omitted when null or empty. An existing variable
     * is written as a "variable" child element and an unbound or deleted one as a "variable" name
     * attribute; unmarshal reads either form.
     */
    public static class XStreamConverterObjectVariableToken implements Converter {
        
        public boolean canConvert(Class type) {
            if (type == Query.ObjectVariable.class) {
                    return true;
            } else {
                    return false;
            }
        }
 
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        	final ObjectVariable objectVar = (ObjectVariable) source;
        	final XStreamWriter out = new XStreamWriter(writer, context);
        
        	if (objectVar.object != null && !objectVar.object.equals("")) {
	           	writer.addAttribute("object", objectVar.object);
	        }
	       	if (objectVar.var != null && objectVar.var.exists()) {
	       		ResolveVariable.marshalVariable(out, "variable", objectVar.var);
	       	} else {
	       		writer.addAttribute("variable", objectVar.name);
	       	}
         }
 
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        	final Query.ObjectVariable var = new ObjectVariable();
        	// Attributes are copied before moving into a child element, while the reader is still
        	// on the token element.
        	HashMap<String, String> attributes = new HashMap<String, String>();
            for (Iterator i = reader.getAttributeNames(); i.hasNext();) {
            	String name = (String) i.next();
            	String value = reader.getAttribute(name);
            	attributes.put(name, value);
            }
            
            var.object = attributes.get("object");
            // A missing object attribute becomes the empty string, matching how marshal omits an
            // empty one.
            if (var.object == null)
            	var.object = "";

            final XStreamReader in = new XStreamReader(reader, context);
        	if (in.moveDownOptional("variable")) {
	    	    final ResolveVariable resolve = new ResolveVariable("query.variable", in);
	    	    // The variable is resolved after loading; the callback sets both the variable and
	    	    // its static name on the token already returned.
	    	    ProjectElementResolver.instance.resolveLater(new ProjectElementRef() {
	    	    	public void resolve(Object context) {
	    				final Project project = (Project) context;			
	    	    		var.var = resolve.resolveElement(project);
	    	    		var.name = var.var.getNameStatic();
	    	    	}
	    	    });
	        	in.endElement();
        	} else {
           		// No child element means the variable was saved by name only, so the token stays
           		// unbound.
           		var.name = attributes.get("variable");
        	}
        
            return var;
        }

    }


}
