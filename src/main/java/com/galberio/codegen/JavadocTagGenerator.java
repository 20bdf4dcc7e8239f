package com.galberio.codegen;

import com.galberio.core.Tag;
import com.galberio.core.TagParameter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;

/**
 * Reads and writes one model tag as a javadoc tag of name="value" pairs. Pairs already in the
 * javadoc that the model does not list are kept.
 */
public class JavadocTagGenerator {

private Tag tag;

public JavadocTagGenerator(Tag tag) { this.tag = tag; }
public String getName() { return insertAlpha(tag.getName()); }
private static String getParameterValue(TagParameter param) {
	String value = param.getValue();
	// Strips one pair of surrounding quotes. For example "\"abc\"" gives abc; a value of exactly
	// two quotes is left as it is.
	if (value != null && value.length() > 2 && value.charAt(0)=='\"' && value.charAt(value.length()-1) == '\"')
		value = value.substring(1, value.length()-1);
	return value;
	}
TagElement storeJavadocTagValues(AbstractCodeGenerator generator,  BodyDeclaration decl) {

	String tagName = getName();
	TagElement old = findTagElement(decl);
	StringBuffer tagText;
	// Existing text is only reused when its first fragment is plain text. Otherwise the tag text
	// is rebuilt from the model alone.
	if (old != null && old.fragments().size() > 0 && old.fragments().get(0) instanceof TextElement) {
		TextElement fragment = (TextElement)old.fragments().get(0);
		String oldText = fragment.getText();
		
		if (!tagName.equals(old.getTagName())) {
			// Special quirk: sometimes tag names have an "@" automatically inserted - so if we find one last time
			// without and now with an "@", then truncate the old text to compensate.
			int remove = tagName.length() - (old.getTagName() == null ? 0 : old.getTagName().length());
			// For example, "@X" against an old "X" gives remove=1, which drops one leading
			// character of the old text.
			if (remove >= 0) oldText = oldText.substring(remove);
			}
		
		tagText = storeNameValues(oldText);
		}
	else 
		tagText = buildTagText();
	
	// Avoids a doubled space between the tag name and its first pair.
	if (tagText.length() > 0 && tagText.charAt(0)==' ')
		tagText.deleteCharAt(0);
	
	return generator.setJavadocTagValues(decl, old, tagName, tagText.toString());
	}
private StringBuffer buildTagText() {
	StringBuffer tagText = new StringBuffer();
	for (TagParameter param :tag.getParameters())  {
		String paramName = param.getName();
		String paramValue = getParameterValue(param);
		addNameValue(tagText, paramName, paramValue);
		}
	return tagText;
	}
private static void addNameValue(StringBuffer buf, String name, String value) {
	if (buf.length() > 0) buf.append(" "); // Separate multiple tag 'x="y"' values with a space
	buf.append(name);
	if (value != null) {
		// Replace double-quotes with an escaped quote	
		value = value.replace("\"", "\\\"");
		buf.append("=\"").append(value).append("\"");
		}
	}
public StringBuffer storeNameValues(String org) {
	StringBuffer buf = new StringBuffer(" ").append(org); // prefix tag with a space, so that:
		// - can search for " name=\"...\"" which will skip over "unitname=" by searching for the space preceeding
		// - can replace matching name="xxx" in the current javadoc string with the new value
		// The added space is removed again at the end.
	
	for (TagParameter param :tag.getParameters())  {
		String paramName = param.getName();
		String paramValue = getParameterValue(param);
		// The value runs to the first closing quote that is not escaped, and may be empty.
		Pattern nameValue = Pattern.compile(" "+ paramName +"=\"((?:[^\"\\\\]|\\\\.)*)\"", 0);
		Matcher findValue = nameValue.matcher(buf);
		if (findValue.find()) {
			int start = findValue.start(1);
			int end = findValue.end(1);
			// Only the quoted value is replaced, escaped as in addNameValue; a null value drops the
			// quotes and the value, leaving the name alone.
			if (paramValue == null) buf.delete(start - 2, end + 1);
			else buf.replace(start, end, paramValue.replace("\"", "\\\""));
			}
		else addNameValue(buf, paramName, paramValue);
		}
	buf.deleteCharAt(0);
	return buf;
	}
/**
 *	Find the TagElement for the given tag.<br>
 *	If there is an Idparameter defined, find the tags with that Id pattern.
 */
TagElement findTagElement( BodyDeclaration decl )
	{
	String tagName = getName();
	TagParameter param = tag.getIdParameter();
	// With an id parameter, a tag only matches if its id value also matches, so several tags with
	// the same name can be kept apart.
	if (param != null) {
		String paramName = param.getName();
		String paramValue = getParameterValue(param);
		return findTagElement(decl, tagName, paramName, paramValue);
		}
	return findTagElement(decl.getJavadoc(), tagName);
	}
/**
 *	Find the attribute of the javadoc 'tag':<br>
 *	Looks for 'name="value"' <br>
 *	Return null if not found.<br>
 */
private static String findTagValue(TagElement tag, String name) {
	// A tag without fragments has no attributes.
	if (tag.fragments().size() == 0) return null;
	Object fragment = tag.fragments().get(0);
	if (fragment instanceof TextElement) {
		String tagText = ((TextElement)fragment).getText();
		// There is no leading space here, so a name also matches as the tail of a longer name.
		Pattern nameValue = Pattern.compile(name + "=\"(.+?)\"", 0);
		Matcher findValue = nameValue.matcher(tagText);
		if (findValue.find()) {
			return findValue.group(1); // get first parentheses
			}
		}
	return null;
	}

/** Find the TagElement of this type. */
protected static TagElement findTagElement(Javadoc javadoc, String tagName) {
	if (javadoc == null) return null;
	// Callers may pass the name with or without '@'.
	tagName = insertAlpha(tagName);
	for (Object item : javadoc.tags()) {
		TagElement tag = (TagElement)item;
		if (tagNameEquals(tag, tagName))
			return tag;
		}
	return null;
	}
/** Find the TagElement this type with this value. */
protected static TagElement findTagElement( BodyDeclaration decl, String tagName, String valueName, String value )  {
	tagName = insertAlpha(tagName);
	if (decl.getJavadoc() == null) return null;
	for (Object item : decl.getJavadoc().tags()) {
		TagElement tag = (TagElement)item;
		if (tagNameEquals(tag, tagName)) {
			String foundValue = findTagValue(tag, valueName);
			// A null foundValue never equals value, so tags without the id attribute are skipped.
			if (value.equals(foundValue))
				return tag;
			}
		}
	return null;
	}
/**
 * Make sure the tag name starts with an '@' char.
 */
static private String insertAlpha(String s) {
	// An empty name stays empty and does not become "@".
	return (s.length() > 0 && s.charAt(0) != '@') ? "@"+s : s;
	}
/**
 *	If we have a tag like:<br>
 *		<code>@UpdateIndex berkely-1.4.2.3</code><br>
 *	then the AST might give:<br>
 *		tagName =  "@UpdateIndex"<br>
 *		text = <code>berkely-1.4.2.3</code><br>
 * or<br>
 *	 It might produce:<br>
 *		tagName =  null<br>
 *		text = <code>@UpdateIndex berkely-1.4.2.3</code><br>
 * or<br>
 *  	tagName = <code>@UpdateIndex</code><br>
 *		text = <code>""</code><br>
 */
static boolean tagNameEquals(TagElement tag,  String tagName) {
	String nameOfTag = tag.getTagName();
	// Covers the three AST shapes described above: the name in the tag, the name in the text, or
	// the name split across both.
	if (tagName.equals(nameOfTag))
			return true;
	if (tag.fragments().size() > 0 && tag.fragments().get(0) instanceof TextElement) {
		TextElement fragment = (TextElement)tag.fragments().get(0);
		String fragmentText = (nameOfTag!=null ? nameOfTag : "") +fragment.getText();
		if (fragmentText.startsWith(tagName) && (fragmentText.length() == tagName.length()
				|| Character.isWhitespace(fragmentText.charAt(tagName.length()))))
			return true;
		// Also finds the tag name inside the text after "* " and followed by a space.
		if (fragmentText.contains("* "+ tagName +" "))
			return true;
		}
	return false;
	}
}
