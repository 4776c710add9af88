/*
 * Holds one printer supply's reported name, color string, type and levels, and derives from them a
 * display name and a list of RGB colors for drawing. The constructor normalizes the name;
 * parseSupplyName then finds the first known color phrase in it and records the phrase, its
 * ColorConstants id, and the text before and after it. getHumanReadableName and getSupplyColors
 * run that parse on first use and cache their results in transient fields, so deserialized objects
 * rebuild them lazily. Colors come from a per-scheme table of hex strings keyed by color id, with
 * the reported IPP marker-colors string as the fallback.
 */
package com.hp.esupplies.supplyState;

import android.graphics.Color;
import android.util.SparseArray;

import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supply attributes
 */
public class SupplyLevelInfo implements Serializable {

    /**
     * Only the six final fields are serialized; the transient parse results and caches are null
     * after deserialization and are recomputed on demand.
     */
    private static final long serialVersionUID = -5179261939749465666L;

    /**
     * Searched in array order, and the first phrase found wins, so compound and multi-word phrases
     * come before the single colors they contain: "light cyan" must be tried before "cyan", or a
     * light cyan cartridge would match plain cyan. Each entry is also a key of kCOLOR_NAME_MAP.
     */
    private static final String[] kKNOWN_COLORS =
            { /* non-localized */"black-cyan-magenta", "cyan-magenta-black", "black-gray-light gray",
                    "cyan-magenta-blue", "cyan-magenta-yellow", "photo-blue", "photo blue", "blue-photo", "blue photo",
                    "photo-gray", "photo gray", "gray-photo", "gray photo", "tri-color", "tri color", "tricolor",
                    "light cyan", "light-cyan", "light magenta", "light-magenta", "light gray", "light-gray",
                    "photo black", "photo-black", "matte black", "matte-black", "dark gray", "dark-gray",
                    "gloss enhancer", "gloss-enhancer", "metallic red", "metallic-red", "cyan", "magenta", "yellow",
                    "black", "red", "green", "blue", "orange", "gray", "violet", "gold", "silver", "bronze", "photo",
                    "unknown" };

    /**
     * Maps a lowercase color phrase to a ColorConstants id, with both hyphen and space spellings
     * listed; getColorId lowercases its input before the lookup.
     */
    private static final Map<String, Integer> kCOLOR_NAME_MAP;

