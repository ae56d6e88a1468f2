/*
 * Launches a three-node Aerospike cluster named asd-net through the launcher and checks each
 * network fault and its heal in two ways. The first is the number of cluster keys that ps -g
 * prints, which is one while all three nodes form one cluster. The second is connections tried
 * between hosts, plus a count of the iptables rules left on a host. The last test goes through the
 * server's REST API, with a session cookie, instead of the command line. All tests share the one
 * cluster and heal each fault they apply.
 */
package com.aerospike.cirya.cli

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * Network faults on an Aerospike cluster of three stand-in hosts, through the launcher; checked
 * by the cluster keys that ps -g shows and by connections tried between the hosts.
 */
class NetworkFaultsIT {

    companion object {
        private lateinit var config: File

        fun cirya(vararg args: String) = CiryaLauncher.run("-f", config.path, *args)


        /**
         * The sleep gives the nodes time to join or split before ps -g is read; each "Cluster Key:
         * " line counts as one cluster.
         */
        fun clusterKeys(): Int {
            Thread.sleep(3000)
            return Regex("Cluster Key: ").findAll(cirya("ps", "-g").out).count()
        }

        /**
         * grep -c prints "0" and exits 1 when no rule is appended, and || true keeps that from
         * failing the exec, so a host with no rules reads "0".
         */
        fun rules(host: Int) = CiryaLauncher.hosts("exec", host.toString(), "sh", "-c", "iptables-save | grep -c -- '^-A ' || true").trim()

        @BeforeClass
        @JvmStatic
        fun launch() {
            config = CiryaLauncher.aerospikeOnHosts("asd-net", 3)
            assertEquals(0, cirya("launch", "3").exitCode)
            assertEquals(1, clusterKeys())
        }

        @AfterClass
        @JvmStatic
        fun tearDown() {
            CiryaLauncher.tearDown(config)
        }
    }

    @Test
    fun linkBreakAndHeal() {
        // Cutting the link from [0] to [1] stops host 1 from reaching host 2 on 3000, while host 3
        // still reaches it, so only that one link is cut.
        assertEquals(0, cirya("link-break", "-s", "[0]", "-d", "[1]").exitCode)
        assertTrue(!CiryaLauncher.reaches(1, 2, 3000) && CiryaLauncher.reaches(3, 2, 3000))
        assertEquals(0, cirya("link-heal", "-s", "[0]", "-d", "[1]").exitCode)
        assertTrue(CiryaLauncher.reaches(1, 2, 3000))
        assertEquals("0", rules(2))
    }

    @Test
    fun partitionSplitsTheClusterAndHealJoinsIt() {
        // A 2:1 ratio splits three nodes into a part of two and a part of one, which gives two
        // cluster keys, with hosts 1 and 2 together and host 3 alone.
        val out = cirya("partition", "2:1").out
        assertTrue(out, out.contains("Partition 2"))
        assertEquals(2, clusterKeys())
        assertTrue(!CiryaLauncher.reaches(1, 3, 3002) && CiryaLauncher.reaches(1, 2, 3002))
        assertEquals(0, cirya("partition-heal").exitCode)
        assertEquals(1, clusterKeys())
        // Heal must leave zero rules on each of the three hosts, so the concatenation is "000".
        assertEquals("000", rules(1) + rules(2) + rules(3))
        // -r full gives each node a part of its own, so three cluster keys.
        assertEquals(0, cirya("partition", "-r", "full").exitCode)
        assertEquals(3, clusterKeys())
        assertEquals(0, cirya("partition-heal").exitCode)
        assertEquals(1, clusterKeys())
        // A ratio that is not numbers fails, and the message goes to stderr.
        assertTrue(cirya("partition", "a-b").err.contains("invalid partition ratio - a-b"))
    }

    @Test
    fun portBlockAndHeal() {
        assertEquals(0, cirya("port-block", "-p", "3000", "[1]").exitCode)
        assertTrue(!CiryaLauncher.reaches(1, 2, 3000) && CiryaLauncher.reaches(1, 2, 3002))
        assertEquals(0, cirya("port-heal", "-p", "3000", "[1]").exitCode)
        assertTrue(CiryaLauncher.reaches(1, 2, 3000))
    }

    @Test
    fun tcpLinkAndFineGrainedPartitionOverRest() {
        // This is the REST API of the server that the launcher runs on CiryaLauncher.port.
        val base = "http://localhost:${CiryaLauncher.port}/rest/v1"
        // Returns the status with either the session cookie as name=value or, with no cookie, the
        // error body (null when there is none).
        fun post(path: String, type: String, body: String, cookie: String? = null): Pair<Int, String?> {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", type)
            cookie?.let { connection.setRequestProperty("Cookie", it) }
            connection.outputStream.use { it.write(body.toByteArray()) }
            return connection.responseCode to (connection.getHeaderField("Set-Cookie")?.substringBefore(';')
                ?: connection.errorStream?.use { it.readBytes().decodeToString() })
        }
        // The body of a session request is the config path, and the cookie it returns ties the
        // later requests to that config.
        val cookie = post("/sessions", "application/json", config.path).second
        val form = "src=asd-net:10.213.0.2&dest=asd-net:10.213.0.3"
        // Source and destination are nodes named as cluster:address; 204 is a success with no
        // body.
        assertEquals(204, post("/faults/link/tcp/3000/block", "application/x-www-form-urlencoded", form, cookie).first)
        assertTrue(!CiryaLauncher.reaches(1, 2, 3000) && CiryaLauncher.reaches(1, 2, 3002))
        assertEquals(204, post("/faults/link/tcp/3000/heal", "application/x-www-form-urlencoded", form, cookie).first)
        assertTrue(CiryaLauncher.reaches(1, 2, 3000))
        // Each inner array is one part, a list of nodes as cluster:address: host 1 alone and hosts
        // 2 and 3 together.
        val parts = """[["asd-net:10.213.0.2"],["asd-net:10.213.0.3","asd-net:10.213.0.4"]]"""
        assertEquals(204, post("/faults/network-partition/fine-grained/apply", "application/json", parts, cookie).first)
        assertEquals(2, clusterKeys())
        assertEquals(204, post("/faults/network-partition/heal", "application/json", parts, cookie).first)
        assertEquals(1, clusterKeys())
        val unknown = post("/faults/network-partition/fine-grained/apply", "application/json", """[["nosuch"]]""", cookie)
        // A node name that is not in the cluster gives status 500, with the message as the body.
        assertEquals(500 to "Node nosuch not found", unknown)
    }
}
