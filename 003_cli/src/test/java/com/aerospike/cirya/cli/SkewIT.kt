/*
 * Launches a two-node Aerospike cluster named asd-skew through the launcher and applies, inspects
 * and heals clock skew. The skew is measured by reading each server's current_time from this
 * machine, one read right after the other, and then taking the difference. Every check allows
 * three seconds either way and retries through eventually. skew-inspect output is matched line by
 * line, with node [0] at 10.213.0.2.
 */
package com.aerospike.cirya.cli

import java.io.File
import kotlin.math.abs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * Clock skew on an Aerospike cluster of two stand-in hosts, read from the servers' clocks (they run
 * under libfaketime), through the launcher.
 */
class SkewIT {

    companion object {
        private lateinit var config: File

        fun cirya(vararg args: String) = CiryaLauncher.run("-f", config.path, *args)

        /** The server's clock, read straight from this machine so that both reads are close in time. */
        fun serverTime(node: Int): Long {
            val asinfo = ProcessBuilder(File(CiryaLauncher.root, "stubs/aerospike/bin/asinfo").path,
                "-h", "10.213.0.${node + 2}", "-v", "statistics").start()
            val out = asinfo.inputStream.readBytes().decodeToString()
            // !! makes a reply without current_time fail the read at once.
            return Regex("current_time=(\\d+)").find(out)!!.groupValues[1].toLong()
        }

        fun skewBetweenNodes(): Long {
            Thread.sleep(1500)
            // The difference is positive when node 0's clock is ahead, so 120s of skew on [0]
            // reads as about 120.
            return serverTime(0) - serverTime(1)
        }

        @BeforeClass
        @JvmStatic
        fun launch() {
            config = CiryaLauncher.aerospikeOnHosts("asd-skew", 2)
            assertEquals(0, cirya("launch", "2").exitCode)
        }

        @AfterClass
        @JvmStatic
        fun tearDown() {
            CiryaLauncher.tearDown(config)
        }
    }

    @Test
    fun skewApplyInspectAndHeal() {
        assertEquals(0, cirya("skew-apply", "-s", "120", "[0]").exitCode)
        CiryaLauncher.eventually { assertTrue(abs(skewBetweenNodes() - 120) <= 3) }
        val inspect = cirya("skew-inspect", "-a").out
        assertTrue(inspect, Regex("asd-skew:10\\.213\\.0\\.2\\] \\S+: 120s\\n\\ttarget-skew:120s interval:0s applied-skew:120s").containsMatchIn(inspect))
        assertTrue(inspect, Regex("asd-skew:10\\.213\\.0\\.3\\] \\S+: 0s").containsMatchIn(inspect))
        assertEquals(0, cirya("skew-heal", "-a").exitCode)
        CiryaLauncher.eventually { assertTrue(abs(skewBetweenNodes()) <= 3) }
        assertTrue(cirya("skew-inspect", "[0]").out.contains(": 0s"))
    }

    @Test
    fun uniformSpreadAndRampedSkews() {
        // With -u the two nodes end up with no difference between their clocks, however large the
        // given skew.
        assertEquals(0, cirya("skew-apply", "-u", "-s", "60", "-a").exitCode)
        CiryaLauncher.eventually { assertTrue(abs(skewBetweenNodes()) <= 3) }
        assertEquals(0, cirya("skew-heal", "-a").exitCode)
        assertEquals(0, cirya("skew-apply", "-s", "100", "-a").exitCode)
        // Without -u the nodes differ by 100 seconds, in either direction, so the check takes the
        // difference's absolute value before comparing.
        CiryaLauncher.eventually { assertTrue(abs(abs(skewBetweenNodes()) - 100) <= 3) }
        assertEquals(0, cirya("skew-heal", "-a").exitCode)
        // With a 6000s interval the 600s target is reached slowly, so right after apply the
        // applied skew is still a single digit.
        assertEquals(0, cirya("skew-apply", "-s", "600", "-i", "6000", "[1]").exitCode)
        val ramp = cirya("skew-inspect", "[1]").out
        assertTrue(ramp, Regex("target-skew:600s interval:6000s applied-skew:[0-9]s").containsMatchIn(ramp))
        assertEquals(0, cirya("skew-heal", "-a").exitCode)
    }
}
