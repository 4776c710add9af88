/*
 * Fetches a manifest through the device's HTTP GET, parses it into a DOM and walks its
 * ResourceNode elements depth first, reporting each node to the callback before descending into
 * it. The base URI comes from the root's own ResourceLink, and each level appends its link to the
 * URI passed down, so full URIs are plain string joins with no separator added. A failed fetch or
 * any exception during parsing or walking stops the work and returns a code instead of throwing.
 */
package com.hp.sdd.nerdcomm.devcom2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a manifest of the printer: a ResourceLink (the base URI) and nested ResourceNode elements,
 * each with a ResourceLink/ResourceURI relative to its parent and a ResourceType. Every node is
 * reported, parents before their children, with the URI joined from the base and its parents.
 */
public class ManifestParser {

    public interface ManifestResourceCallback {
        void resourceNode(boolean isCollection, String resourceType, String relativeURI, String fullURI);
    }

    private final Device mDevice;

    ManifestParser(Device device) {
        mDevice = device;
    }

    /** @return 0 when the manifest was read, 9 when it could not be had, 12 when it did not parse. */
    public int parseManifest(String manifestUri, ManifestResourceCallback callback) {
        Device.HttpRequestResponsePair pair = mDevice.doHttpGet(manifestUri, null, 0);
        // No response, any status other than 200, or a missing payload all give 9, and no parse is
        // attempted.
        if (pair.response == null || pair.response.getStatusLine().getStatusCode() != 200 || pair.payload == null) {
            return 9;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName return the unprefixed names that children
            // compares against; without it DOM leaves getLocalName null and no element would
            // match.
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(pair.payload))).getDocumentElement();
            // Exceptions thrown by the callback are caught below as well, so they also end in 12,
            // after whatever nodes were already reported.
            walk(root, linkOf(root), callback);
        } catch (Exception e) {
            mDevice.log(android.util.Log.ERROR, "ManifestParser", manifestUri + ": " + e);
            return 12;
        }
        return 0;
    }

    private static void walk(Element parent, String parentURI, ManifestResourceCallback callback) {
        for (Element node : children(parent, "ResourceNode")) {
            String link = linkOf(node);
            ArrayList<Element> types = children(node, "ResourceType");
            // Only the first ResourceType child counts, trimmed; a node with none reports a null
            // type.
            String type = types.isEmpty() ? null : types.get(0).getTextContent().trim();
            // A node is a collection when it has ResourceNode children of its own. Example: parent
            // URI "/a" and link "/b.xml" give the full URI "/a/b.xml".
            callback.resourceNode(!children(node, "ResourceNode").isEmpty(), type, link, parentURI + link);
            walk(node, parentURI + link, callback);
        }
    }

    private static String linkOf(Element element) {
        // Returns the trimmed first ResourceURI of the first ResourceLink that has one; with none
        // it returns the empty string, so such a node reports its parent's URI unchanged.
        for (Element link : children(element, "ResourceLink")) {
            for (Element uri : children(link, "ResourceURI")) {
                return uri.getTextContent().trim();
            }
        }
        return "";
    }

    private static ArrayList<Element> children(Element parent, String localName) {
        ArrayList<Element> list = new ArrayList<Element>();
        // Only direct children are scanned, so nested nodes are reached solely through walk's
        // recursion.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
