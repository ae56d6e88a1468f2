/*
 * Starts the HTTP server once on a free port through its picocli command, then calls its REST
 * endpoints with HttpURLConnection. Tests that need a config write YAML to a temporary file and
 * post that file's path to /sessions. The cookie that comes back goes with each later call, and
 * each test reads the status code and body of its answer.
 */
package com.aerospike.cirya.server

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import picocli.CommandLine

class CiryaHttpServerTest {

    companion object {
        private var base = ""

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Binding port 0 makes the operating system pick a free port; the socket is closed so
            // the server can bind that number.
            val port = ServerSocket(0).use { it.localPort }
            // The base URL is set only after the server command returns.
            CommandLine.call(CiryaHttpServer(), "--port", port.toString())
            base = "http://localhost:$port/rest/v1"
        }

        private fun call(method: String, path: String, body: String? = null, cookie: String? = null): Triple<Int, String, String?> {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            cookie?.let { connection.setRequestProperty("Cookie", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Bodies of 4xx and 5xx answers come on the error stream, and a missing stream reads
            // as "".
            val text = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
            // Only the name=value part of Set-Cookie is kept, as a Cookie header takes it.
            return Triple(code, text, connection.getHeaderField("Set-Cookie")?.substringBefore(';'))
        }

        /** Begins a session on a config file of [yaml]; returns the session cookie. */
        private fun session(yaml: String): String? {
            // trimIndent strips the indentation that the raw strings share, so the YAML keeps only
            // its own nesting.
            val config = File(Files.createTempDirectory("cirya").toFile(), "cirya.yml")
            config.writeText(yaml.trimIndent())
            // Files set to be deleted on exit go in reverse order of the calls, so the file goes
            // before its folder.
            config.deleteOnExit()
            config.parentFile.deleteOnExit()
            return call("POST", "/sessions", config.absolutePath).third
        }
    }

    @Test
    fun versionNamesTheApiPath() {
        val (code, text, _) = call("GET", "/server/version")
        assertEquals(200, code)
        assertTrue(text, text.contains("\"apiPath\":\"/rest/v1\""))
    }

    @Test
    fun sessionAnswersFromItsConfigFile() {
        val cookie = session("""
            infrastructure:
              pools:
                local-pool: {provider: fixed, instances: [{hostname: 127.0.0.1, user: root}]}
            containers:
              groups:
                raw-nodes: {type: raw, pool: local-pool}
            clusters:
              first-cluster: {type: aerospike, group: raw-nodes, params: {namespace: test}}
              second-cluster: {type: generic, startScript: "true"}
            """)
        // The ids come back in the order in which the file lists the clusters.
        assertEquals("[\"first-cluster\",\"second-cluster\"]", call("GET", "/clusters/ids", cookie = cookie).second)
        val cluster = call("GET", "/clusters/second-cluster", cookie = cookie).second
        // second-cluster names no group, yet its answer holds raw-nodes, the only group in the
        // file.
        assertTrue(cluster, cluster.contains("\"group\":\"raw-nodes\"") && cluster.contains("\"startScript\":\"true\""))
    }

    @Test
    fun unknownProviderIsRefusedWithTheSupportedOnes() {
        val cookie = session("""
            infrastructure:
              pools:
                cloud-pool: {provider: nosuch-cloud}
            containers: {groups: {}}
            clusters: {}
            """)
        val (code, text, _) = call("GET", "/infrastructure/pools", cookie = cookie)
        assertEquals(500, code)
        // The message names the pool and the unknown provider, then lists the supported providers,
        // of which only the first two are checked.
        assertTrue(text, text.contains("unknown provider: nosuch-cloud for pool cloud-pool. Must be one of: [fixed, aws-ec2"))
    }

    @Test
    fun dockerStandalonePoolsTakeAnHttpEndpointAndOneIsTheDefault() {
        val cookie = session("""
            infrastructure:
              pools:
                engine-pool: {provider: docker-standalone, endpoint: "127.0.0.1:23750"}
                other-pool: {provider: docker-standalone}
            containers: {groups: {docker-nodes: {pool: engine-pool, image: "cirya-node:1.0"}}}
            clusters: {}
            """)
        val (code, text, _) = call("GET", "/infrastructure/nodes", cookie = cookie)
        assertEquals(text, 200, code)
        // The pool with an endpoint shows that endpoint's host, and the pool without one shows
        // localhost.
        assertTrue(text, text.contains("\"127.0.0.1\"") && text.contains("\"localhost\""))
        val defaultPool = call("GET", "/infrastructure/default-pool", cookie = cookie).second
        // Either pool is accepted as the default.
        assertTrue(defaultPool, defaultPool == "[\"engine-pool\"]" || defaultPool == "[\"other-pool\"]")
    }

    @Test
    fun missingConfigFileGivesTheServersError() {
        // A session on a missing file still hands back a cookie, and the file error appears only
        // on the first call that reads the config.
        val (_, _, cookie) = call("POST", "/sessions", "/no/such/dir/cirya.yml")
        val (code, text, _) = call("GET", "/clusters/ids", cookie = cookie)
        assertEquals(500, code)
        assertTrue(text, text.contains("/no/such/dir/cirya.yml (No such file or directory)"))
    }
}
