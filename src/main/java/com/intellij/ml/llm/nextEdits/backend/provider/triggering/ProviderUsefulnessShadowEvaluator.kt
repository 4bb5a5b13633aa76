/*
 * Launches usefulness predictions in the given scope, with a limit on how many run at once and on
 * how long each may take, and reports skips and timeouts through callbacks.
 */
package com.intellij.ml.llm.nextEdits.backend.provider.triggering

import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Runs usefulness predictions in the background, where their result only gets reported. */
class ProviderUsefulnessShadowEvaluator(
  private val scope: CoroutineScope,
  private val evaluationTimeout: () -> Duration,
  private val maxConcurrentShadowEvaluations: () -> Int,
) {
  private val runningEvaluations = AtomicInteger()

  fun tryEvaluate(predictor: ProviderUsefulnessPredictor, onSkipped: () -> Unit, onTimeout: () -> Unit) {
    // Reserving a slot before checking stops concurrent callers from both taking the last slot; a
    // caller that loses returns its slot.
    if (runningEvaluations.incrementAndGet() > maxConcurrentShadowEvaluations()) {
      runningEvaluations.decrementAndGet()
      onSkipped()
      return
    }
    scope.launch {
      // On timeout the null result calls onTimeout; the verdict of a prediction that finishes is
      // dropped.
      withTimeoutOrNull(evaluationTimeout()) { predictor.isUseful() } ?: onTimeout()
    }.invokeOnCompletion { runningEvaluations.decrementAndGet() }
  }
}
