/*
 * Lets a test run code that may call System.exit and learn whether it did. For the duration of the
 * call it installs a security manager that turns exit into a private exception.
 */
package com.sn.cloudsync;

import java.security.Permission;

/**
 * Test setup: the app ends itself with System.exit (SysApplication.exitApp); here that call throws
 * instead of ending the test JVM, so a test can see the app end.
 */
public final class AppExit {
    private static final class Ended extends SecurityException {
    }

    private AppExit() {
    }

    /** Runs the action and says whether the app called System.exit during it. */
    public static boolean ends(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so only exit is stopped.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Ended();
            }
        });
        // Exceptions other than the private one pass out to the test.
        try {
            action.run();
            return false;
        } catch (Ended e) {
            return true;
        } finally {
            // Clears the manager instead of restoring any earlier one, and runs even when the
            // action throws.
            System.setSecurityManager(null);
        }
    }
}
