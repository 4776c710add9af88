// Host print app parcelable (outside code): the getters ServiceSecPrint uses and the host's constructor.
package com.sec.android.app.mobileprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PrintSettings implements Parcelable {
    private final ArrayList<String> mContentList = new ArrayList<String>();
    private final int mColorType;
    private final int mDuplexType;
    private final int mCopies;
    private final int mPaperSize;
    private final int mPaperType;
    private final int mOrientationType;

    /** Paper size and type are positions in the reference lists the print service gave. */
    public PrintSettings(ArrayList<String> contentList, int colorType, int duplexType, int copies,
            int paperSize, int paperType, int orientationType) {
        mContentList.addAll(contentList);
        mColorType = colorType;
        mDuplexType = duplexType;
        mCopies = copies;
        mPaperSize = paperSize;
        mPaperType = paperType;
        mOrientationType = orientationType;
    }

    private PrintSettings(Parcel in) {
        in.readStringList(mContentList);
        mColorType = in.readInt();
        mDuplexType = in.readInt();
        mCopies = in.readInt();
        mPaperSize = in.readInt();
        mPaperType = in.readInt();
        mOrientationType = in.readInt();
    }

    public ArrayList<String> getContentList() {
        return mContentList;
    }

    public int getColorType() {
        return mColorType;
    }

    public int getDuplexType() {
        return mDuplexType;
    }

    public int getCopies() {
        return mCopies;
    }

    public int getPaperSize() {
        return mPaperSize;
    }

    public int getPaperType() {
        return mPaperType;
    }

    public int getOrientationType() {
        return mOrientationType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringList(mContentList);
        out.writeInt(mColorType);
        out.writeInt(mDuplexType);
        out.writeInt(mCopies);
        out.writeInt(mPaperSize);
        out.writeInt(mPaperType);
        out.writeInt(mOrientationType);
    }

    public static final Creator<PrintSettings> CREATOR = new Creator<PrintSettings>() {
        @Override
        public PrintSettings createFromParcel(Parcel in) {
            return new PrintSettings(in);
        }

        @Override
        public PrintSettings[] newArray(int size) {
            return new PrintSettings[size];
        }
    };
}
