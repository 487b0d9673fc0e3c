/*
 * Checks how ExchangeProperties stacks a child on a parent: a child made from an XML element takes
 * that element's attributes as its own values and reads every other key from the parent at lookup
 * time. The child's own writes stay out of the parent, and a map of all values makes a separate
 * copy.
 */
package ru.garveza.fileImport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ExchangePropertiesTest {

	/**
	 * Parses an XML snippet and returns its root element, the argument createChildPropFromElement
	 * takes.
	 */
	private static Element element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	@Test
	public void childReadsParentLiveAndOwnAttributesFirst() throws Exception {
		ExchangeProperties parent = new ExchangeProperties();
		parent.put("delimiter", ";");
		ExchangeProperties child = parent.createChildPropFromElement(element("<Modifier type=\"SaveAs\" delimiter=\"|\"/>"));
		// Put only after the child exists, so the assertions below show that the child reads the
		// parent on each get rather than keeping a snapshot.
		parent.put(":fileName", "a.txt");
		assertEquals("|", child.get("delimiter"));
		assertEquals("SaveAs", child.get("type"));
		assertEquals("a.txt", child.get(":fileName"));
		parent.put(":fileName", "b.txt");
		assertEquals("b.txt", child.get(":fileName"));
		child.put("own", "1");
		assertNull(parent.get("own"));
		assertFalse(parent.existsKey("own"));
		assertTrue(child.existsKey(":fileName"));
	}

	@Test
	public void nullValueIsKeptButDefaultIsGiven() {
		ExchangeProperties prop = new ExchangeProperties();
		// A key put with null still counts as present; only the two-argument get swaps that null
		// for the default, as it does for an absent key.
		prop.put("topColon", null);
		assertTrue(prop.existsKey("topColon"));
		assertNull(prop.get("topColon"));
		assertEquals("0", prop.get("topColon", "0"));
		assertEquals("x", prop.get("missing", "x"));
		assertNull(prop.createChildPropFromElement(null).get("missing"));
	}

	@Test
	public void copyHoldsParentAndOwnValuesAndStaysApart() {
		ExchangeProperties parent = new ExchangeProperties();
		parent.put("searchDir", "in");
		parent.put("encoding", "CP1251");
		ExchangeProperties child = parent.createChildPropFromElement(null);
		child.put("encoding", "CP866");
		Map<String, String> all = child.getAllProperies();
		assertEquals("in", all.get("searchDir"));
		assertEquals("CP866", all.get("encoding"));
		// The merged map gives the child's CP866 over the parent's CP1251. A copy built from it
		// ignores later parent changes, and its own puts never reach the child.
		ExchangeProperties copy = new ExchangeProperties(all);
		copy.put("header", "1");
		parent.put("searchDir", "other");
		assertEquals("in", copy.get("searchDir"));
		assertFalse(child.existsKey("header"));
	}
}
