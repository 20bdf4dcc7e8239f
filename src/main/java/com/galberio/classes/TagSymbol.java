/*
 * Shows a model tag as a note beside the class or association symbol it is attached to.
 * Compartment 0 holds the tag's name, and compartment 1 holds one line per displayed parameter. On
 * start, a derived name text replaces loaded lines after the first, and UpdateParameters keeps
 * compartment 1 matched to the tag's parameters, filtered by the showNotSet flag. Annotation tags
 * are drawn with an underlined name and no border, fold or separator. The note and its line are
 * anchored at the attribute, operation or association end that the tag's superior names.
 */
package com.galberio.classes;

import com.galberio.actions.ActionMethod;
import com.galberio.core.Classifier;
import com.galberio.core.Operation;
import com.galberio.core.Tag;
import com.galberio.core.TagParameter;
import com.galberio.core.TagRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.data.DataCollection;
import com.galberio.data.DataView;
import com.galberio.data.NameProperty;
import com.galberio.dynamic.DerivedSet;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicBoolean;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.GetProperty;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.DiagramView;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.TypeHandler;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/** A symbol linked to a Tag. */
public class TagSymbol extends CommentSymbol implements DataView
{
   /**
    * evaluate passes the wanted parameters to setValues. add and remove create and drop the
    * matching line in compartment 1 and keep parameterText in step.
    */
   private class UpdateParameters extends DerivedSet<TagParameter>
   {
      /** Text view of the parameters. */
      private LinkedHashMap<TagParameter, StringPropertyText> parameterText = new LinkedHashMap<TagParameter, StringPropertyText>();

      UpdateParameters(DynamicParent parent)
      {
         super(parent, "parameters");
      }
      
      @Override
      protected void evaluate()
      {
         ArrayList<TagParameter> visibleParameters = new ArrayList<TagParameter>();
         Tag tag = tagRef.get();
         for (TagParameter param : tag.getParameters())
         {
            // With showNotSet false, a parameter appears only once its value is set; a tag with
            // three parameters, one of them set, shows one line.
            if (param.isValueSet() || isShowNotSetParameters())
               visibleParameters.add(param);
         }
         setValues(visibleParameters);
      }

      @Override
      public void add(TagParameter parameter)
      {
         StringPropertyText text = addParameterText(parameter);
         parameterText.put(parameter, text);
      }

      @Override
      public void remove(TagParameter parameter)
      {
         StringPropertyText text = parameterText.remove(parameter);
         // A parameter with no recorded text is logged and ignored instead of failing.
         if (text == null)
         {
            log.warn("Could not find parameter text: " + parameter);
            return;
         }
         removeDerivedText(text);
      }
      
   }

   private static final Logger log = Logger.getLogger(TagSymbol.class);

   /** Reference to the tag. */
   private TagRef tagRef = new TagRef(this, "tag");
   private DynamicBoolean showNotSet = new DynamicBoolean(this, "showNotSet");
   private UpdateParameters updateParameters;

   /** Create a Tag symbol tied to {@link ClassSymbol} or {@link AssocSymbol}. */
   public static TagSymbol create(Tag tag, Symbol connectTo)
   {
      // Only class and association symbols are valid targets; any other symbol, or null, throws
      // IllegalStateException.
      if (connectTo instanceof ClassSymbol)
         return new TagSymbol(tag, (ClassSymbol) connectTo);
      else if (connectTo instanceof AssocSymbol)
         return new TagSymbol(tag, (AssocSymbol) connectTo);
      throw new IllegalStateException("Cannot create comment to " + connectTo);
   }

   public TagSymbol()
   {
   }

   public TagSymbol(Tag tag, ClassSymbol connectTo)
   {
      super(connectTo);
      Validator.checkNotNull(tag, "tag");
      tagRef.set(tag);
      // New tag notes start out also showing parameters without values.
      showNotSet.set(true);
   }

   public TagSymbol(Tag tag, AssocSymbol connectTo)
   {
      super(connectTo);
      Validator.checkNotNull(tag, "tag");
      tagRef.set(tag);
      showNotSet.set(true);
   }

   /** @return true if this is an annotation */
   private boolean isAnnotation()
   {
      Tag tag = getTag();
      if ((tag != null) && tag.isAnnotation())
         return true;
      return false;
   }
   
   @Override
   protected boolean drawCompartmentSeparator(int beforeCompartment)
   {
      if (!isAnnotation())
         return super.drawCompartmentSeparator(beforeCompartment);
      return false;
   }

   @Override
   protected void drawBentCorner(DiagramView painter)
   {
      if (!isAnnotation())
         super.drawBentCorner(painter);
   }

   @Override
   protected void drawBorder(DiagramView painter, int xx, int yy, int ww, int hh, boolean highlite)
   {
      if (!isAnnotation())
         super.drawBorder(painter, xx, yy, ww, hh, highlite);
   }

