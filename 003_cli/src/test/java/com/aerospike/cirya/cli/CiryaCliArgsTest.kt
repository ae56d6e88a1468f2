/*
 * Checks CiryaCli.expandArgs: for execute and reinstall it inserts -- after the node id so the
 * rest passes through untouched, other commands are left alone, and with no command at all it puts
 * -h first.
 */
package com.aerospike.cirya.cli

import org.junit.Assert.assertEquals
import org.junit.Test

class CiryaCliArgsTest {

    /**
     * Wraps the array-based API so expected values can be compared as lists.
     */
    private fun expand(vararg args: String) = CiryaCli.expandArgs(arrayOf(*args)).toList()

    @Test
    fun passThroughArgumentsFollowTheNodeIds() {
        assertEquals(listOf("-f", "c.yml", "execute", "[0]", "--", "ls", "-l"), expand("-f", "c.yml", "execute", "[0]", "ls", "-l"))
        assertEquals(listOf("reinstall", "-b", "a.tgz", "[0]", "--", "k=v"), expand("reinstall", "-b", "a.tgz", "[0]", "k=v"))
    }

    @Test
    fun commandsWithoutPassThroughAreLeftAlone() {
        assertEquals(listOf("-c", "demo", "ps", "-g"), expand("-c", "demo", "ps", "-g"))
        assertEquals(listOf("execute"), expand("execute"))
    }

    @Test
    fun noCommandAsksForHelp() {
        assertEquals(listOf("-h", "-f", "c.yml"), expand("-f", "c.yml"))
    }
}
