/*
 * Decides for one next-edit request whether the provider is worth calling, using a trigger model
 * held in shared state. isUseful reads that state once, checks the request language, collects a
 * feature snapshot under a timeout, encodes it against the model's required features, then scores
 * it on the default dispatcher and compares the score with the model threshold. Each return
 * reports exactly one outcome to the reporter: either a bypass with its reason or the prediction
 * with probability, threshold and timings. NotUseful is returned only when the policy mode is ON
 * and the probability is below the threshold.
 */
package com.intellij.ml.llm.nextEdits.trigger.backend

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClientProviderIds
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.collectTriggerModelFeatureSnapshot
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelBypassReason
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelFeatureSnapshot
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelOutcome
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelPolicyMode
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.ProviderUsefulnessPredictor
import com.intellij.ml.llm.nextEdits.backend.settings.BackendNextEditFeatureToggles
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProviderId
import com.intellij.ml.llm.nextEdits.trigger.backend.NesTriggerModelServiceImpl.ModelState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.measureTimedValue

/**
 * Wraps one request. The model state is shared and may change at any time, so isUseful reads it
 * with a single get() and keeps using that value for the rest of the call.
 */
internal class NesTriggerModel(
  private val request: BackendNextEditRequest,
  private val reporter: NextEditProviderReporter,
  private val modelState: AtomicReference<ModelState>,
  private val policyMode: NextEditTriggerModelPolicyMode,
) : ProviderUsefulnessPredictor {
  override val providerId: NextEditProviderId = NextEditAgentClientProviderIds.JETBRAINS

  // Whenever no prediction can be made, the provider is treated as useful.
  override suspend fun isUseful(): ProviderUsefulnessPredictor.Usefulness {
    // A null state is handled the same way as a load error. No model details are reported for it,
    // because no loaded model exists yet.
    val loadedModel = when (val state = modelState.get()) {
                        ModelState.Loading -> {
                          reportBypass(NextEditTriggerModelBypassReason.MODEL_LOADING)
                          return ProviderUsefulnessPredictor.Usefulness.Useful
                        }
                        null, is ModelState.Error -> {
                          reportBypass(NextEditTriggerModelBypassReason.MODEL_LOAD_ERROR)
                          return ProviderUsefulnessPredictor.Usefulness.Useful
                        }
                        is ModelState.Loaded -> state
                      }

    // The language id is lowercased before the lookup, so supportedLanguageIds must hold lowercase
    // ids. For example, "JAVA" is looked up as "java".
    if (request.language.id.lowercase() !in loadedModel.supportedLanguageIds) {
      reportBypass(NextEditTriggerModelBypassReason.UNSUPPORTED_LANGUAGE, loadedModel)
      return ProviderUsefulnessPredictor.Usefulness.Useful
    }

    // The timing wraps the timeout, so the measured duration includes the full wait even when
    // collection times out.
    val featureCollection = try {
      measureTimedValue {
        withTimeoutOrNull(BackendNextEditFeatureToggles.TriggerModel.featureSnapshotTimeout) {
          // The wrapper lets a null from withTimeoutOrNull mean only a timeout. A null snapshot
          // returned by collection then means the features are unavailable.
          SnapshotCollectionResult(collectTriggerModelFeatureSnapshot(request))
        }
      }
    }
    catch (e: CancellationException) {
      // Cancellation of the caller is rethrown rather than being reported as a bypass. The
      // timeout's own cancellation never reaches here, because withTimeoutOrNull turns it into
      // null.
      throw e
    }
    catch (e: Exception) {
      LOG.debug("Failed to collect Next Edit trigger-model features", e)
      reportBypass(
        NextEditTriggerModelBypassReason.FEATURE_SNAPSHOT_UNAVAILABLE,
        loadedModel,
      )
      return ProviderUsefulnessPredictor.Usefulness.Useful
    }

    // A null here means the timeout expired. The time spent waiting is still reported.
    val snapshotCollectionResult = featureCollection.value
                                    ?: run {
                                      reportBypass(
                                        NextEditTriggerModelBypassReason.FEATURE_SNAPSHOT_TIMEOUT,
                                        loadedModel,
                                        featurePreparationDurationMs = featureCollection.duration.inWholeMilliseconds,
                                      )
                                      return ProviderUsefulnessPredictor.Usefulness.Useful
                                    }

    val featureSnapshot = snapshotCollectionResult.snapshot ?: run {
      reportBypass(
        NextEditTriggerModelBypassReason.FEATURE_SNAPSHOT_UNAVAILABLE,
        loadedModel,
        featurePreparationDurationMs = featureCollection.duration.inWholeMilliseconds,
      )
      return ProviderUsefulnessPredictor.Usefulness.Useful
    }

    val featureEncoding = measureTimedValue {
      NesTriggerModelFeatureEncoder.encode(
        requiredFeaturesByName = loadedModel.requiredFeaturesByName,
        snapshot = featureSnapshot,
      )
    }
    // Durations are added before truncating to whole milliseconds. For example, 12.6 ms plus 3.6
    // ms gives 16 ms, not 15 ms.
    val featurePreparationDurationMs = (featureCollection.duration + featureEncoding.duration).inWholeMilliseconds
    // Unsupported means the missing features cannot be filled in, so no score is possible. Success
    // may still list missing features, which were imputed.
    when (val encodingResult = featureEncoding.value) {
      is NesTriggerModelFeatureEncoder.Result.Unsupported -> {
        // The check means the names are sorted and the message is built only when debug logging is
        // on.
        if (LOG.isDebugEnabled) {
          LOG.debug("Trigger-model schema has unsupported missing features: ${encodingResult.missingFeatureNames.sorted()}")
        }
        reportBypass(
          NextEditTriggerModelBypassReason.FEATURE_SCHEMA_MISMATCH,
          loadedModel,
          missingFeatureCount = encodingResult.missingFeatureNames.size,
          featurePreparationDurationMs = featurePreparationDurationMs,
        )
        return ProviderUsefulnessPredictor.Usefulness.Useful
      }
      is NesTriggerModelFeatureEncoder.Result.Success -> {
        if (encodingResult.missingFeatureNames.isNotEmpty()) {
          if (LOG.isDebugEnabled) {
            LOG.debug("Imputed missing trigger-model features: ${encodingResult.missingFeatureNames.sorted()}")
          }
        }

        // The timer starts before the dispatcher switch, so the inference duration includes the
        // time taken to dispatch.
        val inferenceStartedAt = System.nanoTime()
        val usefulnessProbability = try {
          // Scoring runs on Dispatchers.Default and may return null.
          withContext(Dispatchers.Default, NesTriggerModelIsUsefulScoreClosure(loadedModel, encodingResult))
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (e: Exception) {
          LOG.debug("Failed to run Next Edit trigger-model inference", e)
          reportBypass(
            NextEditTriggerModelBypassReason.INFERENCE_ERROR,
            loadedModel,
            missingFeatureCount = encodingResult.missingFeatureNames.size,
            inferenceDurationMs = (System.nanoTime() - inferenceStartedAt) / 1_000_000L,
            featurePreparationDurationMs = featurePreparationDurationMs,
          )
          return ProviderUsefulnessPredictor.Usefulness.Useful
        }

        // A null score is reported as the model being unavailable, separately from a thrown
        // inference error.
        if (usefulnessProbability == null) {
          reportBypass(
            NextEditTriggerModelBypassReason.MODEL_UNAVAILABLE,
            loadedModel,
            missingFeatureCount = encodingResult.missingFeatureNames.size,
            inferenceDurationMs = (System.nanoTime() - inferenceStartedAt) / 1_000_000L,
            featurePreparationDurationMs = featurePreparationDurationMs,
          )
          return ProviderUsefulnessPredictor.Usefulness.Useful
        }

        // The shadow block is computed in every policy mode, so the reports show what ON would
        // have done. The comparison is strict: with a threshold of 0.4, a probability of 0.35 is
        // blocked but 0.4 is not.
        val shouldShadowBlock = usefulnessProbability < loadedModel.threshold
        reporter.onTriggerModelOutcome(
          NextEditTriggerModelOutcome(
            policyMode = policyMode,
            predictionAvailable = true,
            modelVersion = loadedModel.modelVersion,
            usefulnessProbability = usefulnessProbability,
            threshold = loadedModel.threshold,
            missingFeatureCount = encodingResult.missingFeatureNames.size,
            shadowBlocked = shouldShadowBlock,
            enforced = policyMode == NextEditTriggerModelPolicyMode.ON && usefulnessProbability < loadedModel.threshold,
            inferenceDurationMs = (System.nanoTime() - inferenceStartedAt) / 1_000_000L,
            featurePreparationDurationMs = featurePreparationDurationMs,
          )
        )
        // Only here can NotUseful come back. The condition matches the enforced flag reported just
        // above.
        return if (policyMode == NextEditTriggerModelPolicyMode.ON && usefulnessProbability < loadedModel.threshold) {
          ProviderUsefulnessPredictor.Usefulness.NotUseful
        } else {
          ProviderUsefulnessPredictor.Usefulness.Useful
        }
      }
    }
  }

  /**
   * Reports a run that made no prediction, so enforced is always false. Model version and
   * threshold are reported as null when no loaded model is passed in.
   */
  private fun reportBypass(
    bypassReason: NextEditTriggerModelBypassReason,
    loadedModel: ModelState.Loaded? = null,
    missingFeatureCount: Int? = null,
    inferenceDurationMs: Long? = null,
    featurePreparationDurationMs: Long? = null,
  ) {
    reporter.onTriggerModelOutcome(
      NextEditTriggerModelOutcome(
        policyMode = policyMode,
        predictionAvailable = false,
        bypassReason = bypassReason,
        modelVersion = loadedModel?.modelVersion,
        threshold = loadedModel?.threshold,
        missingFeatureCount = missingFeatureCount,
        enforced = false,
        inferenceDurationMs = inferenceDurationMs,
        featurePreparationDurationMs = featurePreparationDurationMs,
      )
    )
  }

  /**
   * Boxes the nullable snapshot so that the null from a timeout and a null snapshot stay distinct.
   */
  private data class SnapshotCollectionResult(
    val snapshot: NextEditTriggerModelFeatureSnapshot?,
  )

  companion object {
    internal const val TRUE_CLASS = "true"
  }
}
