package com.galberio.classes;

import com.galberio.actions.ActionMethod;
import com.galberio.core.AbstractDiagramData;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.MemberInfo;
import com.galberio.core.PackageData;
import com.galberio.core.Tag;
import com.galberio.core.TaggedElement;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.data.DataCollection;
import com.galberio.data.NameConflictException;
import com.galberio.dynamic.DynamicBoolean;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.DrawLine;
import com.galberio.graphics.LineStyle;
import com.galberio.graphics.Symbol;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ClassDiagram extends AbstractDiagramData {
	
	public static final String LINK_JAVA_EDITOR_OPTION = "link-with-java-editor";
	
	/**
	 * Both display flags belong to this diagram and default to true.
	 */
	private DynamicBoolean showAttributes = new DynamicBoolean(this, "showAttributes", true);
	private DynamicBoolean showOperations = new DynamicBoolean(this, "showOperations", true);

	/** Create a new diagram with the given name. */
	public ClassDiagram(String inpName) {
		super( inpName);
	}

	/** Create a new diagram, no name assigned yet. */
	public ClassDiagram() {
	}

	/**
	 * Get the package associated with this diagram. This is where the
	 * diagram appears in the model tree.
	 */
	public PackageData getPackageData() {
		// The diagram's package is always assumed to be a PackageData.
		return (PackageData) getPackage();
	}
	
// -------------------------------------------------------------------

	/**
	 * Overridden to also draw classes and tags.
	 */
	@Override
	public Symbol drawObject( Object object) {
		if( object instanceof Classifier) {
			Classifier cl = (Classifier) object;
			log.info( "drawObject: cl="+cl);
			Symbol sym = (Symbol) drawClassAndAssociations( cl);
			repaint();
			return sym;
			
		} else if( object instanceof Tag) {
			Tag tag = (Tag) object;
			DataCollection p = tag.getDynamicParent();
			if( p instanceof Classifier) {
				Classifier cl = (Classifier)p;
				
				ClassSymbol classSymbol = findClassSymbol( cl);
				log.info( "drawObject: tag="+tag+", cl="+cl+", classSymbol="+classSymbol);
				
				// Passing null as the previous tag places it relative to the class symbol itself.
				Symbol sym = showTag( classSymbol, (Tag)object, null);
				repaint();
				return sym;

			}
			if( p instanceof Variable) {
				Variable var = (Variable) p;
				List<Symbol> assocSymbols = findDataSymbols( var);
				log.info( "drawObject: tag="+tag+", var="+var+", assocSymbols="+assocSymbols);
				// When the variable has no line on the diagram, the tag falls through to the
				// MemberInfo check and then to the superclass.
				if( ! assocSymbols.isEmpty()) {
					Symbol assocSymbol = assocSymbols.get( 0);
					Symbol sym = showTag( assocSymbol, tag, null);
					repaint();
					return sym;
				}
				
			}
			if( p instanceof MemberInfo) {
				MemberInfo member = (MemberInfo) p;				
				
				ClassSymbol classSymbol = findClassSymbol( member.getClassifier());
				log.info( "drawObject: tag="+tag+", member="+member+", classSymbol="+classSymbol);
				Symbol sym = showTag( classSymbol, tag, null);
				repaint();
				return sym;
			}
		}
		return super.drawObject( object);
	}

	public ClassSymbol findClassSymbol( Classifier cl) {
		// Only visible symbols are searched, and classes are matched by identity; the result is
		// null when the class is not shown.
		for( Iterator<Symbol> i = iterateVisibleSymbols(); i.hasNext();) {
			Symbol sym = i.next();
			if( sym instanceof ClassSymbol) {
				ClassSymbol classSymbol = (ClassSymbol) sym;
				if( classSymbol.getClassifier() == cl)
					return classSymbol;
			}
		}
		return null;
	}
		

	/** Actually draw a new class in the diagram. */
	public ClassSymbol drawClass( Classifier cl) {
		ClassSymbol symbol = new ClassSymbol( cl);
		draw( symbol);
		repaint();
		return symbol;
	}

	/** Draw a new class in the diagram with the given appearance. */
	public ClassSymbol drawClass( Classifier cl, ClassSymbol.Appearance appearance) {
		ClassSymbol symbol = new ClassSymbol( cl, appearance);
		draw( symbol);
		repaint();
		return symbol;
	}

	/**
	 * Remove a class from the diagram.
	 */
	public void removeClass( Classifier cl) {
		// Removes every symbol that depends on the class, not just its class box.
		Collection<Symbol> symbols = findSymbolsThatNeedData( cl);
		removeAll( symbols);
	}

	/** Puts a symbol back in view, an association line that Hide took out of view too. */
	@Override
	public void show( Symbol s) {
		if( s instanceof AssocSymbol)
			((AssocSymbol) s).hidden.set( false);
		super.show( s);
	}

	/**
	 * Draw the associations of a class. If a class has associations to a class on this
	 * diagram then they will also be drawn.
	 */
	public ClassifierSymbol drawClassAndAssociations( Classifier cl) {
		// Find the class symbol for the given class, create if required:  
		List<Symbol> classSymbols = findDataSymbols( cl);
		System.out.println( "ClassDiagram.findDataSymbols("+cl+"): " + classSymbols);
		ClassifierSymbol symbol;
		// Only the first symbol is reused; if it is not a classifier symbol, a new class box is
		// drawn.
		if( !classSymbols.isEmpty() && classSymbols.get( 0) instanceof ClassifierSymbol)
			symbol = ( ClassifierSymbol) classSymbols.get( 0);
		else {
			symbol = drawClass( cl);
		}

		// Draw all associations from this class to other existing classes:
		for( Variable var : cl.getAllVariables()) {
			// Variables of attribute type appear inside the class box, not as association lines.
			if( ! var.isAttributeType())
				drawAssociation( symbol, var);
		}

		// Draw all associations from other existing class to this class:
		for( Iterator<Symbol> i = iterateVisibleSymbols(); i.hasNext();) {
			Symbol sym = i.next();
			if( sym instanceof ClassifierSymbol && sym != symbol)  {
				ClassifierSymbol oldSymbol = (ClassifierSymbol) sym;
				Classifier oldClass = oldSymbol.getClassifier();
				// Other classes contribute only getVariables(), while the given class contributes
				// getAllVariables().
				for( Variable var : oldClass.getVariables()) {
					// Classes are matched by identity, not by name.
					if( var.getType() == cl)
						drawAssociation( oldSymbol, var);
				}
			}
		}

		return symbol;
	}
	
	public void drawAssociation( ClassifierSymbol symbol, Variable assoc) {
		// An association is skipped when it or its inverse already has a line, so a bidirectional
		// pair is drawn as one line rather than two.
		if( ! findDataSymbols( assoc).isEmpty())  // Association already on diagram?
			return;
		
		Variable inverse = assoc.getInverse();
		if( inverse != null  &&  ! findDataSymbols( inverse).isEmpty())  // Inverse already on diagram?
			return;  
		
		// Does other end of line exist on diagram?
		TypeRef varType = assoc.getType();
		if( varType instanceof Classifier) {
			List<Symbol> list = findDataSymbols( varType);
			if( ! list.isEmpty()) {
				// If the target's first symbol is not a classifier symbol, no line is drawn.
				if( list.get( 0) instanceof ClassifierSymbol) {
					ClassifierSymbol toSymbol = ( ClassifierSymbol) list.get( 0);
					AssocSymbol assocSymbol = new AssocSymbol( symbol, toSymbol, assoc);
					draw( assocSymbol);
					// Later calls find this line through findDataSymbols, so it must be registered
					// against the variable for the duplicate check above to hold.
					assert findDataSymbols( assoc).contains( assocSymbol);
				}
			}
		}
	}

	/** Tool tip text for the graphical view. */
	public String getToolTipText() {
		return "Design Java classes";
	}

	/**
	 * Generate a partially expanded copy of the class symbol.
	 */
	@Override
	protected Symbol hover( Symbol symbol) {
		if( symbol instanceof ClassSymbol) {
			ClassSymbol classSymbol = (ClassSymbol)symbol;
			// A hover copy is built only when attributes or operations are hidden; a fully shown
			// class uses the default hover.
			if( !classSymbol.isShowAttributes() || !classSymbol.isShowOperations()) {
				log.debug( "Hover over "+classSymbol);
				if( classSymbol.getClassifier() == null) {
					log.warn( "ClassSymbol has no class ref: "+classSymbol);
					return null;
				}
	
				ClassSymbol.Appearance displayAll = new ClassSymbol.Appearance();
				displayAll.displayAttributes = 69;
				displayAll.displayOperations = 5;
				
				ClassSymbol hover = new ClassSymbol( classSymbol.getClassifier(), displayAll);
				hover.setLocation( classSymbol.getLocation());
				// The copy is placed at the original's location, so it overlays the class symbol.
				hover.start();
				return hover;
			}
		}
		return super.hover( symbol);
	}
	

// ------------------------- Actions ----------------------

	
	/** Draw a new association line in the diagram. */
	public void drawAssociation( Variable.RelationType type, boolean bidirectional) {
		AssocDragger drawAssoc = new AssocDragger( type, bidirectional);
		drawLine( drawAssoc);
	}
	
	/** Draw a new generalization line in the diagram. */
	public void drawExtends() {
		GeneralizationDragger drawExtends = new GeneralizationDragger();
		drawLine( drawExtends);
	}
	
	
	

	/** Set attribute display in diagram. */
	@ActionMethod
	public void setShowAttributes( boolean visible) {
		showAttributes.set( visible);
		// Go through all class symbols and set their visibility
		for( Symbol sym : getSymbols()) {
			if( sym instanceof ClassSymbol)
				((ClassSymbol)sym).showCompartment( ClassSymbol.ATTRIBUTE_COMPARTMENT, showAttributes.get());
		}
		repaint();
	}

	public boolean isShowAttributes() {
		return showAttributes.get();
	}

	/** Set operation display in diagram. */
	@ActionMethod
	public void setShowOperations( boolean visible) {
		showOperations.set( visible);
		// Go through all class symbols and set their visibility
		for( Symbol sym : getSymbols()) {
			if( sym instanceof ClassSymbol)
				((ClassSymbol)sym).showCompartment( ClassSymbol.OPERATION_COMPARTMENT, showOperations.get());
		}
		repaint();
	}

	public boolean isShowOperations() {
		return showOperations.get();
	}
	

// ----------------------------- Action drawing association line  -----------------------------

	/** Allow user to draw a line between two classes. */
	class AssocDragger extends DrawLine {
		private Variable.RelationType type;
		private boolean bidirectional;
		private ClassifierData fromClass;
		
		AssocDragger( Variable.RelationType inpType, boolean bidirectional) {
			super( ClassDiagram.this);
			type = inpType;
			this.bidirectional = bidirectional;
			ClassDiagram.this.setStatus( "Select association class");
		}
		
		/** Override to clear status text first. */
		@Override
		public void mouseDown( int x, int y) {
			ClassDiagram.this.setStatus( null);
			super.mouseDown( x, y);
		}

		/** Can only draw line from classes. */
		protected boolean canDrawLineFrom( Symbol sym, int x, int y) {
			// Interfaces cannot be the owning end of a new association.
			if( sym instanceof ClassifierSymbol 
					&& ! ((ClassifierSymbol)sym).getClassifier().isInterface())
				return true;
			else
				return false;
		}
		
		/** Start dragging the new line from this class. */
		protected void lineFrom( Symbol sym, int x, int y) {
			ClassifierSymbol symbol = (ClassifierSymbol) sym;
			Classifier cl = symbol.getClassifier();
			// Only designed, non-imported classes can receive a new variable; otherwise no line is
			// started and the status line explains why.
			if( !(cl instanceof ClassifierData)) {
				ClassDiagram.this.setStatus( "This class is not designed");
				return;
			}
			if( cl.isImported()) {
				ClassDiagram.this.setStatus( "Cannot modify this class");
				return;
			}

			// Set up for dragging line:
			setFrom( sym);
			ClassifierSymbol clFrom = (ClassifierSymbol) sym;
			fromClass = (ClassifierData) clFrom.getClassifier();
			AssocSymbol assocSymbol = new AssocSymbol( clFrom, x, y, null);
			setLine( assocSymbol);
			assert( assocSymbol.isVisible());
			ClassDiagram.this.setStatus( "Select associated class");
			// Add and activate this new line:
			assocSymbol.setEnd( 0, x, y);
			assocSymbol.setEnd( 1, x, y);
			ClassDiagram.this.add( assocSymbol);
			ClassDiagram.this.select( assocSymbol);
			startAt( assocSymbol, x, y);
			ClassDiagram.this.repaint();
		}

		/** Can only draw line to classes. */
		protected boolean canDrawLineTo( Symbol sym, int x, int y) {
			return sym instanceof ClassifierSymbol;
		}
		
		/**
		 * @param clickedOn the symbol the line ends on, must not be null.
		 */
		protected void lineTo( Symbol clickedOn, int x, int y) {
			Validator.checkNotNull( clickedOn, "symbol");
			if( clickedOn instanceof ClassifierSymbol) {
				ClassifierSymbol clTo = (ClassifierSymbol) clickedOn;
				ClassifierData toClass = (ClassifierData) clTo.getClassifier();
				assert( toClass != null): "toClass";
				ClassifierSymbol clFrom = (ClassifierSymbol) getFrom();
				assert( clFrom != null): "clFrom";
				assert( fromClass != null): "fromClass";
				setTo( clickedOn);

				try {
					// Create a new variable:
					AssocSymbol assoc = (AssocSymbol) getLine();
					// The new variable is named after the target class; fromClass chooses a name
					// that does not clash with its own variables.
					String name = fromClass.newVariableName(toClass.getNameStatic());
					// New associations start with multiplicity 0..1.
					VariableData data = VariableData.createVariable( toClass, name, "0..1");
					data.setAccess( 1);
					data.setRelationType( type);
					fromClass.addVariable( data);
					assoc.setVariable( data);
					assert( assoc.getAssocEnd( 1) == data);
		
					// Create inverse also:
					if( bidirectional) {
						// The inverse lives in the target class and is named after the source
						// class.
						String name2 = toClass.newVariableName(fromClass.getNameStatic());
						VariableData data2 = VariableData.createVariable( fromClass, name2, "0..1");
						data2.setAccess( 1);
						toClass.addVariable( data2);
						data.setInverse( data2);
					}

					// Activate the association edit field:
					assoc.setEnd( 1, getTo());
					ClassDiagram.this.startTyping( assoc.typeName( 1));
					ClassDiagram.this.setStatus( "Type association name");
	
				} catch( NameConflictException e) {
					// A name conflict is unexpected here and is rethrown unchecked.
					throw new RuntimeException( e);
				} finally {
					// Runs even when the name conflict is rethrown, so the dragger always ends and
					// mouseUp clears the status line.
					finished = true;
				}

			} else {
				// Undo and stop:
				ClassDiagram.this.setStatus( "No association created");
				// Releasing outside a class discards the half-drawn line and clears the selection.
				ClassDiagram.this.remove( getLine());
				ClassDiagram.this.select( null);
				finished = true;
			}
		}
		
		/** Clear the status line when finished. */
		@Override
		public void mouseUp( int x, int y) {
			super.mouseUp( x, y);
			// The status line is kept while a line is still being dragged.
			if( finished)
				ClassDiagram.this.setStatus( null);
		}
	}
	
	
// ----------------------------- Action drawing generalization line  -----------------------------

	/** Allow user to draw inheritance line between two classes. */
	class GeneralizationDragger extends DrawLine {
		private ClassifierData subClass;
		
		GeneralizationDragger() {
			super( ClassDiagram.this);
			ClassDiagram.this.setStatus( "Select subclass");
		}
		
		/** Override to clear status text first. */
		@Override
		public void mouseDown( int x, int y) {
			ClassDiagram.this.setStatus( null);
			super.mouseDown( x, y);
		}

		/** Can only draw line from classes. */
		protected boolean canDrawLineFrom( Symbol sym, int x, int y) {
			return sym instanceof ClassifierSymbol;
		}
		
		/** Start dragging the new line from this class. */
		protected void lineFrom( Symbol sym, int x, int y) {
			ClassifierSymbol symbol = (ClassifierSymbol) sym;
			Classifier cl = symbol.getClassifier();
			if( !(cl instanceof ClassifierData)) {
				ClassDiagram.this.setStatus( "This class is not designed");
				return;
			}
			if( cl.isImported()) {
				ClassDiagram.this.setStatus( "Cannot modify this class");
				return;
			}

			// Set up for dragging line:
			setFrom( sym);
			ClassifierSymbol clFrom = (ClassifierSymbol) sym;
			subClass = (ClassifierData) clFrom.getClassifier();
			GeneralizationSymbol generalizationSymbol = 
				new GeneralizationSymbol( clFrom, null);
			setLine( generalizationSymbol);
			ClassDiagram.this.setStatus( "Select superclass");
			// Add and activate this new line:
			generalizationSymbol.setEnd( 0, x, y);
			generalizationSymbol.setEnd( 1, x, y);
			ClassDiagram.this.add( generalizationSymbol);
			// Generalization lines are always drawn straight.
			generalizationSymbol.setStyle( LineStyle.STRAIGHT);
			ClassDiagram.this.select( generalizationSymbol);
			startAt( generalizationSymbol, x, y);
			ClassDiagram.this.repaint();
		}

		/** An interface can only extend interfaces. */
		protected boolean canDrawLineTo( Symbol sym, int x, int y) {
			if( !(sym instanceof ClassifierSymbol))
				return false;
			ClassifierSymbol clFrom = (ClassifierSymbol) getFrom();
			Classifier subClass = clFrom.getClassifier();
			ClassifierSymbol clTo = (ClassifierSymbol) sym;
			Classifier superClass = clTo.getClassifier();
			// An interface may only extend interfaces; a class may target a class or an interface.
			if( subClass.isInterface() && !superClass.isInterface())
				return false;
			return true;
		}

		/**
		 * @param clickedOn the symbol the line ends on, must not be null.
		 */
		protected void lineTo( Symbol clickedOn, int x, int y) {
			Validator.checkNotNull( clickedOn, "symbol");
			if( clickedOn instanceof ClassifierSymbol) {
				ClassifierSymbol clTo = (ClassifierSymbol) clickedOn;
				ClassifierData superClass = (ClassifierData) clTo.getClassifier();
				assert( superClass != null): "toClass";
				ClassifierSymbol clFrom = (ClassifierSymbol) getFrom();
				assert( clFrom != null): "clFrom";
				assert( subClass != null): "fromClass";
				setTo( clickedOn);

				GeneralizationSymbol symbol = (GeneralizationSymbol) getLine();
				symbol.setEnd( 1, clickedOn);
	
				// Set super class:
				if( superClass.isInterface())
					subClass.addInterface( superClass);
				else
					subClass.setSuperClass( superClass);
				finished = true;

			} else {
				// Undo and stop:
				ClassDiagram.this.setStatus( null);
				// Releasing outside a class discards the line and clears the status without a
				// message.
				ClassDiagram.this.remove( getLine());
				ClassDiagram.this.select( null);
				finished = true;
			}
		}
		
		/** Clear the status line when finished. */
		@Override
		public void mouseUp( int x, int y) {
			super.mouseUp( x, y);
			if( finished)
				ClassDiagram.this.setStatus( null);
		}
	}

// ------------------------------------ Tags ---------------------------------
	
	
	public void showAssocTags( AssocSymbol assoc) {
		// An association has exactly two ends, 0 and 1; ends without a variable are skipped.
		for( int endNo=0; endNo <= 1; endNo++) {
			Variable assocEnd = assoc.getAssocEnd( endNo);
			if( assocEnd != null)
				showTags( assoc, assocEnd);
		}
	}
	
	/** 
	 * Show all tags as comments for a variable/class of an association.
	 * @param symbol is used to determine where to place the new comment(s). 
	 */
	public List<TagSymbol> showTags( Symbol symbol, TaggedElement... elements) {
		ArrayList<TagSymbol> commentSymbols = new ArrayList<TagSymbol>();
		TagSymbol last = null;
		for( TaggedElement e : elements) {
			for( Tag tag : e.getTags()) {
				// The first tag is placed relative to the anchor symbol; each further tag is
				// placed relative to the previous one, so the tags form a chain.
				last = showTag( symbol, tag, last);
				commentSymbols.add( last);
			}
		}
		return commentSymbols;
	}

	private TagSymbol showTag( Symbol symbol, Tag tag, Symbol last) {
		TagSymbol comment = TagSymbol.create( tag, symbol);
		if( last == null) {
			if( symbol instanceof AssocSymbol) {
				AssocSymbol line = ( AssocSymbol) symbol;
				// Place comment at end of line:
				VariableData var = (VariableData) tag.getSuperior();
				int endNo = line.getEndOf( var);
				placeBeside( comment, line.getEndBounds( endNo), 1, 0);
				
			} else if( symbol instanceof ClassSymbol && tag.getSuperior() instanceof MemberInfo) {
				ClassSymbol classSymbol = (ClassSymbol) symbol;
				Point pos = classSymbol.getMemberLocation( (MemberInfo)tag.getSuperior());
				// The tag is shifted 20 pixels right of the member's position.
				pos.x += 20;
				comment.setLocation( pos);

			} else {
				// Place comment at first symbol:
				placeBeside( comment, symbol.getBounds(), 1, 0);
			}
			
		} else {
			// Place comment beside last symbol:
			placeBeside( comment, last.getBounds(), 0, 1);
		}
		
		// Tags of members go on top, so they stay visible over the class box; other tags are
		// placed behind their anchor symbol.
		if( tag.getSuperior() instanceof MemberInfo)
			// Member tags are added on top:
			add( comment);
		else
			// Place behind the variable:
			addBehind( comment, symbol);
		return comment;
	}
	
	/**
	 * Find all tag symbols whose tag belongs to the given element.
	 */
	public List<TagSymbol> findTags( TaggedElement data) {
		List<TagSymbol> list = new LinkedList<TagSymbol>();
		for( Iterator<Symbol> i = iterateVisibleSymbols(); i.hasNext();) {
			Symbol sym = i.next();
			if( sym instanceof TagSymbol) {
				TagSymbol comment = (TagSymbol) sym;
				Tag tag = comment.getTag();
				// Matching is by identity of the tag's superior with the given element.
				if( tag.getSuperior() == data)
					list.add( comment);
			}
		}
		return list;
	}
	

	// -------------------------- XStream (De)serialization ----------------------------

	public static class XStreamConverter extends AbstractDiagramDataConverter<ClassDiagram> {
		public XStreamConverter() {
			super(ClassDiagram.class);
		}

		/** Called to convert a new object into XML. Override if more objects can be contained. */
		@Override
		protected void writeObject( Object obj, XStreamWriter out) {
			// The first matching type wins, so a subtype must be tested before any supertype;
			// element names must match those in readObject.
			if( obj instanceof ClassSymbol) {
				out.writeObject( "classSymbol", obj);
			} else if( obj instanceof GeneralizationSymbol) {
				out.writeObject( "generalization", obj);
			} else if( obj instanceof AssocSymbol) {
				out.writeObject( "association", obj);
			} else if( obj instanceof TagSymbol) {
				out.writeObject( "tagSymbol", obj);
			} else if( obj instanceof CommentSymbol) {
				out.writeObject( "comment", obj);
			} else {
				super.writeObject( obj, out);
			}
		}

		/** Called to read an object from XML. Override if more objects can be contained. */
		@Override
		protected Object readObject( Object current, XStreamReader in) {
			Object obj;
			// Each element name is tried in turn until one yields an object; unknown elements go
			// to the superclass reader.
			obj = in.readObject( current, "classSymbol", ClassSymbol.class);
			if( obj == null)
				obj = in.readObject( current, "generalization", GeneralizationSymbol.class);
			if( obj == null)
				obj = in.readObject( current, "association", AssocSymbol.class);
			if( obj == null)
				obj = in.readObject( current, "tagSymbol", TagSymbol.class);
			if( obj == null)
				obj = in.readObject( current, "comment", CommentSymbol.class);
			if( obj == null)
				obj = super.readObject( current, in);
			return obj;
		}
	}

}
