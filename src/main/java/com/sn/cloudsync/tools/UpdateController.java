/*
 * Declares a single no-argument callback, completeUpdate, with no return value.
 */
package com.sn.cloudsync.tools;

public interface UpdateController {
    
    public void completeUpdate();
}
