/*
 * Routes parser callbacks by local name alone, ignoring the namespace, to registered start and end
 * handlers, and gives those handlers a shared key-value store for what they extract. The owner
 * registers handlers, parses, reads results with getTagData and then calls cleanupData before the
 * next document. Generic handlers catch every name without an entry of its own and are cleared
 * with the data, so they have to be set again for each parse that needs them.
 */
package com.hp.sdd.nerdcomm.devcom2;

import org.xml.sax.Attributes;

import java.util.HashMap;

/**
 * Tag handlers by local name for Device.parseXMLResponse, and the data they collect while a
 * document is parsed. A tag with no handler of its own goes to the generic handlers, if set.
 */
public class RestXMLTagHandler {

    public interface XMLStartTagHandler {
        void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack, String uri, String localName,
                     Attributes attributes);
    }

    public interface XMLEndTagHandler {
        void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack, String uri, String localName,
                     String data);
    }

    private final HashMap<String, XMLStartTagHandler> mStartHandlers = new HashMap<String, XMLStartTagHandler>();
    private final HashMap<String, XMLEndTagHandler> mEndHandlers = new HashMap<String, XMLEndTagHandler>();
    /**
     * Keys are chosen by the handlers; a repeated tag overwrites the earlier value.
     */
    private final HashMap<String, Object> mTagData = new HashMap<String, Object>();
    private XMLStartTagHandler mGenericStart = null;
    private XMLEndTagHandler mGenericEnd = null;

    public RestXMLTagHandler() {
    }

    public void setXMLHandler(String localName, XMLStartTagHandler start, XMLEndTagHandler end) {
        // A null for one side still records the name, which keeps the generic handler from being
        // used on that side.
        mStartHandlers.put(localName, start);
        mEndHandlers.put(localName, end);
    }

    public void setGenericXMLHandler(XMLStartTagHandler start, XMLEndTagHandler end) {
        mGenericStart = start;
        mGenericEnd = end;
    }

    public void setTagData(String key, Object data) {
        mTagData.put(key, data);
    }

    public Object getTagData(String key) {
        return mTagData.get(key);
    }

    /** Drops the collected data and any generic handler left from an unfinished document. */
    public void cleanupData() {
        mTagData.clear();
        mGenericStart = null;
        mGenericEnd = null;
    }

    void startTag(RestXMLParser.XMLTagStack stack, String uri, String localName, Attributes attributes) {
        // containsKey, not a null test, decides, so a name registered with a null handler does
        // nothing instead of falling back to the generic one.
        XMLStartTagHandler h = mStartHandlers.containsKey(localName) ? mStartHandlers.get(localName) : mGenericStart;
        if (h != null) {
            h.process(this, stack, uri, localName, attributes);
        }
    }

    void endTag(RestXMLParser.XMLTagStack stack, String uri, String localName, String data) {
        XMLEndTagHandler h = mEndHandlers.containsKey(localName) ? mEndHandlers.get(localName) : mGenericEnd;
        if (h != null) {
            h.process(this, stack, uri, localName, data);
        }
    }
}
