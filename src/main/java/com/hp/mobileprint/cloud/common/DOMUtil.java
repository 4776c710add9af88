/*
 * Parses an XML stream into a DOM Document with the platform's default DocumentBuilderFactory and
 * searches it by tag name; both searches go through findAllElementsByTagName.
 */
package com.hp.mobileprint.cloud.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads XML documents of the cloud service and finds elements in them by tag name.
 */
public final class DOMUtil {

	/**
	 * Returns null when the stream holds no well-formed XML.
	 */
	public static Document buildDocument(InputStream in) throws IOException {
		try {
			// A new factory with default settings on each call, so parsing is not namespace-aware;
			// an IOException from the stream passes through to the caller.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (SAXException e) {
			return null;
		} catch (ParserConfigurationException e) {
			return null;
		}
	}

	/**
	 * First descendant of parent with the tag name, in document order; null if none or parent is null.
	 */
	public static Element findFirstElementByTagName(Element parent, String tagName) {
		List<Element> all = findAllElementsByTagName(parent, tagName);
		// Builds the whole list and takes its first entry.
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * All descendants of parent with the tag name, in document order.
	 */
	public static List<Element> findAllElementsByTagName(Element parent, String tagName) {
		List<Element> elements = new ArrayList<Element>();
		if (parent != null) {
			// getElementsByTagName searches all descendants, not only children, and "*" matches
			// every element.
			NodeList nodes = parent.getElementsByTagName(tagName);
			for (int i = 0; i < nodes.getLength(); i++) {
				// The cast holds because the NodeList contains only elements; copying gives a
				// plain list detached from the live NodeList.
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}
}
