/*
 * Wraps an attribute's name and value as an immutable Pair, adding only the named constructor.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.util.Pair;

/**
 * One attribute of an element: first is its name, second its value.
 */
public class RestXMLElementAttribute extends Pair<String, String> {

    public RestXMLElementAttribute(String name, String value) {
        super(name, value);
    }
}
