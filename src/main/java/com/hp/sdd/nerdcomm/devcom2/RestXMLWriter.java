/*
 * Builds an XML payload in one buffer as the caller writes tags in document order: start tags,
 * leaf tags with formatted text or raw content, and end tags, with no check that they balance.
 * Each schema is resolved to a prefix by the namespace handler and recorded once; the first tag
 * written becomes the root and receives declarations of every prefix recorded so far. A schema
 * first used after the root exists has its declaration spliced into the root tag at a saved
 * offset, so the document declares all namespaces in one place. getXMLPayload adds the XML
 * declaration in front and can be called at any time.
 */
package com.hp.sdd.nerdcomm.devcom2;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Writes an XML document without whitespace. Elements name their namespace by schema (see
 * RestXMLNSHandler); the namespaces of the schemas given to the constructor, and of any schema
 * first met later, are declared on the root element.
 *
 * @throws IllegalArgumentException for a schema whose namespace can not be resolved
 */
public class RestXMLWriter {

    /** Attributes of one element; add and clear return this, so they can be chained. */
    public static class XMLAttributes implements Attributes {
        /**
         * Each entry is {uri, localName, value}; a null URI is stored as empty so getIndex can
         * compare with equals.
         */
        private final ArrayList<String[]> mList = new ArrayList<String[]>();

        public XMLAttributes clear() {
            mList.clear();
            return this;
        }

        public XMLAttributes add(String uri, String localName, String value) {
            mList.add(new String[] { uri != null ? uri : "", localName, value });
            return this;
        }

        public int getLength() { return mList.size(); }
        /**
         * Indices from the size upward give null, as the Attributes interface expects for an index
         * out of range.
         */
        public String getURI(int index) { return index < mList.size() ? mList.get(index)[0] : null; }
        public String getLocalName(int index) { return index < mList.size() ? mList.get(index)[1] : null; }
        /**
         * No prefixes are kept, so the qualified name is the local name.
         */
        public String getQName(int index) { return getLocalName(index); }
        public String getType(int index) { return index < mList.size() ? "CDATA" : null; }
        public String getValue(int index) { return index < mList.size() ? mList.get(index)[2] : null; }

        public int getIndex(String uri, String localName) {
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i)[0].equals(uri) && mList.get(i)[1].equals(localName)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Finds only attributes added with no namespace.
         */
        public int getIndex(String qName) { return getIndex("", qName); }
        public String getType(String uri, String localName) { return getType(getIndex(uri, localName)); }
        public String getType(String qName) { return getType(getIndex(qName)); }
        public String getValue(String uri, String localName) { return getValue(getIndex(uri, localName)); }
        public String getValue(String qName) { return getValue(getIndex(qName)); }
    }

    private final RestXMLNSHandler mNSHandler;
    /** Namespace URI by prefix, as declared on the root element. */
    private final LinkedHashMap<String, String> mDeclared = new LinkedHashMap<String, String>();
    private final StringBuilder mXML = new StringBuilder();
    private int mRootDeclarationsEnd = -1;

    public RestXMLWriter(RestXMLNSHandler nsHandler, String... schemas) {
        // Without a handler a fresh one with no parent is used, so only bare URIs, patterns
        // without '*' and schemas with a default version can be resolved.
        mNSHandler = (nsHandler != null) ? nsHandler : new RestXMLNSHandler(null);
        for (String schema : schemas) {
            // Resolving here records each schema's prefix before any tag exists, so their
            // declarations all go on the root's opening tag.
            prefixOf(schema);
        }
    }

    public void writeStartTag(String schema, String localName, Attributes attributes) {
        openTag(schema, localName, attributes);
        mXML.append('>');
    }

    public void writeTag(String schema, String localName, Attributes attributes, String format, Object... args) {
        String name = openTag(schema, localName, attributes);
        if (format == null) {
            mXML.append("/>");
        } else {
            // The formatted text is escaped as element content, where quotes stay as they are;
            // with a null format the element is self-closed and args are ignored. Example: format
            // "%d" with 5 writes <p:Count>5</p:Count>.
            mXML.append('>').append(escape(String.format(format, args), false)).append("</").append(name).append('>');
        }
    }

