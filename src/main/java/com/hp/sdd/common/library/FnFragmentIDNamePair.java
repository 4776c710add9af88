/*
 * Pairs a positive fragment ID with a non-empty name and makes the pair Parcelable, so it can
 * travel in a Bundle, for example under BUNDLE_KEY__ID_NAME_PAIR. Fragments and dialogs expose it
 * through FragmentIDNameProvider.
 */
package com.hp.sdd.common.library;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

public final class FnFragmentIDNamePair extends Pair<Integer, String> implements Parcelable {
	public static final String BUNDLE_KEY__ID_NAME_PAIR = FnFragmentIDNamePair.class.getSimpleName()
			+ "__#ID_NAME_PAIR";
	
    public interface FragmentIDNameProvider {
    	FnFragmentIDNamePair getFragmentIDNamePair();
        int getFragmentID();
        String getFragmentName();
    }
	
	public FnFragmentIDNamePair(final int id, final String name) throws IllegalArgumentException {
		super(Integer.valueOf(id), name);
		// IDs of zero or below are rejected, so the 0 that AbstractDialog reports when it has no
		// arguments can never form a pair.
		if (first.intValue() <= 0) {
			throw new IllegalArgumentException("invalid id");
		}
		if (TextUtils.isEmpty(second)) {
			throw new IllegalArgumentException("invalid name");
		}
	}
	
	public int getID() {
		return first.intValue();
	}

	public String getName() {
		return second;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes the ID, then the name; createFromParcel reads them back in the same order, so the
		// two must stay in step.
		out.writeInt(first.intValue());
		out.writeString(second);
	}

	public static final Parcelable.Creator<FnFragmentIDNamePair> CREATOR = new Parcelable.Creator<FnFragmentIDNamePair>() {
		public FnFragmentIDNamePair createFromParcel(Parcel in) {
			return new FnFragmentIDNamePair(in);
		}

		public FnFragmentIDNamePair[] newArray(int size) {
			return new FnFragmentIDNamePair[size];
		}
	};

	private FnFragmentIDNamePair(Parcel in) {
		super(in.readInt(), in.readString());
	}
}
