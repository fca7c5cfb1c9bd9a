/*
 * Gathers three generated attribute ids into one public array, indexed 0 to 2 in declaration
 * order.
 */
package com.sn.cloudsync.res;

import com.sn.cloudsync.activity.R;

/**
 * Attribute resource ids
 */
public final class AttrIds {
	  public static final int[] attrs={
		  R.attr.scaleEnabled,
		  R.attr.designWidth,
		  R.attr.designHeight
	  };
}
