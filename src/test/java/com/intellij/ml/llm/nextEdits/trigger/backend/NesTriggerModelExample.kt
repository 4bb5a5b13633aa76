package com.intellij.ml.llm.nextEdits.trigger.backend

import com.intellij.lang.Language
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

/**
 * Does the IDE's part, not a test: creates the trigger model service, waits for the bundled model and asks it
 * about a next-edit request at each caret offset. Arguments: FILE LANGUAGE_ID TRIGGER_REASON OFFSET...
 * The policy mode and the other settings are the system properties the README lists.
 */
fun main(args: Array<String>) = runBlocking {
  require(args.size >= 4) { "Arguments: FILE LANGUAGE_ID TRIGGER_REASON OFFSET..." }
  val text = File(args[0]).readText()
  val language = Language(args[1])
  // Accepts typing or TYPING. Any other name throws IllegalArgumentException.
  val triggerReason = NextEditTriggerReason.valueOf(args[2].uppercase())
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val service = NesTriggerModelServiceImpl(scope)
  // Evaluating before the model leaves Loading would only report a loading bypass.
  while (service.modelState.get() == NesTriggerModelServiceImpl.ModelState.Loading) delay(10)
  // Each offset must parse as an Int, or toInt throws.
  for (offset in args.drop(3).map(String::toInt)) {
    // A fresh reporter per offset, so each printed list holds only that offset's outcomes.
    val reporter = NextEditProviderReporter()
    val decision = service.evaluate(BackendNextEditRequest(language, triggerReason, text, offset), reporter)
    // In SHADOW mode the model runs in the background: wait for it before printing what it reported.
    scope.coroutineContext.job.children.forEach { it.join() }
    println("caret offset $offset: ${if (decision) "make the request" else "skip the request"}")
    reporter.triggerModelOutcomes.forEach { println("  $it") }
  }
  service.dispose()
  scope.cancel()
}
