package com.valvorio.smsbackuprestore.mail.auth;

/** The OAuth client the app signs in as. */
public class OAuthClientConfig {
    public OAuthClientConfig(String clientId) {
    }
}
