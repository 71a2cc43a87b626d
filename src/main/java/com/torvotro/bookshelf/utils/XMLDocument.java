/*
 * Reads an XML file into a tree of XMLNode objects with a pull parser and finds elements by name.
 * Top-level elements go into nodes, while currentNode tracks the element open during parsing. A
 * start tag adds a node under it, or as a root, and makes it current. An end tag moves back to the
 * parent, and trimmed text is appended to the current node's value. Returns null when parsing or
 * reading fails.
 */
package com.torvotro.bookshelf.utils;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLDocument {

	private Vector<XMLNode> nodes;
	/**
	 * The element open while parsing; null means the parser is at document level.
	 */
	private XMLNode currentNode = null;
	
	public XMLDocument() {
		this.nodes = new Vector<XMLNode>();
	}

	public static XMLDocument parseXMLFileWithFilename(String filename) {
		InputStream is = null;
		
		try {
			XMLDocument doc = new XMLDocument();

			XmlPullParser xpp = Xml.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			
			is = new FileInputStream(filename);

			xpp.setInput(is, null);
			int eventType = XmlPullParser.START_TAG;
			
			// Stops at END_DOCUMENT; the event just returned by next is read again through
			// getEventType.
			while (xpp.next() != XmlPullParser.END_DOCUMENT) {
				eventType = xpp.getEventType();
				
				if (eventType == XmlPullParser.START_TAG) {
					XMLNode node = new XMLNode(xpp.getName());
					
					if (doc.currentNode == null) {
						doc.addNode(node);
					} else {
						doc.currentNode.addChild(node);
						// remember where in the parent's text this child starts
						if (doc.currentNode.value != null) {
							// For example, if the parent's value is "Hello" when this child
							// starts, offset becomes 5; it is left unset if the parent has no text
							// yet.
							node.offset = doc.currentNode.value.length();
						}
					}
					
					for (int i = 0; i < xpp.getAttributeCount(); i++) {
						XMLAttribute attrib = new XMLAttribute(xpp.getAttributeName(i), xpp.getAttributeValue(i));
						node.attribs.add(attrib);
					}
					
					doc.currentNode = node;
				} else if (eventType == XmlPullParser.END_TAG) {
					// Keeps an end tag met at document level from dereferencing null.
					if (doc.currentNode != null) {
						doc.currentNode = doc.currentNode.parent;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Whitespace-only text between tags is dropped, and pieces are joined with no
					// separator, so "a" before a child and "b" after it give "ab".
					String tempvalue = xpp.getText().trim();
					if (tempvalue.length() > 0 && doc.currentNode != null) {
						if(tempvalue.length() > 0) {
							if(doc.currentNode.value == null) {
								doc.currentNode.value = tempvalue;
							} else {
								doc.currentNode.value += tempvalue;
							}
						}
					}
				}
				
			}
			
			is.close();
			
			return doc;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached only after an exception was caught and printed.
		return null;
	}
	
	public XMLNode addNode(XMLNode node) {
		this.nodes.add(node);
		// A null parent marks the node as a root.
		node.parent = null;
		return node;
	}
	
	/**
	 * Checks each root in order, case-insensitively, and searches that root's descendants before
	 * moving to the next root; returns null if nothing matches.
	 */
	public XMLNode elementWithName(String name) {
		for (XMLNode node : this.nodes) {
			if (node.title.equalsIgnoreCase(name)) {
				return node;
			} else {
				XMLNode result = node.elementWithName(name);
				if (result != null) {
					return result;
				}
			}
		}
		
		return null;
	}
}
