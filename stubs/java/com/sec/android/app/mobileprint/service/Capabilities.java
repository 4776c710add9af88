// Host print app parcelable (outside code): only what ServiceSecPrint uses, plus toString for the host's reading.
package com.sec.android.app.mobileprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Capabilities implements Parcelable {
    private int mColorType;
    private int mDuplexType;
    private boolean mPdfSupported;
    private final ArrayList<Integer> mPaperSizes = new ArrayList<Integer>();
    private final ArrayList<Integer> mPaperTypes = new ArrayList<Integer>();
    private final ArrayList<String> mLanguages = new ArrayList<String>();

    public Capabilities() {
    }

    private Capabilities(Parcel in) {
        mColorType = in.readInt();
        mDuplexType = in.readInt();
        mPdfSupported = in.readInt() != 0;
        in.readList(mPaperSizes, Integer.class.getClassLoader());
        in.readList(mPaperTypes, Integer.class.getClassLoader());
        in.readStringList(mLanguages);
    }

    public void setColorType(int colorType) {
        mColorType = colorType;
    }

    public void setDuplexType(int duplexType) {
        mDuplexType = duplexType;
    }

    public void addAvaliablePaperSize(int index) {
        mPaperSizes.add(index);
    }

    public void addAvaliablePaperType(int index) {
        mPaperTypes.add(index);
    }

    public void addAvaliableLanguage(String language) {
        mLanguages.add(language);
    }

    public void setPdfSupported(boolean pdfSupported) {
        mPdfSupported = pdfSupported;
    }

    @Override
    public String toString() {
        return "Capabilities{color=" + mColorType + ", duplex=" + mDuplexType + ", paperSizes=" + mPaperSizes
                + ", paperTypes=" + mPaperTypes + ", languages=" + mLanguages + ", pdf=" + mPdfSupported + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mColorType);
        out.writeInt(mDuplexType);
        out.writeInt(mPdfSupported ? 1 : 0);
        out.writeList(mPaperSizes);
        out.writeList(mPaperTypes);
        out.writeStringList(mLanguages);
    }

    public static final Creator<Capabilities> CREATOR = new Creator<Capabilities>() {
        @Override
        public Capabilities createFromParcel(Parcel in) {
            return new Capabilities(in);
        }

        @Override
        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }
    };
}
