/*
 * Progress bar that applies the library's custom indeterminate drawable in both constructors, so
 * instances inflated from XML and ones created in code look the same.
 */
package com.hp.sdd.common.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.hp.sdd.common.library.R;

public class CustomProgressBar extends ProgressBar
{

    public CustomProgressBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        setIndeterminateDrawable( getResources().getDrawable( R.drawable.custom_progress_background ) );
    }

    public CustomProgressBar( Context context )
    {
        super( context );
        setIndeterminateDrawable( getResources().getDrawable( R.drawable.custom_progress_background ) );
    }

}
