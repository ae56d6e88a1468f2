/*
 * Two-way label that analyze returns and main prints in lowercase.
 */
package com.aerospike.cirya.cli

enum class CommandType {
    INTERACTIVE,
    NON_INTERACTIVE
}
