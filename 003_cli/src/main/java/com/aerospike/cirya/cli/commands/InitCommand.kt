/*
 * Runs containerGroupApi.init(), then prints a banner read from the classpath resource
 * cirya-banner.txt.
 */
package com.aerospike.cirya.cli.commands

import java.nio.charset.Charset

import org.apache.commons.io.IOUtils

import picocli.CommandLine

@CommandLine.Command(
    name = "init",
    description = ["Initialize/setup cirya on the configured infrastructure pools."],
    footer = ["", "Examples:",
        "  cirya -f skew/cirya.yml init"]
)
class InitCommand : CommandBase() {
    override fun run() {
        containerGroupApi.init()

        // Any exception while reading or rendering the banner leads to the plain message; init()
        // has already run by then.
        try {
            val stream = javaClass.classLoader.getResourceAsStream("cirya-banner.txt")
            val banner = stream.use { IOUtils.toString(it, Charset.defaultCharset()) }
            // Ansi.AUTO turns picocli markup in the banner into ANSI codes only when the terminal
            // supports them.
            println(CommandLine.Help.Ansi.AUTO.Text(banner).toString())
        } catch (e: Exception) {
            // banner unavailable, fall back to plain text
            println("Cirya ready to launch!")
        }
    }
}
