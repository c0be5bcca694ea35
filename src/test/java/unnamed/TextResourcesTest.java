/*
 * Checks that TextResources reads key=value lines per language domain, both from the /wrapText.dat
 * resource and from bytes handed to parse.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The wrapper's texts: key=value lines in language domains, read from /wrapText.dat. */
public class TextResourcesTest {
	@Test
	public void theWrapperTextsAreReadForTheirDomain() {
		TextResources texts = new TextResources("/wrapText.dat");
		texts.setDomain("en");
		assertEquals("en", texts.getDomain());
		assertEquals("Watch an ad and play", texts.getText("a"));
		assertEquals("No connection", texts.getText("e1"));
	}

	@Test
	public void domainsFallBackAndParsingStopsAtAnEmptyValue() {
		TextResources texts = new TextResources("/missing.dat");
		// Leading spaces, a key before any domain, two domains, then an empty b= after which c is
		// never read.
		texts.parse("   shared=all\ndomain=de\na=Werbung\ndomain=fr\na=Pub\nb=\nc=lost\n".getBytes());
		texts.setDomain("fr");
		assertEquals("Pub", texts.getText("a"));
		assertEquals("a key outside any domain", "all", texts.getText("shared"));
		// "No Text!" is what getText gives for a key it does not hold.
		assertEquals("parsing stopped at b=", "No Text!", texts.getText("c"));
		texts.setDomain("xx");
		assertEquals("an unknown language takes the first domain", "Werbung", texts.getText("a"));
	}
}
