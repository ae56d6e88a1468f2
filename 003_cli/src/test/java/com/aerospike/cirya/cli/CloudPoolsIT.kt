/*
 * Runs the same launch, list and remove sequence on three cloud providers, each backed by a server
 * from stubs/clouds that standIn starts on a fixed port and waits for. Each test writes its own
 * config through aerospikeConfig, with a raw group on a pool whose endpoint points at that port.
 * The started processes gather in standIns and are stopped in tearDown after the cirya server
 * stops and the hosts go down.
 */
package com.aerospike.cirya.cli

import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Raw groups on cloud pools against the cloud API stand-ins (stubs/clouds): per provider, an
 * Aerospike cluster of two instances launched, listed and removed through the launcher, then the
 * pool emptied.
 */
class CloudPoolsIT {

    companion object {
        /**
         * Kept across tests so tearDown can stop every process that any test started, even if that
         * test failed.
         */
        private val standIns = mutableListOf<Process>()

        @AfterClass
        @JvmStatic
        fun tearDown() {
            CiryaLauncher.run("server-stop")
            CiryaLauncher.hosts("down")
            standIns.forEach { it.destroy(); it.waitFor() }
        }
    }

    /**
     * Two nodes are launched and must form one cluster, then removed with rm -a; one more node is
     * then launched and removed only by emptying the pool with rmp.
     */
    private fun launchListAndRemove(config: File, pool: String) {
        fun cirya(vararg args: String) = CiryaLauncher.run("-f", config.path, *args)
        val launch = cirya("launch", "2")
        assertEquals(launch.err, 0, launch.exitCode)
        val ps = cirya("ps", "-g").out
        assertEquals(ps, 1, Regex("Cluster Key: ").findAll(ps).count())
        // Each running node lists a host-only, a private and a public address, separated by
        // semicolons.
        assertEquals(ps, 2, Regex("Running\\s+host-only:\\S*;private:10\\.213\\.0\\.\\d+;public:198\\.51\\.100\\.\\d+").findAll(ps).count())
        assertEquals(0, cirya("rm", "-a").exitCode)
        assertTrue(!cirya("ps").out.contains("Running"))
        assertEquals(0, cirya("launch", "1").exitCode)
        // rmp also removes the node launched just before it, so ps shows nothing running.
        assertEquals(0, cirya("rmp", pool).exitCode)
        assertTrue(!cirya("ps").out.contains("Running"))
    }

    @Test
    fun awsEc2() {
        // The endpoint in providerConfiguration names the same port 28773 that standIn listens on.
        standIns += CiryaLauncher.standIn("clouds/cirya-ec2", 28773)
        launchListAndRemove(CiryaLauncher.aerospikeConfig("asd-aws", """aws-pool: {provider: ec2, identity: AKIDCIRYA,
                   credential: stand-in, image: us-east-1/ami-cirya0001, hardwareProfile: r5.large,
                   providerConfiguration: {aws-ec2.endpoint: "http://127.0.0.1:28773", jclouds.regions: us-east-1}}""",
            "aws-nodes: {type: raw, pool: aws-pool, sshAble: true}"), "aws-pool")
    }

    @Test
    fun openstackNova() {
        // The endpoint names port 28774, the port this test's server listens on.
        standIns += CiryaLauncher.standIn("clouds/cirya-nova", 28774)
        launchListAndRemove(CiryaLauncher.aerospikeConfig("asd-nova", """nova-pool: {provider: openstack,
                   endpoint: "http://127.0.0.1:28774/v2.0/", identity: "cirya-tenant:cirya-user", credential: stand-in,
                   image: RegionOne/ubuntu-22.04, hardwareProfile: m1.small}""",
            "nova-nodes: {type: raw, pool: nova-pool, sshAble: true}"), "nova-pool")
    }

    @Test
    fun googleComputeEngine() {
        standIns += CiryaLauncher.standIn("clouds/cirya-gce", 28775)
        val key = File(CiryaLauncher.workDir, "gce-key.pem")
        check(ProcessBuilder("openssl", "genpkey", "-algorithm", "RSA", "-out", key.path).start().waitFor() == 0)
        // One base serves both the image URL and the compute endpoint, so they always name the
        // same server.
        val api = "http://127.0.0.1:28775/compute/v1"
        launchListAndRemove(CiryaLauncher.aerospikeConfig("asd-gce", """gce-pool: {provider: gce,
                   identity: cirya@cirya-project.iam.gserviceaccount.com, credential: "file://${key.path}",
                   image: "$api/projects/cirya-project/global/images/ubuntu-2204-cirya", hardwareProfile: n1-standard-1,
                   locationId: us-central1-a, providerConfiguration: {google-compute-engine.endpoint: "$api",
                   oauth.endpoint: "http://127.0.0.1:28775/token", google-compute-engine.project-name: cirya-project}}""",
            "gce-nodes: {type: raw, pool: gce-pool, sshAble: true}"), "gce-pool")
    }
}
