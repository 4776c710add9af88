/*
 * Keeps a prefix-to-namespace map in insertion order and passes any lookup it cannot answer to an
 * optional parent, so a child handler can extend a shared one. Writers call resolve to turn a
 * schema into a prefix and URI, parsers feed addXMLNS, and matches and toPattern compare URIs with
 * schemas. The lookup methods lock each handler in turn along the parent chain.
 */
package com.hp.sdd.nerdcomm.devcom2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Namespaces by prefix, registered by the code or learned from the printer's documents.
 * <p/>
 * A schema is "prefix,namespace-pattern,default-version", where '*' in the pattern stands for the
 * version part of the namespace URI; a schema without commas is a bare namespace URI. A schema is
 * resolved to the namespace its prefix is known under when that matches the pattern, else to any
 * known namespace that matches, else to the pattern with '*' replaced by the default version.
 */
public class RestXMLNSHandler {

    private final RestXMLNSHandler mParent;
    private final Map<String, String> mNamespaces = new LinkedHashMap<String, String>();

    public RestXMLNSHandler(RestXMLNSHandler parent) {
        mParent = parent;
    }

    public synchronized void addXMLNS(String prefix, String uri) {
        // A null prefix or URI is ignored; a repeated prefix replaces its URI but keeps its first
        // position in the map.
        if (prefix != null && uri != null) {
            mNamespaces.put(prefix, uri);
        }
    }

    synchronized String getURI(String prefix) {
        String uri = mNamespaces.get(prefix);
        return (uri == null && mParent != null) ? mParent.getURI(prefix) : uri;
    }

    synchronized String getPrefix(String uri) {
        // Returns the first prefix in insertion order bound to this URI, asking the parent only
        // when none is found here.
        for (Map.Entry<String, String> e : mNamespaces.entrySet()) {
            if (e.getValue().equals(uri)) {
                return e.getKey();
            }
        }
        return (mParent != null) ? mParent.getPrefix(uri) : null;
    }

    synchronized String findMatching(Pattern pattern) {
        for (String uri : mNamespaces.values()) {
            if (pattern.matcher(uri).matches()) {
                return uri;
            }
        }
        return (mParent != null) ? mParent.findMatching(pattern) : null;
    }

    /** @return {prefix, namespace URI}; the prefix is null for a bare URI nobody named. */
    String[] resolve(String schema) {
        String[] parts = schema.split(",", -1);
        if (parts.length < 3) {
            // Any string with fewer than three fields, even one holding a single comma, is treated
            // as a bare URI.
            return new String[] { getPrefix(schema), schema };
        }
        Pattern pattern = toPattern(parts[1]);
        String uri = getURI(parts[0]);
        if (uri == null || !pattern.matcher(uri).matches()) {
            uri = findMatching(pattern);
        }
        if (uri == null) {
            // A wildcard with no default version cannot be filled in; a pattern without '*' is
            // used as it stands even when the default is empty.
            if (parts[1].contains("*") && parts[2].isEmpty()) {
                throw new IllegalArgumentException("no version known for namespace " + parts[1]);
            }
            uri = parts[1].replace("*", parts[2]);
        }
        // The schema's own prefix comes back even when the URI was found under another prefix, so
        // a caller may have to look for that URI under a different name.
        return new String[] { parts[0], uri };
    }

    /** True when the namespace URI belongs to the schema (pattern or bare URI). */
    static boolean matches(String schema, String uri) {
        String[] parts = schema.split(",", -1);
        if (parts.length < 3) {
            return schema.equals(uri);
        }
        // The whole URI has to match, with '*' free to span slashes or to be empty.
        return uri != null && toPattern(parts[1]).matcher(uri).matches();
    }

    static Pattern toPattern(String namespacePattern) {
        StringBuilder regex = new StringBuilder();
        for (String piece : namespacePattern.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(piece));
        }
        return Pattern.compile(regex.toString());
    }
}
