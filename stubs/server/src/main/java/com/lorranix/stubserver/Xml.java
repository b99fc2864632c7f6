package com.lorranix.stubserver;

import java.util.ArrayDeque;
import java.util.Deque;

/** A small XML writer: elements open and close in order, text and attributes are escaped. */
final class Xml {
	private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	private final Deque<String> open = new ArrayDeque<>();

	/** Opens an element; attrs are name, value pairs, null values left out. */
	Xml open(String name, Object... attrs) {
		out.append('<').append(name);
		attributes(attrs);
		out.append('>');
		open.push(name);
		return this;
	}

	/** A leaf element; a null value writes nothing. */
	Xml el(String name, Object value) {
		if (value != null) {
			out.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
		}
		return this;
	}

	/** A leaf element with attributes and text (text may be null). */
	Xml elAttr(String name, Object text, Object... attrs) {
		out.append('<').append(name);
		attributes(attrs);
		if (text == null) {
			out.append("/>");
		} else {
			out.append('>').append(escape(String.valueOf(text))).append("</").append(name).append('>');
		}
		return this;
	}

	/** A leaf element whose text is CDATA. */
	Xml cdata(String name, String value) {
		if (value != null) {
			out.append('<').append(name).append("><![CDATA[").append(value.replace("]]>", "]]]]><![CDATA[>")).append("]]></")
					.append(name).append('>');
		}
		return this;
	}

	Xml close() {
		out.append("</").append(open.pop()).append('>');
		return this;
	}

	String done() {
		while (!open.isEmpty()) {
			close();
		}
		return out.toString();
	}

	private void attributes(Object[] attrs) {
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			if (attrs[i + 1] != null) {
				out.append(' ').append(attrs[i]).append("=\"").append(escape(String.valueOf(attrs[i + 1]))).append('"');
			}
		}
	}

	static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
