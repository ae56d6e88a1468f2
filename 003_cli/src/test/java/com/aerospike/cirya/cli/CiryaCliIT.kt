package com.aerospike.cirya.cli

import com.aerospike.cirya.client.CiryaApiClient
import com.aerospike.cirya.client.api.ClusterApi
import com.aerospike.cirya.client.api.SessionApi
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class CiryaCliIT {

    companion object {
        /**
         * The file is named after the cluster; config trims the common indent so the YAML nesting
         * survives.
         */
        private fun rawConfig(cluster: String) = CiryaLauncher.config("$cluster.yml", """
            infrastructure:
              pools:
                local-pool: {provider: fixed, instances: [{hostname: 127.0.0.1, user: root}]}
            containers:
              groups:
                raw-nodes: {type: raw, pool: local-pool, sshAble: true}
            clusters:
              $cluster: {type: aerospike, group: raw-nodes}
            """)

        @BeforeClass
        @JvmStatic
        fun serverStart() {
            // From a copy of the install folder whose path holds a space.
            val install = File(CiryaLauncher.workDir, "cirya install")
            // cp -a copies the whole build folder to a path with a space; a status of 0 confirms
            // the copy before the launcher is run from it.
            assertEquals(0, ProcessBuilder("cp", "-a", File(CiryaLauncher.root, "build").path, install.path).start().waitFor())
            // The launcher argument makes run start the copied script instead of build/bin/cirya.
            val result = CiryaLauncher.run("server-start", launcher = File(install, "bin/cirya"))
            assertEquals(result.err, 0, result.exitCode)
            assertTrue(result.out, result.out.contains("Started Cirya server."))
        }

        @AfterClass
        @JvmStatic
        fun serverStop() {
            CiryaLauncher.run("server-stop")
            assertTrue(CiryaLauncher.run("server-inspect").out.contains("Running: false"))
        }
    }

    @Test
    fun aServerOnABusyPortSaysWhy() {
        // The class's server already holds this port, so a second one must exit with status 1;
        // merged stderr lets the reason be read from one stream.
        val server = ProcessBuilder(File(CiryaLauncher.root, "build/server/bin/cirya-server").path,
            "--port", CiryaLauncher.port.toString()).redirectErrorStream(true).start()
        // readBytes returns only when the process closes its output, which happens as it exits.
        val out = server.inputStream.readBytes().decodeToString()
        assertEquals(1, server.waitFor())
        assertTrue(out, out.contains("Cirya server could not start on port ${CiryaLauncher.port}"))
    }

    @Test
    fun helpListsTheCommands() {
        assertTrue(CiryaLauncher.run("-h").out.contains("group-inspect"))
        assertTrue(CiryaLauncher.run("help", "port-map").out.contains("Usage: cirya port-map"))
    }

    @Test
    fun serverInspectPrintsTheRunningVersion() {
        val out = CiryaLauncher.run("server-inspect").out
        assertTrue(out, out.contains("Running: true") && out.contains("apiPath: /rest/v1"))
    }

    @Test
    fun groupInspectPrintsTheClustersGroup() {
        val result = CiryaLauncher.run("-f", rawConfig("group-demo").path, "group-inspect")
        assertTrue(result.err, result.out.contains("Group: raw-nodes") && result.out.contains("Type: raw"))
    }

    @Test
    fun missingConfigFileIsTheCliError() {
        val result = CiryaLauncher.run("-f", "no-such.yml", "group-inspect")
        // The relative name is resolved against the work folder, which run sets as the working
        // directory, so the message shows that full path.
        assertEquals(1, result.exitCode)
        assertTrue(result.err, result.err.contains("config file ${CiryaLauncher.workDir}/no-such.yml not found"))
    }

    @Test
    fun interactiveCheckTellsInteractiveCommands() {
        // ssh and execute on one node count as interactive; execute -a and ps do not.
        assertEquals(CommandType.INTERACTIVE, analyze(arrayOf("ssh", "0")))
        assertEquals(CommandType.INTERACTIVE, analyze(arrayOf("execute", "0", "ls")))
        assertEquals(CommandType.NON_INTERACTIVE, analyze(arrayOf("execute", "-a", "ls")))
        assertEquals(CommandType.NON_INTERACTIVE, analyze(arrayOf("ps")))
        // Runs the check's main class in its own JVM over the jars in build/lib; java itself
        // expands the * since no shell is involved.
        val check = ProcessBuilder("java", "-cp", "${CiryaLauncher.root}/build/lib/*",
            "com.aerospike.cirya.cli.CiryaCliInteractiveCheckKt", "ssh", "0").start()
        assertEquals("interactive,false", check.inputStream.readBytes().decodeToString().trim())
    }

    @Test
    fun eachClientKeepsItsOwnSession() {
        val endpoint = "http://localhost:${CiryaLauncher.port}/rest/v1"
        // Two clients of the same server each begin a session on a different config file.
        val clients = listOf("first-cluster", "second-cluster").map { cluster ->
            CiryaApiClient().apply {
                basePath = endpoint
                SessionApi(this).begin(rawConfig(cluster).path)
            }
        }
        // Each client sees only its own config's cluster, so sessions are kept per client and not
        // shared.
        assertEquals(listOf("first-cluster"), ClusterApi(clients[0]).clusterIds())
        assertEquals(listOf("second-cluster"), ClusterApi(clients[1]).clusterIds())
    }
}
