/*
 * Parses one ad answer and four broken ones with XmlNode and checks the value types the SDK's
 * casts depend on. Child elements come back as lists of XmlNode, and the menu's children as an
 * XmlNodeList. Numeric attributes come back as Integer, and other attribute values and element
 * text as String.
 */
package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import org.junit.Test;

/** The ad answer as the SDK reads it: the value types its casts rely on. */
public class XmlNodeTest {
	/**
	 * The answer holds a prolog, a comment, an escaped ampersand inside an attribute and a CDATA
	 * section, so each has to be skipped or decoded before the values compare equal.
	 */
	static final String AD = "<?xml version=\"1.0\"?><!-- ad --><ad>"
			+ "<style background-color=\"000033\"/>"
			+ "<render type=\"image\" data=\"http://h/a.png?x=1&amp;y=2\"><notify>http://h/n</notify></render>"
			+ "<menu><item action=\"0\"/><item render=\"1\"/></menu>"
			+ "<advs render=\"0\" display-duration=\"8\"><key only-first=\"true\" menu=\"0\"/><key hide=\"false\"/>"
			+ "<notify-once><![CDATA[http://h/once]]></notify-once></advs></ad>";

	@Test
	public void numbersComeBackAsIntegersAndTheRestAsStringsOrLists() {
		XmlNode root = new XmlNode(AD);
		StringBuffer keys = new StringBuffer();
		for (Enumeration e = root.keys(); e.hasMoreElements();) {
			keys.append(e.nextElement()).append(' ');
		}
		// Keys come in the order the elements appear, and neither the prolog nor the comment adds
		// a key.
		assertEquals("style render menu advs ", keys.toString());
		XmlNode advs = (XmlNode) root.getList("advs").get(0);
		assertEquals(new Integer(8), advs.get("display-duration"));
		assertEquals("true", ((XmlNode) advs.getList("key").get(0)).get("only-first"));
		assertEquals("http://h/once", advs.getList("notify-once").get(0));
		assertEquals("a colour keeps its digits", "000033", ((XmlNode) root.getList("style").get(0)).get("background-color"));
		XmlNode render = (XmlNode) root.getList("render").get(0);
		assertEquals("http://h/a.png?x=1&y=2", render.get("data"));
		assertEquals("http://h/n", render.getList("notify").get(0));
		XmlNodeList menu = (XmlNodeList) root.getList("menu").get(0);
		assertEquals(2, menu.size());
		assertEquals(new Integer(1), ((XmlNode) menu.get(1)).get("render"));
	}

	@Test
	public void malformedAnswersAreRefused() {
		// In turn these are: no input at all, an element never closed, an unknown entity and a
		// second root element; each one has to end in a RuntimeException.
		String[] bad = { "", "<ad><render type=\"x\"></ad>", "<ad>&nope;</ad>", "<ad/><more/>" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new XmlNode(bad[i]);
				fail(bad[i]);
			} catch (RuntimeException expected) {
			}
		}
	}
}
