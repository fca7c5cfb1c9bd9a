/*
 * An empty class with no fields, methods or behaviour of its own.
 */
package com.sn.cloudsync.common;

public class SyncPlaceholder {
}
