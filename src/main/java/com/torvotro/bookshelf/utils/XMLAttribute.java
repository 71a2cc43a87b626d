package com.torvotro.bookshelf.utils;

/**
 * One attribute of an {@link XMLNode}: its raw name (namespace processing is off, so a prefix stays
 * part of the name) and its value.
 */
public class XMLAttribute {

	public String name;
	public String value;

	public XMLAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
