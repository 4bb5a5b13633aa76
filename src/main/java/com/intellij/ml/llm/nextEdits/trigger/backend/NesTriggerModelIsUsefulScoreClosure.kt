/*
 * Suspending callable that runs the loaded model on already encoded features and returns the
 * probability of the true class, or null when the state refuses to predict because a close was
 * requested.
 */
package com.intellij.ml.llm.nextEdits.trigger.backend

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class NesTriggerModelIsUsefulScoreClosure(
  private val state: NesTriggerModelServiceImpl.ModelState.Loaded,
  private val encoding: NesTriggerModelFeatureEncoder.Result.Success,
) : suspend (CoroutineScope) -> Double? {
  override suspend fun invoke(scope: CoroutineScope): Double? {
    currentCoroutineContext().ensureActive()

    return when (val prediction = state.predict(encoding.features)) {
      null -> {
        null
      }

      else -> {
        // Checked again after the synchronous prediction so a cancelled caller does not receive a
        // score.
        currentCoroutineContext().ensureActive()
        prediction.probabilities[NesTriggerModel.TRUE_CLASS] ?: error("Trigger model did not return the 'true' class")
      }
    }
  }
}
