package yc.bluetooth.blealarm.utils;

import android.view.View;

/**
 * Static helper only, with no state of its own.
 */
public class AdapterUtils {
    /**
     * findViewById helper for adapters; currently always returns null.
     */
	public static View toFindViewById(int id){
		return null;
		
	}

}
