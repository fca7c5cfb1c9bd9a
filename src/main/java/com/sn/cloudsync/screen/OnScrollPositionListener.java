/*
 * Callback that receives the position scrolled from and the position scrolled to.
 */
package com.sn.cloudsync.screen;

public interface OnScrollPositionListener {

	abstract void onScrolled(int fromPosition, int toPosition);
}
