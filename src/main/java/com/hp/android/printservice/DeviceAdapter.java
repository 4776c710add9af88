/*
 * Array adapter that calls onChanged on each non-null observer before registering it, so new
 * observers react to the current contents at once.
 */
package com.hp.android.printservice;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.ArrayAdapter;

/**
 * Custom adapter supports DataSetObserver being notified when it registers itself.
 *
 */
public class DeviceAdapter<T> extends ArrayAdapter<T>
{
    public DeviceAdapter(Context context)
	{
		super(context, 0);
	}


	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		if (observer != null)
			observer.onChanged();
		
		super.registerDataSetObserver(observer);
	}
	
	
	public boolean contains(T e)
	{
        // getPosition returns -1 for absent items.
        return getPosition(e) >= 0;
	}
}
