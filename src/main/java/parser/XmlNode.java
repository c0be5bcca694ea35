package parser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A small XML reader for the ad answer. The root element becomes this node.
 * A node's keys are its attribute and child element names, in document order.
 * A child element with no attributes and no children is its trimmed text; one
 * with no attributes and only item children is an XmlNodeList of them; any
 * other is an XmlNode. get() returns plain int text as an Integer. It is not a
 * full XML checker, but throws when the text cannot be read.
 */
public class XmlNode {

	private final Vector names = new Vector();
	private final Hashtable values = new Hashtable();
	private int attributes;
	private String content = "";

	private String src;
	private int pos;

	public XmlNode(String text) {
		src = text;
		skipMisc();
		if (!src.startsWith("<", pos)) {
			throw new IllegalArgumentException("no root element");
		}
		parseElement(this);
		skipMisc();
		if (pos < src.length()) {
			throw new IllegalArgumentException("content after root element");
		}
		src = null;
	}

	private XmlNode() {
	}

	public Enumeration keys() {
		return names.elements();
	}

	public Object get(String key) {
		final Vector list = (Vector) values.get(key);

		if (list == null) {
			return null;
		}
		final Object value = list.elementAt(0);

		if (value instanceof String) {
			return toNumber((String) value);
		}
		return value;
	}

	public XmlNodeList getList(String key) {
		Vector list = (Vector) values.get(key);

		if (list == null) {
			list = new Vector();
		}
		return new XmlNodeList(list);
	}

	private void add(String name, Object value) {
		Vector list = (Vector) values.get(name);

		if (list == null) {
			list = new Vector();
			values.put(name, list);
			names.addElement(name);
		}
		list.addElement(value);
	}

	private Object toValue() {
		if (attributes == 0 && names.size() == 0) {
			return content;
		}
		if (attributes == 0 && names.size() == 1 && names.elementAt(0).equals("item")) {
			return new XmlNodeList((Vector) values.get("item"));
		}
		return this;
	}

	/**
	 * An int written the way Integer.toString writes it becomes an Integer.
	 * Other text, such as "000000" or "0123", stays a String, because callers
	 * read colours and phone numbers back with toString().
	 */
	private static Object toNumber(String s) {
		try {
			final int value = Integer.parseInt(s);
			if (Integer.toString(value).equals(s)) {
				return new Integer(value);
			}
		} catch (NumberFormatException e) {
		}
		return s;
	}

	/** Reads the element that starts at pos into node; returns its name. */
	private String parseElement(XmlNode node) {
		pos++;
		final String name = readName();

		while (true) {
			skipSpace();
			if (src.startsWith("/>", pos)) {
				pos += 2;
				return name;
			}
			if (src.charAt(pos) == '>') {
				pos++;
				break;
			}
			final String attribute = readName();
			skipSpace();
			expect('=');
			skipSpace();
			final char quote = src.charAt(pos);
			if (quote != '"' && quote != '\'') {
				throw new IllegalArgumentException("unquoted attribute at " + pos);
			}
			final int end = skipTo(String.valueOf(quote), pos + 1);
			node.add(attribute, decode(src.substring(pos + 1, end)));
			node.attributes++;
			pos = end + 1;
		}

		final StringBuffer buffer = new StringBuffer();

		while (true) {
			final int next = src.indexOf('<', pos);
			if (next < 0) {
				throw new IllegalArgumentException("unclosed element " + name);
			}
			buffer.append(decode(src.substring(pos, next)));
			pos = next;

			if (src.startsWith("</", pos)) {
				pos += 2;
				if (!readName().equals(name)) {
					throw new IllegalArgumentException("mismatched end tag at " + pos);
				}
				skipSpace();
				expect('>');
				node.content = buffer.toString().trim();
				return name;
			} else if (src.startsWith("<![CDATA[", pos)) {
				final int end = skipTo("]]>", pos + 9);
				buffer.append(src.substring(pos + 9, end));
				pos = end + 3;
			} else if (!skipMarkup()) {
				final XmlNode child = new XmlNode();
				final String childName = parseElement(child);
				node.add(childName, child.toValue());
			}
		}
	}

	private void skipMisc() {
		do {
			skipSpace();
		} while (skipMarkup());
	}

	/** Skips one <?...?>, <!--...--> or <!DOCTYPE ...> at pos, if there is one. */
	private boolean skipMarkup() {
		if (src.startsWith("<?", pos)) {
			pos = skipTo("?>", pos + 2) + 2;
		} else if (src.startsWith("<!--", pos)) {
			pos = skipTo("-->", pos + 4) + 3;
		} else if (src.startsWith("<!DOCTYPE", pos)) {
			pos = skipTo(">", pos + 9) + 1;
		} else {
			return false;
		}
		return true;
	}

	private void skipSpace() {
		while (pos < src.length() && src.charAt(pos) <= ' ') {
			pos++;
		}
	}

	private int skipTo(String end, int from) {
		final int index = src.indexOf(end, from);

		if (index < 0) {
			throw new IllegalArgumentException("missing " + end);
		}
		return index;
	}

	private void expect(char c) {
		if (src.charAt(pos) != c) {
			throw new IllegalArgumentException("expected " + c + " at " + pos);
		}
		pos++;
	}

	private String readName() {
		final int start = pos;

		while (pos < src.length()) {
			final char c = src.charAt(pos);
			if (c <= ' ' || c == '/' || c == '>' || c == '=' || c == '<') {
				break;
			}
			pos++;
		}
		if (pos == start) {
			throw new IllegalArgumentException("missing name at " + pos);
		}
		return src.substring(start, pos);
	}

	private static String decode(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		final StringBuffer out = new StringBuffer();
		int i = 0;

		while (i < s.length()) {
			final char c = s.charAt(i);
			if (c != '&') {
				out.append(c);
				i++;
				continue;
			}
			final int end = s.indexOf(';', i);
			if (end < 0) {
				throw new IllegalArgumentException("bad entity");
			}
			final String entity = s.substring(i + 1, end);

			if (entity.equals("lt")) {
				out.append('<');
			} else if (entity.equals("gt")) {
				out.append('>');
			} else if (entity.equals("amp")) {
				out.append('&');
			} else if (entity.equals("quot")) {
				out.append('"');
			} else if (entity.equals("apos")) {
				out.append('\'');
			} else if (entity.startsWith("#x")) {
				out.append((char) Integer.parseInt(entity.substring(2), 16));
			} else if (entity.startsWith("#")) {
				out.append((char) Integer.parseInt(entity.substring(1)));
			} else {
				throw new IllegalArgumentException("unknown entity " + entity);
			}
			i = end + 1;
		}
		return out.toString();
	}
}
