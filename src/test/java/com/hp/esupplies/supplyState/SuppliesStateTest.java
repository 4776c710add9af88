/*
 * Loads supply levels from an SnmpAgent through SuppliesStateLoader and checks that the listener
 * hears exactly one outcome: one state when an agent answers, one failure when none does. load()
 * gathers the callbacks, which may run on loader threads, into a list guarded by its own lock. It
 * polls until the first callback, then waits longer so that any duplicate is caught. The second
 * test covers SupplyLevelInfo's readable names, its colour lookup and its JSON round trip.
 */
package com.hp.esupplies.supplyState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import standin.printer.SnmpAgent;

@RunWith(RobolectricTestRunner.class)
public class SuppliesStateTest {
    /**
     * The agent's address can be overridden with the standin.printer system property.
     */
    private static final String PRINTER = System.getProperty("standin.printer", "127.0.0.2");

    /** Loads and returns what the listener got, waiting a while after the first report for any second one. */
    private static List<Object> load(Integer port, String... addresses) throws Exception {
        // Callbacks may come from other threads, so every add and the final copy lock this list.
        final List<Object> reports = new ArrayList<Object>();
        SuppliesStateLoader loader = new SuppliesStateLoader();
        loader.setEventListener(new SuppliesStateLoader.ILoadingEventListener() {
            @Override
            public void suppliesStateLoaderDidFinishLoadingState(SuppliesState state) {
                synchronized (reports) {
                    reports.add(state);
                }
            }

            @Override
            public void suppliesStateLoaderDidFailLoadingState() {
                synchronized (reports) {
                    reports.add("failed");
                }
            }
        });
        InetAddress[] inet = new InetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            inet[i] = InetAddress.getByName(addresses[i]);
        }
        loader.startLoadSupplyInfo(null, port, inet, 300);
        // Polls every 10 ms for up to 10 seconds until the first report arrives.
        for (long end = System.currentTimeMillis() + 10000; reports.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The extra half second gives a second, unwanted report time to arrive, so the size
        // assertions can catch duplicates.
        Thread.sleep(500);
        synchronized (reports) {
            // The list is copied under the lock, so later callbacks cannot change what the test
            // inspects.
            return new ArrayList<Object>(reports);
        }
    }

    @Test
    public void loaderReportsThePrintersSupplyLevelsOnce() throws Exception {
        SnmpAgent.start(PRINTER);
        // the first address has no agent: the next one answers
        List<Object> reports = load(null, "127.0.0.67", PRINTER);
        // Two addresses were tried, yet only one report may be given.
        assertEquals(1, reports.size());
        StringBuilder supplies = new StringBuilder();
        for (SupplyLevelInfo info : ((SuppliesState) reports.get(0)).getSupplies()) {
            supplies.append(info.getHumanReadableName(null)).append(' ').append(info.getSupplyColorName()).append(' ')
                    .append(info.getSupplyType()).append(' ').append(info.getCurrentLevel()).append('/')
                    .append(info.getHighLevel()).append(", ");
        }
        assertEquals("Black black ink-cartridge 80/100, Cyan cyan ink-cartridge 6/100, Magenta magenta ink-cartridge 65/100, "
                + "Yellow yellow ink-cartridge 70/100, ", supplies.toString());

        // With port 1, the loader must report a single failure and no state.
        assertEquals("[failed]", load(1, PRINTER).toString());
    }

    @Test
    public void supplyNamesColoursAndJsonForm() throws Exception {
        String[][] names = { { "Cyan Ink Cartridge", "Cyan" }, { "HP 951 Light Cyan Ink.", "HP 951 Light Cyan" },
                { "tricolor cartridge", "Tri-Color" }, { "Matte-Black Toner Supply", "Matte Black" },
                { "Waste Ink Box", "Waste Ink Box" }, { "", "" } };
        for (String[] name : names) {
            // getHumanReadableName(null) must turn each raw marker name into the short name beside
            // it.
            assertEquals(name[1], new SupplyLevelInfo(name[0], null, "ink", 0, 100, 50).getHumanReadableName(null));
        }
        // a known colour takes the colour table's value, an unknown one the printer's marker colours
        assertArrayEquals(new int[] { 0xff00aeef, 0xffed0a90, 0xffffde00 },
                new SupplyLevelInfo("Tri-color", "#000000", "ink", 0, 100, 50).getSupplyColors(SupplyLevelInfo.ColorScheme.kColorSchemeDark));
        // Each #rrggbb group becomes one colour, in order, with a full alpha byte (0xff) added in
        // front.
        assertArrayEquals(new int[] { 0xff102030, 0xff405060 },
                new SupplyLevelInfo("Special", "#102030#405060", "ink", 0, 100, 50).getSupplyColors(SupplyLevelInfo.ColorScheme.kColorSchemeLight));

        // Built with the arguments 10, 0, 150. After the JSON round trip the copy reads low 10,
        // high 100 and current 100.
        SupplyLevelInfo info = new SupplyLevelInfo("Cyan Ink Cartridge", "#00ffff", "ink-cartridge", 10, 0, 150);
        JSONObject json = info.getJSONRepresentation();
        SupplyLevelInfo copy = new SupplyLevelInfo(new JSONObject(json.toString()));
        assertEquals("Cyan Ink Cartridge #00ffff ink-cartridge 10 100 100", copy.getSupplyName() + " " + copy.getSupplyColorName()
                + " " + copy.getSupplyType() + " " + copy.getLowLevel() + " " + copy.getHighLevel() + " " + copy.getCurrentLevel());
    }
}
