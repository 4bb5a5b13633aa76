// Stand-in for the IntelliJ Platform's com.intellij.openapi.diagnostic.Logger: hands on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)

  fun debug(message: String) = delegate.log(Level.FINE, message)

  fun debug(message: String, t: Throwable) = delegate.log(Level.FINE, message, t)

  fun warn(message: String, t: Throwable) = delegate.log(Level.WARNING, message, t)

  companion object {
    // Uses the bare class name as the category, while the IntelliJ Platform's getInstance(Class)
    // prefixes it with '#'.
    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cl.name))
  }
}
