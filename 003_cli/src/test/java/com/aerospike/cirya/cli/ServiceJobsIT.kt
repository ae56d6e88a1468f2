package com.aerospike.cirya.cli

import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * The service jobs on an Aerospike cluster of two stand-in hosts, through the launcher.
 */
class ServiceJobsIT {

    companion object {
        private lateinit var config: File

        fun cirya(vararg args: String) = CiryaLauncher.run("-f", config.path, *args)

        fun onHost(host: Int, command: String) = CiryaLauncher.hosts("exec", host.toString(), "sh", "-c", command).trim()

        /**
         * || true makes no asd process exit zero with empty output, so a stopped server gives "".
         */
        fun pid(host: Int) = onHost(host, "pgrep asd || true")

        /**
         * Parameters given to start, restart and reconfigure show up in this file as "key value".
         */
        fun conf(host: Int) = onHost(host, "cat /etc/aerospike/aerospike.conf")

        @BeforeClass
        @JvmStatic
        fun launch() {
            config = CiryaLauncher.aerospikeOnHosts("asd-service", 2)
            assertEquals(0, cirya("launch", "2").exitCode)
        }

        @AfterClass
        @JvmStatic
        fun tearDown() {
            CiryaLauncher.tearDown(config)
        }
    }

    @Test
    fun stopAbortAndStartWithParams() {
        assertEquals(0, cirya("stop", "[0]").exitCode)
        assertEquals("", pid(1))
        // ps must list the stopped node at its address with Stopped later on the same line.
        assertTrue(Regex("asd-service:10\\.213\\.0\\.2\\s.*Stopped").containsMatchIn(cirya("ps").out))
        assertEquals(0, cirya("abort", "-a").exitCode)
        assertEquals("", pid(2))
        // A key=value after the node makes start write it into node [0]'s config before starting.
        assertEquals(0, cirya("start", "[0]", "replication-factor=1").exitCode)
        assertTrue(conf(1).contains("replication-factor 1"))
        assertEquals(0, cirya("start", "-a").exitCode)
        assertNotEquals("", pid(1))
        assertNotEquals("", pid(2))
        // An argument without = fails with exit code 1 and names the argument on stderr.
        val bad = cirya("start", "[1]", "badarg")
        assertEquals(1, bad.exitCode)
        assertTrue(bad.err, bad.err.contains("Expected key=value - Illegal argument: badarg"))
    }

    @Test
    fun restartReconfigureAndResetParams() {
        val before = pid(2)
        // A restart with a parameter both rewrites the config and gives asd a new pid.
        assertEquals(0, cirya("restart", "[1]", "memory-size=3G").exitCode)
        assertTrue(conf(2).contains("memory-size 3G"))
        assertNotEquals(before, pid(2))
        // reconfigure stores the value on each node; the restart that follows is when the conf
        // check reads it.
        assertEquals(0, cirya("reconfigure", "-a", "memory-size=4G").exitCode)
        assertEquals(0, cirya("restart", "-a").exitCode)
        assertTrue(conf(1).contains("memory-size 4G") && conf(2).contains("memory-size 4G"))
        // reset-params drops the stored overrides, so after the restart both configs are back at
        // memory-size 1G.
        assertEquals(0, cirya("reset-params", "-a").exitCode)
        assertEquals(0, cirya("restart", "-a").exitCode)
        assertTrue(conf(1).contains("memory-size 1G") && conf(2).contains("memory-size 1G"))
    }

    @Test
    fun reinstallFromALocalOrDownloadedArchiveAndRepair() {
        // The archive holds a stub asd and a marker file under bin, and -C makes bin its top
        // entry, so the install puts the marker at /opt/aerospike/bin.
        val dir = File(CiryaLauncher.workDir, "v2").apply { File(this, "bin").mkdirs() }
        File(CiryaLauncher.root, "stubs/aerospike/bin/asd").copyTo(File(dir, "bin/asd"), overwrite = true).setExecutable(true)
        File(dir, "bin/marker-v2").writeText("v2")
        val archive = File(dir, "asd-v2.tgz")
        assertEquals(0, ProcessBuilder("tar", "-czf", archive.path, "-C", dir.path, "bin").start().waitFor())
        assertEquals(0, cirya("reinstall", "-b", archive.path, "[0]").exitCode)
        assertEquals("v2", onHost(1, "cat /opt/aerospike/bin/marker-v2"))
        assertNotEquals("", pid(1))
        // Serves the archive's folder over http from this machine's side of the hosts' bridge; the
        // sleep gives it time to start, and finally stops it even when the download fails.
        val http = ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "10.213.0.1").directory(dir).start()
        try {
            Thread.sleep(1000)
            assertEquals(0, cirya("reinstall", "-b", "http://10.213.0.1:8765/asd-v2.tgz", "[1]").exitCode)
            assertEquals("v2", onHost(2, "cat /opt/aerospike/bin/marker-v2"))
        } finally {
            http.destroy()
        }
        // repair must leave host 2 without the v2 marker and with asd running again.
        assertEquals(0, cirya("repair", "[1]").exitCode)
        assertEquals("", onHost(2, "ls /opt/aerospike/bin/marker-v2 2>/dev/null || true"))
        assertNotEquals("", pid(2))
        // A local archive that does not exist fails with exit code 1, and the file error shows on
        // stderr.
        val missing = cirya("reinstall", "-b", "no-such.tgz", "[1]")
        assertEquals(1, missing.exitCode)
        assertTrue(missing.err, missing.err.contains("no-such.tgz (No such file or directory)"))
        // Starts every server, so the tests after this one find both running.
        cirya("start", "-a")
    }

    @Test
    fun rosterSetAndGet() {
        assertEquals(0, cirya("start", "-a").exitCode)
        // The sleep gives both servers time to be up before inspect reads their service ids.
        Thread.sleep(3000)
        val ids = cirya("inspect", "-a").out.let { out -> Regex("Service Id: (\\S+)").findAll(out).map { it.groupValues[1] }.toSet() }
        assertEquals(0, cirya("roster-set", "-n", "test", "-a").exitCode)
        val all = cirya("roster-get", "-n", "test").out
        // roster-get prints one roster= line per node, with a comma-separated list of ids before
        // the colon; both lines must list exactly the ids of the two nodes.
        assertEquals(all, 2, Regex("(?m)^roster=([A-F0-9,]+):").findAll(all).count { it.groupValues[1].split(",").toSet() == ids })
        assertEquals(0, cirya("roster-set", "-n", "test", "[0]").exitCode)
        val first = Regex("Service Id: (\\S+)").find(cirya("inspect", "[0]").out)!!.groupValues[1]
        // After roster-set on [0] alone, both nodes' rosters must hold only node [0]'s id.
        assertEquals(2, Regex("(?m)^roster=$first:").findAll(cirya("roster-get", "-n", "test").out).count())
    }
}
