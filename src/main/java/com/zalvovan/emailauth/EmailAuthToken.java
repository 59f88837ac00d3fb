package com.zalvovan.emailauth;

/**
 * Holds the e-mail auth token; empty until a request stores one.
 */
public class EmailAuthToken {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String pToken) {
        token = pToken;
    }
}
