/*
 * Launches a two-node generic cluster named gen-demo from the example config once for the whole
 * class, then drives its jobs through the command-line launcher and checks the results with shell
 * commands on the hosts. launch brings up four hosts, copies the example's generic folder into the
 * work folder and serves a tar archive over http from this machine. It then adds a lib folder to
 * copyFiles and an archivePath to the config before launching. tearDown removes the cluster and
 * stops the web server. Every test uses that same cluster, so what one test stops, reinstalls or
 * removes is what the tests after it find.
 */
package com.aerospike.cirya.cli

import java.io.File
import java.net.Socket
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * The example's generic cluster (a shell program with copyFiles, templates and a paramsProvider)
 * on the example's four stand-in hosts, through the launcher.
 */
class GenericClusterIT {

    companion object {
        private lateinit var config: File
        private lateinit var web: Process

        /**
         * Every call names the generated config and the gen-demo cluster, so tests pass only the
         * job and its arguments; launch must set config before the first call.
         */
        fun cirya(vararg args: String) = CiryaLauncher.run("-f", config.path, "-c", "gen-demo", *args)

        fun onHost(host: Int, command: String) = CiryaLauncher.hosts("exec", host.toString(), "sh", "-c", command).trim()

        /**
         * The bracketed first letter keeps pgrep -f from matching the sh -c command line that
         * carries the pattern, and || true makes no match exit zero with empty output, so a
         * stopped program gives "".
         */
        fun pid(host: Int) = onHost(host, "pgrep -f '[c]ounter.sh' || true")

        @BeforeClass
        @JvmStatic
        fun launch() {
            CiryaLauncher.hosts("up", "4", File(CiryaLauncher.workDir, "keys").path)
            File(CiryaLauncher.root, "example/generic").copyRecursively(File(CiryaLauncher.workDir, "generic"), overwrite = true)
            // The archive is served over http from this machine's side of the hosts' bridge.
            archive("gen-v1")
            // The port and address here match the archivePath that is written into the config
            // below.
            web = ProcessBuilder("python3", "-m", "http.server", "28780", "--bind", "10.213.0.1",
                "--directory", File(CiryaLauncher.workDir, "web").path).start()
            // The server starts in the background, so launch waits through eventually until a
            // connect to its port succeeds before anything fetches the archive.
            CiryaLauncher.eventually { assertTrue(runCatching { Socket("10.213.0.1", 28780).close() }.isSuccess) }
            // The nested lib/sub/x file lets the first test check that copyFiles carries
            // subfolders.
            File(CiryaLauncher.workDir, "generic/lib/sub").mkdirs()
            File(CiryaLauncher.workDir, "generic/lib/sub/x").writeText("x")
            // Both replaces are plain text edits, so they rely on the example holding the exact
            // text "copyFiles: {" and an installScript line indented by four spaces.
            val example = File(CiryaLauncher.root, "example/cirya.yml").readText()
                .replace("copyFiles: {", "copyFiles: {generic/lib: /opt/gen-demo, ")
                .replace("    installScript:", "    archivePath: http://10.213.0.1:28780/gen-v1.tgz\n    installScript:")
            // With (?s) the lazy match runs across lines from the asd-demo entry up to, but not
            // including, the gen-demo entry, dropping that whole block from the config.
            config = CiryaLauncher.config("generic.yml", example.replace(Regex("(?s)  asd-demo:.*?(?=  gen-demo:)"), ""))
            val result = cirya("launch", "2")
            assertEquals(result.err, 0, result.exitCode)
        }

        @AfterClass
        @JvmStatic
        fun tearDown() {
            CiryaLauncher.tearDown(config, "-c", "gen-demo")
            web.destroy()
            web.waitFor()
        }

        /** Writes web/NAME.tgz in the work folder, holding a file VERSION that reads NAME. */
        fun archive(name: String): File {
            val dir = File(CiryaLauncher.workDir, "web/$name").apply { mkdirs() }
            File(dir, "VERSION").writeText(name)
            assertEquals(0, ProcessBuilder("tar", "-czf", "$dir.tgz", "-C", dir.path, "VERSION").start().waitFor())
            return File("$dir.tgz")
        }
    }

