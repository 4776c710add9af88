/*
 * Drives a SAX parse over an in-memory string, keeping a stack of open elements and a parallel
 * stack of text buffers. Each start tag pushes both and calls the tag handler's start dispatch;
 * each end tag pops and trims the text and calls the end dispatch while the element is still on
 * the tag stack, then pops it. Prefix declarations are copied into the namespace handler as they
 * appear, so namespaces stay learned after the parse.
 */
package com.hp.sdd.nerdcomm.devcom2;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Namespace-aware SAX parse of a document into a RestXMLTagHandler. The namespaces the document
 * declares are learned into the given RestXMLNSHandler.
 */
public class RestXMLParser extends DefaultHandler {

    /** The open elements, outermost first, the current one included. */
    public static class XMLTagStack {
        /**
         * Each entry is {namespace URI, local name}; the enclosing parser pushes and pops entries
         * directly.
         */
        private final ArrayList<String[]> mTags = new ArrayList<String[]>();

        /** True when an open element has this local name and a namespace of the schema. */
        public boolean isTagInStack(String schema, String localName) {
            for (String[] tag : mTags) {
                // Any open element counts, not only the innermost, so this asks whether the
                // current element lies inside such a tag.
                if (tag[1].equals(localName) && RestXMLNSHandler.matches(schema, tag[0])) {
                    return true;
                }
            }
            return false;
        }
    }

    private final RestXMLTagHandler mHandler;
    private final RestXMLNSHandler mNSHandler;
    private final XMLTagStack mStack = new XMLTagStack();
    private final ArrayList<StringBuilder> mText = new ArrayList<StringBuilder>();

    RestXMLParser(RestXMLTagHandler handler, RestXMLNSHandler nsHandler) {
        mHandler = handler;
        mNSHandler = nsHandler;
    }

    void parse(String document) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(document)), this);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        // Declarations are added when met and never removed when their scope ends.
        if (mNSHandler != null) {
            mNSHandler.addXMLNS(prefix, uri);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        mStack.mTags.add(new String[] { uri, localName });
        // Each element gets its own buffer, so a child's text never joins its parent's, while the
        // parent's text before and after a child is joined into one string.
        mText.add(new StringBuilder());
        mHandler.startTag(mStack, uri, localName, attributes);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text reported outside any element is dropped.
        if (!mText.isEmpty()) {
            mText.get(mText.size() - 1).append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String text = mText.remove(mText.size() - 1).toString().trim();
        // The handler runs before the pop, so the stack it sees still ends with the element being
        // closed.
        mHandler.endTag(mStack, uri, localName, text);
        mStack.mTags.remove(mStack.mTags.size() - 1);
    }
}
