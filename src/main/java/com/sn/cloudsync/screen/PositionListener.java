/*
 * Callback contract that reports a selected item's position to whoever implements it.
 */
package com.sn.cloudsync.screen;

public interface PositionListener {

	abstract void onItemSelected(int position);

}
