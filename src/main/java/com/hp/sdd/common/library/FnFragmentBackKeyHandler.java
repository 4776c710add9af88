package com.hp.sdd.common.library;

/**
 * Implemented by fragments that want to react to the BACK key.
 */
public interface FnFragmentBackKeyHandler
{
	/**
	 * Method that is called by the parent activity when the hardware BACK button is pressed.
	 */
	void onBackPressed();
}