   @Override
   public void start()
   {
      super.start();

      new DerivedValue(this, "annotation")
         {
            @Override
            protected void evaluate()
            {
               boolean annotation = isAnnotation();
               // Underlines line (0,0), the tag name, while the tag is an annotation.
               setProperty(0, 0, "underline", annotation);
            }
         }.start();
      
      if (tagRef != null)
      {
         Tag tag = this.tagRef.get();
         NamePropertyText text = new NamePropertyText(this, "tag", tag)
         {
            @Override
            protected String getString()
            {
               String s = super.getString();
               // A qualified annotation name keeps only its last segment, so "@a.b.Marker" becomes
               // "@Marker". Names without '@' or without a dot are unchanged.
               if (s.startsWith("@"))
               {
                  int ix = s.lastIndexOf('.');
                  if (ix >= 0)
                     s = "@" + s.substring(ix+1);
               }
               return s;
            }
         };
         text.setTypable(true);
         // Texts loaded from the file are those that the derived texts below give again: drop
         // them, keeping the comment's first line.
         while (getCompartmentSize(0) > 1)
            setText(0, 1, null);
         // Only compartment 0 remains; addParameterText restores compartment 1 when the first
         // parameter arrives.
         setCompartments(1);
         addDerivedText(0, text);
         
         // Created only in start, so typeNewLine and the parameter lines rely on start having run.
         updateParameters = new UpdateParameters(this);
         updateParameters.start();
      }
   }

   @ActionMethod
   public void setShowNotSetParameters(boolean b)
   {
      showNotSet.set(b);
      repaint();
   }

   /** @return if parameters with value not set should be shown. */
   public boolean isShowNotSetParameters()
   {
      return showNotSet.get();
   }
   
   @Override
   protected boolean evaluateVisible()
   {
      Tag tag = tagRef.get();
      // A tag that no longer exists hides the note, whatever its target shows.
      if (!tag.exists())
      {
         if (log.isDebugEnabled())
            log.debug("evaluateVisible: tag.exists()=false, return false");
         return false;
      }
      return super.evaluateVisible();
   }

   @Override
   protected GetProperty<Point> attachCommentTo()
   {
      // Places the note at the attribute or operation row the tag belongs to on a class symbol, or
      // at the matching end of an association. A tag on the classifier itself, or any other case,
      // falls back to the target's location.
      Tag tag = null;
      if (tagRef != null)
         tag = tagRef.get();
      DataCollection data = null;
      if (tag != null)
         data = tag.getSuperior();
      
      Symbol conn = getConnectedTo();
      if (conn instanceof ClassSymbol)
      {
         ClassSymbol symbol = (ClassSymbol) conn;
         if (data instanceof Variable)
            return symbol.new AttributePos((Variable) data);
         else if (data instanceof Operation)
            return symbol.new OperationPos((Operation) data);
      }
      else if (conn instanceof AssocSymbol)
      {
         AssocSymbol symbol = (AssocSymbol) conn;
         if (data instanceof VariableData)
            return symbol.assocEndPos((VariableData) data);
      }
      return conn.location();
   }

   @Override
   protected GetProperty<Point> attachLineTo()
   {
      Tag tag = null;
      if (tagRef != null)
         tag = tagRef.get();
      DataCollection data = null;
      if (tag != null)
         data = tag.getSuperior();
      
      // Same choice as attachCommentTo, except a tag on the classifier, and every unmatched case,
      // point the line at the target's center.
      Symbol conn = getConnectedTo();
      if (conn instanceof ClassSymbol)
      {
         ClassSymbol symbol = (ClassSymbol) conn;
         if (data instanceof Classifier)
            return symbol.new Center();
         else if (data instanceof Variable)
            return symbol.new AttributePos((Variable) data);
         else if (data instanceof Operation)
            return symbol.new OperationPos((Operation) data);
      }
      else if (conn instanceof AssocSymbol)
      {
         AssocSymbol symbol = (AssocSymbol) conn;
         if (data instanceof VariableData)
            return symbol.assocEndPos((VariableData) data);
      }
      return conn.new Center();
   }

   public Tag getTag()
   {
      return this.tagRef.get();
   }

   @Override
   public TypeHandler typeName()
   {
      return new TypeName(this, 0, 0, (NameProperty) this.tagRef.get(), false);
   }
   
   @Override
   public TypeHandler typeNewLine(int compNo)
   {
      // Typing a new line in the parameter compartment adds a parameter "param" with value "value"
      // to the tag. This relies on the update set having made its text during createParameter, and
      // throws RuntimeException if none is found.
      if (compNo == 1 && this.tagRef != null)
      {
         Tag tag = this.tagRef.get();
         TagParameter param = tag.createParameter("param", "value");
         StringPropertyText t = updateParameters.parameterText.get(param);
         if (t == null)
            throw new RuntimeException("typeNewLine failed to find text for new parameter");
         return t.type();
      }
      return null;
   }
   
   private StringPropertyText addParameterText(TagParameter param)
   {
      // Called for every parameter, so the parameter compartment exists before each line is added.
      setCompartments(2);
      StringPropertyText text = new StringPropertyText(this, "tag parameter", param);
      text.setTypable(true);
      text.setDeleteable(true);
      addDerivedText(1, text);
      return text;
   }

   @Override
   public String toString()
   {
      Tag tag = tagRef.getStatic();
      return "TagSymbol:" + (tag != null ? tag.getNameStatic(): "not initialized");
   }

   @Override
   public Object[] getData()
   {
      return new Object[] { tagRef.get() };
   }

   @Override
   public Object getSelectedData()
   {
      // With a line selected, returns the data of that derived line; otherwise returns the tag
      // itself.
      int compNo = getSelectedCompartment();
      int lineNo = getSelectedLine();
      if (compNo >= 0 && lineNo >= 0)
      {
         DerivedText t = derivedText(compNo, lineNo);
         return t.getData();
      }
      if (tagRef != null)
         return this.tagRef.get();
      return null;
   }
   
   public static class XStreamConverter extends CommentSymbolConverter<TagSymbol>
   {
      public static final String NAME = "tagSymbol";

      public XStreamConverter()
      {
         super(TagSymbol.class);
      }
   }

}
