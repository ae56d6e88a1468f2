package com.aerospike.cirya.cli

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * Runs the built launcher build/bin/cirya the way a user does, against a server on a free port.
 */
object CiryaLauncher {
    val root: File = File(CiryaLauncher::class.java.protectionDomain.codeSource.location.toURI()).parentFile.parentFile.parentFile
    val port: Int = ServerSocket(0).use { it.localPort }
    val workDir: File = Files.createTempDirectory("cirya-test").toFile()

    data class Result(val exitCode: Int, val out: String, val err: String)

    fun run(vararg args: String): Result {
        val out = File.createTempFile("out", ".txt", workDir)
        val err = File.createTempFile("err", ".txt", workDir)
        val process = ProcessBuilder(listOf(File(root, "build/bin/cirya").path) + args)
            .directory(workDir)
            .redirectOutput(out).redirectError(err)
            .apply { environment()["CIRYA_PORT"] = port.toString() }
            .start()
        val exitCode = process.waitFor()
        return Result(exitCode, out.readText(), err.readText())
    }

    fun config(name: String, text: String): File = File(workDir, name).apply { writeText(text.trimIndent()) }
}
