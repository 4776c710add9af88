// Host print app parcelable (outside code): only what ServiceSecPrint uses, plus toString for the host's reading.
package com.sec.android.app.mobileprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PaperTypeList implements Parcelable {
    private final ArrayList<String> mPapers = new ArrayList<String>();

    public PaperTypeList() {
    }

    private PaperTypeList(Parcel in) {
        in.readStringList(mPapers);
    }

    public void addPaper(String label) {
        mPapers.add(label);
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

    public static final Creator<PaperTypeList> CREATOR = new Creator<PaperTypeList>() {
        @Override
        public PaperTypeList createFromParcel(Parcel in) {
            return new PaperTypeList(in);
        }

        @Override
        public PaperTypeList[] newArray(int size) {
            return new PaperTypeList[size];
        }
    };
}
