package com.sn.cloudsync.res;

/**
 * Attribute resource ids
 */
public final class AttrIds {
	  /**
	   * Three consecutive ids; each entry is one greater than the last.
	   */
	  public static final int[] attrs={
		  2130771968,
		  2130771969,
		  2130771970
	  };
}
