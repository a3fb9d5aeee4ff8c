/*
 * Answers every java.net authentication request with the username given at construction, whichever
 * host or scheme asks.
 */
package com.obtenia.service;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

// Fornisce l'utente SOCKS indicato con una password fissa
class SocksAuthenticator extends Authenticator {
    final String socksUser;

    SocksAuthenticator(final String username) {
        this.socksUser = username;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(socksUser, "x".toCharArray());
    }
}
