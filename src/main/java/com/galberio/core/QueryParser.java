/*
 * Parses a query string into a flat list of Query tokens, appended to the list given to the
 * constructor. The grammar is built from nested parser objects: an optional select list, a
 * required "from" class, more classes after commas, then any number of clauses. Each inner parser
 * matches through its superclass and then turns the matched words into a token. Aliased classes
 * record their type in a shared map, which object-variable clauses read later; the from part comes
 * before the clauses, so aliases are known by then.
 */
package com.galberio.core;

import com.galberio.parser.Check;
import com.galberio.parser.Choice;
import com.galberio.parser.Loop;
import com.galberio.parser.Optional;
import com.galberio.parser.ParseWord;
import com.galberio.parser.ParserException;
import com.galberio.parser.Sequence;
import com.galberio.parser.Tokenizer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parse naive queries with object variables:
 * "clause op clause op clause..."
 * clause:= parameter | object variable | anything
 * "select var1,...varn from classname var1,...varn clause op clause op clause..."  (aliases optional)
 * 
 * Example:  "select pet.name from dog pet, person owner where pet.age > 5 AND owner.age > 15"
 */
class QueryParser extends Sequence {
	/**
	 * Comparison operators. A word must equal one of them exactly, so "AND" is not treated as an
	 * operator.
	 */
	private static HashSet<String> LEGAL_OPERATORS = new HashSet<String>();
	static { 
		String[] legalOperators = new String[] { "<>", "<=", ">=", "=", "<", ">" }; 
		LEGAL_OPERATORS.addAll(Arrays.asList(legalOperators));
	}
	private OperationData context;
	private List<Query.Token> tokens;
	private static Logger log = Logger.getLogger(QueryParser.class);
	/**
	 * Maps each alias to its resolved type, e.g. "dog pet" puts pet with dog's type. Only classes
	 * written with an alias add an entry.
	 */
	private HashMap<String,TypeRef> objects = new HashMap<String, TypeRef>(); // from query
	
	QueryParser(OperationData context, List<Query.Token> tokens) {
		super("query");
		this.context = context;
		this.tokens = tokens;
		// ParseAny accepts any word, so it is listed after the more specific clause parsers.
		setSyntax(new Optional("select",  new ParseSelect()),
				  new ParseClass("from"),
				  new Loop("more classes", new ParseClass(",")),				  
				  new Loop("clauses", new Choice("clause", new ParseParameter(), new ParseObjectVariable(),
						 new ParseOperator(), new ParseAny()).setOptional(true)));
	}

	/**
	 * Synchronized because every call appends to this instance's tokens list and alias map. The
	 * parse fails with a ParserException when the grammar does not match or when a word is left
	 * over; an IOException from the tokenizer is rethrown unchecked.
	 */
	public synchronized void parse(String query) throws ParserException {
		try {
			Reader reader = new StringReader(query);
			Tokenizer tokenizer = new Tokenizer();
			tokenizer.parse(reader);
			if (!parse(tokenizer)) 
				throw new ParserException(getFirstLine(), "Syntax error");
			if (tokenizer.hasNext()) throw new ParserException(getFirstLine(), "Unexpected token: '"+tokenizer.nextWord()+"'");
		} catch (IOException e) {
			throw new RuntimeException(e); 
		}
	}
	
	private class ParseSelect extends Sequence {

		ParseSelect() {
			super("select");
			setSyntax(new Check("select","select").ignoreCase());
		}
		
		/**
		 * After the keyword it adds a "select" text token and requires one variable. It then
		 * consumes ", variable" pairs until the optional part stops matching, and each variable
		 * adds its own token.
		 */
		@Override
		public boolean parse(Tokenizer parser) throws ParserException, IOException {
			if (!super.parse(parser)) return false;
			tokens.add(new Query.Text("select"));
			ParseSelectVariable variableRef = new ParseSelectVariable();
			if (!variableRef.parse(parser)) return false;			
			Optional moreVariables = new Optional("moreVariables", new Sequence("variables", ",", new ParseSelectVariable()));
			while(moreVariables.parse(parser) && moreVariables.matched()) {} // no action
			return true;
		}				
		
	}

	/**
	 * Adds a VariableRef without any type lookup, since the select list is parsed before the
	 * classes.
	 */
	private class ParseSelectVariable extends ParseWord {

		ParseSelectVariable() {
			super("selectVariable");
		}

		@Override
		public boolean parse(Tokenizer parser) throws ParserException,IOException {
			if (!super.parse(parser)) return false;
			tokens.add(new Query.VariableRef(word));
			return true;
		}

	}
	
	/**
	 * Matches "<keyword> className [alias]"; it is used with "from" for the first class and with
	 * "," for each further one.
	 */
	private class ParseClass extends Sequence {

		ParseWord className = new ParseWord("className");		
		ParseVariable asVariableName;
		Optional optionalVariableName;
		
		ParseClass(String keyWord) {
			super("class");
			asVariableName = new ParseVariable();
			optionalVariableName = new Optional("alias", asVariableName);
			setSyntax(new Check(keyWord, keyWord).ignoreCase(), 
					  className, 
					  optionalVariableName);
		}

