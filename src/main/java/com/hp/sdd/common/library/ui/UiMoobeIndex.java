/*
 * Builds and updates a custom action bar view that tracks progress through a three-step flow,
 * where each step has a numbered label and a row of dot images for its sub-steps. The view is
 * inflated once in the constructor and reused. Each setMoobeIndex call resets all labels to black,
 * rebuilds the dot rows, and returns that same view. Steps before the current one get filled dots
 * and steps after it get hollow dots, while the current step's row is blue up to the minor index
 * and hollow after it. Dot counts come from fixed entries: four for step 1 and two each for steps
 * 2 and 3.
 */
package com.hp.sdd.common.library.ui;

import android.app.ActionBar;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.sdd.common.library.R;

/**
 * This class sets logic for Moobe Index 
 * 
 * Describes Step X of Y type organization. */
public class UiMoobeIndex 
{
	/**
	 * The fill strings are internal tags compared in createIndexBallons; any other value yields a
	 * dot with no image.
	 */
	private LayoutInflater mInflater;
	private MoobeIndexType mStep1, mStep2, mStep3;
	private final String HOLLOW_FILL="hollow";
	private final String BLACK_FILL="black";
	private final String BLUE_FILL="blue";
	

	private Context mContext;
	private View customActionBarView;
	
	public UiMoobeIndex(Context context, LayoutInflater inflater)
	{
		mInflater = inflater; 
		mContext = context;
		
		// Inflated with no parent, so the caller must attach the returned view wherever it is
		// shown.
		customActionBarView = inflater.inflate(R.layout.hpls_actionbar_custome_moobe, null);

		// Initializing Max Step.Minor Values ...
		mStep1 = new MoobeIndexType(1, 4);
		mStep2 = new MoobeIndexType(2, 2);
		mStep3 = new MoobeIndexType(3, 2);
	}

	/**
	 * rIDMajor 1 to 3 selects the current step, 4 fills every row, and any other value only resets
	 * the labels. rIDMinor is the number of blue dots in the current row: major 1 with minor 2
	 * gives blue, blue, hollow, hollow; minor 0 gives all hollow, and a minor at or above the
	 * row's count gives all blue.
	 */
	public View setMoobeIndex(int rIDMajor, int rIDMinor)
	{
		int rIDindex, rIDdots;
		MoobeIndexType mStep;
		
		//Change all text color .. .then set selected TV color.. 
		changeTextColor(rIDMajor);
		
		// For step 1, the later rows are rebuilt hollow here, and step 1's own row is built in the
		// shared code after the branches.
		if(rIDMajor == 1)
		{
			rIDindex = R.id.action_bar_index1;
			rIDdots = R.id.step1_images_layout; 
			mStep = mStep1;
			LinearLayout mDotsLL;

			mDotsLL = (LinearLayout) customActionBarView.findViewById(R.id.step2_images_layout);	
			mDotsLL.removeAllViews();
			for(int j=0; j<mStep2.getiMinor();j++)
			{
				mDotsLL.addView(createIndexBallons(mContext, HOLLOW_FILL));
			}
			mDotsLL = (LinearLayout) customActionBarView.findViewById(R.id.step3_images_layout);	
			mDotsLL.removeAllViews();
			for(int j=0; j<mStep3.getiMinor();j++)
			{
				mDotsLL.addView(createIndexBallons(mContext, HOLLOW_FILL));
			}
		}
		else if(rIDMajor == 2)
		{
			rIDindex = R.id.action_bar_index2;
			rIDdots = R.id.step2_images_layout;
			mStep = mStep2;
			LinearLayout mDotsLL;
			
			mDotsLL = (LinearLayout) customActionBarView.findViewById(R.id.step1_images_layout);	
			mDotsLL.removeAllViews();
			for(int j=0; j<mStep1.getiMinor();j++)
			{
				mDotsLL.addView(createIndexBallons(mContext, BLACK_FILL));
			}
			mDotsLL = (LinearLayout) customActionBarView.findViewById(R.id.step3_images_layout);	
			mDotsLL.removeAllViews();
			for(int j=0; j<mStep3.getiMinor();j++)
			{
				mDotsLL.addView(createIndexBallons(mContext, HOLLOW_FILL));
			}
			((TextView) customActionBarView.findViewById(R.id.action_bar_index1)).setTextColor(mInflater.getContext().getResources().getColor(R.color.hp_black));
		}
		else if(rIDMajor == 3)
		{
			rIDindex = R.id.action_bar_index3;
			rIDdots = R.id.step3_images_layout;
			mStep = mStep3;
			LinearLayout mDotsLL;
			
			mDotsLL = (LinearLayout) customActionBarView.findViewById(R.id.step1_images_layout);	
			mDotsLL.removeAllViews();
			for(int j=0; j<mStep1.getiMinor();j++)
			{
				mDotsLL.addView(createIndexBallons(mContext, BLACK_FILL));
			}
			mDotsLL = (LinearLayout) customActionBarView.findViewById(R.id.step2_images_layout);	
			mDotsLL.removeAllViews();
			for(int j=0; j<mStep2.getiMinor();j++)
			{
				mDotsLL.addView(createIndexBallons(mContext, BLACK_FILL));
			}
			
			((TextView) customActionBarView.findViewById(R.id.action_bar_index1)).setTextColor(mInflater.getContext().getResources().getColor(R.color.hp_black));
			((TextView) customActionBarView.findViewById(R.id.action_bar_index2)).setTextColor(mInflater.getContext().getResources().getColor(R.color.hp_black));
		}
		else if(rIDMajor == 4)
		{
			// Step 4 fills all three rows and returns early, so no label turns blue and all stay
			// black from changeTextColor.
			LinearLayout mDotsLL;
			mDotsLL = (LinearLayout) customActionBarView.findViewById(R.id.step1_images_layout);	
			mDotsLL.removeAllViews();
			for(int j=0; j<mStep1.getiMinor();j++)
			{
				mDotsLL.addView(createIndexBallons(mContext, BLACK_FILL));
			}
			mDotsLL = (LinearLayout) customActionBarView.findViewById(R.id.step2_images_layout);	
			mDotsLL.removeAllViews();
			for(int j=0; j<mStep2.getiMinor();j++)
			{
				mDotsLL.addView(createIndexBallons(mContext, BLACK_FILL));
			}
			mDotsLL = (LinearLayout) customActionBarView.findViewById(R.id.step3_images_layout);	
			mDotsLL.removeAllViews();
			for(int j=0; j<mStep3.getiMinor();j++)
			{
				mDotsLL.addView(createIndexBallons(mContext, BLACK_FILL));
			}
			
			return customActionBarView;
		}
		else
		{
			// Any other major value leaves every dot row as the previous call built it.
			return customActionBarView;
		}
		
		// Shared tail for majors 1 to 3: the current step's label turns blue after changeTextColor
		// has blackened all labels.
		TextView mIndexTV;
		mIndexTV = (TextView) customActionBarView.findViewById(rIDindex);
		mIndexTV.setTextColor(mInflater.getContext().getResources().getColor(R.color.hp_blue));
		
		LinearLayout mDotsLL;
		mDotsLL = (LinearLayout) customActionBarView.findViewById(rIDdots);
		// The row is cleared before dots are added, so repeated calls do not pile up extra dots.
		mDotsLL.removeAllViews();
		for(int j=0; j<mStep.getiMinor();j++)
		{
			// Positions at or after rIDMinor are still to come and are hollow; earlier positions
			// are blue.
			if(j >= rIDMinor)
			{
				mDotsLL.addView(createIndexBallons(mContext, HOLLOW_FILL));
			}
			else
			{
				mDotsLL.addView(createIndexBallons(mContext, BLUE_FILL));
			}
		}
							
		return customActionBarView;
	}
	
