// Stand-in for the IntelliJ Platform's com.intellij.util.concurrency.AppExecutorUtil: one shared pool of daemon threads.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val appExecutorService: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "ApplicationImpl pooled thread").apply { isDaemon = true }
  }

  @JvmStatic
  fun getAppExecutorService(): ExecutorService = appExecutorService
}
