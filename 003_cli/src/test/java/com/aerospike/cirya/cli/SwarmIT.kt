package com.aerospike.cirya.cli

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
 * A container group on a Docker Swarm of a fixed pool of four stand-in hosts (manager and worker set
 * up by the swarm init scripts, with the Docker and weave stand-ins of stubs/docker/host-bin), whose
 * engine is the Docker engine stand-in on port 2375 of this machine: an image built and pushed on
 * the manager, and an Aerospike cluster of two containers, driven through the launcher.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SwarmIT {

    companion object {
        private lateinit var config: File
        private lateinit var engine: Process

        fun cirya(vararg args: String) = CiryaLauncher.run("-f", config.path, *args)

        /** The ids of the swarm containers that the init scripts ran on host [host]. */
        fun swarmContainers(host: Int) = CiryaLauncher.hosts("exec", host.toString(), "docker", "ps", "--no-trunc", "--format", "{{.ID}} {{.Command}}")

        @BeforeClass
        @JvmStatic
        fun launch() {
            CiryaLauncher.hosts("up", "4", File(CiryaLauncher.workDir, "keys").path)
            engine = CiryaLauncher.standIn("docker/cirya-dockerd", 2375)
            val instances = (2..5).joinToString(", ") { "{hostname: 10.213.0.$it, user: root, privateKeyFile: keys/id_rsa, authenticateSudo: false}" }
            config = CiryaLauncher.aerospikeConfig("asd-swarm", "swarm-pool: {provider: fixed, instances: [$instances]}",
                "swarm-nodes: {pool: swarm-pool, image: /cirya-node:1.0, imageFile: image/Dockerfile, networkName: cirya-net, rootUser: root, rootUserPassword: cirya-pw, sshAble: true}")
            config.writeText(config.readText().replace("containers:\n", "containers:\n  pools: {swarm-pool: {numWorkers: 2}}\n"))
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
    fun a_launchGivesTwoContainersInOneClusterThatPortMapReaches() {
        val ps = cirya("ps", "-g").out
        assertEquals(ps, 1, Regex("Cluster Key: ").findAll(ps).count())
        assertEquals(ps, 2, Regex("private:10\\.213\\.0\\.1\\d\\d;public:10\\.213\\.0\\.1\\s").findAll(ps).count())
        CiryaLauncher.portMapReachesTwoServers(config)
    }

    @Test
    fun b_imagesTheManagersEndpointAndTheRegistryForm() {
        assertTrue(cirya("images").out.contains("10.213.0.2:5000/cirya-node"))
        assertTrue(cirya("group-inspect").out.contains("Docker endpoint: http://10.213.0.2:4000"))
        assertTrue(swarmContainers(1).contains("/swarm manage") && swarmContainers(2).contains("/swarm join"))
        assertTrue(swarmContainers(3).isBlank())
        // "[cirya-registry]/other-node" is pushed to the manager's registry as "other-node", as launch pulls it
        assertEquals(0, cirya("image-register", "-n", "[cirya-registry]/other-node", "-f", "image/Dockerfile").exitCode)
        URL("http://10.213.0.2:5000/v2/other-node/manifests/latest").readText()
    }

    @Test
    fun c_aSecondLaunchReusesTheSwarm() {
        val before = swarmContainers(1) + swarmContainers(2)
        assertEquals(0, cirya("server-stop").exitCode)
        assertEquals(0, cirya("launch", "1").exitCode)
        assertEquals(before, swarmContainers(1) + swarmContainers(2))
        val ps = cirya("ps", "-g").out
        assertEquals(ps, 1, Regex("Cluster Key: ").findAll(ps).count())
        assertEquals(ps, 3, Regex("asd-swarm-").findAll(ps).count())
    }
}