    @Test
    fun launchRendersEachNodesTemplateAndPsShowsItsServiceId() {
        val name = Regex("Name: (\\S+)").find(cirya("inspect", "[0]").out)!!.groupValues[1]
        // The rendered template must hold exactly these three lines, with the node's own name in
        // the first.
        assertEquals("name=$name\ngreeting=hello\ninterval=1", onHost(1, "cat /opt/gen-demo/counter.conf"))
        assertTrue(onHost(1, "test -x /opt/gen-demo/counter.sh || cat /opt/gen-demo/counter.sh").startsWith("#!/bin/sh"))
        assertEquals("x", onHost(1, "cat /opt/gen-demo/lib/sub/x"))
        // VERSION comes from the gen-v1 archive that the node installed from archivePath.
        assertEquals("gen-v1", onHost(1, "cat /opt/gen-demo/VERSION"))
        val ps = cirya("ps").out
        // A ps row gives cluster:address, node name, service id (counter- plus the name) and
        // status; the assertion prints ps when it fails.
        assertTrue(ps, Regex("gen-demo:10\\.213\\.0\\.2\\s+$name\\s+counter-$name\\s+Running").containsMatchIn(ps))
        // (?m) lets ^ match at each line, so this counts the Running status lines of both nodes.
        assertEquals(2, Regex("(?m)^Service Status: Running").findAll(cirya("inspect", "-a").out).count())
    }

    @Test
    fun stopAbortStartAndRestartTheProgram() {
        assertEquals(0, cirya("stop", "[0]").exitCode)
        assertEquals(0, cirya("abort", "[1]").exitCode)
        // Both pids must be empty, so the concatenation is "" only when both hosts have no
        // counter.sh process.
        assertEquals("", pid(1) + pid(2))
        assertEquals(0, cirya("start", "-a").exitCode)
        val before = pid(1)
        assertNotEquals("", before)
        assertEquals(0, cirya("restart", "[0]").exitCode)
        assertNotEquals(before, pid(1))
        assertNotEquals("", pid(1))
    }

    @Test
    fun reconfigureRendersTheOverrides() {
        // Node [1] runs on host 2, whose rendered config must then hold the override.
        assertEquals(0, cirya("reconfigure", "[1]", "greeting=hey").exitCode)
        assertTrue(onHost(2, "cat /opt/gen-demo/counter.conf").contains("greeting=hey"))
        // The sleep gives the program, whose config has interval=1, time to write a line with the
        // new greeting.
        Thread.sleep(1500)
        assertTrue(onHost(2, "tail -1 /opt/gen-demo/out.log").startsWith("hey from"))
    }

    @Test
    fun reinstallRepairAndExecute() {
        // archive writes web/gen-v2.tgz, and -b hands its local path to reinstall.
        assertEquals(0, cirya("reinstall", "-b", archive("gen-v2").path, "[1]").exitCode)
        assertEquals("gen-v2", cirya("execute", "[1]", "cat", "/opt/gen-demo/VERSION").out.trim())
        assertEquals(0, cirya("repair", "[1]").exitCode)
        assertNotEquals("", pid(2))
    }

    @Test
    fun rmRunsTheCleanupScript() {
        // rm runs the cleanup script, which must leave neither the process nor /opt/gen-demo on
        // host 2; ls errors are dropped so a missing folder reads as "".
        assertEquals(0, cirya("rm", "[1]").exitCode)
        assertEquals("", pid(2) + onHost(2, "ls /opt/gen-demo 2>/dev/null || true"))
        // This launches one node in place of the removed one, for the tests that run after this
        // one.
        assertEquals(0, cirya("launch", "1").exitCode)
    }
}
