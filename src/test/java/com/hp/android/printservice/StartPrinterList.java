/*
 * Opens ActivityAddPrinters under Robolectric and prints its title, menu and the rows of the
 * printer list. It then follows the add path a user takes: the add menu item, the
 * network-connection choice, and the manual dialog filled with a name and the address from
 * PrinterListTest.standInPrinter. Each step idles or polls through PrinterListTest helpers so that
 * asynchronous work lands before the next read. Finally it waits for a non-empty list and prints
 * the rows again.
 */
package com.hp.android.printservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: opens the printer list as the launcher does, prints what it shows, then adds
 * the stand-in printer as a user does and prints the list again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPrinterList {

    @Test
    public void start() throws Exception {
        String address = PrinterListTest.standInPrinter();
        Activity activity = Robolectric.buildActivity(ActivityAddPrinters.class).setup().get();
        System.out.println("Screen: " + activity.getActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // getOptionsMenu may return null, and the guard then skips the loop instead of failing.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        ListFragment list = (ListFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Rows are read only after the list's parent view turns visible, which is the same
        // visibility check the final wait uses.
        PrinterListTest.waitFor(() -> ((View) list.getListView().getParent()).getVisibility() == View.VISIBLE);
        print(list.getListView());

        System.out.println("> Add");
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        PrinterListTest.idle();
        // After the add click, the fragment in the content slot holds the choice views; every
        // visible child is cast to TextView, so any other view type there would fail the cast.
        ViewGroup choices = (ViewGroup) activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (choices.getChildAt(i).getVisibility() == View.VISIBLE) {
                System.out.println("Choice: " + ((TextView) choices.getChildAt(i)).getText());
            }
        }
        System.out.println("> " + ((TextView) choices.findViewById(R.id.layout_network_connection)).getText());
        choices.findViewById(R.id.layout_network_connection).performClick();
        PrinterListTest.idle();
        // The manual-entry dialog is taken as the most recently shown dialog, so any other dialog
        // opened in between would be picked up instead.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "; typed Office, " + address + "; > OK");
        ((EditText) dialog.findViewById(R.id.edit_text__manual_printer_name)).setText("Office");
        ((EditText) dialog.findViewById(R.id.edit_text__manual_ip_address)).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait needs three things: the fragment's view exists again, the adapter has at least
        // one row, and the list's parent is visible.
        PrinterListTest.waitFor(() -> list.getView() != null && list.getListView().getAdapter().getCount() > 0
                && ((View) list.getListView().getParent()).getVisibility() == View.VISIBLE);
        print(list.getListView());
    }

    /**
     * When the adapter is empty, the empty view's text is printed instead; each row is then
     * inflated fresh with a null convertView and its item is cast to FuncManualPrinter.
     */
    private static void print(ListView rows) {
        ListAdapter adapter = rows.getAdapter();
        if (adapter.getCount() == 0) {
            System.out.println("List: " + ((TextView) rows.getEmptyView()).getText());
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, rows);
            FuncManualPrinter printer = (FuncManualPrinter) adapter.getItem(i);
            System.out.println("Printer: " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + "  " + ((TextView) row.findViewById(android.R.id.text2)).getText()
                    + "  (host name " + printer.hostname + ", model " + printer.model + ")");
        }
    }
}
