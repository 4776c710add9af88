/*
 * Maps enum constants to string names in an array of value-name pairs kept sorted by enum
 * declaration order, so lookups can binary-search it. Both public constructors sort their input,
 * and find and get search it. getValues copies the constants back out. A map travels through a
 * Parcel as the enum class name, an entry count, and one ordinal and name per entry. The reading
 * side looks up an EnumCreator for that class in a static cache and passes it the parcel once per
 * entry.
 */
package com.hp.mobileprint.cloud.eprint.enums;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Maps enum values to strings 
 */
public final class StringMap<E extends Enum<E> & Parcelable>
	implements
		Parcelable
{
	private static final String TAG = EnumCreator.class.getSimpleName();

	/**
	 * One constant paired with its name; ordering uses only the enum value (its ordinal), never
	 * the name.
	 */
	public static final class ValueName<E extends Enum<E> & Parcelable>
		implements
			Comparable<ValueName<E>>
	{
		public final E mValue;
		public final String mName;

		public ValueName(final E value, final String name)
		{
			mValue = value;
			mName = name;
		}

		@Override
		public int compareTo(final ValueName<E> another)
		{
			return mValue.compareTo(another.mValue);
		}
	}

	/**
	 * Shared by every StringMap and keyed by enum class name, so each class is loaded once;
	 * getCreator is synchronized because this HashMap is not thread-safe.
	 */
	private static Map<String, EnumCreator<?>> mCreatorCache = new HashMap<String, EnumCreator<?>>();

	/**
	 * Must stay sorted by ordinal for find's binary search to work.
	 */
	private final ValueName<E>[] mValueNames;

	private static synchronized EnumCreator<?> getCreator(final String className)
		throws
			ClassNotFoundException
	{

		EnumCreator<?> creator = mCreatorCache.get(className);
		if (creator == null)
		{
			final Class<?> eClass = Class.forName(className);
			creator = new EnumCreator(eClass);
			mCreatorCache.put(className, creator);
		}

		return creator;
	}

	/**
	 * Each name is the constant's own name(); for example, input {B, A}, where A is declared
	 * first, ends up stored as [A, B].
	 */
	public StringMap(final E[] values)
	{
		final ValueName<E>[] valueNames = new ValueName[values.length];
		for (int i = values.length; --i >= 0;)
		{
			final E value = values[i];
			valueNames[i] = new ValueName<E>(value, value.name());
		}
		Arrays.sort(valueNames);
		mValueNames = valueNames;
	}

	/**
	 * Sorts the caller's array in place and keeps it as the map's storage, so later changes to
	 * that array reach the map.
	 */
	public StringMap(final ValueName<E>[] valueNames)
	{
		Arrays.sort(valueNames);
		mValueNames = valueNames;
	}

	/**
	 * Binary search over the sorted pairs, returning null when the value is absent; if a value
	 * appears twice, either matching entry may be returned.
	 */
	public String find(final E value)
	{
		final ValueName<E>[] valueNames = mValueNames;
		int lo = 0;
		int hi = valueNames.length - 1;
		while (lo <= hi)
		{
			// The unsigned shift yields the right midpoint even if lo + hi overflows int; for
			// example, lo 0 and hi 2 give mid 1.
			final int mid = (lo + hi) >>> 1;
			final ValueName<E> nv = valueNames[mid];
			final int cmp = nv.mValue.compareTo(value);

			if (cmp < 0)
			{
				lo = mid + 1;
			}
			else if (cmp > 0)
			{
				hi = mid - 1;
			}
			else
			{
				return nv.mName;
			}
		}
		return null;
	}

	/**
	 * Same lookup as find, but absence becomes an exception instead of null.
	 */
	public String get(final E value)
		throws
			NoSuchElementException
	{
		final String name = find(value);
		if (name == null)
		{
			throw new NoSuchElementException("Value not present: " + value);
		}

		return name;
	}

	/**
	 * The array's runtime type comes from the first entry's declaring enum class, so the cast to
	 * E[] holds; an empty map falls back to Enum.class.
	 */
	public E[] getValues()
	{
		final @SuppressWarnings("unchecked")
		E[] result = (E[]) Array.newInstance((mValueNames.length > 0) ? mValueNames[0].mValue.getDeclaringClass() : Enum.class, mValueNames.length);

		for (int i = result.length; --i >= 0;)
		{
			result[i] = mValueNames[i].mValue;
		}

		return result;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		// The class name is taken from the first entry only, so every entry must share that class
		// for the reading side to rebuild them.
		dest.writeString(mValueNames[0].mValue.getClass().getName());
		dest.writeInt(mValueNames.length);
		for (final ValueName<E> vn : mValueNames)
		{
			dest.writeInt(vn.mValue.ordinal());
			dest.writeString(vn.mName);
		}
	}

	/**
	 * Returns null rather than throwing when the enum class named in the parcel cannot be loaded;
	 * the failure is only logged.
	 */
	public static final Creator<StringMap> CREATOR =
		new Creator<StringMap>()
		{

			@Override
			public StringMap createFromParcel(final Parcel source)
			{
				StringMap map;

				try
				{
					map = new StringMap(source);
				}
				catch (final ClassNotFoundException e)
				{
					Log.e(TAG, "CREATOR:", e);
					map = null;
				}
				return map;
			}

			@Override
			public StringMap[] newArray(final int size)
			{
				return new StringMap[size];
			}
		};

	private StringMap(final Parcel source)
		throws
			ClassNotFoundException
	{
		final String className = source.readString();
		final EnumCreator<?> ecr = getCreator(className);
		final int nNames = source.readInt();
		final ValueName<E>[] valueNames = new ValueName[nNames];
		// entries were written in sorted order; keep that order for find()
		for (int i = 0; i < nNames; i++)
		{
			final @SuppressWarnings(
		{ "unchecked",
			"rawtypes" })	E value = (E)ecr.createFromParcel(source);
			final String name = source.readString();
			valueNames[i] = new ValueName<E>(value, name);
		}

		mValueNames = valueNames;
	}

}
