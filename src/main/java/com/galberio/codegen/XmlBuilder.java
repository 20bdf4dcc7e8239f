package com.galberio.codegen;

import com.galberio.core.Tag;
import com.galberio.core.TagParameter;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Helper class for code generation.<br/>
 * This will analyze the input {@link Tag} information to generate the resulting {@link Element}.
 */
public class XmlBuilder {

   protected final Logger log = Logger.getLogger(getClass());



   /**
    * Build the <code>attribute="value"</code> for the input <code>element</code>, using
    * <code>tag</code> and the <code>parameterPrefix</code>. If <code>parameterPrefix</code> prefixes
    * a parameter name, then <code>attribute == name.substring(parameterPrefix.length())</code>
    * and <code>element.setAttribute(attribute, param.getValue());</code>
    * @param element Element (XML element) to modify, never null.
    * @param tag Tag containing the values, can be null.
    * @param parameterPrefix Parameters to check, never null.
    */
   protected void buildAttributes(Element element, Tag tag, String parameterPrefix) {
      // A null tag leaves the element unchanged.
      if (tag == null) {
         return;
      }

      for (TagParameter param : tag.getParameters()) {
         String paramName = param.getName();

         // Only use parameter with one more level
         if (paramName.startsWith(parameterPrefix)
            && paramName.indexOf('.', parameterPrefix.length() + 1) < 0) {
            String attributeName = paramName.substring(parameterPrefix.length());
            String attributeValue = param.getValue();

            if (log.isDebugEnabled()) {
               log.debug("buildAttributes(" + "parameterPrefix=" + parameterPrefix + "): " + "param=" + param + ", "
                  + "attributeName=" + attributeName + ", " + "attributeValue=" + attributeValue);
            }
            // If two parameters map to the same attribute name, the later one overwrites the
            // earlier.
            element.setAttribute(attributeName, attributeValue);
         }
      }
   }



   /**
    * Uses child.attribute parameters of the tag to build sub elements.
    * @param element Element (XML element) to modify, never null.
    * @param tag Tag containing the values, can be null.
    */
   protected void buildElements(Element element, Tag tag) {
      // A null tag leaves the element unchanged.
      if (tag == null) {
         return;
      }

      for (TagParameter param : tag.getParameters()) {
         String paramName = param.getName();

         // Only names with exactly two dot-separated parts are used. "table.name=X" gives a child
         // <table name="X"/>.
         String[] paramNameParts = paramName.split("\\.");
         if (paramNameParts.length == 2) {
            String childName = paramNameParts[0];
            String attributeName = paramNameParts[1];
            String attributeValue = param.getValue();

            // The existing child with that name is reused, so several parameters for the same
            // child end up on one element.
            Element child = element.getChild(childName);
            if (child == null) {
               child = new Element(childName);
               element.addContent(child);
            }

            if (log.isDebugEnabled()) {
               log.debug("buildElements(" + "element.name=" + element.getName() + "): " + "param=" + param + ", "
                  + "childName=" + childName + ", " + "attributeName=" + attributeName + ", " + "attributeValue="
                  + attributeValue);
            }
            child.setAttribute(attributeName, attributeValue);
         }
      }
   }
}
