/*
 * Holds a login user name with an optional password and private key file path.
 */
package com.aerospike.cirya.server.service.node

data class Credentials(val user: String, val password: String?, val privateKeyFile: String?)
