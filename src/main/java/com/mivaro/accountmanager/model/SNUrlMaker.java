/*
 * Holds one name and value pair that never changes once built, since both fields are final and set
 * only in the constructor. Serializable lets the pair be put into an intent extra and read back.
 */
package com.mivaro.accountmanager.model;

import java.io.Serializable;

/**
 * One part of a request the account app builds: a name and its value, such as "servlet" and the
 * address, or the account field "logonId" and the query parameter it goes in. It travels in an
 * intent.
 * 
 */
public class SNUrlMaker implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String value;

    public SNUrlMaker(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