    static {
        kCOLOR_NAME_MAP = new HashMap<String, Integer>();

        kCOLOR_NAME_MAP.put(/* non-localized */"cyan", ColorConstants.cyan);
        kCOLOR_NAME_MAP.put(/* non-localized */"magenta", ColorConstants.magenta);
        kCOLOR_NAME_MAP.put(/* non-localized */"yellow", ColorConstants.yellow);
        kCOLOR_NAME_MAP.put(/* non-localized */"black", ColorConstants.black);
        kCOLOR_NAME_MAP.put(/* non-localized */"red", ColorConstants.red);
        kCOLOR_NAME_MAP.put(/* non-localized */"green", ColorConstants.green);
        kCOLOR_NAME_MAP.put(/* non-localized */"blue", ColorConstants.blue);
        kCOLOR_NAME_MAP.put(/* non-localized */"orange", ColorConstants.orange);
        kCOLOR_NAME_MAP.put(/* non-localized */"gray", ColorConstants.gray);
        kCOLOR_NAME_MAP.put(/* non-localized */"violet", ColorConstants.violet);
        kCOLOR_NAME_MAP.put(/* non-localized */"gold", ColorConstants.gold);
        kCOLOR_NAME_MAP.put(/* non-localized */"silver", ColorConstants.silver);
        kCOLOR_NAME_MAP.put(/* non-localized */"bronze", ColorConstants.bronze);
        kCOLOR_NAME_MAP.put(/* non-localized */"light-cyan", ColorConstants.light_cyan);
        kCOLOR_NAME_MAP.put(/* non-localized */"light cyan", ColorConstants.light_cyan);
        kCOLOR_NAME_MAP.put(/* non-localized */"light-magenta", ColorConstants.light_magenta);
        kCOLOR_NAME_MAP.put(/* non-localized */"light magenta", ColorConstants.light_magenta);
        kCOLOR_NAME_MAP.put(/* non-localized */"photo-black", ColorConstants.photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"photo black", ColorConstants.photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"matte-black", ColorConstants.matte_black);
        kCOLOR_NAME_MAP.put(/* non-localized */"matte black", ColorConstants.matte_black);
        kCOLOR_NAME_MAP.put(/* non-localized */"light-gray", ColorConstants.light_gray);
        kCOLOR_NAME_MAP.put(/* non-localized */"light gray", ColorConstants.light_gray);
        kCOLOR_NAME_MAP.put(/* non-localized */"dark-gray", ColorConstants.dark_gray);
        kCOLOR_NAME_MAP.put(/* non-localized */"dark gray", ColorConstants.dark_gray);
        kCOLOR_NAME_MAP.put(/* non-localized */"gloss-enhancer", ColorConstants.gloss_enhancer);
        kCOLOR_NAME_MAP.put(/* non-localized */"gloss enhancer", ColorConstants.gloss_enhancer);
        kCOLOR_NAME_MAP.put(/* non-localized */"metallic-red", ColorConstants.metallic_red);
        kCOLOR_NAME_MAP.put(/* non-localized */"metallic red", ColorConstants.metallic_red);

        // Multi-color phrases map to a combined color id, for example "cyan-magenta-yellow" and
        // "tricolor" both give tri_color.
        kCOLOR_NAME_MAP.put(/* non-localized */"black-cyan-magenta", ColorConstants.photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"cyan-magenta-black", ColorConstants.photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"photo", ColorConstants.photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"cyan-magenta-yellow", ColorConstants.tri_color);
        kCOLOR_NAME_MAP.put(/* non-localized */"tri-color", ColorConstants.tri_color);
        kCOLOR_NAME_MAP.put(/* non-localized */"tri color", ColorConstants.tri_color);
        kCOLOR_NAME_MAP.put(/* non-localized */"tricolor", ColorConstants.tri_color);
        kCOLOR_NAME_MAP.put(/* non-localized */"cyan-magenta-blue", ColorConstants.blue_photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"photo-blue", ColorConstants.blue_photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"photo blue", ColorConstants.blue_photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"blue photo", ColorConstants.blue_photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"blue-photo", ColorConstants.blue_photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"black-gray-light gray", ColorConstants.gray_photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"gray-photo", ColorConstants.gray_photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"gray photo", ColorConstants.gray_photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"photo-gray", ColorConstants.gray_photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"photo gray", ColorConstants.gray_photo);
        kCOLOR_NAME_MAP.put(/* non-localized */"unknown", ColorConstants.unknown);
    }

    /**
     * Maps a color id to replacement drawing colors for the dark scheme. Each value is a string of
     * one or more "#RRGGBB" groups, in the same form as an IPP marker-colors value; the tri_color
     * entry holds three groups and so yields three colors. Ids missing here fall back to the
     * reported color string.
     */
    private static SparseArray<String> kDARK_COLORS_ADJUSTMENT_MAP = new SparseArray<String>();
    static {
        kDARK_COLORS_ADJUSTMENT_MAP.put(ColorConstants.cyan, "#3aaded");
        kDARK_COLORS_ADJUSTMENT_MAP.put(ColorConstants.magenta, "#e7008c");
        kDARK_COLORS_ADJUSTMENT_MAP.put(ColorConstants.yellow, "#fae72b");
        kDARK_COLORS_ADJUSTMENT_MAP.put(ColorConstants.tri_color, "#00aeef#ed0a90#ffde00");
        kDARK_COLORS_ADJUSTMENT_MAP.put(ColorConstants.light_cyan, "#8adbfd");
        kDARK_COLORS_ADJUSTMENT_MAP.put(ColorConstants.light_magenta, "#fc77d0");
        kDARK_COLORS_ADJUSTMENT_MAP.put(ColorConstants.gray, "#505050");
        kDARK_COLORS_ADJUSTMENT_MAP.put(ColorConstants.light_gray, "#646464");
        kDARK_COLORS_ADJUSTMENT_MAP.put(ColorConstants.dark_gray, "#3c3c3c");
    }