	/**
	 * For any majorID of 1 or more all three labels go black, so a label left blue by a later step
	 * is reset when going back. The caller recolors the current one blue afterward, so this must
	 * run first.
	 */
	private void changeTextColor(int majorID)
	{
		if(majorID >= 1)
		{
			((TextView) customActionBarView.findViewById(R.id.action_bar_index1)).setTextColor(mInflater.getContext().getResources().getColor(R.color.hp_black));
		}

		if(majorID >= 1)
		{
			((TextView) customActionBarView.findViewById(R.id.action_bar_index2)).setTextColor(mInflater.getContext().getResources().getColor(R.color.hp_black));
		}
		if(majorID >= 1)
		{
			((TextView) customActionBarView.findViewById(R.id.action_bar_index3)).setTextColor(mInflater.getContext().getResources().getColor(R.color.hp_black));
		}
	}
	
	/**
	 * Creates one 22 by 22 pixel dot with 5 pixels of horizontal padding, and picks its drawable
	 * from the mode tag.
	 */
	private ImageView createIndexBallons(Context context, String mode_color)
	{
		ImageView iDot = new ImageView(context);
		
		ActionBar.LayoutParams layoutParam = new ActionBar.LayoutParams
					(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		layoutParam.width=22;
		layoutParam.height=22;
		iDot.setLayoutParams(layoutParam);
		iDot.setPadding(5, 0, 5, 0);
		
		// A mode matching none of the three tags leaves the ImageView without a drawable.
		if(mode_color.equals(HOLLOW_FILL))
		{
			iDot.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_hollow));
		}
		else if(mode_color.equals(BLACK_FILL))
		{
			iDot.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_grey_dot));
		}
		else if(mode_color.equals(BLUE_FILL))
		{
			iDot.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_blue_dot));
		}
		
		return iDot;
	}
	
	/**
	 * Pairs a step number with its dot count; setMoobeIndex uses the dot count as the number of
	 * dots to build in that step's row.
	 */
	private class MoobeIndexType
	{
		private int iMajor;
		private int iMinor;
		
		public int getiMajor() {
			return iMajor;
		}

		public int getiMinor() 
		{
			return iMinor;
		}

		public MoobeIndexType(int iMajor_, int iMinor_)
		{
			iMajor=iMajor_;
			iMinor=iMinor_;
		}
	}	
}
