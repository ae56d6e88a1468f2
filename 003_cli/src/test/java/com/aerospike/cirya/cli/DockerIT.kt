/*
 * Starts cirya-dockerd on port 23750, writes a config whose group builds image/Dockerfile, and
 * launches two containers once for the class. The tests then run in name order: a lists, b maps
 * ports, c registers images, d pauses through REST, and e removes everything. engineContainers
 * reads the container list straight from the engine's REST API, so each check sees what cirya
 * actually did rather than what cirya reports.
 */
package com.aerospike.cirya.cli

import com.aerospike.cirya.client.CiryaApiClient
import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.api.SessionApi
import java.io.File
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/**
 * A container group on a docker-standalone pool, against the Docker engine stand-in
 * (stubs/docker/cirya-dockerd): images built and registered, and an Aerospike cluster of two
 * containers, driven through the launcher. The pool names its provider by an alias and its endpoint
 * without a scheme. The tests run in name order: the last one removes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DockerIT {

    companion object {
        private const val ENGINE = "http://127.0.0.1:23750"
        private lateinit var config: File
        private lateinit var engine: Process

        fun cirya(vararg args: String) = CiryaLauncher.run("-f", config.path, *args)

        /**
         * all=1 asks the Docker API for stopped containers too, so a container that still exists
         * is counted even when not running.
         */
        fun engineContainers(): String = URL("$ENGINE/containers/json?all=1").readText()

        @BeforeClass
        @JvmStatic
        fun launch() {
            engine = CiryaLauncher.standIn("docker/cirya-dockerd", 23750)
            config = CiryaLauncher.aerospikeConfig("asd-docker",
                "docker-pool: {provider: Docker, endpoint: \"${ENGINE.removePrefix("http://")}\"}",
                "docker-nodes: {pool: docker-pool, image: cirya-node:1.0, imageFile: image/Dockerfile, rootUser: root, rootUserPassword: cirya-pw, sshAble: true}")
            CiryaLauncher.buildAndLaunchContainers(config)
        }

        @AfterClass
        @JvmStatic
        fun tearDown() {
            CiryaLauncher.tearDown(config)
            engine.destroy()
            engine.waitFor()
        }
    }

    @Test
    fun a_launchGivesTwoContainersInOneCluster() {
        val ps = cirya("ps", "-g").out
        assertEquals(ps, 1, Regex("Cluster Key: ").findAll(ps).count())
        assertEquals(ps, 2, Regex("private:10\\.213\\.0\\.\\d+;public:127\\.0\\.0\\.1").findAll(ps).count())
        // The engine reports container names with a leading slash; each is the cluster name plus a
        // hex suffix.
        assertTrue(engineContainers(), Regex("\"/asd-docker-[0-9a-f]+\"").findAll(engineContainers()).count() == 2)
    }

    @Test
    fun b_portMapReachesTheServer() {
        CiryaLauncher.portMapReachesTwoServers(config)
    }

    @Test
    fun c_imagesRegisterAndGroupEndpoint() {
        assertTrue(cirya("images").out.contains("cirya-node"))
        File(CiryaLauncher.workDir, "image/conf/sub").mkdirs()
        // Dockerfile.copy copies conf/sub/x, so the build context image must hold that nested
        // file.
        File(CiryaLauncher.workDir, "image/conf/sub/x").writeText("x")
        CiryaLauncher.config("image/Dockerfile.copy", "FROM ubuntu:22.04\nCOPY conf/sub/x /x")
        // -n names the image, -f gives the Dockerfile and -c the context folder, both relative to
        // the work folder.
        val register = cirya("image-register", "-n", "other-img:2.0", "-f", "image/Dockerfile.copy", "-c", "image")
        assertEquals(register.err, 0, register.exitCode)
        assertTrue(URL("$ENGINE/images/json").readText().contains("other-img:2.0"))
        assertTrue(cirya("group-inspect").out.contains("Docker endpoint: $ENGINE"))
    }

    @Test
    fun d_pauseAndResumeThroughRest() {
        // A separate REST client begins its own session on the same config, so FaultApi acts on
        // the nodes the launcher made.
        val client = CiryaApiClient().apply { basePath = "http://localhost:${CiryaLauncher.port}/rest/v1" }
        SessionApi(client).begin(config.path)
        // The node id is taken from the launcher's ps output.
        val id = Regex("asd-docker:[0-9a-f]+").find(cirya("ps").out)!!.value
        FaultApi(client).pauseNodes(listOf(id))
        // The paused container shows as state paused in the engine; after resume no container
        // does.
        assertTrue(engineContainers().contains("\"paused\""))
        FaultApi(client).resumeNodes(listOf(id))
        assertTrue(!engineContainers().contains("\"paused\""))
    }

    @Test
    fun e_rmAndRmp() {
        assertEquals(0, cirya("rm", "-a").exitCode)
        // After rm -a the engine must list no containers at all, not even stopped ones.
        assertEquals("[]", engineContainers())
        assertEquals(0, cirya("rmp", "docker-pool").exitCode)
        // Removing the pool keeps the group's endpoint, so group-inspect still prints it.
        assertTrue(cirya("group-inspect").out.contains(ENGINE))
    }
}
