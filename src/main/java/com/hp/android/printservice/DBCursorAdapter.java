/*
 * A CursorAdapter that starts with no cursor and whose view methods create and bind nothing.
 */
package com.hp.android.printservice;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * Holds a loaded Cursor of the added printers database; it is never attached to a view.
 */
public class DBCursorAdapter extends CursorAdapter {
    public DBCursorAdapter(Context context) {
        // No initial cursor and flags 0, so no content observer is registered and getCount is 0
        // until a cursor is set.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }
}
