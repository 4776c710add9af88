/*
 * Pairs each supply color with an int id and an English display name, and looks a name up from its
 * id. The ids are drawable ids from two R classes or plain int literals. The static block fills a
 * SparseArray keyed by those ids, and getDefaultColorName reads it. SupplyLevelInfo uses the same
 * int constants as keys in its own name and color tables, so a name lookup succeeds only for an id
 * declared in this class.
 */
package com.hp.esupplies.supplyState;

import android.util.SparseArray;

import com.hp.android.printservice.R;

public final class ColorConstants {
    /**
     * Each int constant is the key for its color: it is put in colorNames below and used as a map
     * key in SupplyLevelInfo, so only the identity of its value matters here. SparseArray keeps
     * one entry per key, so if two constants held the same value, the later put below would
     * replace the earlier name.
     */
    public static final int black = R.drawable.ic_action_add_printer;
    public static final int blue = com.hp.sure.supply.lib.R.drawable.ic_blue_dot;
    /**
     * Some ids are plain int literals rather than R references; they act as keys exactly like the
     * others.
     */
    public static final int blue_photo = 2130837529;
    public static final int bronze = com.hp.sure.supply.lib.R.drawable.moobe_previous;
    public static final int cyan = com.hp.sure.supply.lib.R.drawable.custom_progress_background;
    public static final int dark_gray = R.drawable.ic_nfc_touchzone;
    public static final int gloss_enhancer = R.drawable.ic_stat_printing;
    public static final int gold = com.hp.preloaded.android.printservice.R.drawable.ic_wifi_direct_printer;
    public static final int gray = com.hp.sure.supply.lib.R.drawable.ic_hollow;
    public static final int gray_photo = 2130837528;
    public static final int green = R.drawable.ic_action_edit_printer;
    public static final int light_cyan = R.drawable.ic_connection_mode_nfc;
    public static final int light_gray = R.drawable.ic_launcher;
    public static final int light_magenta = R.drawable.ic_direct_printer_connection;
    public static final int magenta = com.hp.sure.supply.lib.R.drawable.ic2_next_normal;
    public static final int matte_black = R.drawable.ic_network_printer_connection;
    public static final int metallic_red = R.drawable.rectangle;
    public static final int orange = com.hp.sure.supply.lib.R.drawable.ic_grey_dot;
    public static final int photo = 2130837527;
    public static final int photo_black = com.hp.preloaded.android.printservice.R.drawable.ic_network_printer;
    public static final int red = R.drawable.ic_action_delete_printer;
    public static final int silver = com.hp.sure.supply.lib.R.drawable.moobe_next;
    public static final int tri_color = 2130837526;
    public static final int unknown = 2130837530;
    public static final int violet = com.hp.preloaded.android.printservice.R.drawable.ic_vendor_icon;
    public static final int yellow = com.hp.sure.supply.lib.R.drawable.ic2_previous_normal;

    /**
     * Default English names, returned by getDefaultColorName and so by the default localizer when
     * no localized text is supplied.
     */
    public static final String blackNAME = "Black";
    public static final String blueNAME = "Blue";
    public static final String blue_photoNAME = "Blue Photo";
    public static final String bronzeNAME = "Bronze";
    public static final String cyanNAME = "Cyan";
    public static final String dark_grayNAME = "Dark Gray";
    public static final String gloss_enhancerNAME = "Gloss Enhancer";
    public static final String goldNAME = "Gold";
    public static final String grayNAME = "Gray";
    public static final String gray_photoNAME = "Gray Photo";
    public static final String greenNAME = "Green";
    public static final String light_cyanNAME = "Light Cyan";
    public static final String light_grayNAME = "Light Gray";
    public static final String light_magentaNAME = "Light Magenta";
    public static final String magentaNAME = "Magenta";
    public static final String matte_blackNAME = "Matte Black";
    public static final String metallic_redNAME = "Metallic Red";
    public static final String orangeNAME = "Orange";
    public static final String photoNAME = "Photo";
    public static final String photo_blackNAME = "Photo Black";
    public static final String redNAME = "Red";
    public static final String silverNAME = "Silver";
    public static final String tri_colorNAME = "Tri-Color";
    public static final String unknownNAME = "Unknown";
    public static final String violetNAME = "Violet";
    public static final String yellowNAME = "Yellow";

    /**
     * Id-to-name table, filled once in the static block below; a SparseArray avoids boxing the int
     * keys.
     */
    private static final SparseArray<String> colorNames = new SparseArray<String>();

    static {
        colorNames.put(black, blackNAME);
        colorNames.put(blue, blueNAME);
        colorNames.put(blue_photo, blue_photoNAME);
        colorNames.put(bronze, bronzeNAME);
        colorNames.put(cyan, cyanNAME);
        colorNames.put(dark_gray, dark_grayNAME);
        colorNames.put(gloss_enhancer, gloss_enhancerNAME);
        colorNames.put(gold, goldNAME);
        colorNames.put(gray, grayNAME);
        colorNames.put(gray_photo, gray_photoNAME);
        colorNames.put(green, greenNAME);
        colorNames.put(light_cyan, light_cyanNAME);
        colorNames.put(light_gray, light_grayNAME);
        colorNames.put(light_magenta, light_magentaNAME);
        colorNames.put(magenta, magentaNAME);
        colorNames.put(matte_black, matte_blackNAME);
        colorNames.put(metallic_red, metallic_redNAME);
        colorNames.put(orange, orangeNAME);
        colorNames.put(photo, photoNAME);
        colorNames.put(photo_black, photo_blackNAME);
        colorNames.put(red, redNAME);
        colorNames.put(silver, silverNAME);
        colorNames.put(tri_color, tri_colorNAME);
        colorNames.put(unknown, unknownNAME);
        colorNames.put(violet, violetNAME);
        colorNames.put(yellow, yellowNAME);
    }

    /**
     * Returns the English name for one of the ids above, for example cyan gives "Cyan"; any id not
     * put in the table gives null, because SparseArray.get returns null for an absent key.
     */
    static public String getDefaultColorName(int aColorId) {
        return colorNames.get(aColorId);
    }
}
