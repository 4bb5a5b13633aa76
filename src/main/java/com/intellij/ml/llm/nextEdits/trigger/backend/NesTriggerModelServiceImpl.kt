/*
 * Decides whether a next-edit request may proceed by asking a trigger model that is loaded in the
 * background, and owns that model's lifecycle. Construction launches loadModel, which moves
 * modelState from Loading to Loaded or Error; dispose forces Error and asks a Loaded state to
 * close its pipeline once in-flight predictions finish. evaluate returns true without scoring when
 * the policy is off or the call is direct, hands shadow mode to the shadow evaluator and still
 * returns true, and otherwise waits up to the configured timeout. Every bypass is reported to the
 * request's reporter.
 */
package com.intellij.ml.llm.nextEdits.trigger.backend

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelBypassReason
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelOutcome
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelPolicyMode
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelService
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.ProviderUsefulnessShadowEvaluator
import com.intellij.ml.llm.nextEdits.backend.settings.BackendNextEditFeatureToggles
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.ai.completion.trigger.NesPolyglotTriggerModelHolder
import com.jetbrains.mlapi.bundle.ModelPipelineLoader
import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSignature
import com.jetbrains.mlapi.model.pipeline.ModelPipeline
import com.jetbrains.mlapi.model.prediction.ClassesProbabilities
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await

internal val LOG = Logger.getInstance(NesTriggerModelServiceImpl::class.java)

