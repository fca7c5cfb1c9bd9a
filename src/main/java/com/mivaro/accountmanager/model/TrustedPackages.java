/*
 * Holds one public array of package names that other code checks against.
 */
package com.mivaro.accountmanager.model;

/**
 * Apps that share the account: while one of them runs, a logout request is not sent.
 * 
 */
public final class TrustedPackages {

    public static final String[] packages = { "com.mivaro.account" };
}
