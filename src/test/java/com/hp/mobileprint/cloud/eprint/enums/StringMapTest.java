/*
 * Checks that StringMap maps enum constants to names given in any order, tells unmapped constants
 * apart (find gives null, get throws), lists its keys in constant order, and keeps its pairs
 * through a Parcel round trip. It also checks that a map built from the constants alone names each
 * one after itself.
 */
package com.hp.mobileprint.cloud.eprint.enums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.NoSuchElementException;

@RunWith(RobolectricTestRunner.class)
public class StringMapTest {

    /**
     * Size is Parcelable so that StringMap can write its keys. Each constant writes only its
     * ordinal() int, and CREATOR is an EnumCreator over Size.class.
     */
    enum Size implements Parcelable {
        A4, LETTER, LEGAL, PHOTO;

        public static final Creator<Size> CREATOR = new EnumCreator<Size>(Size.class);

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * The suppression covers the raw StringMap.ValueName[] array passed to the constructor, since
     * Java cannot create an array of a generic type.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void findsNamesInAnyGivenOrderAndKeepsThemThroughAParcel() {
        StringMap<Size> map = new StringMap<Size>(new StringMap.ValueName[] {
                new StringMap.ValueName<Size>(Size.PHOTO, "om_small-photo_100x150mm"),
                new StringMap.ValueName<Size>(Size.A4, "iso_a4_210x297mm"),
                new StringMap.ValueName<Size>(Size.LEGAL, "na_legal_8.5x14in")});
        assertEquals("iso_a4_210x297mm", map.find(Size.A4));
        assertEquals("om_small-photo_100x150mm", map.get(Size.PHOTO));
        assertNull(map.find(Size.LETTER));
        Size[] values = map.getValues();
        // The pairs went in as PHOTO, A4, LEGAL but come back in constant order: A4 (0), LEGAL
        // (2), PHOTO (3). LETTER (1) is missing because it was never given.
        assertArrayEquals(new Size[] {Size.A4, Size.LEGAL, Size.PHOTO}, values);
        // For the same unmapped LETTER, find returned null but get throws NoSuchElementException.
        // fail() is reached only if get returns.
        try {
            map.get(Size.LETTER);
            fail();
        } catch (NoSuchElementException expected) {
        }

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The parcel must be rewound to the start, or createFromParcel would read from the end of
        // what was just written.
        parcel.setDataPosition(0);
        StringMap<Size> copy = StringMap.CREATOR.createFromParcel(parcel);
        assertEquals("na_legal_8.5x14in", copy.find(Size.LEGAL));
        assertNull(copy.find(Size.LETTER));
        // A map built from Size.values() alone, with no names, gives each constant its own name.
        assertEquals("LETTER", new StringMap<Size>(Size.values()).get(Size.LETTER));
    }
}
