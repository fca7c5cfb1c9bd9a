/*
 * Declares a final class in this package that has no fields or methods.
 */
package com.sn.cloudsync.res;

public final class Placeholder {
	
}
