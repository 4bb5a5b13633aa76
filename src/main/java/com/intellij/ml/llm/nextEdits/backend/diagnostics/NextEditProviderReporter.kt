/*
 * Gathers the trigger-model outcomes reported during one request, in arrival order, and logs each
 * one at debug level.
 */
package com.intellij.ml.llm.nextEdits.backend.diagnostics

import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelOutcome
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CopyOnWriteArrayList

private val LOG = Logger.getInstance(NextEditProviderReporter::class.java)

/** The diagnostics of one next-edit request. */
class NextEditProviderReporter {
  private val outcomes = CopyOnWriteArrayList<NextEditTriggerModelOutcome>()

  // Returns a copy, so a caller's list does not change when later outcomes arrive.
  val triggerModelOutcomes: List<NextEditTriggerModelOutcome> get() = outcomes.toList()

  fun onTriggerModelOutcome(outcome: NextEditTriggerModelOutcome) {
    outcomes += outcome
    LOG.debug("Next Edit trigger-model outcome: $outcome")
  }
}
