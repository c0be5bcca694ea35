package parser;

import java.util.Vector;

/**
 * The values found under one name in an XmlNode, in document order.
 */
public class XmlNodeList {

	private final Vector items;

	XmlNodeList(Vector items) {
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	public Object get(int i) {
		return items.elementAt(i);
	}
}
