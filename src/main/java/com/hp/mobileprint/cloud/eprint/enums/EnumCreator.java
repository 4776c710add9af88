/*
 * Recreates an enum constant from a Parcel by reading one int as the ordinal and looking it up in
 * the class's constants, so the writer must write the ordinal as a single int.
 */
package com.hp.mobileprint.cloud.eprint.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * Parcelable creator for an enum written to a parcel as its ordinal.
 */
public class EnumCreator<E extends Enum<E>>
	implements
		Parcelable.Creator<E>
{
	private final Class<E> mClass;

	@SuppressWarnings("unchecked")
	public EnumCreator(final Class<?> eClass)
	{
		// Unchecked: eClass has to be the enum class E; for a class that is not an enum,
		// getEnumConstants returns null.
		mClass = (Class<E>)eClass;
	}

	@Override
	public E createFromParcel(final Parcel source)
	{
		// getEnumConstants lists constants in declaration order, so reordering the constants
		// changes what an already written parcel decodes to.
		return mClass.getEnumConstants()[source.readInt()];
	}

	@SuppressWarnings("unchecked")
	@Override
	public E[] newArray(final int size)
	{
		// Array.newInstance creates a real E[] at runtime, so the cast holds.
		return (E[])Array.newInstance(mClass, size);
	}
}