    /** Embeds a document or fragment as the element's content, without its XML declaration. */
    public void writeTagRawData(String schema, String localName, Attributes attributes, String rawXml) {
        String name = openTag(schema, localName, attributes);
        String raw = (rawXml != null) ? rawXml.trim() : "";
        // Example: "<?xml version="1.0"?><a/>" becomes "<a/>"; the content is otherwise inserted
        // unescaped.
        if (raw.startsWith("<?xml")) {
            raw = raw.substring(raw.indexOf("?>") + 2);
        }
        mXML.append('>').append(raw).append("</").append(name).append('>');
    }

    public void writeEndTag(String schema, String localName) {
        // Resolving the schema again yields the same prefix as its start tag as long as it
        // resolves to the same URI, since that URI is found among the recorded ones.
        mXML.append("</").append(qualify(schema, localName)).append('>');
    }

    public String getXMLPayload() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + mXML;
    }

    private String openTag(String schema, String localName, Attributes attributes) {
        String name = qualify(schema, localName);
        // The root is whichever tag is written while the buffer is still empty.
        boolean root = mXML.length() == 0;
        mXML.append('<').append(name);
        if (root) {
            for (String prefix : mDeclared.keySet()) {
                mXML.append(declaration(prefix));
            }
            // Saved after the root's declarations and before its attributes, the point where later
            // declarations are inserted.
            mRootDeclarationsEnd = mXML.length();
        }
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String uri = attributes.getURI(i);
                // An attribute URI is passed to qualify as a schema, so it gets a prefix and
                // declaration like an element's; an attribute without one keeps its bare name.
                String attrName = (uri == null || uri.isEmpty()) ? attributes.getLocalName(i) : qualify(uri, attributes.getLocalName(i));
                mXML.append(' ').append(attrName).append("=\"").append(escape(attributes.getValue(i), true)).append('"');
            }
        }
        return name;
    }

    private String qualify(String schema, String localName) {
        return prefixOf(schema) + ":" + localName;
    }

    private String prefixOf(String schema) {
        String[] resolved = mNSHandler.resolve(schema);
        String prefix = resolved[0];
        // First choice: the schema's own prefix when it is already declared for this URI.
        if (prefix != null && resolved[1].equals(mDeclared.get(prefix))) {
            return prefix;
        }
        // Next, any prefix already declared for the URI, so one namespace is never declared twice.
        for (String p : mDeclared.keySet()) {
            if (mDeclared.get(p).equals(resolved[1])) {
                return p;
            }
        }
        // A missing prefix, or one already bound to another URI, becomes "ns" plus the number of
        // declarations, e.g. ns2 when two exist.
        if (prefix == null || mDeclared.containsKey(prefix)) {
            prefix = "ns" + mDeclared.size();
        }
        mDeclared.put(prefix, resolved[1]);
        // Before the root is written the declaration is only recorded; afterwards it is inserted
        // at the saved offset, and the offset moves past it so the next one follows in order.
        if (mRootDeclarationsEnd >= 0) {
            String declaration = declaration(prefix);
            mXML.insert(mRootDeclarationsEnd, declaration);
            mRootDeclarationsEnd += declaration.length();
        }
        return prefix;
    }

    private String declaration(String prefix) {
        return " xmlns:" + prefix + "=\"" + escape(mDeclared.get(prefix), true) + "\"";
    }

    private static String escape(String text, boolean attribute) {
        StringBuilder sb = new StringBuilder();
        // String.valueOf turns null into the text "null" rather than throwing.
        for (char c : String.valueOf(text).toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Double quotes are escaped only inside attribute values, which this writer always
                // wraps in double quotes; apostrophes pass through everywhere.
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
