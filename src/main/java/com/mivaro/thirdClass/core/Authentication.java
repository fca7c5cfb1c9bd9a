/*
 * A mutable holder with setters for both parts; Cred reads its data, and either part stays null
 * until set.
 */
package com.mivaro.thirdClass.core;

/** The content of a {@code <Cred>}: the meta (type and format) and the credential data. */
public class Authentication {

    private Meta meta;
    private String data;

    public Authentication() {
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
