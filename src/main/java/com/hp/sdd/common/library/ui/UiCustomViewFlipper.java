/*
 * Auto-advancing view flipper that slides pages in from the right every four seconds and draws its
 * own previous and next arrow bitmaps plus a row of page indicator bars over its children. Each
 * draw pass recomputes the arrow positions into fields, and the touch handler reads those fields
 * to hit-test a down event against the arrows with a 50-pixel margin. A hit on an arrow stops
 * automatic flipping, moves one page with direction-matching animations, then starts flipping
 * again.
 */
package com.hp.sdd.common.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.hp.sdd.common.library.R;

public class UiCustomViewFlipper extends ViewFlipper {

	/**
	 * Milliseconds between automatic page changes, passed to setFlipInterval.
	 */
	private final int TIME_DELAY_PER_PAGE = 4000;
	UiCustomViewFlipper mFlipper=this;
	
	public UiCustomViewFlipper(Context context) {
		super(context);
		setProperties();
	}
	
	public UiCustomViewFlipper(Context context, AttributeSet attrs)
    { 
        super(context, attrs);
        setProperties();       
    }

     /**
      * Forward animations enter from the right and leave to the left; flipping starts as soon as
      * the view is constructed.
      */
     private void setProperties() 
     {
    	mFlipper.setInAnimation(getContext(), R.anim.in_from_right);
        mFlipper.setOutAnimation(getContext(), R.anim.out_to_left);
		mFlipper.setFlipInterval(TIME_DELAY_PER_PAGE);
		mFlipper.startFlipping();
     }
     
    @Override      
    protected void dispatchDraw(Canvas canvas)   
    {                  
    	super.dispatchDraw(canvas);
    	
    	// Bars are 30 by 4 pixels, centred as a group: with width 600 and 5 children, cx = 300 -
    	// 75 = 225, so the bars span 225 to 375, sitting 20 pixels above the bottom edge.
    	int iSectorWidth=30, iSectorHeight=4;
    	cx=(getWidth()/2) - ((iSectorWidth*getChildCount())/2);
    	cy=getHeight() - 20;
    	
    	canvas.save();
    	// The bitmap is decoded on every draw, and its position is kept in fields so onTouchEvent
    	// can hit-test against what was last drawn.
    	previousBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moobe_previous);
    	// The previous arrow sits 40 pixels from the left edge and is centred vertically.
    	cx_prev_btn=40;
    	cy_prev_btn=(getHeight() / 2) - previousBtnBitmap.getHeight()/2;
    	canvas.drawBitmap(previousBtnBitmap, cx_prev_btn, cy_prev_btn, paint);
    	
        for (int i = 0; i < getChildCount(); i++) 
        {
        	// Only the currently displayed child's bar uses the accent colour; every other bar is
        	// grey.
        	if(i == getDisplayedChild())
        	{
        		paint.setStyle(Paint.Style.FILL);
        		paint.setColor(getResources().getColor(R.color.hp_blue_accent));
        		canvas.drawRect(cx, cy, cx + iSectorWidth, cy + iSectorHeight, paint);
        	}
        	else
        	{	
        		paint.setStyle(Paint.Style.FILL);
        		paint.setColor(getResources().getColor(R.color.hp_grey5));
        		canvas.drawRect(cx, cy, cx + iSectorWidth, cy + iSectorHeight, paint);        		
        	}
        	// Bars are laid edge to edge with no gap, so after the loop cx points just past the
        	// last bar.
        	cx=cx+iSectorWidth;
        }
        
        nextBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moobe_next);
    	// Mirrors the previous arrow, so the next arrow's right edge is 40 pixels from the
    	// canvas's right edge.
    	cx_next_btn=canvas.getWidth() - (nextBtnBitmap.getWidth() + 40);
    	cy_next_btn=(getHeight() / 2) - nextBtnBitmap.getHeight()/2;
    	
    	canvas.drawBitmap(nextBtnBitmap, cx_next_btn, cy_next_btn, paint);        
        canvas.restore();
           
    }
	
    /**
     * Written by dispatchDraw and read by onTouchEvent; until the first draw the bitmaps are null.
     */
    private Bitmap previousBtnBitmap, nextBtnBitmap;
    private float cx_prev_btn, cy_prev_btn, cx_next_btn, cy_next_btn;
    private float cx, cy;
    Paint paint = new Paint();

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	boolean action_handled = false;
    	float iTouchedX, iTouchedY;
    	iTouchedX=event.getX();
    	iTouchedY=event.getY();
    	Log.v("BitMap TOUCHED", "X: "+iTouchedX + " Y: "+ iTouchedY);
        
    	switch (event.getAction()) 
    	{
    		case MotionEvent.ACTION_DOWN:
    		{
    			// Before the first draw no arrow positions exist, so a down event does nothing
    			// here but is still consumed.
    			if(previousBtnBitmap != null && nextBtnBitmap != null)
    			{
    				// Each arrow's hit box is its bitmap bounds widened by 50 pixels on every
    				// side; the previous arrow is tested first, so it wins where the boxes
    				// overlap.
    				if((iTouchedX > (cx_prev_btn-50)) 
    						&& (iTouchedX < (cx_prev_btn + previousBtnBitmap.getWidth() + 50)) 
    						&& (iTouchedY > (cy_prev_btn-50)) 
    						&& (iTouchedY < (cy_prev_btn  + previousBtnBitmap.getHeight() + 50)))
    				{
    					showPreviousSlide();
    				}
    				else if((iTouchedX > (cx_next_btn-50)) 
    						&& (iTouchedX < (cx_next_btn + nextBtnBitmap.getWidth() + 50)) 
    						&& (iTouchedY > (cy_next_btn-50)) 
    						&& (iTouchedY < (cy_next_btn + nextBtnBitmap.getHeight() + 50)))
    				{
    					showNextSlide();
    				}
    			}
    			// Returning true for every ACTION_DOWN keeps the rest of the gesture coming to
    			// this view, where those events fall to the default branch.
    			action_handled = true;
    			break;
    		}
    	default:
    		action_handled = super.onTouchEvent(event);
    		break;		
    	}
    	
    	return action_handled;
    }
    
	/**
	 * Swaps in left-to-right animations before showPrevious, because the flip uses whatever
	 * animations are set at that moment. It then restores the forward animations so later
	 * automatic flips still slide in from the right.
	 */
	private void showPreviousSlide() 
	{
		mFlipper.stopFlipping();
		mFlipper.setInAnimation(getContext(), R.anim.in_from_left);
        mFlipper.setOutAnimation(getContext(), R.anim.out_to_right);
        mFlipper.showPrevious();
        mFlipper.startFlipping();
        mFlipper.setInAnimation(getContext(), R.anim.in_from_right);
        mFlipper.setOutAnimation(getContext(), R.anim.out_to_left);
	}
	
	/**
	 * Resets the forward animations before stepping, then starts automatic flipping again.
	 */
	private void showNextSlide() 
	{
		mFlipper.stopFlipping();
		mFlipper.setInAnimation(getContext(), R.anim.in_from_right);
        mFlipper.setOutAnimation(getContext(), R.anim.out_to_left);
        mFlipper.showNext();
        mFlipper.startFlipping();
	}	
}
