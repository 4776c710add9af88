/*
 * Pairs an element's attribute list with its data, typed as Object so the content need not be
 * text; no behaviour is added.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * An element's attributes (first) and its text (second).
 */
public class RestXMLElementAttributeDataPair extends Pair<ArrayList<RestXMLElementAttribute>, Object> {

    public RestXMLElementAttributeDataPair(ArrayList<RestXMLElementAttribute> attributes, Object data) {
        super(attributes, data);
    }
}
