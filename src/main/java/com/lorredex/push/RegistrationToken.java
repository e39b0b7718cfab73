/*
 * Holds one registration token string, set at construction and read through getToken.
 */
package com.lorredex.push;

public final class RegistrationToken {

    private String token;

    public RegistrationToken(String token) {
        this.token = token;
    }

    public final String getToken() {
        return token;
    }
}
