package com.valvorio.smsbackuprestore.mail.auth;

/** The OAuth client the app signs in as. */
public class OAuthClientConfig {
    private final String clientId;

    public OAuthClientConfig(String clientId) {
        this.clientId = clientId;
    }
}
