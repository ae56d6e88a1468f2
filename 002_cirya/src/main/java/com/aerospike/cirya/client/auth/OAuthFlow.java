/*
 * Lists four OAuth flow kinds as enum constants with lowercase names.
 */
package com.aerospike.cirya.client.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