		/**
		 * Looks the class up through the context's classifier and falls back to a plain TypeName
		 * when there is no context or no match. "from dog pet" adds QueryVariable(type, "pet") and
		 * records pet in the alias map.
		 */
		@Override
		public boolean parse(Tokenizer parser) throws ParserException, IOException {
			if (!super.parse(parser)) return false;
			TypeRef type = null;
			if (context != null) {
				ClassifierData queryParentClass = context.getClassifier();
				type = queryParentClass.findClassifier(className.word);
			}
			if (type == null) {
				type = new TypeName(className.word);
			}
			Query.QueryVariable variable;
			if (optionalVariableName.matched()) {
				String alias = asVariableName.aliasName.word;				
				variable = new Query.QueryVariable(type, alias);
				objects.put(alias, type);
			} else {
				variable = new Query.QueryVariable(type);
			}
			tokens.add(variable);			
			return true;
		}
		
	}

	/**
	 * The optional "as" makes "dog as pet" and "dog pet" give the same alias.
	 */
	private class ParseVariable extends Sequence {
		ParseWord aliasName = new ParseWord("aliasName");
		
		ParseVariable() {
			super("alias");
			setSyntax(new Optional("as",new Check("as","as").ignoreCase()),
					  aliasName);
		}
	}
	
	/**
	 * Matches ":name", optionally in parentheses; "(:minAge)" becomes a Parameter marked as
	 * braced.
	 */
	class ParseParameter extends Sequence {
		Optional openBrace, closeBrace;
		ParseWord parameterName = new ParseWord("parameterName");

		ParseParameter() {
			super("parameter");
			openBrace = new Optional("openBrace", new Check("openBrace", "("));    
			closeBrace = new Optional("closeBrace",new Check("closeBrace", ")"));
			setSyntax(openBrace, ":", parameterName, closeBrace);
		}

		@Override
		public boolean parse(Tokenizer parser) throws ParserException, IOException {
			if (!super.parse(parser)) return false;
			// A lone "(" or ")" makes this clause fail, before it adds a token.
			if (openBrace.matched() != closeBrace.matched()) return false;
			Query.Parameter param = new Query.Parameter(context,parameterName.word);
			param.setBraces(openBrace.matched());
			tokens.add(param);
			return true;
		}
	}

	private class ParseObjectVariable extends Sequence {
		private ParseWord varNames = new ParseWord("varNames");

		ParseObjectVariable() {
			super("objectVariable");
			setSyntax(varNames);
		}
		
		@Override
		public boolean parse(Tokenizer parser) throws ParserException,IOException {
			if (!super.parse(parser)) return false;
			// e.g. a.b.c
			if (!varNames.word.contains(".")) return false;
			if (!Character.isJavaIdentifierStart(varNames.word.charAt(0))) return false;
			String[] words = varNames.word.split("\\.");
			Variable prevVar = null;
			String objectName = words[0];
			// For "a.b.c", step one looks alias a up in the map and searches its type for b. Step
			// two searches b's type for c. Only the first token carries "a"; later ones get an
			// empty object name. An unknown or non-Classifier type leaves the token with only the
			// field name and gives later steps no type.
			for(int i=1;i<words.length;i++) {
				String variableName = words[i];
				TypeRef objectType = null;
				if (i==1) {
					objectType = objects.get(objectName);
				} else if (prevVar!=null) {
					objectType = prevVar.getType(); 
				}
				Variable var = null;
				if (objectType instanceof Classifier) {
					var = ((Classifier) objectType).findVariable(variableName);
				}
				Query.ObjectVariable objectVar;
				if (var != null) {
					objectVar = new Query.ObjectVariable(objectName, var);
				} else {
					objectVar = new Query.ObjectVariable(objectName, variableName);					
				}
				tokens.add(objectVar);
				prevVar = var;
				objectName = "";
			}
			return true;
		}
	}

	/**
	 * Adds an Operator token only for an exact match in LEGAL_OPERATORS.
	 */
	class ParseOperator extends ParseWord {

		ParseOperator() {
			super("operator");
		}

		@Override
		public boolean parse(Tokenizer parser) throws ParserException, IOException {
			if (log.isDebugEnabled()) log.debug(this);
			if (!super.parse(parser)) return false;
			if (!LEGAL_OPERATORS.contains(word)) return false;
			if (log.isDebugEnabled()) log.debug(this+": "+word);
			tokens.add(new Query.Operator(word));
			return true;
		}
		
	}
	
	/**
	 * Turns any word into a Text token, e.g. "where" or "AND".
	 */
	class ParseAny extends ParseWord {

		ParseAny() {
			super("any");
		}

		@Override
		public boolean parse(Tokenizer parser) throws ParserException, IOException {
			if (log.isDebugEnabled()) log.debug(this);
			if (!super.parse(parser)) return false;
			if (log.isDebugEnabled()) log.debug(this+": "+word);
			tokens.add(new Query.Text(word));
			return true;
		}
		
	}

	private Variable findParameter(String name) {
		if (context!=null) {
			for (Variable param: context.getParameters()) {
				if (param.getName().equals(name)) return param;
			}
		}
		return null;
	}


}
