package com.aerospike.cirya.cli

import com.martiansoftware.nailgun.NGExitException
import org.apache.commons.lang3.exception.ExceptionUtils
import picocli.CommandLine

private fun extractNGExitException(throwable: Throwable): NGExitException? {
    if (throwable is NGExitException) return throwable

    // Searches the whole cause chain, not just the direct cause.
    return ExceptionUtils.getThrowables(throwable)
        .firstOrNull { it is NGExitException } as NGExitException?
}

private fun getErrorMessage(throwable: Throwable): String {
    if (throwable.cause == null) {
        return throwable.message ?: ""
    }

    // Get all messages from the cause chain
    val relevantMessages = ExceptionUtils.getThrowables(throwable)
        // Exclude empty or null messages
        .mapNotNull { it.message }
        .filter { it.isNotBlank() }
        .map {
            // Strips qualified exception-name prefixes such as "java.io.IOException: " and the
            // "Error while running command X: " wrapper, leaving only message text.
            it.replace("([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)*[\\p{L}_$][\\p{L}\\p{N}_$]*Exception: ".toRegex(), "")
                .replace("^Error while running command [^:]+: ".toRegex(), "")
        }

    // Remove duplicates by comparing with previous element
    val uniqueMessages = mutableListOf<String>()
    var previous: String? = null
    // Only adjacent duplicates are dropped; a message repeated further down the chain stays.
    relevantMessages.forEach { current ->
        if (current != previous) {
            uniqueMessages.add(current)
            previous = current
        }
    }

    // Join all relevant messages
    return uniqueMessages.takeIf { it.isNotEmpty() }?.joinToString("\n") ?: throwable.message ?: ""
}

/**
 * Main entry point for the Cirya CLI application.
 *
 * Runs the CLI with the given command-line arguments. Nailgun exit exceptions
 * are rethrown; any other failure prints its error messages and exits with status 1.
 *
 * @param args Command-line arguments
 */
fun main(args: Array<String>) {
    try {
        CommandLine.run(CiryaCli(), *CiryaCli.expandArgs(args))
    } catch (th: Throwable) {
        val ngException = extractNGExitException(th)
        if (ngException != null) {
            // Rethrown rather than exiting, so the Nailgun exit status is kept instead of being
            // replaced by 1.
            throw ngException
        }
        System.err.println(getErrorMessage(th))
        System.exit(1)
    }
}
