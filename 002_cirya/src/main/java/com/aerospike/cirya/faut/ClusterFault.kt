/*
 * Contract for a reversible fault: apply injects it and undo reverses it.
 */
package com.aerospike.cirya.faut

interface ClusterFault {
    @Throws(Exception::class)
    fun apply()

    @Throws(Exception::class)
    fun undo()
}
