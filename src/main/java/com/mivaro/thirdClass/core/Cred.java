/*
 * Wraps one Authentication and exposes its data directly; getData spares a caller the null check.
 */
package com.mivaro.thirdClass.core;

/** A {@code <Cred>}: credentials, written from its authentication's meta and data. */
public class Cred {

    private Authentication authentication;

    /** For JiBX. */
    private Cred() {
    }

    /**
     * The authentication is stored as given; null is not rejected.
     */
    public Cred(Authentication authentication) {
        this.authentication = authentication;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    /** The credential data of the authentication, or null when there is none. */
    public String getData() {
        return authentication == null ? null : authentication.getData();
    }
}
