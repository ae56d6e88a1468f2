/*
 * Classifies a cirya command line as interactive or not, then prints that label in lowercase with
 * whether the CiryaCli code location changed on disk since startup, e.g. "interactive,false".
 * analyze parses the args with picocli after CiryaCli.expandArgs, and hasSourceChanged compares
 * the stamp stored at load time with a fresh read.
 */
package com.aerospike.cirya.cli

import com.aerospike.cirya.cli.commands.ExecuteCommand
import java.io.File
import picocli.CommandLine

private val sourceLastModified: Long = readSourceModificationTime()

fun main(args: Array<String>) {
    val commandType = analyze(args)
    println("${commandType.toString().toLowerCase()},${hasSourceChanged()}")
}

fun analyze(args: Array<String>): CommandType {
    return try {
        val commandLine = CommandLine(CiryaCli())
        // Element 0 is the top-level command and element 1 the first subcommand; with no
        // subcommand the index throws, and the catch returns NON_INTERACTIVE.
        val command =
            commandLine.parse(*CiryaCli.expandArgs(args))[1]

        when (command.commandName) {
            "asinfo" -> CommandType.INTERACTIVE
            "execute" -> {
                if (command.getCommand<ExecuteCommand>().isInteractive) CommandType.INTERACTIVE else CommandType.NON_INTERACTIVE
            }

            "aql" -> CommandType.INTERACTIVE
            "scp" -> CommandType.INTERACTIVE
            "ssh" -> CommandType.INTERACTIVE
            "asadm" -> CommandType.INTERACTIVE
            else -> CommandType.NON_INTERACTIVE
        }
    } catch (e: Exception) {
        return CommandType.NON_INTERACTIVE
    }
}

fun getSourceLastModified(): Long {
    return sourceLastModified
}

fun hasSourceChanged(): Boolean {
    return sourceLastModified != readSourceModificationTime()
}

fun readSourceModificationTime(): Long {
    val clazz = CiryaCli::class.java
    val path = clazz.protectionDomain.codeSource.location
    return File(path.file).lastModified()
}
