package com.aerospike.cirya.cli

import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/**
 * An Aerospike cluster on two stand-in hosts of a fixed pool, driven through the launcher. The
 * tests run in name order: the last ones remove nodes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AerospikeClusterIT {

    companion object {
        private lateinit var config: File

        /**
         * Every call gets -f and the shared config, so tests pass only the command; calling this
         * before launch has set config throws, since the field is lateinit.
         */
        fun cirya(vararg args: String) = CiryaLauncher.run("-f", config.path, *args)

        /**
         * Runs the shell command directly on host number host (counting from 1) through
         * cirya-hosts exec, without cirya, so tests can check the node's real state.
         */
        fun onHost(host: Int, command: String) = CiryaLauncher.hosts("exec", host.toString(), "sh", "-c", command)

        @BeforeClass
        @JvmStatic
        fun launch() {
            config = CiryaLauncher.aerospikeOnHosts("asd-it", 2)
            // Inserts an empty fixed pool named spare-pool before local-pool by matching the
            // four-space-indented key; with no instances the two hosts stay the only capacity, and
            // b2 later removes both pools by name.
            config.writeText(config.readText().replace("    local-pool:", "    spare-pool: {provider: fixed, instances: []}\n    local-pool:"))
            val result = cirya("launch", "2")
            // The launch's error output is the assertion message, so a failed launch shows its
            // cause.
            assertEquals(result.err, 0, result.exitCode)
            // A fixed wait gives the two nodes time to join before the first test reads the
            // cluster state.
            Thread.sleep(3000)
        }

        @AfterClass
        @JvmStatic
        fun tearDown() {
            CiryaLauncher.tearDown(config)
        }
    }

    @Test
    fun a1_psShowsOneClusterOfRunningNodes() {
        val out = cirya("ps", "-g").out
        // Exactly one 16-hex-digit key means both nodes are in one cluster; a split would print
        // two.
        assertEquals(out, 1, Regex("Cluster Key: [0-9A-F]{16}").findAll(out).count())
        // Each node line starts with cluster:address and later says Running; [23] matches both
        // hosts.
        assertEquals(out, 2, Regex("asd-it:10\\.213\\.0\\.[23]\\s.*Running").findAll(out).count())
        assertTrue(cirya("psa").out.contains("Cluster: asd-it"))
    }

    @Test
    fun a2_inspectTakesEveryNodeIdForm() {
        val first = cirya("inspect", "[0]").out
        // The Service Id read from one inspect is fed back in, so the same node is found by that
        // form too.
        val serviceId = Regex("Service Id: (\\S+)").find(first)!!.groupValues[1]
        assertTrue(first, first.contains("Id: asd-it:10.213.0.2") && first.contains("Service Status: Running"))
        assertTrue(cirya("inspect", serviceId).out.contains("Id: asd-it:10.213.0.2"))
        assertTrue(cirya("inspect", "asd-it:10.213.0.3").out.contains("Name: asd-it-local-pool"))
        val principal = cirya("inspect", "(p)").out
        // (p) must select the node whose service id equals paxos_principal from the statistics of
        // node [0].
        assertTrue(principal, principal.contains("Service Id: " + Regex("paxos_principal=(\\w+)").find(cirya("asinfo", "[0]", "-v", "statistics").out)!!.groupValues[1]))
        // -a prints one block per node, each opening with an Id line; (?m) anchors ^ at each line.
        assertEquals(2, Regex("(?m)^Id: ").findAll(cirya("inspect", "-a").out).count())
        assertTrue(cirya("inspect", "nosuch").err.contains("Unknown node: nosuch"))
    }

    @Test
    fun a3_executeRunsOnOneNodeOrAll() {
        assertEquals("10.213.0.3", cirya("execute", "[1]", "hostname", "-I").out.trim())
        // With -a the command is a single string; each node reports SUCCESS, giving two matches.
        val all = cirya("execute", "-a", "cat /etc/os-release")
        assertEquals(all.out, 2, Regex(": SUCCESS").findAll(all.out).count())
    }

    @Test
    fun a4_sshInfoSshAndScpReachTheNode() {
        val info = cirya("ssh-info", "[0]").out
        // Without -s the key path is left out; the next line shows -s adds it under the work
        // folder.
        assertTrue(info, info.contains("Host: 10.213.0.2") && info.contains("Identity: root") && !info.contains("Private Key"))
        assertTrue(cirya("ssh-info", "-s", "[0]").out.contains("Private Key: ${CiryaLauncher.workDir}/keys/id_rsa"))
        val local = File(CiryaLauncher.workDir, "scp.txt").apply { writeText("copied") }
        // The target [1]:/tmp/scp.txt is node [1], which lives on host 2, hence onHost(2).
        assertEquals(0, cirya("scp", local.path, "[1]:/tmp/scp.txt").exitCode)
        assertEquals("copied", onHost(2, "cat /tmp/scp.txt").trim())
        // ssh needs a live stdin, so the launcher is started directly rather than through run,
        // which sends output to files; the server port goes in by -p.
        val ssh = ProcessBuilder("${CiryaLauncher.root}/build/bin/cirya", "-p", CiryaLauncher.port.toString(),
            "-f", config.path, "ssh", "[1]").start()
        // Closing stdin after one command ends the session, so reading stdout to its end returns.
        ssh.outputStream.use { it.write("cat /tmp/scp.txt\n".toByteArray()) }
        assertEquals("copied", ssh.inputStream.readBytes().decodeToString().trim())
    }

    @Test
    fun a5_portMapAndTheServerToolsReachPort3000() {
        assertTrue(cirya("port-map", "-p", "3000").out.contains("10.213.0.3:3000"))
        assertTrue(cirya("asinfo", "[0]", "-v", "statistics").out.contains("cluster_size=2"))
        // Arguments after -- go to aql unchanged.
        assertTrue(cirya("aql", "[1]", "--", "-c", "show namespaces").out.contains("| test"))
        assertEquals(2, Regex("10\\.213\\.0\\.[23]:3000").findAll(cirya("asadm", "[0]", "-e", "info").out).count())
    }

    @Test
    fun b1_hostsAreClaimedAndReleased() {
        // Both hosts already hold a node and spare-pool is empty, so one more node must be
        // refused.
        assertTrue(cirya("launch", "1").err.contains("Not enough capacity to add new nodes."))
        assertEquals(0, cirya("rm", "[1]").exitCode)
        // || true keeps the exit status 0 when pgrep finds nothing, since hosts fails on a nonzero
        // status; empty output means asd is gone.
        assertEquals("", onHost(2, "pgrep asd || true").trim())
        // The extra key=value reaches the rendered server config as memory-size 2G.
        val relaunch = cirya("launch", "1", "memory-size=2G")
        assertEquals(relaunch.err, 0, relaunch.exitCode)
        assertTrue(onHost(2, "cat /etc/aerospike/aerospike.conf").contains("memory-size 2G"))
        assertEquals(2, Regex("(?m)^asd-it:").findAll(cirya("ps").out).count())
    }

    @Test
    fun b2_rmAllStopsTheServersAndFreesTheHosts() {
        assertEquals(0, cirya("rm", "-a").exitCode)
        // The joined output is empty only if neither host runs asd.
        assertEquals("", onHost(1, "pgrep asd || true").trim() + onHost(2, "pgrep asd || true").trim())
        assertEquals(0, cirya("launch", "2").exitCode)
        assertEquals(0, cirya("rma").exitCode)
        assertEquals(0, Regex("(?m)^asd-it:").findAll(cirya("psa").out).count())
        assertEquals(0, cirya("launch", "2").exitCode)
        // rmp takes a comma-separated list of pools.
        assertEquals(0, cirya("rmp", "spare-pool,local-pool").exitCode)
        assertEquals(0, Regex("(?m)^asd-it:").findAll(cirya("ps").out).count())
    }
}
