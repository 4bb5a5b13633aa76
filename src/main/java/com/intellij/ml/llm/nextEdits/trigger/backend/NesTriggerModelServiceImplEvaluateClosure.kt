/*
 * Body that evaluate passes to withTimeoutOrNull on the blocking path. It builds a NesTriggerModel
 * over the service's current model state and returns true unless the model reports NotUseful, so
 * every other usefulness outcome lets the request through.
 */
package com.intellij.ml.llm.nextEdits.trigger.backend

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelPolicyMode
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.ProviderUsefulnessPredictor
import kotlinx.coroutines.CoroutineScope

internal class NesTriggerModelServiceImplEvaluateClosure(
  private val request: BackendNextEditRequest,
  private val reporter: NextEditProviderReporter,
  private val service: NesTriggerModelServiceImpl,
  private val policyMode: NextEditTriggerModelPolicyMode,
) : suspend (CoroutineScope) -> Boolean {
  override suspend fun invoke(scope: CoroutineScope): Boolean {
    return NesTriggerModel(request, reporter, service.modelState, policyMode).isUseful() !=
      ProviderUsefulnessPredictor.Usefulness.NotUseful
  }
}
