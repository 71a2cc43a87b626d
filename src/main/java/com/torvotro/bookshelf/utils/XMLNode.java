package com.torvotro.bookshelf.utils;

import java.util.Vector;

/**
 * An element read by {@link XMLDocument}: its tag name (title), its trimmed text (value, the pieces
 * around child elements joined), its attributes and child elements. offset is where in the
 * parent's text this element started. Name lookups ignore case.
 */
public class XMLNode {

	public String title;
	public String value;
	public int offset;
	public XMLNode parent;
	public Vector<XMLAttribute> attribs = new Vector<XMLAttribute>();
	public Vector<XMLNode> childNodes = new Vector<XMLNode>();

	public XMLNode(String title) {
		this.title = title;
	}

	public XMLNode addChild(XMLNode node) {
		node.parent = this;
		childNodes.add(node);
		return node;
	}

	public Vector<XMLNode> childElements() {
		return childNodes;
	}

	/** The value of the named attribute, or null when the element has none. */
	public String attributeValueForAttribute(String name) {
		for (XMLAttribute attrib : attribs) {
			if (attrib.name.equalsIgnoreCase(name)) {
				return attrib.value;
			}
		}
		return null;
	}

	/**
	 * First element below this one with the given name. Like XMLDocument.elementWithName, the search
	 * is depth-first, each child checked before its own children.
	 */
	public XMLNode elementWithName(String name) {
		for (XMLNode child : childNodes) {
			if (child.title.equalsIgnoreCase(name)) {
				return child;
			}
			XMLNode result = child.elementWithName(name);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/** The direct children with the given name, in document order. */
	public Vector<XMLNode> elementsWithName(String name) {
		Vector<XMLNode> result = new Vector<XMLNode>();
		for (XMLNode child : childNodes) {
			if (child.title.equalsIgnoreCase(name)) {
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * First element below this one (depth-first) whose attribute named attributeName has the value
	 * value, e.g. the manifest item with id "ch1".
	 */
	public XMLNode elementWithAttributeValueForAttribute(String value, String attributeName) {
		for (XMLNode child : childNodes) {
			if (value != null && value.equals(child.attributeValueForAttribute(attributeName))) {
				return child;
			}
			XMLNode result = child.elementWithAttributeValueForAttribute(value, attributeName);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * This element as markup: start tag with attributes, text with the child elements put back at
	 * their offsets, end tag. Whitespace trimmed by the parser is not restored.
	 */
	public String nodeMarkedupContent() {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(title);
		for (XMLAttribute attrib : attribs) {
			sb.append(' ').append(attrib.name).append("=\"").append(escape(attrib.value)).append('"');
		}
		sb.append('>');
		String text = value == null ? "" : value;
		int pos = 0;
		for (XMLNode child : childNodes) {
			int at = Math.max(pos, Math.min(child.offset, text.length()));
			sb.append(escape(text.substring(pos, at)));
			pos = at;
			sb.append(child.nodeMarkedupContent());
		}
		sb.append(escape(text.substring(pos)));
		sb.append("</").append(title).append('>');
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
