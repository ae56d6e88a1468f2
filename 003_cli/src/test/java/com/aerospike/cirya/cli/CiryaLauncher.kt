package com.aerospike.cirya.cli

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.nio.file.Files

/**
 * Runs the built launcher build/bin/cirya the way a user does, against a server on a free port.
 */
object CiryaLauncher {
    val root: File = File(CiryaLauncher::class.java.protectionDomain.codeSource.location.toURI()).parentFile.parentFile.parentFile
    val port: Int = ServerSocket(0).use { it.localPort }
    val workDir: File = Files.createTempDirectory("cirya-test").toFile()

    data class Result(val exitCode: Int, val out: String, val err: String)

    fun run(vararg args: String, launcher: File = File(root, "build/bin/cirya")): Result {
        val out = File.createTempFile("out", ".txt", workDir)
        val err = File.createTempFile("err", ".txt", workDir)
        val process = ProcessBuilder(listOf(launcher.path) + args)
            .directory(workDir)
            .redirectOutput(out).redirectError(err)
            .apply {
                environment()["CIRYA_PORT"] = port.toString()
                // asinfo, aql and asadm are the stand-ins in stubs/aerospike/bin
                environment()["PATH"] = File(root, "stubs/aerospike/bin").path + ":" + System.getenv("PATH")
            }
            .start()
        val exitCode = process.waitFor()
        return Result(exitCode, out.readText(), err.readText())
    }

    fun config(name: String, text: String): File = File(workDir, name).apply { writeText(text.trimIndent()) }

    /** Runs stubs/hosts/cirya-hosts (up N KEYDIR, down, exec I CMD); returns its output. */
    fun hosts(vararg args: String): String {
        val process = ProcessBuilder(listOf(File(root, "stubs/hosts/cirya-hosts").path) + args)
            .redirectErrorStream(true).start()
        val out = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { out }
        return out
    }

    /** Whether stand-in host [fromHost] can open a TCP connection to host [toHost]'s port (hosts count from 1). */
    fun reaches(fromHost: Int, toHost: Int, port: Int): Boolean = hosts("exec", fromHost.toString(), "sh", "-c",
        "timeout 2 bash -c '</dev/tcp/10.213.0.${toHost + 1}/$port' 2>/dev/null && echo open || echo blocked").trim() == "open"

    /** Retries [check] until it passes or 20 s are up: the skew thread writes the nodes at its own pace. */
    fun eventually(check: () -> Unit) {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            try { return check() } catch (e: AssertionError) { if (System.currentTimeMillis() > end) throw e }
            Thread.sleep(500)
        }
    }

    /** Starts the stand-in server stubs/[path] on [port], its state in the work folder; waits until it listens. */
    fun standIn(path: String, port: Int): Process {
        val name = File(path).name
        val process = ProcessBuilder(File(root, "stubs/$path").path, port.toString(), File(workDir, name).path)
            .redirectErrorStream(true).redirectOutput(File(workDir, "$name.log")).start()
        eventually { assertTrue(runCatching { Socket("127.0.0.1", port).close() }.isSuccess) }
        return process
    }

    /**
     * Writes image/Dockerfile (sshd, root's password cirya-pw, ports 22 and 3000), which the container
     * group of [config] builds, and runs init, image-build and launch 2 on [config].
     */
    fun buildAndLaunchContainers(config: File) {
        File(workDir, "image").mkdirs()
        config("image/Dockerfile", """
            FROM ubuntu:22.04
            RUN apt-get install -y openssh-server && echo 'root:cirya-pw' | chpasswd
            EXPOSE 22 3000
            """)
        for (args in listOf(arrayOf("init"), arrayOf("image-build"), arrayOf("launch", "2"))) {
            val result = run("-f", config.path, *args)
            assertEquals(result.err, 0, result.exitCode)
        }
    }

    /** Opens each port that `port-map -p 3000` prints for the two containers of [config] (published on this machine). */
    fun portMapReachesTwoServers(config: File) {
        val ports = Regex("0\\.0\\.0\\.0:(\\d+)").findAll(run("-f", config.path, "port-map", "-p", "3000").out).map { it.groupValues[1].toInt() }.toList()
        assertEquals(2, ports.size)
        ports.forEach { Socket("127.0.0.1", it).close() }
    }

    /** Removes the config's nodes, stops the server and takes the stand-in hosts down. */
    fun tearDown(config: File, vararg clusterOption: String) {
        run("-f", config.path, *clusterOption, "rm", "-a")
        run("server-stop")
        hosts("down")
    }

    /**
     * Brings up N stand-in hosts and writes a config of an Aerospike cluster [cluster] on them, from
     * the example's template and the stand-in server archive.
     */
    fun aerospikeOnHosts(cluster: String, hostCount: Int): File {
        hosts("up", hostCount.toString(), File(workDir, "keys").path)
        val instances = (1..hostCount).joinToString(", ") {
            "{hostname: 10.213.0.${it + 1}, user: root, privateKeyFile: keys/id_rsa, authenticateSudo: false}"
        }
        return aerospikeConfig(cluster, "local-pool: {provider: fixed, instances: [$instances]}",
            "raw-nodes: {type: raw, pool: local-pool, sshAble: true}")
    }

    /**
     * Writes a config of one pool and one group (YAML flow maps) and an Aerospike cluster [cluster]
     * in that group, from the example's template and the stand-in server archive.
     */
    fun aerospikeConfig(cluster: String, pool: String, group: String): File {
        val archive = File(workDir, "asd.tgz")
        check(ProcessBuilder(File(root, "stubs/aerospike/make-archive.sh").path, archive.path).start().waitFor() == 0)
        File(root, "example/templates").copyRecursively(File(workDir, "templates"), overwrite = true)
        return config("$cluster.yml", """
            infrastructure:
              pools:
                $pool
            containers:
              groups:
                $group
            clusters:
              $cluster:
                type: aerospike
                group: ${group.substringBefore(':')}
                archivePath: file://${archive.path}
                aerospikeConfTemplate: templates/aerospike.conf.ftl
                params: {namespace: test}
            """)
    }
}
