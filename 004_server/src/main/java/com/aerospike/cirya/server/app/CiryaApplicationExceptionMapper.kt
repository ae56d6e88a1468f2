/*
 * Turns any ApplicationException that reaches JAX-RS into a plain-text 500 response. It logs the
 * full exception, then builds the body from the Guice ProvisionException's error messages if one
 * is in the cause chain, and otherwise from every message in the chain. Leading
 * "pkg.SomeException: " prefixes are stripped and consecutive repeats are dropped.
 */
package com.aerospike.cirya.server.app

import com.google.inject.ProvisionException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import org.apache.commons.lang3.exception.ExceptionUtils
import org.jboss.resteasy.spi.ApplicationException
import org.slf4j.LoggerFactory

// This class helps hide Guice exceptions and put the root exception messages to the user
class CiryaApplicationExceptionMapper : ExceptionMapper<ApplicationException> {

  companion object {
    private val log = LoggerFactory.getLogger(CiryaApplicationExceptionMapper::class.java)
  }

  private fun extractProvisionException(th: Throwable?): ProvisionException? =
      if (th is ProvisionException)
        th
      else
        ExceptionUtils.getThrowables(th).find { it is ProvisionException } as? ProvisionException

  private fun cleanMessages(raw: List<String?>): List<String> {
    // Matches a dotted class name ending in "Exception" followed by ": ", so
    // "java.lang.IllegalStateException: bad id" becomes "bad id"; names ending in "Error" are
    // kept.
    val cleanupRegex = Regex("([\\p{L}_\$][\\p{L}\\p{N}_\$]*\\.)*[\\p{L}_\$][\\p{L}\\p{N}_\$]*Exception: ")
    return raw.asSequence()
        .filterNotNull()
        .filter { !it.isNullOrBlank() }
        .map { it.replace(cleanupRegex, "") }
        .fold(ArrayList<String>(), {
          list, s -> list.apply {
            // drop consecutive duplicates
            if (list.isEmpty() || list.last() != s) {
              list.add(s)
            }
          }
        })
  }

  private fun getErrorMessage(ex: Exception): String {
    val provisionException = extractProvisionException(ex)
    var messages =
        if (provisionException != null) {
          cleanMessages(provisionException.errorMessages.map { it?.message }).toTypedArray()
        } else if (ex.cause == null) {
          return ex.message ?: ""
        } else {
          cleanMessages(ExceptionUtils.getThrowables(ex).map { it?.message }).toTypedArray()
        }
    // If cleaning left nothing, falls back to the top message, or to an empty body when that is
    // null.
    if (messages.isEmpty()) {
      return ex.message ?: ""
    } else {
      return messages.joinToString("\n")
    }
  }

  override fun toResponse(exception: ApplicationException): Response {
    log.error("Cirya exception : ", exception)
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity(getErrorMessage(exception))
        .type(MediaType.TEXT_PLAIN_TYPE)
        .build()
  }
}
