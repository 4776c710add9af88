package com.hp.android.printservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: opens the printer list as the launcher does and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartPrinterList {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(ActivityAddPrinters.class).setup().get();
        ListFragment list = (ListFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PrinterListTest.waitFor(() -> ((View) list.getListView().getParent()).getVisibility() == View.VISIBLE);

        System.out.println("Screen: " + activity.getActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        ListView rows = list.getListView();
        ListAdapter adapter = rows.getAdapter();
        if (adapter.getCount() == 0) {
            System.out.println("List: " + ((TextView) rows.getEmptyView()).getText());
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, rows);
            System.out.println("Printer: " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + "  " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }
}
