/*
 * Checks DBAddedPrinters.updateAddedPrinters(new, old) against the rows read back from the
 * used-printers table: an old of null adds new, a new of null deletes old, and both together
 * rewrite the row that matches old. Each test builds its printers with printer(), acts on them,
 * and compares whole FuncManualPrinter objects.
 */
package com.hp.android.printservice;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBAddedPrintersTest {

    /**
     * JUnit makes a new test object for each test, so each test takes the instance here and
     * tearDown releases it.
     */
    private final DBAddedPrinters db = DBAddedPrinters.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        DBAddedPrinters.deleteInstance();
    }

    /**
     * The derived fields follow the arguments: name "A" and host "hosta" give model "Model A" and
     * Bonjour domain "hosta.local.".
     */
    static FuncManualPrinter printer(String name, String host, String address) {
        FuncManualPrinter p = new FuncManualPrinter("\"home\"");
        p.userName = name;
        p.hostname = host;
        p.bonjourDomainName = host + ".local.";
        p.address = address;
        p.model = "Model " + name;
        return p;
    }

    private List<FuncManualPrinter> rows() {
        // Ordered by _id, so index 0 is the earliest-added row still present; the cursor is closed
        // even if getPrinters throws.
        Cursor c = db.getReadableDatabase().query(DBAddedPrinters.TABLE_USED_PRINTERS, null, null, null, null, null, "_id");
        try {
            return DBAddedPrinters.getPrinters(c);
        } finally {
            c.close();
        }
    }

    @Test
    public void updateAndDeleteTouchOnlyTheRowMatchingEveryField() {
        FuncManualPrinter a = printer("A", "hosta", "127.0.0.7");
        FuncManualPrinter b = printer("B", "hostb", "127.0.0.8");
        db.updateAddedPrinters(a, null);
        db.updateAddedPrinters(b, null);

        // old printer differing from the stored row in one matched field: nothing changes
        FuncManualPrinter stale = printer("A", "hostx", "127.0.0.7");
        db.updateAddedPrinters(printer("X", "hostx", "127.0.0.9"), stale);
        // The message is the whole table, so a failure shows which row changed.
        assertEquals(rows().toString(), a, rows().get(0));

        // the model is not matched on: the row is found and updated
        FuncManualPrinter storedA = printer("A", "hosta", "127.0.0.7");
        storedA.model = "other";
        FuncManualPrinter renamed = printer("Renamed", "hosta", "127.0.0.7");
        db.updateAddedPrinters(renamed, storedA);
        // Renamed is still at index 0, ahead of B, so the row kept its _id: it was updated in
        // place, not deleted and added again.
        assertEquals(renamed, rows().get(0));
        assertEquals(b, rows().get(1));

        db.updateAddedPrinters(null, b);
        assertEquals(1, rows().size());
        assertEquals(renamed, rows().get(0));
    }

    @Test
    public void rowsWithEmptyFieldsCanBeUpdatedAndDeleted() {
        // lookups that found no host name or Bonjour domain leave those fields empty (null)
        FuncManualPrinter a = printer("A", null, "127.0.0.7");
        a.bonjourDomainName = null;
        db.updateAddedPrinters(a, null);
        db.updateAddedPrinters(printer("B", "hostb", "127.0.0.8"), null);

        FuncManualPrinter renamed = new FuncManualPrinter(a);
        renamed.userName = "Renamed";
        // The old printer is the row as read back, with its null host name and Bonjour domain.
        db.updateAddedPrinters(renamed, rows().get(0));
        assertEquals(renamed, rows().get(0));

        db.updateAddedPrinters(null, rows().get(0));
        assertEquals(1, rows().size());
        assertEquals("B", rows().get(0).userName);
    }
}