    /**
     * Light-scheme counterpart; it differs in its gray shades and also covers photo, matte_black
     * and black, which the dark table leaves to the reported color string.
     */
    private static SparseArray<String> kLIGHT_COLORS_ADJUSTMENT_MAP = new SparseArray<String>();
    static {
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.cyan, "#3aaded");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.magenta, "#e7008c");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.yellow, "#fae72b");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.tri_color, "#00aeef#ed0a90#ffde00");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.light_cyan, "#8adbfd");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.light_magenta, "#fc77d0");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.gray, "#646464");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.light_gray, "#7F7F7F");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.dark_gray, "#505050");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.photo, "#3c3c3c");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.matte_black, "#303030");
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(ColorConstants.black, "#1f1f1f");
    }

    /**
     * Words dropped from name prefixes and suffixes by formatHumanReadableName, compared in
     * lowercase.
     */
    private static final Set<String> kNAME_WORDS_TO_REMOVE;
    static {
        kNAME_WORDS_TO_REMOVE = new HashSet<String>();

        kNAME_WORDS_TO_REMOVE.add("ink");
        kNAME_WORDS_TO_REMOVE.add("cartridge");
        kNAME_WORDS_TO_REMOVE.add("supply");
        kNAME_WORDS_TO_REMOVE.add("toner");
    }

    /**
     * Results of parseSupplyName and the two caches; all are null until first use, and fColorId
     * stays null if the name is null or empty.
     */
    private transient String fHumanReadableName = null;
    private transient String fNamePrefix = null;
    private transient Integer fColorId = null;
    private transient String fNameSuffix = null;
    private transient String fNameColorPart = null;

    private transient int[] fSupplyColors = null;

    private final String fSupplyName;
    private final String fSupplyColorName;
    private final String fSupplyType;
    private final int fHighLevel;
    private final int fLowLevel;
    private final int fCurrentLevel;

    /**
     * Normalizes its inputs: the name loses trailing non-alphanumeric characters, a high level of
     * zero or less becomes 100, a low level not below high becomes 0, and a current level above
     * high is cut to high. For example, low 120, high 0 and current 150 give high 100, low 0 and
     * current 100; a negative current level is kept as is.
     */
    public SupplyLevelInfo(String aSupplyName, String aColorName, String aSupplyType, int aLowLevel, int aHighLevel,
            int aCurrentLevel) {
        fSupplyName = removeNonPrintableSuffix(aSupplyName);
        fSupplyColorName = aColorName;
        fSupplyType = aSupplyType;
        fHighLevel = aHighLevel > 0 ? aHighLevel : 100;
        fLowLevel = aLowLevel < fHighLevel ? aLowLevel : 0;
        fCurrentLevel = aCurrentLevel < fHighLevel ? aCurrentLevel : fHighLevel;
    }

    /**
     * @return Supply full name.
     */
    public String getSupplyName() {
        return fSupplyName;
    }

    /**
     * @return Color associated with supply
     */
    public String getSupplyColorName() {
        return fSupplyColorName;
    }

    /**
     * @return Supply type
     */
    public String getSupplyType() {
        return fSupplyType;
    }

    /**
     * @return Minimal level (typically 0)
     */
    public int getLowLevel() {
        return fLowLevel;
    }

    /**
     * @return Maximal level
     */
    public int getHighLevel() {
        return fHighLevel;
    }

    /**
     * @return Current level
     */
    public int getCurrentLevel() {
        return fCurrentLevel;
    }

    /**
     * Returns the supply's colors as color ints, or null when no usable color string exists. The
     * parsed color id selects an entry from the light or dark table; without an entry, the
     * reported color name is parsed instead. The array is cached on the first call, so later calls
     * return it whatever scheme they pass.
     */
    public int[] getSupplyColors(ColorScheme aScheme){
        if (fSupplyColors == null) {
            if (fColorId == null) {
                parseSupplyName();
            }
            int theMappedColor = (fColorId != null) ? fColorId.intValue() : 0;
            final SparseArray<String> theColorsMap = aScheme.equals(ColorScheme.kColorSchemeLight) ? kLIGHT_COLORS_ADJUSTMENT_MAP : kDARK_COLORS_ADJUSTMENT_MAP;
            // Id 0 means no known color phrase was found, so the tables are skipped.
            String theAdjustedColorString = theMappedColor != 0 ? theColorsMap.get(theMappedColor) : null;
            if (theAdjustedColorString == null) {
                theAdjustedColorString = fSupplyColorName;
            }
            fSupplyColors = colorsWithIPPMarkerColorsString(theAdjustedColorString);
        }
        return fSupplyColors;
    }

    /**
     * Joins prefix, color name and suffix with single spaces, skipping empty parts, and caches the
     * result on the first call whatever localizer later calls pass; a null localizer uses DEFAULT.
     * For "HP 61 Tri-color Cartridge" the match is "tri-color", the prefix is "HP 61", and the
     * suffix is empty once "Cartridge" is removed, so the result is "HP 61 Tri-Color".
     */
    public String getHumanReadableName(ColorNameLocalizer aColorNameLocalizer) {
        if (fHumanReadableName == null) {
            if (fColorId == null) {
                parseSupplyName();
            }

            ColorNameLocalizer theLocalizer = aColorNameLocalizer != null ? aColorNameLocalizer : ColorNameLocalizer.DEFAULT;

            String theColorName = theLocalizer.getLocalizedColorName((fColorId != null) ? fColorId.intValue() : 0);
            // The localizer may return null for ids it does not know; the matched phrase as
            // spelled in the lowercase list, or the whole name when nothing matched, is used
            // instead.
            if (theColorName == null) {
                theColorName = fNameColorPart;
            }

            StringBuilder theBuilder = new StringBuilder();
            if (fNamePrefix != null && fNamePrefix.length() > 0) {
                theBuilder.append(fNamePrefix);
            }
            if ((theColorName != null) && (theColorName.length() > 0)) {
                if (theBuilder.length() > 0) {
                    theBuilder.append(' ');
                }
                theBuilder.append(theColorName);
            }
            if (fNameSuffix != null && fNameSuffix.length() > 0) {
                if (theBuilder.length() > 0) {
                    theBuilder.append(' ');
                }
                theBuilder.append(fNameSuffix);
            }
            fHumanReadableName = theBuilder.toString();
        }
        return fHumanReadableName;
    }

    /**
     * @return JSON representation of supply level info
     * @throws JSONException
     */
    JSONObject getJSONRepresentation() throws JSONException {

        // These keys must match the ones read by the JSON constructor below.
        JSONObject theObject = new JSONObject();
        theObject.put("Name", fSupplyName);
        theObject.put("Type", fSupplyType);
        theObject.put("Color", fSupplyColorName);
        theObject.put("LowLevel", fLowLevel);
        theObject.put("HighLevel", fHighLevel);
        theObject.put("CurrentLevel", fCurrentLevel);

        return theObject;
    }

    /**
     * Constructor
     *
     * @param anObject
     *            JSON representation of supply
     * @throws JSONException
     */
    SupplyLevelInfo(JSONObject anObject) throws JSONException {

        // Values are taken as stored, without the trimming and level normalization of the public
        // constructor; a missing key or a null object throws JSONException.
        if (anObject != null) {
            fSupplyName = anObject.getString("Name");
            fSupplyType = anObject.getString("Type");
            fSupplyColorName = anObject.getString("Color");
            fLowLevel = anObject.getInt("LowLevel");
            fHighLevel = anObject.getInt("HighLevel");
            fCurrentLevel = anObject.getInt("CurrentLevel");
        } else {
            throw new JSONException("");
        }
    }

    /**
     * Parses exactly one "#RRGGBB" string into a color int; any other length, or text that
     * Color.parseColor rejects, gives null because its exception is caught here.
     */
    static private Integer colorWithIPPHexRGBComponents(String aRGBComponents) {
        Integer theResult = null;
        if ((aRGBComponents != null) && (7 == aRGBComponents.length())) {
            try {
                theResult = Color.parseColor(aRGBComponents);
            } catch (Exception e) {

            }
        }
        return theResult;
    }

    /**
     * Turns a marker-colors string such as "#00aeef#ed0a90#ffde00" into one int per group. The
     * string must start with '#', so splitting on '#' yields an empty first element; hence the
     * array is one shorter than the split and the loop starts at 1. Any group that is not six hex
     * digits makes the whole result null, as does a missing leading '#' (a plain name such as
     * "cyan"), or null or empty input.
     */
    static private int[] colorsWithIPPMarkerColorsString(String anIPPColors) {
        int[] theResult = null;
        if ((anIPPColors == null) || (anIPPColors.length() == 0)) {
            ; // do nothing
        } else {
            String theTrimmedColors = anIPPColors.trim().toUpperCase(Locale.US);
            theResult = null;
            if (theTrimmedColors.charAt(0) != '#') {
                Logger.trace("Incorrect marker-colors string: +", theTrimmedColors);
            } else {
                // split drops trailing empty groups, so "#112233#" gives one color.
                String[] theRGBValues = theTrimmedColors.split("#");
                theResult = new int[theRGBValues.length - 1];
                for (int i = 1; i < theRGBValues.length; ++i) {
                    Integer theColorValue = colorWithIPPHexRGBComponents('#' + theRGBValues[i]);
                    if (theColorValue == null) {
                        Logger.trace("Cannot create Color from string: +", theRGBValues[i]);
                        theResult = null;
                        break;
                    }
                    theResult[i - 1] = theColorValue;
                }
            }
        }
        return theResult;
    }
    /**
     * Looks a phrase up case-insensitively and gives 0 for phrases not in the map; aColor must not
     * be null.
     */
    private static Integer getColorId(String aColor) {
        Integer theMappedColor = kCOLOR_NAME_MAP.get(aColor.toLowerCase(Locale.US));
        return theMappedColor != null ? theMappedColor : 0;
    }

    /**
     * Splits the name around the first kKNOWN_COLORS phrase it contains. The search runs on a
     * lowercase copy, but substrings are cut from the original name, which relies on lowercasing
     * keeping the length unchanged. A name whose length equals the matched phrase gets no prefix
     * or suffix. When nothing matches, the whole name becomes the color part and the id is 0.
     */
    private void parseSupplyName() {
        if (fSupplyName == null || fSupplyName.length() == 0) {
            return;
        }
        String theLowerCaseSupplyName = fSupplyName.toLowerCase(Locale.US);
        fNameColorPart = null;
        fNameSuffix = null;
        fNamePrefix = null;
        for (int i = 0; i < kKNOWN_COLORS.length; i++) {
            String theColor = kKNOWN_COLORS[i];
            int theIndex = theLowerCaseSupplyName.indexOf(theColor);
            if (theIndex < 0)
                continue;
            fNameColorPart = theColor;
            fColorId = getColorId(theColor);
            if (theColor.length() != fSupplyName.length()) {
                if (theIndex > 0) {
                    fNamePrefix = formatHumanReadableName(fSupplyName.substring(0, theIndex));
                }
                int theMaxRange = theIndex + theColor.length();
                if (theMaxRange < fSupplyName.length()) {
                    fNameSuffix = formatHumanReadableName(fSupplyName.substring(theMaxRange));
                }
            }
            break;
        }
        if (fNameColorPart == null) {
            fNameColorPart = fSupplyName;
        }
        if (fColorId == null) {
            fColorId = 0;
        }
    }

    /**
     * Splits on single spaces, drops empty pieces and the words in kNAME_WORDS_TO_REMOVE, and
     * rejoins the rest with one space; " XL Ink" becomes "XL" and " Ink Cartridge" becomes an
     * empty string.
     */
    private static String formatHumanReadableName(String aName) {
        if (aName == null) {
            return null;
        }

        String[] theNameParts = aName.split(" ");
        if (theNameParts.length == 0) {
            return null; // unexpected
        }
        StringBuilder theFormattedNameBuilder = new StringBuilder();

        for (String thePart : theNameParts) {
            if (thePart.length() > 0 && !kNAME_WORDS_TO_REMOVE.contains(thePart.toLowerCase(Locale.US))) {
                if (theFormattedNameBuilder.length() > 0) {
                    theFormattedNameBuilder.append(" ");
                }
                theFormattedNameBuilder.append(thePart);
            }
        }

        return theFormattedNameBuilder.capacity() != 0 ? theFormattedNameBuilder.toString() : null;
    }

    /**
     * Cuts trailing characters that are not letters or digits, so "Black Cartridge. " becomes
     * "Black Cartridge". A name made only of such characters becomes empty, and null or empty
     * input is returned unchanged.
     */
    private static String removeNonPrintableSuffix(String aName) {
        int theNameLength = aName != null ? aName.length() : 0;
        if ((aName == null) || (aName.length() == 0)) {
            return aName;
        }
        int thePrintableSymbolsLimit = theNameLength;
        while (thePrintableSymbolsLimit > 0) {
            char theCharacter = aName.charAt(thePrintableSymbolsLimit - 1);
            if (Character.isLetterOrDigit(theCharacter)) {
                break;
            }
            thePrintableSymbolsLimit--;
        }
        return thePrintableSymbolsLimit != theNameLength ? aName.substring(0, thePrintableSymbolsLimit) : aName;
    }

    /**
     * kColorSchemeLight selects the light table in getSupplyColors; any other value selects the
     * dark one.
     */
    public enum ColorScheme {
        kColorSchemeLight, kColorSchemeDark
    }

    /**
     * Gives display names for color ids; getHumanReadableName falls back to the parsed text when
     * it returns null.
     */
    public interface ColorNameLocalizer {

        /**
         * Default that returns the English names from ColorConstants, and null for unknown ids.
         */
        public static ColorNameLocalizer DEFAULT = new ColorNameLocalizer() {

            @Override
            public String getLocalizedColorName(int aColorId) {
                return ColorConstants.getDefaultColorName(aColorId);
            }
        };

        String getLocalizedColorName(int aColorId);
    }
}