internal class NesTriggerModelServiceImpl(scope: CoroutineScope) :
  NextEditTriggerModelService,
  Disposable {

  // Shared with each NesTriggerModel built by evaluate, which reads whatever state is current;
  // only loadModel and dispose replace it.
  val modelState = AtomicReference<ModelState>(ModelState.Loading)
  private val disposed = AtomicBoolean(false)
  private val shadowEvaluator = ProviderUsefulnessShadowEvaluator(
    scope = scope,
    evaluationTimeout = { BackendNextEditFeatureToggles.TriggerModel.evaluationTimeout },
    maxConcurrentShadowEvaluations = { BackendNextEditFeatureToggles.TriggerModel.maxConcurrentShadowEvaluations },
  )
  // Starts at construction, so evaluate can run while the state is still Loading.
  private val loadingJob = scope.launch(Dispatchers.Default) {
    loadModel()
  }

  override suspend fun evaluate(
    request: BackendNextEditRequest,
    reporter: NextEditProviderReporter,
  ): Boolean {
    val policyMode = BackendNextEditFeatureToggles.TriggerModel.effectivePolicyMode(request.language)
    if (policyMode == NextEditTriggerModelPolicyMode.OFF) return true

    if (request.triggerReason == NextEditTriggerReason.DIRECT_CALL) {
      reportSchedulerBypass(reporter, NextEditTriggerModelBypassReason.DIRECT_CALL, policyMode)
      return true
    }

    if (policyMode == NextEditTriggerModelPolicyMode.SHADOW) {
      shadowEvaluator.tryEvaluate(
        NesTriggerModel(request, reporter, modelState, policyMode),
        onSkipped = {
          reportSchedulerBypass(reporter, NextEditTriggerModelBypassReason.SHADOW_EVALUATION_DROPPED, policyMode)
        },
        onTimeout = {
          reportSchedulerBypass(reporter, NextEditTriggerModelBypassReason.EVALUATION_TIMEOUT, policyMode)
        },
      )
      return true
    }

    // A timeout yields null, which is reported as a bypass and lets the request proceed instead of
    // blocking it.
    return withTimeoutOrNull(
      BackendNextEditFeatureToggles.TriggerModel.evaluationTimeout,
      NesTriggerModelServiceImplEvaluateClosure(request, reporter, this, policyMode),
    ) ?: run {
      reportSchedulerBypass(reporter, NextEditTriggerModelBypassReason.EVALUATION_TIMEOUT, policyMode)
      true
    }
  }

  private fun reportSchedulerBypass(
    reporter: NextEditProviderReporter,
    reason: NextEditTriggerModelBypassReason,
    policyMode: NextEditTriggerModelPolicyMode,
  ) {
    reporter.onTriggerModelOutcome(
      NextEditTriggerModelOutcome(
        policyMode = policyMode,
        providerRequestStarted = false,
        bypassReason = reason,
      )
    )
  }

  override fun dispose() {
    disposed.set(true)
    loadingJob.cancel()
    // getAndSet hands the Loaded state to exactly one caller, and a loader finishing later fails
    // its compareAndSet against Loading.
    when (val state = modelState.getAndSet(ModelState.Error(IllegalStateException("Trigger model service disposed")))) {
      is ModelState.Loaded -> state.requestClose()
      ModelState.Loading, is ModelState.Error -> Unit
    }
  }

  sealed interface ModelState {
    data object Loading : ModelState
    /**
     * Reference-counts predictions so the pipeline is closed only after a close is requested and
     * no prediction is running.
     */
    class Loaded(
      private val model: ModelPipeline<ClassesProbabilities>,
      val requiredFeaturesByName: Map<String, FeatureSignature>,
      val supportedLanguageIds: Set<String>,
      val modelVersion: String?,
      val threshold: Double,
    ) : ModelState {
      private val activeUsages = AtomicInteger()
      private val closeRequested = AtomicBoolean()
      private val closed = AtomicBoolean()

      /**
       * Returns null once a close has been requested, so callers see no prediction rather than a
       * closed model.
       */
      fun predict(features: Collection<Feature>): ClassesProbabilities? {
        if (closeRequested.get()) return null
        activeUsages.incrementAndGet()
        // A close may have been requested between the first check and the increment.
        if (closeRequested.get()) {
          release()
          return null
        }
        return try {
          model.predict(features)
        }
        finally {
          release()
        }
      }

      fun requestClose() {
        closeRequested.set(true)
        closeIfIdle()
      }

      private fun release() {
        activeUsages.decrementAndGet()
        closeIfIdle()
      }

      private fun closeIfIdle() {
        // compareAndSet keeps model.close to a single call when release and requestClose race.
        if (closeRequested.get() && activeUsages.get() == 0 && closed.compareAndSet(false, true)) {
          model.close()
        }
      }
    }

    data class Error(val failure: Throwable) : ModelState
  }

  private suspend fun loadModel() {
    // Holds the pipeline until the installed state takes ownership; if it is still set at the end,
    // e.g. because dispose won the race, it is closed at the bottom.
    var loadedModel: ModelPipeline<ClassesProbabilities>? = null
    try {
      val model = NesPolyglotTriggerModelHolder.getStream().use { stream ->
        ModelPipelineLoader.DEFAULT.load(stream, AppExecutorUtil.getAppExecutorService()).await().predictingClasses()
      }
      loadedModel = model
      // Keyed by name for the feature encoder's lookups.
      val requiredFeaturesByName = model.inputFeatures
        .selectMissingSignatures(emptyList())
        .associateBy { it.name }
      val supportedLanguageIds = readSupportedLanguageIds(model)
      val modelVersion = model.info[INFO_KEY_VERSION] as? String
      val threshold = readThreshold(model)
      val loadedState = ModelState.Loaded(model, requiredFeaturesByName, supportedLanguageIds, modelVersion, threshold)
      val modelInstalled = !disposed.get() && modelState.compareAndSet(ModelState.Loading, loadedState)
      if (modelInstalled) {
        // The installed state now owns the model and closes it on dispose.
        loadedModel = null
      }
    } catch (cancel: CancellationException) {
      // Closes a pipeline nobody owns yet before propagating cancellation.
      loadedModel?.close()
      throw cancel
    } catch (failure: Throwable) {
      // Missing or invalid metadata ends up here too, since require throws; the state becomes
      // Error unless the service is already disposed, and a pipeline that was loaded is still
      // closed below.
      LOG.warn("Failed to load the Next Edit trigger model", failure)
      if (!disposed.get()) {
        modelState.compareAndSet(ModelState.Loading, ModelState.Error(failure))
      }
    }
    loadedModel?.close()
  }

  private fun readSupportedLanguageIds(model: ModelPipeline<ClassesProbabilities>): Set<String> {
    val rawLanguages = model.info[INFO_KEY_SUPPORTED_LANGUAGES]
    // Entries that are not strings are dropped and the rest are lowercased with Locale.ROOT, e.g.
    // ["Kotlin", 3] becomes {"kotlin"}; a missing or empty list fails the load.
    val languages = (rawLanguages as? Collection<*>)?.filterIsInstance<String>()?.toSet()
    require(!languages.isNullOrEmpty()) {
      "Next Edit trigger model metadata '$INFO_KEY_SUPPORTED_LANGUAGES' must contain language IDs, but was $rawLanguages"
    }
    return languages.mapTo(HashSet()) { it.lowercase(Locale.ROOT) }
  }

  private fun readThreshold(model: ModelPipeline<ClassesProbabilities>): Double {
    val rawThreshold = model.info[INFO_KEY_THRESHOLD]
    require(rawThreshold is Number) {
      "Next Edit trigger model metadata '$INFO_KEY_THRESHOLD' must be a number, but was $rawThreshold"
    }
    // Accepts any numeric type, e.g. an Integer 1 becomes 1.0.
    return rawThreshold.toDouble()
  }

  companion object {
    private const val INFO_KEY_SUPPORTED_LANGUAGES = "languages_supported"
    private const val INFO_KEY_THRESHOLD = "threshold"
    private const val INFO_KEY_VERSION = "version"
  }
}
