// Host print app parcelable (outside code): only what ServiceSecPrint uses, plus toString for the host's reading.
package com.sec.android.app.mobileprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PaperSizeList implements Parcelable {
    /** Each paper as "label width x height", the size in 1/300 inch. */
    private final ArrayList<String> mPapers = new ArrayList<String>();

    public PaperSizeList() {
    }

    private PaperSizeList(Parcel in) {
        in.readStringList(mPapers);
    }

    public void addPaper(String label, int width, int height) {
        mPapers.add(label + " " + width + "x" + height);
    }

    @Override
    public String toString() {
        return mPapers.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringList(mPapers);
    }

    public static final Creator<PaperSizeList> CREATOR = new Creator<PaperSizeList>() {
        @Override
        public PaperSizeList createFromParcel(Parcel in) {
            return new PaperSizeList(in);
        }

        @Override
        public PaperSizeList[] newArray(int size) {
            return new PaperSizeList[size];
        }
    };
}
